package com.valbeno.dronehunter.aviation;

import android.util.Log;

import com.valbeno.dronehunter.bus.Aircraft;
import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.ModeSCommB;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Pure-Java ADS-B / Mode S decoder for 1090 MHz.
 *
 * Pipeline
 * --------
 * 1. RTL-SDR delivers 8-bit IQ samples at SAMPLE_RATE (2 MS/s).
 * 2. Magnitude is computed per sample as |I|+|Q| in integer space.
 * 3. scanForFrames slides a preamble matcher and slices PPM bits.
 * 4. The CRC-24 parity validates the frame or recovers the ICAO address.
 * 5. Frames update Aircraft state and are posted to the DetectionBus.
 */
public class AdsbDecoder {

    private static final String TAG = "AdsbDecoder";

    public static final long FREQ_HZ = 1090_000_000L;
    public static final int  SAMPLE_RATE = 2_000_000;

    // --- Frame timing ---
    private static final int SAMPLES_PER_US = 2;          // 2 * 1e6 sample rate
    /**
     * The 8 µs preamble is 16 samples; frames take 112 or 224 samples.
     */
    private static final int PREAMBLE_LEN_SAMPLES = 8 * SAMPLES_PER_US; // 16
    private static final int SHORT_BITS = 56;
    private static final int LONG_BITS  = 112;
    private static final int SHORT_SAMPLES = SHORT_BITS * SAMPLES_PER_US;
    private static final int LONG_SAMPLES  = LONG_BITS  * SAMPLES_PER_US;
    /**
     * 224 + 24 = 248: room for the 16 preamble and 224 data samples with 8 to spare.
     */
    private static final int FRAME_BUFFER_SAMPLES = LONG_SAMPLES + 24;

    // --- CRC polynomial used by Mode S parity ---
    // Generator without its x^24 term; see crc24().
    private static final int CRC_POLY = 0xFFF409;

    // --- Runtime state ---
    private final AtomicBoolean running = new AtomicBoolean(false);
    private RtlSdrManager sdr;
    /**
     * Up to 64 blocks of backlog between the SDR callback and the worker.
     */
    private final BlockingQueue<byte[]> iqQueue = new ArrayBlockingQueue<>(64);
    private Thread worker;
    private AdsbListener listener;

    // Where decoded detections go; by default enriched and posted to
    // the DetectionBus.
    public Consumer<BusDetection> poster = detection -> DetectionBus.get().post(enrich(detection));

    // --- Counters for UI ---
    private final AtomicLong samplesIn = new AtomicLong();
    /**
     * Counts every frame sliced after the preamble gates, before any parity check. It is the
     * "preambles" figure in the stats line.
     */
    private final AtomicLong framesValid = new AtomicLong();
    /**
     * Counts DF11/17/18 frames with a zero remainder, plus DF20/21 replies whose address matched a
     * confirmed ICAO.
     */
    private final AtomicLong framesCrcOk = new AtomicLong();

    // --- Per-aircraft CPR state for position decoding ---
    // ICAO -> even/odd frame seen
    private final java.util.Map<String, CprFrame> cprEven = new java.util.HashMap<>();
    private final java.util.Map<String, CprFrame> cprOdd = new java.util.HashMap<>();
    // Stop CPR + ICAO-presence state from growing without bound — a long-running
    // decoder otherwise accumulates one entry per aircraft forever. Prune
    // anything not seen in CPR_TTL_MS, at most once per interval.
    private static final long CPR_TTL_MS = 30_000L;
    private long lastCprPruneMs = 0L;
    private void pruneCpr(long now) {
        // Runs at most once per CPR_TTL_MS. Example: after a prune at t = 0, calls at 10 s and 29
        // s do nothing, and the call at 31 s drops entries older than 30 s.
        if (now - lastCprPruneMs < CPR_TTL_MS) return;
        lastCprPruneMs = now;
        cprEven.entrySet().removeIf(e -> now - e.getValue().timeMs > CPR_TTL_MS);
        cprOdd.entrySet().removeIf(e -> now - e.getValue().timeMs > CPR_TTL_MS);
        // knownIcao follows the Aircraft registry, not the TTL. An ICAO stays confirmed for as
        // long as its Aircraft entry exists.
        knownIcao.removeIf(icao -> !Aircraft.REGISTRY.containsKey(icao));
    }

    // Receiver reference position (optional). When set, CPR frames that
    // can't be globally paired (the stream dropped one half of the
    // pair) are decoded LOCALLY against this reference. Set with
    // setReferencePosition(). NaN = not set.
    private volatile double refLat = Double.NaN;
    private volatile double refLon = Double.NaN;

    // Leftover IQ bytes from one decodeChunk() call to the next, so a
    // frame straddling a chunk boundary isn't lost.
    private byte[] chunkCarry = new byte[0];

    // Decoder stats for the periodic log line.
    private long lastStatsMs = 0;
    /**
     * Written only by the worker loop and reset after each stats line.
     */
    private int peakMagWindow = 0;

    // --- ICAOs confirmed by a CRC-checked DF11/17/18 frame ---
    private final Set<String> knownIcao = ConcurrentHashMap.newKeySet();

    // --- Emergency squawk episode state: key -> time ---
    private final Map<String, Long> emergencySeen = new HashMap<>();
    /**
     * Keys are "ICAO|squawk" and values are System.currentTimeMillis() stamps. Both maps are only
     * touched inside emergencyConfirmed.
     */
    private final Map<String, Long> emergencyPosted = new HashMap<>();

    public interface AdsbListener {
        /** Called when a frame has been decoded for a known ICAO. */
        void onFrameDecoded(String icao24, int downlinkFormat, int typeCode);
        /** Status / error updates the UI can show in a status line. */
        void onStatus(String msg);
        void onError(String msg);
    }

    public AdsbDecoder() {}

    public AdsbDecoder(AdsbListener l) {
        this.listener = l;
    }

    public void setListener(AdsbListener l) { this.listener = l; }

    /** Provide a receiver position so unpaired CPR frames can be
     *  resolved locally (see refLat/refLon). (0, 0) is ignored. */
    public void setReferencePosition(double lat, double lon) {
        // (0, 0) stands for "no fix", so a real position at that spot cannot be set.
        if (lat == 0.0 && lon == 0.0) return;
        this.refLat = lat;
        this.refLon = lon;
    }

