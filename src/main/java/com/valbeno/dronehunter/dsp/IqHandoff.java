package com.valbeno.dronehunter.dsp;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lossy bounded producer/consumer hand-off for raw IQ frames. The producer
 * offers and never blocks; the consumer takes with a timeout, and the oldest
 * frames are dropped under load.
 *
 * <p>Thread-safe. Timer-free (the consumer supplies the poll timeout).
 */
public final class IqHandoff {
    /**
     * Caps the evictions per offer, so a producer racing other producers gives up on its frame
     * instead of spinning.
     */
    private static final int MAX_EVICT_ATTEMPTS = 4;

    private final ArrayBlockingQueue<byte[]> queue;
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong delivered = new AtomicLong();
    private final AtomicLong offered = new AtomicLong();

    public IqHandoff(int depth) {
        // ArrayBlockingQueue rejects a depth below 1.
        this.queue = new ArrayBlockingQueue<>(depth);
    }

    /** Non-blocking offer: if a slot is free, enqueue and return true; otherwise
     * evict the oldest and retry (bounded), dropping this frame as a last resort. */
    public boolean offer(byte[] frame) {
        if (frame == null) return false;
        offered.incrementAndGet();
        for (int attempt = 0; attempt < MAX_EVICT_ATTEMPTS; attempt++) {
            if (queue.offer(frame)) return true;
            // A drop is counted only when something was actually evicted, because a consumer may
            // have emptied the queue in between.
            if (queue.poll() != null) dropped.incrementAndGet();
        }
        // Every attempt lost the race, so the incoming frame itself is dropped. dropped therefore
        // counts evictions and rejections alike.
        dropped.incrementAndGet();
        return false;
    }

    /** Blocking take with timeout; null if the wait timed out. */
    public byte[] take(long timeout, TimeUnit unit) throws InterruptedException {
        return queue.poll(timeout, unit);
    }

    /** Consumer calls this after a successful DSP pass (the "kept" count). */
    public void markDelivered() {
        delivered.incrementAndGet();
    }

    public long dropped() { return dropped.get(); }
    public long delivered() { return delivered.get(); }
    public long offered() { return offered.get(); }
    /**
     * This is the current occupancy, not the capacity given to the constructor.
     */
    public int depth() { return queue.size(); }

    /** dropped / (delivered + dropped), or 0 before any frame has been counted. */
    public double lossFraction() {
        long d = dropped.get();
        long total = delivered.get() + d;
        return total == 0 ? 0 : (double) d / total;
    }

    public void reset() {
        queue.clear();
        dropped.set(0);
        delivered.set(0);
        offered.set(0);
    }

    /** Drain without resetting the counters. */
    public void clear() {
        queue.clear();
    }
}
