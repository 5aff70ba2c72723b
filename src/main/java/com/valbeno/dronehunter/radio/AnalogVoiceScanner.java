package com.valbeno.dronehunter.radio;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.Ctcss;
import com.valbeno.dronehunter.dsp.Fft;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Analog voice activity detector for FM / AM voice channels.
 *
 * <p>A single RTL-SDR is retuned to each channel of a plan in turn. For every
 * IQ burst the audio is demodulated (phase-differentiation for NFM, envelope
 * for AM) and decimated to ~12.6 kHz. When a dwell ends, the share of audio
 * power in the 300–3400 Hz speech band is compared against the band above it;
 * a high share posts an {@link BusDetection.Type#NFM_VOICE} detection.
 */
public class AnalogVoiceScanner {
    private static final String TAG = "VoiceScanner";

    // ---- demod cadence ----
    private static final int SDR_RATE   = 1_008_000;   // Samples/s the SDR delivers
    /**
     * 1,008,000 / 80 = 12,600 Hz audio, so the audio Nyquist is 6,300 Hz. That leaves room above
     * VOICE_HI for the out-of-band comparison.
     */
    private static final int AUDIO_DECIM = 80;         // SDR_RATE/80 ≈ 12.6 kHz audio
    static final int AUDIO_FS    = SDR_RATE / AUDIO_DECIM;

    // ---- voice band (Hz) within the audio rate ----
    private static final double VOICE_LO = 300.0;
    private static final double VOICE_HI = 3400.0;

    // ---- dwell timing ----
    private static final long DWELL_MS = 1_200;        // time spent on each channel
    private static final double SILENCE_EPS = 1e-4;     // below this audio RMS → treat as silence
    /**
     * The score compares mean power per bin, so a flat spectrum such as white noise scores about
     * 0.5. The gate must stay above 0.5 or noise alone reads as voice.
     */
    private static final double SCORE_GATE  = 0.60;     // voice-band share needed to call it active

    /** Modulation of a channel — picks the demodulator. */
    public enum Mode { NFM, AM }

    /** A named voice channel to camp on. */
    public static final class Channel {
        public final String name;
        public final long   hz;
        public final Mode   mode;
        public Channel(String name, long hz, Mode mode) {
            this.name = name; this.hz = hz; this.mode = mode;
        }
    }

    /** Default VHF/UHF voice plan. */
    public static final Channel[] VHF_UHF = {
            new Channel("Marine 16 (distress)",         156_800_000L, Mode.NFM),
            new Channel("Marine 09",                    156_450_000L, Mode.NFM),
            new Channel("Marine 13",                    156_650_000L, Mode.NFM),
            new Channel("NOAA WX1 162.400",             162_400_000L, Mode.NFM),
            new Channel("NOAA WX3 162.475",             162_475_000L, Mode.NFM),
            new Channel("2 m call 146.520",             146_520_000L, Mode.NFM),
            new Channel("MURS 151.820",                 151_820_000L, Mode.NFM),
            new Channel("MURS 154.600",                 154_600_000L, Mode.NFM),
            new Channel("FRS/GMRS 1 462.5625",          462_562_500L, Mode.NFM),
            new Channel("FRS/GMRS 3 462.6125",          462_612_500L, Mode.NFM),
            new Channel("GMRS 462.675 (travel)",        462_675_000L, Mode.NFM),
            new Channel("70 cm call 446.000",           446_000_000L, Mode.NFM),
            new Channel("PMR446 ch1 446.00625",         446_006_250L, Mode.NFM),
            new Channel("Business 151.625",             151_625_000L, Mode.NFM),
            new Channel("Business 154.570",             154_570_000L, Mode.NFM),
    };

    /** Airband AM channels. */
    public static final Channel[] AIRBAND = {
            new Channel("Guard 121.500",    121_500_000L, Mode.AM),
            new Channel("UNICOM 122.800",   122_800_000L, Mode.AM),
            new Channel("UNICOM 123.000",   123_000_000L, Mode.AM),
            new Channel("Air-air 123.450",  123_450_000L, Mode.AM),
            new Channel("CTAF 122.700",     122_700_000L, Mode.AM),
            new Channel("CTAF 122.900",     122_900_000L, Mode.AM),
            new Channel("ATIS 135.000",     135_000_000L, Mode.AM),
            new Channel("Tower 118.300",    118_300_000L, Mode.AM),
            new Channel("Approach 124.000", 124_000_000L, Mode.AM),
            new Channel("Center 132.000",   132_000_000L, Mode.AM),
    };

    private final AtomicBoolean running = new AtomicBoolean(false);
    private RtlSdrManager radio;
    private Channel[] plan = VHF_UHF;
    private int chIdx = 0;
    private long dwellStart;

    // ---- per-dwell accumulators ----
    private float prevI = 0f, prevQ = 0f;
    private double decAccum = 0;
    private int decCount = 0;
    private double amDcEma = 0;
    /**
     * One dwell of 1.2 s yields about 15,120 audio samples, so 25,200 slots never fill in a normal
     * dwell. Anything past the end is dropped, not wrapped.
     */
    private double[] audioBuf = new double[AUDIO_FS * 2];   // two seconds of audio
    private int audioLen = 0;
    private double carrierAccum = 0; private long carrierN = 0;

    /** Start the voice scan with the given plan (falls back to {@link #VHF_UHF}). */
    public void start(RtlSdrManager radio, Channel[] channels) {
        // A second start while running is a no-op; stop must be called first.
        if (running.getAndSet(true)) return;
        this.radio = radio;
        // This guarantees a non-empty plan, which the modulo channel advance in finishDwell relies
        // on.
        this.plan = (channels != null && channels.length > 0) ? channels : VHF_UHF;
        this.chIdx = 0;
        // Accumulators are cleared before the callback is installed, so the first burst starts
        // from a clean dwell.
        resetDwell();
        this.dwellStart = System.currentTimeMillis();

        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] buf, int len) { processIq(buf, len); }
            @Override public void onError(String msg) { Log.e(TAG, "err " + msg); }
            @Override public void onDeviceAttached(String name) {}
            @Override public void onDeviceDetached() {}
            @Override public void onDeviceReady(int count, long fd) {}
        });
        radio.setSampleRate(SDR_RATE);
        radio.setFrequency(plan[0].hz);
        radio.startStreaming();
        Log.i(TAG, "Voice scanner started, " + plan.length + " channels");
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        if (radio != null) radio.stopStreaming();
        Log.i(TAG, "Voice scanner stopped");
    }

    public boolean isRunning() { return running.get(); }

    // ------------------------------------------------------------------ IQ path

    private void resetDwell() {
        prevI = prevQ = 0f;
        decAccum = 0; decCount = 0;
        amDcEma = 0;
        audioLen = 0;
        carrierAccum = 0; carrierN = 0;
    }

    /** Demod one burst of interleaved uint8 I,Q, decimate to audio, and — when
     *  the dwell window fills — analyse and advance to the next channel. */
    private void processIq(byte[] buf, int len) {
        // Bursts that arrive after stop() are discarded.
        if (!running.get()) return;
        Channel ch = plan[chIdx];
        // Samples are consumed as I,Q pairs. An odd trailing byte is ignored.
        for (int i = 0; i + 1 < len; i += 2) {
            // This maps unsigned 8-bit samples centred on 127.5 into [-1, 1].
            float inI = ((buf[i] & 0xFF) - 127.5f) / 127.5f;
            float inQ = ((buf[i+1] & 0xFF) - 127.5f) / 127.5f;
            carrierAccum += Math.sqrt(inI * inI + inQ * inQ);
            carrierN++;

            double audio;
            if (ch.mode == Mode.NFM) {
                // Phase-differentiation FM discriminator → freq deviation ∝ audio.
                float d = prevI * inQ - prevQ * inI;        // cross
                float n = inI * prevI + inQ * prevQ;        // dot
                // This is the phase step between consecutive samples, in radians in [-π, π]. Its
                // scale is independent of signal amplitude.
                audio = Math.atan2(d, n);
                prevI = inI; prevQ = inQ;
            } else {
                // AM envelope, with a slow tracker to kill the carrier level.
                double mag = Math.sqrt(inI * inI + inQ * inQ);
                // The tracker restarts at 0 each dwell, so for about the first 1 ms (1,000 samples
                // at 1.008 MHz) the carrier level leaks into the audio.
                amDcEma += (mag - amDcEma) * 0.001;          // ~1000-sample time-constant
                audio = mag - amDcEma;
            }

            // Decimate to audio rate (mean-of-N low-pass).
            decAccum += audio; decCount++;
            if (decCount >= AUDIO_DECIM) {
                // This is a boxcar average of 80 samples. A partial group left at dwell end is
                // discarded by resetDwell.
                double a = decAccum / AUDIO_DECIM;
                decAccum = 0; decCount = 0;
                if (audioLen < audioBuf.length) audioBuf[audioLen++] = a;
            }
        }

        // The dwell is checked only after a whole burst, so a dwell can overrun DWELL_MS by up to
        // one burst.
        if (System.currentTimeMillis() - dwellStart >= DWELL_MS) {
            finishDwell(ch);
        }
    }

    private void finishDwell(Channel ch) {
        Voice vd = voice(audioBuf, audioLen, AUDIO_FS);
        // This is the mean |IQ| in normalised units (0 to √2). It is only reported in the notes
        // and never gates detection.
        double avgCarrier = (carrierN > 0) ? (carrierAccum / carrierN) : 0;

        if (vd.active) {
            // CTCSS/PL detection only for narrowband FM.
            double pl = ch.mode == Mode.NFM ? Ctcss.detect(audioBuf, audioLen, AUDIO_FS) : 0.0;
            // A PL value ≤ 0 means no tone was reported, so no PL tag is added. Locale.US keeps
            // '.' as the decimal separator.
            String plTag = pl > 0 ? String.format(Locale.US, " PL %.1f Hz", pl) : "";
            String label = String.format(Locale.US,
                    "Voice active — %s (%.4f MHz, %s)%s score %.2f",
                    ch.name, ch.hz / 1e6, ch.mode, plTag, vd.score);
            DetectionBus.get().post(new BusDetection(BusDetection.Type.NFM_VOICE)
                    .from(TAG)
                    .freq(ch.hz)
                    .label(label)
                    .severity(BusDetection.Severity.MEDIUM)
                    .modulation(ch.mode == Mode.NFM ? "NFM analog voice" : "AM analog voice")
                    .identifier(ch.name + (pl > 0 ? String.format(Locale.US, " PL%.1f", pl) : ""))
                    .notes(String.format(Locale.US, "voice-band concentration %.2f, carrier %.3f%s",
                            vd.score, avgCarrier, pl > 0 ? ", CTCSS " + pl + " Hz" : "")));
            Log.i(TAG, "VOICE-ACTIVE " + label);
        }

        // Each dwell advances the channel, wrapping back to plan[0] after the last.
        chIdx = (chIdx + 1) % plan.length;
        resetDwell();
        dwellStart = System.currentTimeMillis();
        // A failed retune is swallowed so the callback thread keeps scanning. The next dwell then
        // runs on whatever frequency the radio holds.
        try { radio.setFrequency(plan[chIdx].hz); } catch (Throwable ignored) {}
    }

    // -------------------------------------------------------------- self-test

    /** Synthesises 1 kHz audio tones at the audio rate and runs them through
     *  the real voice-band analysis, emitting a NFM_VOICE self-test detection. */
    public void runSelfTest() {
        // The test runs on its own thread and touches no scanner fields, so it can run while a
        // scan is active.
        new Thread(() -> {
            try {
                // FM voice channel: demodulated 1 kHz tone.
                double[] fmAudio = fmToneAudio(1_000, AUDIO_FS, AUDIO_FS);
                Voice vFm = voice(fmAudio, fmAudio.length, AUDIO_FS);

                // AM voice channel: 1 kHz envelope tone.
                double[] amAudio = amToneAudio(1_000, AUDIO_FS, AUDIO_FS);
                Voice vAm = voice(amAudio, amAudio.length, AUDIO_FS);

                // The test passes only if both the FM and the AM path clear the gate.
                boolean pass = vFm.active && vAm.active;
                DetectionBus.get().post(new BusDetection(BusDetection.Type.NFM_VOICE)
                        .from(TAG)
                        .label("Voice-scanner self-test "
                                + (pass ? "*** PASS ***" : "check")
                                + String.format(Locale.US,
                                " (FM %.2f / AM %.2f)", vFm.score, vAm.score))
                        .severity(BusDetection.Severity.LOW)
                        .modulation("NFM/AM voice detector")
                        .selfTest());
                Log.i(TAG, "self-test FM score=" + vFm.score + " AM score=" + vAm.score);
            } catch (Throwable t) {
                Log.e(TAG, "self-test failed: " + t, t);
            }
        }, "VoiceScanner-SelfTest").start();
    }

    // ---------------------------------------------------------- voice-band analysis

    /** Result of a voice-band analysis pass. */
    static final class Voice {
        /** Voice-band mean bin power relative to in-band plus above-band mean, in [0,1]. */
        double score;
        /** RMS of the mean in-band bin power per segment. */
        double inRms;
        boolean active;
    }

    /**
     * FFT the audio via {@link Fft} and return the voice-band concentration score.
     *
     * <p>The score is the mean bin power inside {@code [VOICE_LO,VOICE_HI]} over the sum of
     * that mean and the mean bin power above {@code VOICE_HI}. Score > {@link #SCORE_GATE}
     * means voice is plausibly present.
     */
    static Voice voice(double[] aLin, int aLen, double fsAudio) {
        Voice r = new Voice();
        // Fewer than 512 samples returns an inactive result with score 0.
        if (aLen < 512) return r;
        double sum2 = 0;
        for (int i = 0; i < aLen; i++) sum2 += aLin[i] * aLin[i];
        if (Math.sqrt(sum2 / aLen) < SILENCE_EPS) return r;           // silence — don't analyse

        int fftSize = 4096;
        while (fftSize > aLen) fftSize >>= 1;
        // 4096 is halved until it fits the input. For example, 1,000 samples gives a 512-point
        // FFT, and 15,120 samples gives 4096 with three segments.
        if (fftSize < 512) return r;
        // At 4096 points, df ≈ 3.08 Hz, so lo = 98, hi = 1105, and bins 1106–2047 form the
        // out-of-band set.
        double df = fsAudio / fftSize;
        int lo = (int) Math.ceil(VOICE_LO / df);
        int hi = (int) Math.floor(VOICE_HI / df);
        int half = fftSize / 2;
        // This requires a non-empty voice band and at least two bins above it.
        if (hi <= lo || half - 1 <= hi + 1) return r;

        double[] mag = new double[half];
        int seg = 0;
        // Only whole segments are analysed. Trailing samples shorter than fftSize are ignored.
        for (int s = 0; s + fftSize <= aLen; s += fftSize) {
            float[] re = new float[fftSize], im = new float[fftSize];
            for (int i = 0; i < fftSize; i++) {   // Hann window
                // This is a symmetric Hann window (divisor N−1), which limits leakage of strong
                // tones into neighbouring bins.
                double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (fftSize - 1));
                re[i] = (float)(aLin[s + i] * w);
            }
            Fft.fft(re, im, false);
            for (int i = 0; i < half; i++) mag[i] += re[i]*re[i] + im[i]*im[i];
            seg++;
        }
        if (seg == 0) return r;

        double inP = 0;
        for (int i = lo; i <= hi; i++) inP += mag[i];
        // Out-of-band: the bins above the speech band.
        double outP = 0;
        int outN = 0;
        for (int i = hi + 1; i < half; i++) { outP += mag[i]; outN++; }
        // Per-bin means make the score independent of how many bins each band spans (1,008 in-band
        // vs 942 above at 4096 points).
        double inMean = inP / (hi - lo + 1);
        double outMean = outP / Math.max(1, outN);
        // The epsilon keeps a DC-only input, which passes the RMS gate but has near-zero band
        // power, from dividing 0 by 0.
        r.score = inMean / (inMean + outMean + 1e-12);
        r.inRms = Math.sqrt(inMean / seg);
        r.active = r.score > SCORE_GATE;
        return r;
    }

    /** Returns FM audio (the demodulated tone) for a tone at {@code toneHz}. */
    static double[] fmToneAudio(double toneHz, int n, double fsAudio) {
        double[] a = new double[n];
        for (int i = 0; i < n; i++) {
            a[i] = 0.5 * Math.sin(2 * Math.PI * toneHz * i / fsAudio);
        }
        return a;
    }

    /** AM audio tone — same idea, lower depth. */
    static double[] amToneAudio(double toneHz, int n, double fsAudio) {
        double[] a = new double[n];
        for (int i = 0; i < n; i++) {
            a[i] = 0.4 * Math.sin(2 * Math.PI * toneHz * i / fsAudio);
        }
        return a;
    }
}