    public synchronized void start(RtlSdrManager manager) {
        if (running.get()) return;
        this.sdr = manager;
        // Must be true before the worker starts, or loop() exits at once.
        running.set(true);

        sdr.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] samples, int length) {
                samplesIn.addAndGet(length / 2);
                // The queued block is a private copy, independent of the caller's array after the
                // callback returns.
                byte[] copy = new byte[length];
                System.arraycopy(samples, 0, copy, 0, length);
                // offer never blocks the SDR callback. When 64 blocks are already queued the new
                // block is discarded, though its samples are still counted in samplesIn.
                if (!iqQueue.offer(copy)) {
                    Log.w(TAG, "IQ queue full, dropping " + length + " bytes");
                }
            }
            @Override public void onDeviceAttached(String name) {
                Log.i(TAG, "RTL-SDR attached: " + name);
            }
            @Override public void onDeviceReady(int status, long freq) {
                Log.i(TAG, "RTL-SDR ready @ " + freq);
            }
            @Override public void onDeviceDetached() {
                Log.w(TAG, "RTL-SDR detached");
                // The worker leaves loop() within one poll timeout.
                running.set(false);
            }
            @Override public void onError(String message) {
                Log.e(TAG, "RTL-SDR err: " + message);
            }
        });

        sdr.setFrequency(FREQ_HZ);
        sdr.setSampleRate(SAMPLE_RATE);
        // A failing setGain does not abort start().
        try { sdr.setGain(45); } catch (Throwable ignored) {}

        // The worker starts before streaming so the queue is drained from the first block.
        worker = new Thread(this::loop, "AdsbDecoder-worker");
        worker.setPriority(Thread.NORM_PRIORITY + 1);
        worker.start();

        sdr.startStreaming();
        notifyStatus("ADS-B decoder started @ " + (FREQ_HZ / 1_000_000) + " MHz");
    }

    public synchronized void stop() {
        if (!running.get()) return;
        running.set(false);
        try {
            // A throw from stopStreaming is logged, and shutdown continues.
            if (sdr != null) sdr.stopStreaming();
        } catch (Throwable t) {
            Log.w(TAG, "stopStreaming: " + t);
        }
        if (worker != null) {
            // The interrupt wakes a worker waiting in poll, which then exits through the
            // InterruptedException path.
            worker.interrupt();
            worker = null;
        }
        // Discards queued blocks so a later start does not decode stale samples.
        iqQueue.clear();
        notifyStatus("ADS-B decoder stopped");
    }

    public boolean isRunning() { return running.get(); }
    public long getSamplesProcessed() { return samplesIn.get(); }
    public long getFramesValid() { return framesValid.get(); }
    public long getFramesCrcOk() { return framesCrcOk.get(); }
    /** Distinct aircraft (ICAO addresses) confirmed by a CRC-checked frame. */
    public int getKnownIcaoCount() { return knownIcao.size(); }

    /**
     * Decode one IQ chunk synchronously through the same sample chain
     * the live SDR loop uses. Unconsumed tail bytes (under 8 KB) are
     * carried over to the next call.
     *
     * Synchronized so concurrent callers are handled one at a time and
     * chunkCarry stays consistent.
     */
    public synchronized void decodeChunk(byte[] samples, int len) {
        // A fresh array every call, so the caller's samples array is never written.
        byte[] input = chunkCarry.length == 0
            ? new byte[len]
            : new byte[chunkCarry.length + len];
        if (chunkCarry.length == 0) {
            System.arraycopy(samples, 0, input, 0, len);
        } else {
            System.arraycopy(chunkCarry, 0, input, 0, chunkCarry.length);
            System.arraycopy(samples, 0, input, chunkCarry.length, len);
        }
        int nSamples = input.length / 2;
        int[] magnitudes = new int[nSamples];
        int idx = 0;
        for (int i = 0; i + 1 < input.length; i += 2) {
            // Bytes are unsigned with 127 as the zero level, so each component spans 0..128 and
            // the sum 0..256. Example: I = 0xFF, Q = 0x00 gives 128 + 127 = 255.
            int iAbs = (input[i]     & 0xFF) - 127;
            int qAbs = (input[i + 1] & 0xFF) - 127;
            if (iAbs < 0) iAbs = -iAbs;
            if (qAbs < 0) qAbs = -qAbs;
            magnitudes[idx++] = iAbs + qAbs;
        }
        // Same scan as the live loop; the consumed-bytes count decides
        // what is carried into the next chunk.
        int consumedAcrossChunk = 0;
        consumedAcrossChunk += scanForFrames(magnitudes) * 2;
        // The carry is capped at 8 KB; a longer unconsumed tail is dropped. len must not exceed
        // samples.length.
        if (consumedAcrossChunk < input.length
                && input.length - consumedAcrossChunk < 8_192) {
            chunkCarry = new byte[input.length - consumedAcrossChunk];
            System.arraycopy(input, consumedAcrossChunk, chunkCarry, 0, chunkCarry.length);
        } else {
            chunkCarry = new byte[0];
        }
    }

    private void loop() {
        byte[] leftover = new byte[0];
        while (running.get()) {
            try {
                // The timeout bounds how long the worker takes to notice running turning false:
                // about 250 ms.
                byte[] block = iqQueue.poll(250, TimeUnit.MILLISECONDS);
                if (block == null) continue;

                // Prepend any tail bytes we couldn't use last iteration so a
                // half-preamble isn't lost. They came from the end of the
                // previous block, so they're already in valid sample order.
                if (leftover.length != 0) {
                    byte[] merged = new byte[leftover.length + block.length];
                    System.arraycopy(leftover, 0, merged, 0, leftover.length);
                    System.arraycopy(block, 0, merged, leftover.length, block.length);
                    block = merged;
                }

                // Convert IQ bytes -> magnitude array (|I| + |Q|).
                int nSamples = block.length / 2;
                int[] magnitudes = new int[nSamples];
                int idx = 0;
                for (int i = 0; i + 1 < block.length; i += 2) {
                    int iAbs = (block[i]     & 0xFF) - 127;
                    int qAbs = (block[i + 1] & 0xFF) - 127;
                    if (iAbs < 0) iAbs = -iAbs;
                    if (qAbs < 0) qAbs = -qAbs;
                    magnitudes[idx++] = iAbs + qAbs;
                }
                for (int i = 0; i < magnitudes.length; i++) {
                    int m = magnitudes[i];
                    if (m > peakMagWindow) peakMagWindow = m;
                }

                int consumedAcrossChunk = 0;
                consumedAcrossChunk += scanForFrames(magnitudes) * 2;

                // Each pass carries its unscanned tail into the next block. That is at least 9
                // samples when the block holds 248 or more, and the whole block otherwise.
                if (consumedAcrossChunk < block.length) {
                    leftover = new byte[block.length - consumedAcrossChunk];
                    System.arraycopy(block, consumedAcrossChunk,
                        leftover, 0, leftover.length);
                } else {
                    leftover = new byte[0];
                }

                // Stats line every 3 s. Peak mag helps calibrate the
                // preamble level gate without sending a debug build to
                // a device.
                long now = System.currentTimeMillis();
                if (now - lastStatsMs > 3_000) {
                    lastStatsMs = now;
                    Log.i("AdsbDecoder", String.format(
                        Locale.US,
                        "ADSB-STATS samples=%d preambles=%d crcOk=%d peakMag=%d (preambleGate=30)",
                        samplesIn.get(),
                        framesValid.get(),
                        framesCrcOk.get(),
                        peakMagWindow));
                    // Reset so each stats line reports the peak of its own window of about 3 s.
                    peakMagWindow = 0;
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag before leaving. stop() interrupts the thread to end
                // a waiting poll.
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable t) {
                // Any other failure is logged and reported, and the loop goes on with the next
                // block.
                Log.e(TAG, "ADS-B loop error: " + t.getMessage(), t);
                notifyError("Decoder error: " + t.getMessage());
            }
        }
    }

    /**
     * Slide a window over the magnitude array looking for Mode S preambles
     * (16 samples at 2 MS/s). A candidate must pass preambleLooksValid(),
     * its pulse samples (0, 2, 7, 9) must average more than twice the gap
     * samples (1, 3, 8) and exceed a minimum level. Frames with DF >= 16
     * are decoded as 112-bit, the rest as 56-bit.
     *
     * @return the sample index where scanning stopped.
     */
    private int scanForFrames(int[] m) {
        // 248 samples are reserved at the tail. With fewer than 248 samples nothing is scanned and
        // 0 is returned, so the caller carries the whole input forward.
        int limit = m.length - FRAME_BUFFER_SAMPLES;
        if (limit < 0) return 0;
        int i = 0;
        while (i < limit) {
            int c0 = m[i + 0];
            int c1 = m[i + 1];
            int c2 = m[i + 2];
            int c3 = m[i + 3];
            int c7 = m[i + 7];
            int c8 = m[i + 8];
            int c9 = m[i + 9];
            if (preambleLooksValid(m, i)) {
                // Signal-level gate against weak noise hits: the pulses
                // must stand well above the gaps and above level 30.
                int peakLevel = (c0 + c2 + c7 + c9) / 4;
                int offPeak = (c1 + c3 + c8) / 3;
                if (peakLevel > offPeak * 2 && peakLevel > 30) {
                    int dataStart = i + PREAMBLE_LEN_SAMPLES;
                    // All 112 bits are sliced even for a short frame, so the window must hold a
                    // long frame. This is why limit keeps FRAME_BUFFER_SAMPLES clear of the end.
                    byte[] bits = sliceBits(m, dataStart, LONG_BITS);
                    if (bits != null) {
                        // DF is the top 5 bits of the first byte, and its 0x10 bit is set for DF
                        // 16..31. Example: first byte 0x8D gives DF 17, a long frame; 0x5D gives
                        // DF 11, a short one.
                        boolean longFrame = (((bits[0] & 0xF8) >>> 3) & 0x10) != 0;
                        if (!longFrame) {
                            byte[] shortFrame = new byte[7];
                            System.arraycopy(bits, 0, shortFrame, 0, 7);
                            processFrame(shortFrame);
                            // Skips the whole frame (16 + 112 = 128 samples, or 16 + 224 = 240 for
                            // long) so its data bits are not rescanned as a preamble. On any
                            // rejection the scan moves on by one sample.
                            i += PREAMBLE_LEN_SAMPLES + SHORT_SAMPLES;
                            continue;
                        } else {
                            processFrame(bits);
                            i += PREAMBLE_LEN_SAMPLES + LONG_SAMPLES;
                            continue;
                        }
                    }
                }
            }
            i++;
        }
        // The returned index is the first sample not yet examined. Callers carry every byte from
        // i*2 onward, so a preamble near the end is scanned again next time with its full frame.
        return Math.max(0, i);
    }

    /** Quick preamble shape validator. */
    private boolean preambleLooksValid(int[] m, int i) {
        // Samples 0, 2, 7 and 9 are the pulses at 0, 1, 3.5 and 4.5 µs; 1, 3, 4, 5, 6 and 8 are
        // gaps. Callers must keep i + 9 inside m.
        int p0 = m[i + 0], p1 = m[i + 1], p2 = m[i + 2], p3 = m[i + 3];
        int p4 = m[i + 4], p5 = m[i + 5], p6 = m[i + 6], p7 = m[i + 7];
        int p8 = m[i + 8], p9 = m[i + 9];

        // Pulse samples 0, 2, 7, 9 must be within 2x of each other.
        int a = Math.min(Math.min(p0, p2), Math.min(p7, p9));
        int b = Math.max(Math.max(p0, p2), Math.max(p7, p9));
        // Example: pulses ranging 60..100 give a = 60 >= 50 and are kept; 40..100 give 40 < 50 and
        // are rejected. An all-zero window gets past this line, but then a is 0 and the gap test
        // fails.
        if (b > 0 && a < b / 2) return false;

        // Gap samples must stay below the weakest pulse.
        return p1 < a && p3 < a && p8 < a
            && p4 < a && p5 < a && p6 < a;
    }

    /** Slice PPM bits: each bit is 1 µs = SAMPLES_PER_US samples. */
    private byte[] sliceBits(int[] m, int start, int bits) {
        // Returns null when the frame would run past the array; the caller then moves on by one
        // sample.
        if (start + bits * SAMPLES_PER_US > m.length) return null;
        byte[] out = new byte[(bits + 7) / 8];
        int errors = 0;
        for (int b = 0; b < bits; b++) {
            int s0 = start + b * SAMPLES_PER_US;
            int p0 = m[s0];
            int p1 = m[s0 + 1];
            int bit;
            // Pulse position: energy in the first half-microsecond means 1, in the second means 0.
            // Equal halves count as 0, and the ninth tie drops the whole frame.
            if (p0 > p1) {
                bit = 1;
            } else if (p1 > p0) {
                bit = 0;
            } else {
                if (++errors > 8) return null;  // too many ambiguous bits, abort
                bit = 0;
            }
            if (bit == 1) {
                // Bits pack MSB first, so bit 0 lands in 0x80 of out[0]. 112 bits fill 14 bytes
                // and 56 fill 7.
                out[b >>> 3] |= (byte) (0x80 >>> (b & 7));
            }
        }
        return out;
    }

    // -------- CRC --------

    /** Mode S CRC-24 over the first {@code bits} bits of {@code frame};
     *  zero over a whole frame means the parity matches. */
    public static int crc24(byte[] frame, int bits) {
        // Bits enter MSB first from frame[0]. The bit pushed out of position 23 stands for the
        // implicit x^24 term; when it is 1 the register is reduced by CRC_POLY. bits must not
        // exceed frame.length * 8.
        int crc = 0;
        for (int i = 0; i < bits; i++) {
            int bit = (frame[i >>> 3] >>> (7 - (i & 7))) & 1;
            int top = (crc >>> 23) & 1;
            crc = ((crc << 1) & 0xFFFFFF) | bit;
            if (top != 0) crc ^= CRC_POLY;
        }
        return crc & 0xFFFFFF;
    }

    private boolean crcOkParity(byte[] frame) {
        // The parity bits run through the register like data, so a frame whose last 24 bits equal
        // the CRC of the rest leaves remainder 0. Any single flipped bit makes it nonzero.
        return crc24(frame, frame.length * 8) == 0;
    }

    /** For address/parity frames the CRC remainder is the ICAO address. */
    private int crcExtractIcao(byte[] frame) {
        // When the address is XORed into the parity field, the full-frame remainder comes out as
        // that address. A bit error yields some other value, so callers check it against knownIcao
        // before using it.
        return crc24(frame, frame.length * 8) & 0xFFFFFF;
    }

    // -------- Frame processing --------

    private void processFrame(byte[] frame) {
        framesValid.incrementAndGet();
        int downlinkFormat = (frame[0] & 0xF8) >>> 3;
        switch (downlinkFormat) {
            case 4:  // Surveillance altitude reply (AC13)
                handleDf4(frame);
                break;
            case 5:  // Surveillance ident reply (squawk)
                handleDf5(frame);
                break;
            case 16: // Long air-air. Its MV field carries TCAS
                     // Resolution Advisories.
                handleDf16(frame);
                break;
            case 20:
            case 21: // Comm-B reply — BDS registers (EHS speeds/
                     // headings).
                handleDf2021(frame, downlinkFormat);
                break;
            case 17: // Extended squitter (ADS-B)
            case 18: // Extended squitter / non-transponder
                handleDf17(frame, downlinkFormat);
                break;
            case 11: // All-call reply. ICAO lives in bytes 1..3.
                handleDf11(frame);
                break;
            default:
                int overlaid = crcExtractIcao(frame);
                if (overlaid != 0) {
                    String icao = String.format("%06X", overlaid);
                    if (knownIcao.contains(icao)) {
                        Aircraft.getOrCreate(icao).touch();
                    }
                }
                break;
        }
    }

    /** DF11 all-call. A frame with a clean CRC registers its ICAO as
     *  confirmed and keeps the aircraft alive. */
    private void handleDf11(byte[] frame) {
        // Only frames whose full-frame remainder is zero register. The ICAO is then read straight
        // from bytes 1..3, not from the remainder.
        if (!crcOkParity(frame)) return;
        framesCrcOk.incrementAndGet();
        String icao = String.format("%06X",
            ((frame[1] & 0xFF) << 16) | ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF));
        // Register on the FIRST valid DF11 — this lets a mode-S-only
        // aircraft (no DF17 at all) be tracked. Its DF4/DF5 replies
        // piggyback from here.
        knownIcao.add(icao);
        Aircraft.getOrCreate(icao).touch();
        notifyFrame(icao, 11, 0);
    }

    private void handleDf17(byte[] frame, int df) {
        // Real ADS-B (DF17/18): the parity field is a clean CRC-24 over
        // the whole frame, so a zero remainder confirms the frame.
        if (!crcOkParity(frame)) return;
        framesCrcOk.incrementAndGet();

        int icaoInt = ((frame[1] & 0xFF) << 16)
                    | ((frame[2] & 0xFF) << 8)
                    |  (frame[3] & 0xFF);
        String icao = String.format("%06X", icaoInt);
        // Confirms the ICAO, so later DF4/5/16/20/21 replies that resolve to this address are
        // accepted.
        knownIcao.add(icao);

        Aircraft a = Aircraft.getOrCreate(icao);
        a.touch();

        // Type codes 0, 5..8 and 23..31 still count as CRC-OK and keep the aircraft alive. They
        // produce no listener callback and no detection.
        int typeCode = (frame[4] & 0xFF) >>> 3;
        if (typeCode >= 1 && typeCode <= 4) {
            decodeCallsign(a, frame);
            notifyFrame(icao, df, typeCode);
        } else if (typeCode >= 9 && typeCode <= 18) {
            decodeAirbornePosition(a, frame, true);
            notifyFrame(icao, df, typeCode);
        } else if (typeCode == 19) {
            decodeAirborneVelocity(a, frame);
            notifyFrame(icao, df, typeCode);
        } else if (typeCode >= 20 && typeCode <= 22) {
            decodeAirbornePosition(a, frame, false);
            notifyFrame(icao, df, typeCode);
        }
    }

    /**
     * DF4 surveillance altitude reply for the ICAO in the
     * (parity-recovered) address field. Only already confirmed ICAOs
     * produce output.
     */
    private void handleDf4(byte[] frame) {
        // NO CRC filter. DF4's low 24 bits are parity OVERLAID with the
        // discrete address, so the remainder is the address candidate;
        // it is used ONLY if it's already confirmed (knownIcao).
        int overlaid = crcExtractIcao(frame);
        if (overlaid == 0) return;
        String icao = String.format("%06X", overlaid);
        if (!knownIcao.contains(icao)) return;   // gate: confirmed only
        Aircraft a = Aircraft.getOrCreate(icao);
        a.touch();
        // The AC field is the low 5 bits of frame[2] plus frame[3]. Altitude is stored in metres
        // on the Aircraft, while the summary shows feet.
        int ac13 = ((frame[2] & 0x1F) << 8) | (frame[3] & 0xFF);
        double alt = decodeAc13(ac13 & 0x1FFF);
        // An undecodable altitude still refreshes the aircraft via touch(), but nothing is posted.
        if (Double.isNaN(alt)) return;
        a.altitudeMeters = alt * 0.3048;
        poster.accept(new com.valbeno.dronehunter.bus.BusDetection(
                com.valbeno.dronehunter.bus.BusDetection.Type.ADSB_SURVEILLANCE)
            .from("AdsbDecoder")
            .label("Altitude reply " + icao)
            .summary(String.format("ICAO %s alt %.0f ft", icao, alt))
            .identifier(icao)
            .altitude(a.altitudeMeters)
            .freq(FREQ_HZ));
    }

    /** Dedupe gate for squawk-based emergencies: a given (icao|squawk)
     *  key is only CONFIRMED when it is seen again at least
     *  TRANSIENT_MS and at most 10 s after the previous sighting, and
     *  it confirms at most once per 120 s. So a one-frame noise hit
     *  never alerts.
     *
     *  @return true if this frame CONFIRMS an emergency episode and
     *          should alert; false = first sighting, an immediate
     *          duplicate or a deduped repeat.
     */
    synchronized boolean emergencyConfirmed(String key, long now) {
        // Repeats closer than this are duplicates of the same
        // reception, not a confirmation.
        final long TRANSIENT_MS = 50L;

        // Already confirmed within the last 120 s: dedupe.
        Long postedAt = emergencyPosted.get(key);
        // Example for one key: t = 0 is a first sight and is recorded. t = 20 ms is ignored, being
        // under 50 ms, and lastSeen stays 0. t = 3 s confirms and returns true. Repeats then
        // return false until t = 123 s.
        if (postedAt != null
                && now - postedAt < 120_000L) {
            return false;
        }

        Long lastSeen = emergencySeen.get(key);
        if (lastSeen != null
                && now - lastSeen <= 10_000L) {
            long step = now - lastSeen;
            if (step < TRANSIENT_MS) {
                return false;
            }
            // Genuine episode: confirm + record the posted time. Bound
            // the maps so a long session can't grow them unbounded.
            emergencyPosted.put(key, now);
            emergencySeen.remove(key);
            // Overflow clears the whole map, so a key posted shortly before can confirm again
            // early.
            if (emergencyPosted.size() > 2048) emergencyPosted.clear();
            return true;
        }

        // First sight (or the prior sighting aged out): record it
        // and stay quiet. A repeat within the window confirms.
        emergencySeen.put(key, now);
        if (emergencySeen.size() > 2048) emergencySeen.clear();
        return false;
    }

    /** The ADS-B poster hook. Enriches a detection with the tracked
     *  aircraft's position, altitude, velocity, operator, registration,
     *  type and country, and on new events relabels it and sets its
     *  severity. Fail-soft: an unknown ICAO, a self-test or any throw
     *  returns the detection as it is. */
    static com.valbeno.dronehunter.bus.BusDetection enrich(
            com.valbeno.dronehunter.bus.BusDetection d) {
        try {
            String icao = d.getIdentifier();
            // Detections without an identifier, and self-tests, pass through untouched.
            if (icao == null || d.isSelfTest()) return d;
            Aircraft a = Aircraft.REGISTRY.get(icao);
            if (a == null) return d;     // no live track state — keep as-is, no lookup
            long now = System.currentTimeMillis();
            com.valbeno.dronehunter.bus.BusDetection.Type kind = d.getType();
            boolean isPos = kind == com.valbeno.dronehunter.bus.BusDetection.Type.ADSB_POSITION
                    || kind == com.valbeno.dronehunter.bus.BusDetection.Type.ADSB_VELOCITY
                    || kind == com.valbeno.dronehunter.bus.BusDetection.Type.ADSB_CALLSIGN;
            // Substantively new events: position / velocity / callsign,
            // plus altitude-reply and squawk surveillance below HIGH
            // severity. Only these get relabelled and re-rated below.
            boolean newEvent = isPos
                    || (kind == com.valbeno.dronehunter.bus.BusDetection.Type.ADSB_SURVEILLANCE
                            && d.getLabel() != null
                            && (d.getLabel().startsWith("Altitude reply")
                                || d.getLabel().startsWith("Squawk "))
                            && d.getSeverity().value
                                < com.valbeno.dronehunter.bus.BusDetection.Severity.HIGH.value);
            // Fold the track's recent position/altitude onto a
            // detection that doesn't carry its own.
            if ((a.lat != 0 || a.lon != 0) && now - a.posTimeMs < 60_000L
                    && d.getDisplayLat() == 0.0 && d.getDisplayLon() == 0.0) {
                d.position(a.lat, a.lon);
            }
            // An altitude of 0 counts as none, both on the track and on the detection.
            if (a.altitudeMeters != 0 && d.getAltMeters() == 0.0)
                d.altitude(a.altitudeMeters);
            // Example: 250 kt ≈ 128.6 m/s.
            if (a.speedKts > 0)
                d.velocity(a.speedKts * 0.514444f, a.headingDeg);  // kt -> m/s
            // Use the OFFLINE reg only when the online reg is absent.
            String live = a.onlineReg;
            String usReg = live != null ? live
                : AircraftIdentity.usRegistration(icao);
            String op = AircraftIdentity.operator(a.callsign);
            if (op == null && a.onlineDesc != null) {
                op = a.onlineDesc;  // online operator name when offline lacks it
            }
            if (op != null) d.operator(op);
            StringBuilder type = new StringBuilder();
            if (usReg != null) type.append(usReg);
            String aircraftType = a.onlineType;
            if (aircraftType != null) {
                type.append(type.length() > 0 ? " " : "")
                        .append(a.onlineType);
            }
            if (a.category != null) {
                type.append(type.length() > 0 ? " · " : "")
                        .append(a.category);
            }
            String country = AircraftIdentity.country(icao);
            // Order in the type text: registration, aircraft type, category, then country, with
            // the United States left out.
            if (country != null && !"United States".equals(country)) {
                type.append(type.length() > 0 ? " · " : "")
                        .append(country);
            }
            if (type.length() > 0) {
                d.aircraftType(type.toString());
            }
            if (a.squawk != null && d.getSquawk() == null)
                d.squawk(a.squawk);
            // Stamp the map label and rate the contact: MEDIUM for a
            // noteworthy category or a low, slow aircraft, else an
            // explicit INFO ("tracked, not a threat").
            if (newEvent) {
                d.label(AircraftIdentity.label(
                    icao, a.callsign, usReg, a.altitudeMeters));
                // 900 m is about 2950 ft.
                boolean slow = a.altitudeMeters > 0
                    && a.altitudeMeters < 900
                    && a.speedKts > 0 && a.speedKts < 90;
                if (AircraftIdentity.noteworthyCategory(a.category) || slow) {
                    d.severity(
                        com.valbeno.dronehunter.bus.BusDetection.Severity.MEDIUM);
                } else {
                    d.severity(com.valbeno.dronehunter.bus.BusDetection
                            .Severity.INFO);
                }
            }
            // Request the online lookup for every detection of a tracked
            // aircraft; it fills onlineReg/Desc/Type used above.
            AircraftLookup.request(icao);
        } catch (Throwable ignored) {}
        // Also reached after any throw above, which is swallowed.
        return d;
    }

    /**
     * DF5 surveillance identity reply — squawk. Same address model as
     * DF4: only confirmed ICAOs or emergency codes produce output.
     * Squawk 7500/7600/7700 additionally raises a CRITICAL alert once
     * the episode is confirmed.
     */
    void handleDf5(byte[] frame) {
        // NO CRC filter (same model as DF4) — DF5's address is parity
        // overlaid, and the squawk lives in the data bits. Emergency
        // codes still need episode-CONFIRMATION below before they
        // alert, so a single-frame false positive never alerts.
        int overlaid = crcExtractIcao(frame);
        if (overlaid == 0) return;
        String icao = String.format("%06X", overlaid);
        // The ID field sits in the low 5 bits of frame[2] and all of frame[3], the same place as
        // AC13 in DF4.
        int id13 = ((frame[2] & 0x1F) << 8) | (frame[3] & 0xFF);
        String squawk = decodeIdent13(id13 & 0x1FFF);
        boolean emergency = "7500".equals(squawk) || "7600".equals(squawk)
            || "7700".equals(squawk);
        // An emergency code from an unconfirmed ICAO still creates an Aircraft and posts the plain
        // squawk detection. Only the CRITICAL alert waits for confirmation.
        if (!knownIcao.contains(icao) && !emergency) return;
        Aircraft a = Aircraft.getOrCreate(icao);
        a.touch();
        // Stored before posting so enrich sees the current squawk.
        a.squawk = squawk;
        poster.accept(new com.valbeno.dronehunter.bus.BusDetection(
                com.valbeno.dronehunter.bus.BusDetection.Type.ADSB_SURVEILLANCE)
            .from("AdsbDecoder")
            .label("Squawk " + squawk + " from " + icao)
            .summary("ICAO " + icao + " squawk " + squawk)
            .identifier(icao)
            .squawk(squawk)
            .freq(FREQ_HZ));
        // Bit-flip noise in the non-parity data field can produce a
        // phantom emergency code, so only a code REPEATED within the
        // confirmation window raises the CRITICAL alert, once per
        // episode.
        if ("7500".equals(squawk) || "7600".equals(squawk)
                || "7700".equals(squawk)) {
            String episodeKey = icao + "|" + squawk;
            if (emergencyConfirmed(episodeKey, System.currentTimeMillis())) {
                poster.accept(new com.valbeno.dronehunter.bus.BusDetection(
                        com.valbeno.dronehunter.bus.BusDetection.Type.ADSB_SURVEILLANCE)
                    .from("AdsbDecoder")
                    .severity(com.valbeno.dronehunter.bus.BusDetection.Severity.CRITICAL)
                    .label("EMERGENCY squawk " + squawk)
                    .summary("ICAO " + icao + " emergency squawk " + squawk)
                    .identifier(icao)
                    .squawk(squawk));
            }
        }
    }

    // ---- TCAS Resolution Advisory ----
    // A DF16 frame whose MV field is a BDS 3,0 report carries the
    // aircraft's ACAS Resolution Advisory. Only confirmed ICAOs alert.

    /** True when a DF16 frame carries an ACTIVE Resolution Advisory in
     *  its MV field. Pure function. A 7-byte frame has no MV field. */
    static boolean isActiveRa(byte[] frame) {
        if (frame == null || frame.length < 11) return false;  // needs MV
        long mv = 0;
        for (int i = 4; i < 11; i++) {
            mv = (mv << 8) | (frame[i] & 0xFF);
        }
        if (mv == 0) return false;                       // empty MV
        // MV holds bytes 4..10 as one 56-bit value, so a field ending at MV bit n (1-based from
        // the left) is read with shift 56 - n. For example, the first ARA bit, bit 9, is read at
        // shift 47.
        if (((mv >>> 48) & 0xFF) != 0x30) return false;  // VDS 3,0 (RA report)
        if (((mv >>> 34) & 0x7F) >= 0x30) return false;  // low ARA bits out of range
        if (((mv >>> 26) & 0x3) == 0x3) return false;    // TTI = 3
        boolean araActive = ((mv >>> 47) & 1) == 1;      // first ARA bit
        boolean terminated = ((mv >>> 29) & 1) == 1;     // RAT: RA terminated
        return araActive && !terminated;
    }

    private void handleDf16(byte[] frame) {
        int overlaid = crcExtractIcao(frame);
        if (overlaid == 0) return;
        String icao = String.format("%06X", overlaid);
        Aircraft.getOrCreate(icao).touch();
        // RAs from an unconfirmed ICAO are untrusted.
        if (knownIcao.contains(icao) && isActiveRa(frame)) {
            poster.accept(new com.valbeno.dronehunter.bus.BusDetection(
                    com.valbeno.dronehunter.bus.BusDetection.Type.ADSB_TCAS_RA)
                .from("AdsbDecoder")
                .severity(com.valbeno.dronehunter.bus.BusDetection.Severity.HIGH)
                .label("TCAS RA from " + icao)
                .summary("TCAS resolution advisory active")
                .identifier(icao)
                .freq(FREQ_HZ));
        }
    }

    // ---- Comm-B BDS register decoding ----
    // DF20/21 replies carry a 56-bit MB payload holding a BDS register,
    // e.g. BDS 5,0 (track/turn: ground speed + true track) or
    // BDS 6,0 (heading/speed: magnetic heading). ModeSCommB decodes it.

    private void handleDf2021(byte[] frame, int df) {
        // No CRC filter: the AP field overlays parity with the address,
        // so crcExtractIcao recovers the ICAO candidate.
        int overlaid = crcExtractIcao(frame);
        if (overlaid == 0) return;
        String icao = String.format("%06X", overlaid);
        // Only confirmed ICAOs: a noise frame must not materialize an
        // Aircraft or post a detection.
        if (!knownIcao.contains(icao)) return;
        // Counted as CRC-OK only once the recovered address matches a confirmed ICAO.
        framesCrcOk.incrementAndGet();
        Aircraft a = Aircraft.getOrCreate(icao);
        a.touch();
        ModeSCommB.Result r = ModeSCommB.decode(frame);
        if (r != null) {
            String summary = r.summary();
            if (!summary.isEmpty()) {
                // Commit the ground speed / heading onto the live Aircraft
                // record; the latest sample wins.
                if (r.groundSpeedKt != null) a.speedKts = r.groundSpeedKt.intValue();
                // True track is preferred; magnetic heading fills in only when track is absent.
                if (r.trueTrackDeg != null) {
                    a.headingDeg = r.trueTrackDeg.floatValue();
                } else if (r.magHeadingDeg != null) {
                    a.headingDeg = r.magHeadingDeg.floatValue();
                }
                poster.accept(new com.valbeno.dronehunter.bus.BusDetection(
                        com.valbeno.dronehunter.bus.BusDetection.Type.ADSB_SURVEILLANCE)
                    .from("AdsbDecoder")
                    .label("EHS " + r.register + " " + icao)
                    .summary("ICAO " + icao + " " + r.register + ": " + summary)
                    .identifier(icao)
                    .notes(summary)
                    .freq(FREQ_HZ));
            }
        }
        // The listener hears every DF20/21 reply from a confirmed ICAO, even when no register
        // decodes.
        notifyFrame(icao, df, 0);
    }

    private void decodeCallsign(Aircraft a, byte[] frame) {
        String cs = callsignOf(frame);
        // Aircraft category from the TC + category subfield. Pure
        // function, no state.
        String cat =
            AircraftIdentity.category(
                (frame[4] & 0xFF) >>> 3, frame[4] & 0x07);
        // The category is updated even when the callsign decodes empty.
        if (cat != null) a.category = cat;
        if (cs.isEmpty()) return;
        a.callsign = cs;
        poster.accept(new com.valbeno.dronehunter.bus.BusDetection(
                com.valbeno.dronehunter.bus.BusDetection.Type.ADSB_CALLSIGN)
            .from("AdsbDecoder")
            .label("Callsign " + cs)
            .summary("ICAO " + a.icao24 + " -> " + cs)
            .identifier(a.icao24)
            .notes(cs)
            .freq(FREQ_HZ));
    }

    private static final char[] CALLSIGN_ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ##### ###############0123456789######"
        .toCharArray();

    /** 8 six-bit callsign characters packed big-endian in bytes 5..10,
     *  '#' entries dropped, surrounding spaces trimmed. Pure function. */
    static String callsignOf(byte[] frame) {
        long bits = ((long) (frame[5] & 0xFF) << 40)
                | ((long) (frame[6] & 0xFF) << 32)
                | ((long) (frame[7] & 0xFF) << 24)
                | ((long) (frame[8] & 0xFF) << 16)
                | ((long) (frame[9] & 0xFF) << 8)
                |  (long) (frame[10] & 0xFF);
        StringBuilder cs = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            // 6-bit index into the table: 1..26 are letters, 32 is space and 48..57 are digits.
            // Every other index maps to '#' and is dropped.
            char c = CALLSIGN_ALPHABET[(int) ((bits >>> (i * 6)) & 0x3F)];
            if (c != '#') cs.append(c);
        }
        // Only leading and trailing spaces are trimmed. An all-blank callsign returns "", and
        // decodeCallsign then posts nothing.
        return cs.toString().trim();
    }

    private void decodeAirbornePosition(Aircraft a, byte[] frame, boolean barometric) {
        // ME field of an airborne position message:
        //   frame[5] + top nibble of frame[6] = 12-bit altitude (AC12)
        //   frame[6] bit 2                    = CPR format
        //   next 17 bits                      = CPR latitude
        //   last 17 bits                      = CPR longitude
        int b5 = frame[5] & 0xFF;
        int b6 = frame[6] & 0xFF;
        int b7 = frame[7] & 0xFF;
        int b8 = frame[8] & 0xFF;
        int b9 = frame[9] & 0xFF;
        int b10 = frame[10] & 0xFF;

        // Invalid altitude decodes to NaN → leave altitude untouched.
        int acAlt = ((b5 << 4) | ((b6 & 0xF0) >>> 4));
        double alt = decodeAc12(acAlt);
        if (!Double.isNaN(alt)) a.altitudeMeters = alt * 0.3048;

        int cprFlag = (b6 & 0x04) >>> 2;     // 0 = even, 1 = odd
        // Latitude is 17 bits: the low 2 bits of b6, all of b7 and the top 7 bits of b8. Longitude
        // is the lowest bit of b8, then b9 and b10.
        int latCpr  = ((b6 & 0x03) << 15) | (b7 << 7) | ((b8 & 0xFE) >>> 1);
        int lonCpr  = ((b8 & 0x01) << 16) | (b9 << 8) |  b10;

        long now = System.currentTimeMillis();
        CprFrame c = new CprFrame(latCpr, lonCpr, now);
        if (cprFlag == 0) cprEven.put(a.icao24, c);
        else              cprOdd.put(a.icao24, c);
        // Pruning after the put means the frame just stored is never removed here.
        pruneCpr(now);                  // bound the pair maps

        // Global decode needs an even + odd CPR pair received close in time.
        CprFrame even = cprEven.get(a.icao24);
        CprFrame odd  = cprOdd.get(a.icao24);

        double[] latLon = null;
        // Halves received 10 s or more apart are not paired. They fall back to the local decode,
        // or to no position at all.
        if (even != null && odd != null
                && Math.abs(even.timeMs - odd.timeMs) < 10_000) {
            // The newest frame's parity picks which half's latitude and longitude zone are output.
            latLon = cprGlobalDecode(even.latCpr, even.lonCpr, odd.latCpr, odd.lonCpr, cprFlag == 1);
        }
        // Local CPR decode: works from a SINGLE frame + receiver
        // reference, the fallback when no pair is available.
        if (latLon == null && !Double.isNaN(refLat) && !Double.isNaN(refLon)) {
            latLon = cprLocalDecode(latCpr, lonCpr, cprFlag == 1, refLat, refLon);
        }
        // With neither a pair nor a reference, the altitude may still have been updated, but no
        // position detection is posted.
        if (latLon != null) {
            a.lat = latLon[0];
            a.lon = latLon[1];
            // posTimeMs feeds the 60 s freshness check in enrich.
            a.posTimeMs = System.currentTimeMillis();
            poster.accept(new com.valbeno.dronehunter.bus.BusDetection(
                    com.valbeno.dronehunter.bus.BusDetection.Type.ADSB_POSITION)
                .from("AdsbDecoder")
                .label("Position " + (a.callsign != null ? a.callsign : a.icao24))
                .summary(String.format("%s @ %.5f,%.5f alt %.0fm",
                    a.callsign != null ? a.callsign : a.icao24,
                    a.lat, a.lon, a.altitudeMeters))
                .identifier(a.icao24)
                .position(a.lat, a.lon)
                .altitude(a.altitudeMeters)
                .freq(FREQ_HZ));
        }
    }

    /** Standard Mode-S CPR global decode. */
    private double[] cprGlobalDecode(int latE, int lonE, int latO, int lonO, boolean isOdd) {
        final double scale = 131072.0;  // 2^17
        double dLatEven = 360.0 / 60.0;
        double dLatOdd  = 360.0 / 59.0;

        double latEc = (double) latE / scale;
        double latOc = (double) latO / scale;

        // Latitude zone index. Example: latEc = latOc = 0.5 gives j = floor(29.5 - 30 + 0.5) = 0.
        // Then latEven = 6 × 0.5 = 3.0° and latOdd = 6.1017 × 0.5 ≈ 3.05°.
        double j = Math.floor(
            ((59.0 * latEc) - (60.0 * latOc)) + 0.5);

        double latEven = dLatEven * (mod((int) j, 60) + latEc);
        double latOdd  = dLatOdd  * (mod((int) j, 59) + latOc);

        // Normalise into +/-90.
        if (latEven >= 270.0) latEven -= 360.0;
        if (latOdd  >= 270.0) latOdd  -= 360.0;

        // Cross-check NL agree.
        int nlEven = nlFunction(latEven);
        int nlOdd  = nlFunction(latOdd);
        // Halves that fall in different longitude-zone bands cannot be combined. Returning null
        // lets the caller try the local decode.
        if (nlEven != nlOdd) return null;

        double lat = isOdd ? latOdd : latEven;
        int nl = nlFunction(lat);
        // Odd frames use one zone fewer, and the max keeps the divisor at least 1 near the poles.
        int ni = isOdd ? Math.max(nl - 1, 1) : Math.max(nl, 1);

        double lonEc = (double) lonE / scale;
        double lonOc = (double) lonO / scale;

        // The zone index uses nl from the chosen latitude: even longitude is weighted by nl - 1
        // and odd by nl.
        double m = Math.floor(
            (lonEc * (nl - 1)) - (lonOc * nl) + 0.5);

        double lon;
        if (isOdd) {
            lon = (360.0 / ni) * (mod((int) m, ni) + lonOc);
        } else {
            lon = (360.0 / ni) * (mod((int) m, ni) + lonEc);
        }
        // Longitude comes out in 0..360 and is shifted into -180..180.
        if (lon >= 180.0) lon -= 360.0;

        return new double[]{lat, lon};
    }

    /**
     * Standard Mode-S CPR **local** decode (single frame + the
     * receiver's reference position), used when an even/odd pair
     * never arrives together.
     */
    private double[] cprLocalDecode(int cprLat, int cprLon, boolean isOdd,
                                    double refLat, double refLon) {
        final double scale = 131072.0;                 // 2^17
        double dLat = isOdd ? (360.0 / 59.0) : (360.0 / 60.0);
        double cLat = cprLat / scale;
        // The second floor picks the zone whose candidate lies nearest the reference. The result
        // is therefore within half a zone of refLat: 3° for even frames, about 3.05° for odd.
        double j = Math.floor(refLat / dLat)
                 + Math.floor(0.5 + (mod(refLat, dLat) / dLat) - cLat);
        double lat = dLat * (j + cLat);

        int nl = nlFunction(lat);
        int ni = isOdd ? Math.max(nl - 1, 1) : Math.max(nl, 1);
        double dLon = 360.0 / ni;
        double cLon = cprLon / scale;
        // Same nearest-zone choice for longitude, using the zone width dLon that follows from this
        // latitude.
        double m = Math.floor(refLon / dLon)
                 + Math.floor(0.5 + (mod(refLon, dLon) / dLon) - cLon);
        double lon = dLon * (m + cLon);
        return new double[]{lat, lon};
    }

    /** Always-non-negative double modulo — Java's % takes the
     *  dividend's sign. */
    private static double mod(double a, double n) {
        // Example: mod(-1.5, 6.0) = 4.5, where -1.5 % 6.0 gives -1.5.
        return a - n * Math.floor(a / n);
    }

    /** Always-non-negative int modulo. */
    private static int mod(int a, int n) {
        // Example: mod(-7, 60) = 53. n must be positive.
        int r = a % n;
        return r < 0 ? r + n : r;
    }

    /** Mode-S NL (number of longitude zones) lookup table. */
    private static int nlFunction(double lat) {
        // Symmetric about the equator. The bounds are the standard CPR transition latitudes,
        // tested in ascending order; 87° and beyond give a single zone.
        double a = Math.abs(lat);
        if (a < 10.47047130)  return 59;
        if (a < 14.82817437)  return 58;
        if (a < 18.18626357)  return 57;
        if (a < 21.02939493)  return 56;
        if (a < 23.54504487)  return 55;
        if (a < 25.82924707)  return 54;
        if (a < 27.93898710)  return 53;
        if (a < 29.91135686)  return 52;
        if (a < 31.77209708)  return 51;
        if (a < 33.53993436)  return 50;
        if (a < 35.22899598)  return 49;
        if (a < 36.85025108)  return 48;
        if (a < 38.41241892)  return 47;
        if (a < 39.92256684)  return 46;
        if (a < 41.38651832)  return 45;
        if (a < 42.80914012)  return 44;
        if (a < 44.19454951)  return 43;
        if (a < 45.54626723)  return 42;
        if (a < 46.86733252)  return 41;
        if (a < 48.16039128)  return 40;
        if (a < 49.42776439)  return 39;
        if (a < 50.67150166)  return 38;
        if (a < 51.89342469)  return 37;
        if (a < 53.09516153)  return 36;
        if (a < 54.27817472)  return 35;
        if (a < 55.44378444)  return 34;
        if (a < 56.59318756)  return 33;
        if (a < 57.72747354)  return 32;
        if (a < 58.84763776)  return 31;
        if (a < 59.95459277)  return 30;
        if (a < 61.04917774)  return 29;
        if (a < 62.13216659)  return 28;
        if (a < 63.20427479)  return 27;
        if (a < 64.26616523)  return 26;
        if (a < 65.31845310)  return 25;
        if (a < 66.36171008)  return 24;
        if (a < 67.39646774)  return 23;
        if (a < 68.42322022)  return 22;
        if (a < 69.44242631)  return 21;
        if (a < 70.45451075)  return 20;
        if (a < 71.45986473)  return 19;
        if (a < 72.45884545)  return 18;
        if (a < 73.45177442)  return 17;
        if (a < 74.43893416)  return 16;
        if (a < 75.42056257)  return 15;
        if (a < 76.39684391)  return 14;
        if (a < 77.36789461)  return 13;
        if (a < 78.33374083)  return 12;
        if (a < 79.29428225)  return 11;
        if (a < 80.24923213)  return 10;
        if (a < 81.19801349)  return 9;
        if (a < 82.13956981)  return 8;
        if (a < 83.07199445)  return 7;
        if (a < 83.99173563)  return 6;
        if (a < 84.89166191)  return 5;
        if (a < 85.75541621)  return 4;
        if (a < 86.53536998)  return 3;
        if (a < 87.00000000)  return 2;
        return 1;
    }

    /** Pure component extraction (testable): returns
     *  [speedKt, trackDeg, verticalRateFpm]; NaN = unreadable.
     *  See decodeAirborneVelocity for the unit conversion. */
    static float[] velocityOf(byte[] frame) {
        // ME byte0 (frame[4]): [TC 5][subtype 3]
        // ME byte1..6: EW dir/vel, NS dir/vel (or heading/airspeed),
        // vertical rate + flags
        int st = frame[4] & 0x07;
        float speed = Float.NaN;
        float track = Float.NaN;

        int b5 = frame[5] & 0xFF;
        int b6 = frame[6] & 0xFF;
        int b7 = frame[7] & 0xFF;
        int b8 = frame[8] & 0xFF;
        int b9 = frame[9] & 0xFF;
        // The vertical rate is 9 bits: the low 3 bits of b8 and the top 6 bits of b9.
        int vrRaw = ((b8 & 0x07) << 6) | ((b9 & 0xFC) >>> 2);
        float vs = Float.NaN;
        if (vrRaw != 0) {
            boolean vsDown = ((b8 & 0x08) >>> 3) == 1;
            // vertical rate LSB = 64 fpm
            float fpm = (vrRaw - 1) * 64f * (vsDown ? -1f : 1f);
            vs = fpm;
        }

        // Subtypes 0 and 5..7 leave speed and track NaN.
        if (st == 1 || st == 2) {
            int ewDir = (b5 & 0x04) >>> 2;
            int ewVel = ((b5 & 0x03) << 8) | b6;
            int nsDir = (b7 & 0x80) >>> 7;
            int nsVel = ((b7 & 0x7F) << 3) | ((b8 & 0xE0) >>> 5);
            // A component of 0 means unavailable; both must be present, or speed and track stay
            // NaN. Example: EW raw 101 west and NS raw 201 north give -100 and 200 kt. That is
            // 223.6 kt on track atan2(-100, 200) = -26.6°, i.e. 333.4°.
            if (ewVel != 0 && nsVel != 0) {
                ewVel -= 1;
                nsVel -= 1;
                if (st == 2) { ewVel *= 4; nsVel *= 4; }
                double ew = ewDir != 0 ? -ewVel : ewVel;
                double ns = nsDir != 0 ? -nsVel : nsVel;
                speed = (float) Math.hypot(ew, ns);
                track = (float) Math.toDegrees(Math.atan2(ew, ns));
                if (track < 0) track += 360f;
            }
        } else if (st == 3 || st == 4) {
            int hdgValid = (b5 & 0x04) >>> 2;
            int hdgRaw = ((b5 & 0x03) << 8) | b6;
            int aspd = ((b7 & 0x7F) << 3) | ((b8 & 0xE0) >>> 5);
            if (hdgValid != 0) {
                // For subtypes 3 and 4 the track slot carries heading in 360/1024 ≈ 0.35° steps,
                // and speed is airspeed rather than ground speed.
                track = hdgRaw * (360f / 1024f);
            }
            if (aspd != 0) {
                speed = aspd - 1;
                if (st == 4) speed *= 4;  // supersonic: 4 kt steps
            }
        }
        // [speedKt, trackDeg, verticalRateFpm]
        return new float[]{speed, track, vs};
    }

    private void decodeAirborneVelocity(Aircraft a, byte[] frame) {
        float[] v = velocityOf(frame);
        float speed = v[0], track = v[1];
        // 1 fpm = 0.00508 m/s, so 1000 fpm gives 5.08 m/s.
        if (!Float.isNaN(v[2])) a.verticalRateMs = v[2] * 0.00508f;  // fpm -> m/s
        if (!Float.isNaN(speed)) a.speedKts = speed;
        if (!Float.isNaN(track)) a.headingDeg = track;
        // Posted even when every component was NaN; the detection then carries the previously
        // stored values.
        poster.accept(new com.valbeno.dronehunter.bus.BusDetection(
                com.valbeno.dronehunter.bus.BusDetection.Type.ADSB_VELOCITY)
            .from("AdsbDecoder")
            .label("Velocity " + (a.callsign != null ? a.callsign : a.icao24))
            .summary(String.format("GS %.0f kt HDG %.0f VS %.1f m/s",
                a.speedKts, a.headingDeg, a.verticalRateMs))
            .identifier(a.icao24)
            .velocity(a.speedKts, a.headingDeg)
            .freq(FREQ_HZ));
    }

    /**
     * AC12 -> altitude in feet, or NaN when absent or invalid.
     * Q bit (0x10) set: 25 ft steps offset by -1000 ft; clear: Gillham
     * 100 ft code.
     */
    static double decodeAc12(int ac12) {
        // 0 means no altitude. Example for the Q branch: ac12 = 0x7D8 gives N = 0x3E8 = 1000, i.e.
        // 24000 ft.
        if (ac12 == 0) return Double.NaN;
        boolean q = ((ac12 >>> 4) & 1) == 0x01;  // Q-bit: set=25' steps
        if (q) {
            // Drops the Q bit: bits 0..3 stay and bits 5..11 move down one, forming an 11-bit
            // count of 25 ft steps.
            return ((ac12 & 0x0F) | ((ac12 & 0xFE0) >>> 1)) * 25.0 - 1000.0;
        }
        // Re-insert the missing M-bit position so the Gillham decoder
        // sees the 13-bit AC layout.
        return gillhamFeet(((ac12 & 0x0FC0) << 1) | (ac12 & 0x003F));
    }

    /**
     * AC13 -> altitude in feet, or NaN. M bit (0x40) set = metric
     * altitude, not decoded -> NaN. Q bit (0x10) set = 25 ft steps,
     * clear = Gillham 100 ft code.
     */
    static double decodeAc13(int ac13) {
        if (ac13 == 0 || (ac13 & 0x040) != 0) return Double.NaN;
        boolean q = (ac13 & 0x010) != 0;   // Q-bit: set = 25' steps
        if (q) {
            // Drops M (0x40) and Q (0x10): bits 7..12 shift down 2, bit 5 shifts down 1 and bits
            // 0..3 stay. The result is an 11-bit count of 25 ft steps above -1000 ft.
            return ((ac13 & 0x0F) | ((ac13 & 0x1F80) >>> 2)
                  | ((ac13 & 0x020) >>> 1)) * 25.0 - 1000.0;
        }
        return gillhamFeet(ac13);
    }

    /**
     * Identity (squawk) field decode. Returns the 4-char octal string
     * ("0000".."7777"); the caller tests emergency squawks by value.
     */
    static String decodeIdent13(int id13) {
        // Each squawk digit is three interleaved bits weighted 4, 2 and 1. Digits stay within
        // 0..7, so the result is always four octal digits; id13 = 0 gives "0000".
        int a = ((id13 & 0x80) >>> 7) * 4 + ((id13 & 0x200) >>> 9) * 2
                + ((id13 & 0x800) >>> 11);
        int b = ((id13 & 0x2) >>> 1) * 4 + ((id13 & 0x8) >>> 3) * 2
                + ((id13 & 0x20) >>> 5);
        int c = ((id13 & 0x100) >>> 8) * 4 + ((id13 & 0x400) >>> 10) * 2
                + ((id13 & 0x1000) >>> 12);
        int d = (id13 & 0x1) * 4 + ((id13 & 0x4) >>> 2) * 2
                + ((id13 & 0x10) >>> 4);
        return "" + a + b + c + d;
    }

    private void notifyFrame(String icao, int df, int type) {
        if (listener != null) {
            // Listener exceptions are swallowed so a failure in the UI never interrupts decoding.
            try { listener.onFrameDecoded(icao, df, type); }
            catch (Throwable ignored) {}
        }
    }
    private void notifyStatus(String msg) {
        Log.i(TAG, msg);
        if (listener != null) {
            try { listener.onStatus(msg); } catch (Throwable ignored) {}
        }
    }
    private void notifyError(String msg) {
        Log.e(TAG, msg);
        if (listener != null) {
            try { listener.onError(msg); } catch (Throwable ignored) {}
        }
    }

    /**
     * Gillham (Gray-code) altitude decode of a 13-bit AC field -> feet
     * on a 100 ft grid; invalid codes -> NaN.
     */
    static double gillhamFeet(int ac) {
        // Re-pack the interleaved AC bits into A/B/C/D nibbles
        // (A at 0x7000, B at 0x0700, C at 0x0070, D at 0x0007).
        int code = (ac & 0x1000) != 0 ? 0x0010 : 0;  // C1
        if ((ac & 0x0800) != 0) code |= 0x1000;       // A1
        if ((ac & 0x0400) != 0) code |= 0x0020;       // C2
        if ((ac & 0x0200) != 0) code |= 0x2000;       // A2
        if ((ac & 0x0100) != 0) code |= 0x0040;       // C4
        if ((ac & 0x0080) != 0) code |= 0x4000;       // A4
        if ((ac & 0x0020) != 0) code |= 0x0100;       // B1
        if ((ac & 0x0010) != 0) code |= 0x0001;       // D1
        if ((ac & 0x0008) != 0) code |= 0x0200;       // B2
        if ((ac & 0x0004) != 0) code |= 0x0002;       // D2
        if ((ac & 0x0002) != 0) code |= 0x0400;       // B4
        if ((ac & 0x0001) != 0) code |= 0x0004;       // D4
        // D1 must be clear and at least one C bit set.
        if ((code & ~0x7776) != 0 || (code & 0x00F0) == 0) return Double.NaN;

        // 100 ft digit from the C bits.
        int hundreds = (code & 0x0010) != 0 ? 7 : 0;
        if ((code & 0x0020) != 0) hundreds ^= 3;
        if ((code & 0x0040) != 0) hundreds ^= 1;
        if ((hundreds & 5) == 5) hundreds ^= 2;
        // C digits 6 and 7 are not valid 100 ft codes.
        if (hundreds > 5) return Double.NaN;

        // 500 ft count from the D, A and B bits (Gray code).
        int fiveHundreds = 0;
        if ((code & 0x0002) != 0) fiveHundreds = 255;
        if ((code & 0x0004) != 0) fiveHundreds ^= 0x7F;
        if ((code & 0x1000) != 0) fiveHundreds ^= 0x3F;
        if ((code & 0x2000) != 0) fiveHundreds ^= 0x1F;
        if ((code & 0x4000) != 0) fiveHundreds ^= 0x0F;
        if ((code & 0x0100) != 0) fiveHundreds ^= 7;
        if ((code & 0x0200) != 0) fiveHundreds ^= 3;
        if ((code & 0x0400) != 0) fiveHundreds ^= 1;

        // Odd 500 ft counts run the 100 ft digit backwards.
        int hundredsOfFeet = fiveHundreds * 5
                + ((fiveHundreds & 1) != 0 ? 6 - hundreds : hundreds) - 13;
        if (hundredsOfFeet < -12) return Double.NaN;  // below -1200 ft
        return hundredsOfFeet * 100.0;
    }

    /**
     * Immutable snapshot of one CPR half with its receive time.
     */
    private static class CprFrame {
        final int latCpr, lonCpr;
        final long timeMs;

        CprFrame(int lat, int lon, long t) {
            this.latCpr = lat; this.lonCpr = lon; this.timeMs = t;
        }
    }
}
