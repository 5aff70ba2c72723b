package com.valbeno.dronehunter.dsp;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * BLE advertising-flood heuristic over a sliding one-minute window.
 *
 * <p>Tracks the BLE adverts seen inside {@link #WINDOW_MS}, the distinct addresses among them and,
 * optionally, the distinct payload hashes. A flood is flagged either when the count of distinct
 * addresses reaches {@link #FLOOD_DISTINCT_PER_MIN}, or when a small set of sources (at most
 * {@link #FLOOD_PAYLOAD_MAX_SOURCES}) sends many adverts with low address churn while cycling
 * through many payload variants.
 *
 * <p>This is a heuristic cue, not a decoder: it says "look here", not "this is drone X".
 */
public final class BleFloodDetector {

  /** Minimum adverts in the window for the payload-variant flood test. */
  public static final int FLOOD_ADVERTS_PER_MIN = 250;
  /** Distinct addresses in the window at or above which a flood is called outright. */
  public static final int FLOOD_DISTINCT_PER_MIN = 400;
  /**
   * Maximum address churn (distinct / adverts) for the payload-variant flood test: the adverts
   * must come from few, repeatedly used addresses.
   */
  public static final double FLOOD_MAX_CHURN = 0.02;
  /** Maximum distinct addresses for the payload-variant flood test. */
  public static final int FLOOD_PAYLOAD_MAX_SOURCES = 40;
  /** Minimum distinct payload hashes for the payload-variant flood test. */
  public static final int FLOOD_MIN_PAYLOAD_VARIANTS = 20;
  /** Minimum payload variants per distinct address for the payload-variant flood test. */
  public static final double FLOOD_MIN_VARIANTS_PER_SOURCE = 3.0;

  /** Payload hash meaning "no payload hash available"; such hits are not counted on the payload axis. */
  public static final int PAYLOAD_UNKNOWN = 0;

  /**
   * An entry is evicted only once it is more than this old, so an advert exactly 60 000 ms old
   * still counts.
   */
  static final long WINDOW_MS = 60_000L;
  /** Hard cap so a hostile flood can't exhaust memory inside one window. */
  private static final int MAX_TRACKED = 20_000;

  /**
   * One advert in the window. The payload hash is kept so drop() can decrement payloadCounts when
   * the advert leaves.
   */
  private static final class Seen {
    final String addr; final long ts; final int payload;
    Seen(String a, long t, int p) { addr = a; ts = t; payload = p; }
  }

  private final Deque<Seen> window = new ArrayDeque<>();
  /**
   * Maps each address to its number of entries in window. The counts always sum to window.size(),
   * and an address disappears with its last entry.
   */
  private final Map<String, Integer> counts = new HashMap<>();
  /** Per-payload-hash hit counts inside the window, alongside the per-address {@link #counts}. */
  private final Map<Integer, Integer> payloadCounts = new HashMap<>();
  private long totalAdverts;
  private long peakDistinctPerMin;

  /**
   * Record a BLE advertisement from {@code addr} at {@code nowMs}. Equivalent to
   * {@link #observe(String, long, int)} with {@link #PAYLOAD_UNKNOWN}.
   */
  public synchronized void observe(String addr, long nowMs) { observe(addr, nowMs, PAYLOAD_UNKNOWN); }

  /**
   * Record a BLE advertisement from {@code addr} at {@code nowMs}, with a hash of its payload
   * bytes. A null address is ignored.
   */
  public synchronized void observe(String addr, long nowMs, int payloadHash) {
    if (addr == null) return;
    // Counts every non-null advert, including ones later evicted or dropped by the cap.
    totalAdverts++;
    // The window only moves here. The query methods do not evict, so after observations stop they
    // keep reporting the last window.
    evict(nowMs);
    Seen s = new Seen(addr, nowMs, payloadHash);
    window.addLast(s);
    counts.merge(addr, 1, Integer::sum);
    if (payloadHash != PAYLOAD_UNKNOWN) payloadCounts.merge(payloadHash, 1, Integer::sum);
    while (window.size() > MAX_TRACKED) drop(window.removeFirst());
    long dpm = counts.size();   // distinct addresses currently inside the window
    // Sampled after each insert, so the peak can never exceed MAX_TRACKED.
    if (dpm > peakDistinctPerMin) peakDistinctPerMin = dpm;
  }

  private void evict(long nowMs) {
    // Only the head is checked, so this relies on nowMs never going backwards. An advert recorded
    // with an older time stays until everything ahead of it has expired.
    while (!window.isEmpty() && nowMs - window.peekFirst().ts > WINDOW_MS) {
      drop(window.removeFirst());
    }
  }

  private void drop(Seen old) {
    Integer c = counts.get(old.addr);
    if (c != null) {
      if (c <= 1) counts.remove(old.addr); else counts.put(old.addr, c - 1);
    }
    if (old.payload != PAYLOAD_UNKNOWN) {
      Integer p = payloadCounts.get(old.payload);
      if (p != null) {
        if (p <= 1) payloadCounts.remove(old.payload); else payloadCounts.put(old.payload, p - 1);
      }
    }
  }

  /** Distinct payload hashes among hits in the current window. */
  public synchronized long payloadVariantsInWindow() { return payloadCounts.size(); }

  /** Distinct addresses seen in the current window. */
  public synchronized long distinctInWindow() { return counts.size(); }

  /** Adverts in the current window. */
  public synchronized long advertsInWindow() { return window.size(); }

  /**
   * True if the current window looks like an advertising flood: either many distinct addresses,
   * or few low-churn sources cycling through many payload variants.
   */
  public synchronized boolean floodActive() {
    long d = distinctInWindow();
    if (d >= FLOOD_DISTINCT_PER_MIN) return true;
    long payloadVariants = payloadCounts.size();
    // The churn cap already limits sources: at 250 adverts, 0.02 allows at most 5 addresses, so
    // the 40-source limit only binds from 2 000 adverts. Example: 300 adverts from 5 addresses
    // need at least max(20, 5 × 3) = 20 payload variants.
    return advertsInWindow() >= FLOOD_ADVERTS_PER_MIN
        && churnRatio() <= FLOOD_MAX_CHURN
        && distinctInWindow() <= FLOOD_PAYLOAD_MAX_SOURCES
        && payloadVariants >= FLOOD_MIN_PAYLOAD_VARIANTS
        && payloadVariants >= Math.max(1L, distinctInWindow()) * FLOOD_MIN_VARIANTS_PER_SOURCE;
  }

  /** Address-churn ratio (distinct / adverts) over the current window. */
  public synchronized double churnRatio() {
    long a = advertsInWindow();
    return a == 0 ? 0.0 : (double) distinctInWindow() / (double) a;
  }

  /** Peak distinct addresses per window observed since reset. */
  public synchronized long peakDistinctPerMin() { return peakDistinctPerMin; }

  /** Total advertisements observed since reset. */
  public synchronized long totalObserved() { return totalAdverts; }

  /** Clear all state. */
  public synchronized void reset() {
    window.clear();
    counts.clear();
    payloadCounts.clear();
    totalAdverts = 0;
    peakDistinctPerMin = 0;
  }
}
