package com.valbeno.dronehunter.dsp;

/**
 * The 16-byte clear header that leads every Meshtastic LoRa packet (the rest is encrypted):
 * destination, sender and packet id as little-endian 32-bit words, then a flags byte, the channel
 * hash, the next-hop and the relay-node bytes.
 */
public final class MeshtasticParser {

    /** Header length in bytes. */
    static final int HEADER_LEN = 16;
    /** Destination of a packet meant for every node. */
    static final long BROADCAST = 0xFFFFFFFFL;

    private MeshtasticParser() {}

    /** Decoded header fields; node numbers are unsigned 32-bit values. */
    public static final class Header {
        public long destination;
        public long sender;
        /** Hops the packet may still take (flags bits 0-2). */
        public int hopLimit;
        /** Hop limit the sender started with (flags bits 5-7). */
        public int hopStart;
        public int channelHash;
        public boolean broadcast;
    }

    /** Header of a decoded LoRa payload, or null when it is shorter than the header. */
    public static Header parse(byte[] payload) {
        if (payload == null || payload.length < HEADER_LEN) return null;
        Header h = new Header();
        h.destination = le32(payload, 0);
        h.sender = le32(payload, 4);
        int flags = payload[12] & 0xFF;
        h.hopLimit = flags & 0x07;
        h.hopStart = (flags >> 5) & 0x07;
        h.channelHash = payload[13] & 0xFF;
        h.broadcast = h.destination == BROADCAST;
        return h;
    }

    private static long le32(byte[] b, int off) {
        return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
    }
}
