package com.valbeno.dronehunter.dsp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-key "is this event due to post again?" gate.
 *
 * <p>The same event may be re-heard on consecutive frames; it is reposted only once the previous
 * post for that key is at least {@code windowMs} old. Backed by a concurrent map so it can be
 * shared between threads. Once the map grows past a limit, expired keys are pruned so idle keys do
 * not accumulate.
 */
public final class RepostThrottle {

    /** Max keys held before opportunistic pruning kicks in. */
    private static final int PRUNE_AT = 4096;

    private final long windowMs;
    private final Map<String, Long> lastPostedMs = new ConcurrentHashMap<>();

    public RepostThrottle(long windowMs) {
        this.windowMs = windowMs;
    }

    /**
     * Returns true (and records {@code nowMs}) when {@code key} should be (re)posted — i.e. it has
     * never posted, or its last post is {@code >= windowMs} old. Returns false to suppress.
     */
    public boolean dueToPost(String key, long nowMs) {
        Long last = lastPostedMs.get(key);
        // The bound is strict, so a repost exactly windowMs after the last one is allowed. If
        // nowMs is earlier than the stored time, the difference is negative and the post is
        // suppressed.
        if (last != null && (nowMs - last) < windowMs) return false;
        lastPostedMs.put(key, nowMs);
        // Pruning only removes keys that are at least one window old. With more than PRUNE_AT
        // recent keys, the map stays above the limit and every new post runs a prune.
        if (lastPostedMs.size() > PRUNE_AT) prune(nowMs);
        return true;
    }

    /** Drop entries that are at least one window old. */
    private void prune(long nowMs) {
        // This uses the same >= bound as dueToPost, so a dropped key would have posted again
        // anyway.
        lastPostedMs.entrySet().removeIf(e -> (nowMs - e.getValue()) >= windowMs);
    }

    public int size() {
        return lastPostedMs.size();
    }

    public void clear() {
        lastPostedMs.clear();
    }
}
