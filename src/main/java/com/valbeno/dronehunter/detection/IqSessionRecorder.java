/*
 * Copies raw u8 IQ blocks passed to tap into a bounded queue and writes them to a SigmfIqWriter on
 * a background thread. The loop polls FieldSession about once a second: it opens a new writer when
 * a session with iq=1 appears or the session id changes, and closes the writer when the option
 * goes away. The active flag set there is the only thing that lets tap enqueue. Blocks that don't
 * fit in the queue are counted by byte and written as a gap ahead of the next block.
 */
package com.valbeno.dronehunter.detection;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 把原始 IQ 录进 SigmfIqWriter，随现场会话的 {@code iq} 选项开合：每秒检查一次
 * {@link FieldSession}，需要录就开写、不需要就关掉。
 *
 * <p>写盘在单独的线程里进行，队列最多堆 512 块，塞不进去的块按字节数计作丢失，
 * 作为空档写入。
 */
public final class IqSessionRecorder {

  public static final long MAX_PART_BYTES = 1L << 30; // 每份 1 GiB
  public static final long MIN_FREE_BYTES = 2L << 30; // 至少保留 2 GiB 空闲

  private static final int QUEUE = 512;

  private final File dir;
  private final String recorderName;
  private final ArrayBlockingQueue<Chunk> queue = new ArrayBlockingQueue<>(QUEUE);
  /**
   * Bytes refused by a full queue; cleared when written as a gap or when a new writer opens.
   */
  private final AtomicLong dropped = new AtomicLong();
  private Thread thread;
  private volatile boolean running;
  /**
   * Set when poll opens a writer; cleared when the option turns off or a write fails.
   */
  private volatile boolean active; // tap 的门
  private volatile String session;
  private volatile SigmfIqWriter writer;
  private volatile String hardware = "";
  private volatile String lastStatus = "SDR recording: off";

  public IqSessionRecorder(File recordingDir, String recorderName) {
    this.dir = recordingDir;
    this.recorderName = recorderName;
  }

  public void setHardware(String hw) {
    // Kept so writers opened later get it too.
    this.hardware = hw == null ? "" : hw;
    SigmfIqWriter w = writer;
    if (w != null) w.setHardware(hardware);
  }

  public synchronized void start() {
    if (running) return;
    running = true;
    thread = new Thread(this::loop, "CGDH-IQ-Rec");
    thread.setPriority(Thread.NORM_PRIORITY - 1);
    thread.start();
  }

  public synchronized void stop() {
    running = false;
    if (thread != null) {
      thread.interrupt();
      try {
        // Waits up to 3 s for the loop to close the writer; if that runs longer, the reference is
        // dropped while the thread still finishes.
        thread.join(3000);
      } catch (InterruptedException ignored) {
      }
      thread = null;
    }
  }

  /** 录制中时复制一块 u8 原始数据入队；队列满则计作丢失。 */
  public void tap(byte[] buf, int len, long freqHz, int rateHz) {
    if (!active || len <= 0) return;
    // Copied because the caller may reuse buf once tap returns.
    byte[] owned = new byte[len];
    System.arraycopy(buf, 0, owned, 0, len);
    // offer never blocks, so the caller never waits on disk I/O.
    if (!queue.offer(new Chunk(owned, freqHz, rateHz, System.currentTimeMillis()))) {
      dropped.addAndGet(len);
    }
  }

  public boolean isRecording() {
    return active && writer != null;
  }

  public String status() {
    return lastStatus;
  }

  // ───────────────── 写盘线程 ─────────────────

  private void loop() {
    long lastPoll = 0;
    while (running) {
      long now = System.currentTimeMillis();
      // With the 200 ms queue timeout, polls are at most about 1.2 s apart when no data arrives.
      if (now - lastPoll >= 1000) {
        poll(now);
        lastPoll = now;
      }
      Chunk c;
      try {
        c = queue.poll(200, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        break;
      }
      SigmfIqWriter w = writer;
      // Blocks dequeued while no writer is open are discarded.
      if (c == null || w == null) continue;
      try {
        // Lost bytes are recorded as a gap stamped with this block's time, before the block
        // itself.
        long lost = dropped.getAndSet(0);
        if (lost > 0) w.gap(lost, c.ms);
        w.write(c.b, c.b.length, c.freq, c.rate, c.ms);
      } catch (IOException e) {
        lastStatus = "SDR recording FAILED: " + e.getMessage();
        closeWriter();
        // writer is now null, so the next poll with iq still on opens a fresh writer; recording is
        // retried about once a second.
        active = false; // 别每块都再失败一次
      }
    }
    // Runs on normal exit and on the interrupt from stop.
    closeWriter();
  }

  private void poll(long now) {
    String want = FieldSession.current(dir);
    boolean recordIq = want != null && FieldSession.option(dir, "iq", false);
    // E.g. switching from session A to session B closes A's writer before opening B's.
    if (recordIq && (writer == null || !want.equals(session))) {
      closeWriter();
      session = want;
      SigmfIqWriter fresh = new SigmfIqWriter(dir, want, recorderName, MAX_PART_BYTES, MIN_FREE_BYTES);
      fresh.setHardware(hardware);
      // Drops from the old session must not show up as a gap in the new one.
      dropped.set(0);
      queue.clear(); // 旧块留着会在新会话里冒充连续数据
      writer = fresh;
      active = true;
    } else if (!recordIq && writer != null) {
      // Cleared before closing so tap stops enqueueing first.
      active = false;
      closeWriter();
      queue.clear();
    }
    SigmfIqWriter w = writer;
    if (w == null) {
      // Keeps a FAILED message visible instead of replacing it with "off".
      if (!lastStatus.startsWith("SDR recording FAILED")) lastStatus = "SDR recording: off";
    } else if (w.stopReason() != null) {
      lastStatus = "SDR recording STOPPED: " + w.stopReason();
    } else {
      // E.g. 1.5e9 bytes in 2 parts with 3e6 gap bytes gives "SDR recording: 1500 MB in 2 parts,
      // 3.0 MB dropped".
      lastStatus = String.format(Locale.US,
          "SDR recording: %.0f MB in %d part%s%s",
          w.totalBytes() / 1e6, w.parts(), w.parts() == 1 ? "" : "s",
          w.totalGapBytes() > 0
              ? String.format(Locale.US, ", %.1f MB dropped", w.totalGapBytes() / 1e6) : "");
    }
  }

  private void closeWriter() {
    SigmfIqWriter w = writer;
    // Cleared before close so the loop, isRecording and bytesWritten stop using it.
    writer = null;
    if (w != null) {
      try {
        w.close();
      } catch (IOException ignored) {
      }
    }
  }

  public long bytesWritten() {
    SigmfIqWriter w = writer;
    return w == null ? 0 : w.totalBytes();
  }

  private static final class Chunk {
    final byte[] b;
    final long freq;
    final int rate;
    final long ms;

    Chunk(byte[] b, long freq, int rate, long ms) {
      this.b = b;
      this.freq = freq;
      this.rate = rate;
      this.ms = ms;
    }
  }
}
