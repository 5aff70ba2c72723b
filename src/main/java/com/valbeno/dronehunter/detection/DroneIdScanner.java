/*
 * Hops a radio across a fixed list of 2.4 and 5.8 GHz channels, runs each received sample block
 * through a DroneID burst detector, and reports confirmed bursts to a listener. start configures
 * the radio, installs a callback that sends samples to process, tunes the first channel and
 * launches a hop thread; stop clears the running flag, interrupts that thread and shuts streaming
 * down. The hop thread and the sample callback share freqHz, tunedAtMs and the last-hit fields.
 * process skips blocks inside the settle window after each retune and drops results if the
 * frequency moved while detecting, and a recent hit on the tuned channel keeps the hop thread
 * there.
 */
package com.valbeno.dronehunter.detection;

import android.util.Log;

import com.valbeno.dronehunter.dsp.DroneIdDetector;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * DJI DroneID 扫描器：在 {@link #CHANNELS_HZ} 的各信道间轮询，每个驻留一小段；
 * {@link DroneIdDetector} 判为 DroneID 的突发会回调给监听方。命中后在该信道
 * 停留一段时间再继续跳频。
 *
 * 用法：{@link #start(RtlSdrManager, Listener)} / {@link #stop()}。
 */
public final class DroneIdScanner {

  private static final String TAG = "DroneIdScanner";

  /** 轮询的信道（2.4 GHz 与 5.8 GHz 频段）。 */
  public static final long[] CHANNELS_HZ = {
      2399_500_000L, 2414_500_000L, 2429_500_000L, 2444_500_000L, 2459_500_000L,
      5741_500_000L, 5756_500_000L, 5771_500_000L
  };

  /** 采样率 15.36 MS/s。 */
  public static final int SAMPLE_RATE = 15_360_000;

  /** 每个信道的驻留时间。 */
  static final long DWELL_MS = 1500;

  /** 重调后丢弃样本的时间窗。 */
  static final long SETTLE_MS = 150;

  /** 命中后在该信道暂停跳频的时长。 */
  static final long HOLD_MS = 10_000;

  /** 增益档位。 */
  static final int GAIN_INDEX = 25;

  public interface Listener {
    /** 一个判为 DroneID 的突发；hitsSoFar 为该信道累计命中数。 */
    void onDroneId(long freqHz, DroneIdDetector.Burst burst, int hitsSoFar);

    void onStatus(String text);
  }

  /**
   * Gates both threads; getAndSet in start and stop makes a repeated call a no-op.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  private volatile RtlSdrManager radio;
  private volatile Listener listener;
  /**
   * Written by tune from start and the hop thread, read by the sample callback, hence volatile.
   */
  private volatile long freqHz;
  private volatile int channel;
  private volatile long tunedAtMs;
  private volatile long lastHitMs;
  private volatile long lastHitFreq;
  /**
   * Parallel to CHANNELS_HZ by index; zeroed on each start.
   */
  private final int[] hitsPerChannel = new int[CHANNELS_HZ.length];
  private volatile long transfers;
  private volatile long confirmedTotal;

  /**
   * Scratch buffers reused across blocks: 65536 floats cover a 131072-byte u8 IQ block (two bytes
   * per complex sample), and process reallocates both for larger blocks.
   */
  private float[] re = new float[65536];
  private float[] im = new float[65536];
  private Thread hopper;

  public boolean isRunning() {
    return running.get();
  }

  public long currentFrequencyHz() {
    return freqHz;
  }

  public long transfersProcessed() {
    return transfers;
  }

  public long confirmed() {
    return confirmedTotal;
  }

  /** 开始跳频扫描；已在运行则直接返回。 */
  public void start(RtlSdrManager rtlSdr, Listener cb) {
    if (running.getAndSet(true)) return;
    radio = rtlSdr;
    listener = cb;
    Arrays.fill(hitsPerChannel, 0);
    transfers = 0;
    confirmedTotal = 0;
    lastHitMs = 0;
    rtlSdr.setWholeTransfers(true);
    rtlSdr.setCallback("DJI DroneID", new RtlSdrManager.RtlSdrCallback() {
      @Override
      public void onSamplesReceived(byte[] buf, int len) {
        process(buf, len);
      }

      @Override
      public void onDeviceReady(int sr, long f) {
      }

      @Override
      public void onError(String msg) {
        Log.w(TAG, "radio: " + msg);
      }

      @Override
      public void onDeviceAttached(String name) {
      }

      @Override
      public void onDeviceDetached() {
        // A detached device ends the scan through the same teardown as a user stop.
        stop();
      }
    });
    // Non-short-circuit & runs setGain even if setSampleRate fails; failures are only logged
    // below.
    boolean ok = rtlSdr.setSampleRate(SAMPLE_RATE) & rtlSdr.setGain(GAIN_INDEX);
    rtlSdr.setHackRfAmp(true);
    channel = 0;
    // Tuning before streaming starts sets tunedAtMs, so the first blocks also fall inside the
    // settle window.
    tune(CHANNELS_HZ[0]);
    ok &= rtlSdr.startStreaming();
    if (!ok) Log.w(TAG, "radio setup reported a failure; scanning anyway");
    status("DroneID scan on " + mhz(freqHz) + " (" + CHANNELS_HZ.length + " channels)");
    hopper = new Thread(this::hopLoop, "DroneID-hop");
    hopper.start();
    Log.i(TAG, "started on " + rtlSdr.deviceLabel());
  }

  public void stop() {
    // Teardown runs once; process calls that arrive afterwards see false and return.
    if (!running.getAndSet(false)) return;
    Thread t = hopper;
    hopper = null;
    if (t != null) t.interrupt();
    RtlSdrManager rtlSdr = radio;
    if (rtlSdr != null) {
      // Each teardown step has its own try so one failure does not skip the rest.
      try {
        rtlSdr.stopStreaming();
      } catch (Throwable ignored) {
      }
      try {
        rtlSdr.setWholeTransfers(false);
      } catch (Throwable ignored) {
      }
      try {
        rtlSdr.setHackRfAmp(false);
      } catch (Throwable ignored) {
      }
    }
    Log.i(TAG, "stopped after " + transfers + " transfers, "
        + confirmedTotal + " confirmed bursts");
  }

  /** 调到 {@code hz} 并记下调谐时刻。 */
  private void tune(long hz) {
    RtlSdrManager rtlSdr = radio;
    if (rtlSdr == null) return;
    freqHz = hz;
    // freqHz and tunedAtMs change before the hardware retune, so blocks arriving within SETTLE_MS
    // of this call are dropped by process.
    tunedAtMs = System.currentTimeMillis();
    rtlSdr.setFrequency(hz);
  }

  /**
   * Wakes every 100 ms, so a dwell lasts at least DWELL_MS and can run up to about 100 ms longer;
   * the interrupt from stop ends the thread through the sleep.
   */
  private void hopLoop() {
    long lastHop = System.currentTimeMillis();
    while (running.get()) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        return;
      }
      long now = System.currentTimeMillis();
      // Hold case: a hit on 2444.5 MHz at t=0 blocks hopping until t=10000. lastHop is not
      // advanced during the hold, so the first tick after it ends hops at once.
      boolean holding = lastHitMs > 0 && now - lastHitMs < HOLD_MS
          && lastHitFreq == freqHz;
      if (holding) continue;
      if (now - lastHop >= DWELL_MS) {
        // Wraps from index 7 back to 0.
        channel = (channel + 1) % CHANNELS_HZ.length;
        tune(CHANNELS_HZ[channel]);
        lastHop = now;
      }
    }
  }

  private void process(byte[] buf, int valid) {
    if (!running.get()) return;
    // 记下处理开始时的频率
    long f = freqHz;
    // 刚调谐后的块丢弃
    if (System.currentTimeMillis() - tunedAtMs < SETTLE_MS) return;
    // Two bytes (I, Q) per sample, e.g. valid=131072 gives n=65536.
    int n = valid / 2;
    if (re.length < n) {
      re = new float[n];
      im = new float[n];
    }
    // u8 IQ 转 float
    DroneIdDetector.fromCu8(buf, valid, re, im);
    // Counts every block handed to the detector, including ones whose results are discarded below.
    transfers++;
    List<DroneIdDetector.Burst> bursts;
    try {
      bursts = DroneIdDetector.detect(re, im, n);
    } catch (Throwable t) {
      Log.w(TAG, "detector: " + t);
      return;
    }
    // 检测期间已跳频则丢弃结果
    if (f != freqHz) return;
    for (DroneIdDetector.Burst b : bursts) {
      if (!b.droneId) continue;
      confirmedTotal++;
      int hits;
      // indexOf finds f whenever it came from CHANNELS_HZ; for -1 the running total stands in as
      // the hit count.
      int ch = indexOf(f);
      if (ch >= 0) {
        hits = ++hitsPerChannel[ch];
      } else {
        hits = (int) confirmedTotal;
      }
      // Each confirmed burst restarts the hop thread's 10 s hold on this frequency.
      lastHitMs = System.currentTimeMillis();
      lastHitFreq = f;
      Log.i(TAG, "DroneID on " + mhz(f) + ": " + b);
      Listener cb = listener;
      if (cb != null) {
        try {
          // Runs on the sample-callback thread; exceptions are swallowed so the remaining bursts
          // are still reported.
          cb.onDroneId(f, b, hits);
        } catch (Throwable t) {
          /* 监听方的异常不影响扫描 */
        }
      }
    }
  }

  private static int indexOf(long f) {
    for (int i = 0; i < CHANNELS_HZ.length; i++) {
      if (CHANNELS_HZ[i] == f) return i;
    }
    return -1;
  }

  private void status(String s) {
    Listener cb = listener;
    if (cb != null) {
      try {
        cb.onStatus(s);
      } catch (Throwable ignored) {
      }
    }
  }

  static String mhz(long hz) {
    // Locale.US forces a dot, e.g. 2399500000 gives "2399.5 MHz".
    return String.format(Locale.US, "%.1f MHz", hz / 1_000_000.0);
  }
}
