/*
 * Opens an Android AudioRecord for 16-bit mono capture, trying the unprocessed source first when
 * the audio service advertises it, then voice recognition, then the plain microphone. Once a
 * recorder initializes, it asks for the session's noise suppressor, gain control and echo canceler
 * and tries to switch each off, recording whether each exists and whether disabling held. describe
 * and isClean read that state after open. releaseEffects frees only the effect handles; the
 * recorder is returned to the caller and this class never releases it.
 */
package com.valbeno.dronehunter.drone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

public final class RawAudioCapture {
    private static final String TAG = "RawAudioCapture";

    /** {@link android.media.MediaRecorder.AudioSource#UNPROCESSED}: the capture path with the
     *  OEM speech-processing stages bypassed. Only requested when the platform advertises support. */
    private static final int SOURCE_UNPROCESSED = 9;

    /**
     * Stays MIC until open picks a source, so before open, describe adds the MIC warning and
     * isClean is false.
     */
    private int source = MediaRecorder.AudioSource.MIC;

    private String sourceName = "MIC";
    /**
     * Each Present flag means the effect type is available on the device. Each Off flag means
     * setEnabled(false) returned success and the effect then reported itself disabled.
     */
    private boolean nsPresent, nsOff;
    private boolean agcPresent, agcOff;
    private boolean aecPresent, aecOff;

    private NoiseSuppressor ns;
    private AutomaticGainControl agc;
    private AcousticEchoCanceler aec;

    private AudioRecord recorder;

    /**
     * Unknown constants become "source-" plus the number; for example, 5 gives "source-5".
     */
    static String sourceName(int src) {
        if (src == SOURCE_UNPROCESSED) return "UNPROCESSED";
        if (src == MediaRecorder.AudioSource.VOICE_RECOGNITION) return "VOICE_RECOGNITION";
        if (src == MediaRecorder.AudioSource.MIC) return "MIC";
        return "source-" + src;
    }

    /**
     * A missing service, a thrown error or any property value other than "true" (case ignored)
     * counts as unsupported, which leaves open with only the voice-recognition and MIC candidates.
     */
    private static boolean unprocessedSupported(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            return "true".equalsIgnoreCase(
                    am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED));
        } catch (Throwable ignored) {
            return false;
        }
    }
    public AudioRecord open(Context ctx, int sampleRate, int bufSize) {
        boolean rawSupported = unprocessedSupported(ctx);
        int first = chooseSource(rawSupported);
        // Only request a source this device actually advertised; the tail is always the
        // baseline VOICE_RECOGNITION -> MIC fallback chain.
        int[] candidates = (first == SOURCE_UNPROCESSED)
                ? new int[]{ SOURCE_UNPROCESSED, MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC }
                : new int[]{ MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC };
        // A SecurityException ends the loop at once and is rethrown after it, rather than trying
        // the remaining sources.
        SecurityException lastSec = null;
        for (int src : candidates) {
            AudioRecord r = null;
            try {
                @SuppressLint("MissingPermission")
                AudioRecord attempt = new AudioRecord(src, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
                r = attempt;
                // A recorder that fails to initialize is released and the next candidate is tried;
                // if UNPROCESSED fails here, VOICE_RECOGNITION comes next.
                if (r.getState() != AudioRecord.STATE_INITIALIZED) { r.release(); continue; }
                recorder = r;
                source = src;
                sourceName = sourceName(src);
                break;
            } catch (SecurityException se) {
                lastSec = se;
                if (r != null) { try { r.release(); } catch (Throwable ignored) {} }
                break;
            } catch (Throwable t) {
                if (r != null) { try { r.release(); } catch (Throwable ignored) {} }
                Log.w(TAG, "source " + sourceName(src) + " unusable: " + t.getMessage());
            }
        }
        if (lastSec != null) throw lastSec;
        // Null means no candidate initialized, and no effects are touched.
        if (recorder == null) return null;
        // Effects attach to the recorder's session id, so they can only be created once a recorder
        // exists.
        disableEffects(recorder.getAudioSessionId());
        Log.i(TAG, describe());
        return recorder;
    }

    private void disableEffects(int sessionId) {
        // Each effect has its own try, so a failure with one still lets the others be disabled.
        try {
            if (NoiseSuppressor.isAvailable()) {
                nsPresent = true;
                ns = NoiseSuppressor.create(sessionId);
                // If create returns null, nsPresent stays true and nsOff stays false, which
                // describe reports as ON/refused.
                if (ns != null) nsOff = (ns.setEnabled(false) == AudioEffect.SUCCESS) && !ns.getEnabled();
            }
        } catch (Throwable t) { Log.w(TAG, "noise suppressor: " + t.getMessage()); }
        try {
            if (AutomaticGainControl.isAvailable()) {
                agcPresent = true;
                agc = AutomaticGainControl.create(sessionId);
                if (agc != null) agcOff = (agc.setEnabled(false) == AudioEffect.SUCCESS) && !agc.getEnabled();
            }
        } catch (Throwable t) { Log.w(TAG, "gain control: " + t.getMessage()); }
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                aecPresent = true;
                aec = AcousticEchoCanceler.create(sessionId);
                if (aec != null) aecOff = (aec.setEnabled(false) == AudioEffect.SUCCESS) && !aec.getEnabled();
            }
        } catch (Throwable t) { Log.w(TAG, "echo canceler: " + t.getMessage()); }
    }

    /** One-line description of the capture source and effect states; warns when capture
     *  fell back to MIC. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("mic source=").append(sourceName);
        sb.append(" noise-suppressor=").append(nsPresent ? (nsOff ? "OFF" : "ON/refused") : "absent");
        sb.append(" agc=").append(agcPresent ? (agcOff ? "OFF" : "ON/refused") : "absent");
        sb.append(" aec=").append(aecPresent ? (aecOff ? "OFF" : "ON/refused") : "absent");
        // Only MIC triggers the warning, so VOICE_RECOGNITION prints none even though isClean is
        // false for it.
        if (source == MediaRecorder.AudioSource.MIC) {
            sb.append("  [WARNING: fell back to MIC \u2014 OEM speech processing may remain, "
                    + "which attenuates rotor harmonics]");
        }
        return sb.toString();
    }

    /** True when the unprocessed source is in use and the noise suppressor and gain control,
     *  where present, are off. */
    public boolean isClean() {
        // The echo canceler state is not checked, so an echo canceler left on does not make this
        // false.
        return source == SOURCE_UNPROCESSED
                && (!nsPresent || nsOff)
                && (!agcPresent || agcOff);
    }

    public String sourceName() { return sourceName; }

    /**
     * Fields are nulled afterwards, so a second call releases nothing again.
     */
    public void releaseEffects() {
        try { if (ns != null) ns.release(); } catch (Throwable ignored) {}
        try { if (agc != null) agc.release(); } catch (Throwable ignored) {}
        try { if (aec != null) aec.release(); } catch (Throwable ignored) {}
        ns = null; agc = null; aec = null;
    }


    /**
     * true gives SOURCE_UNPROCESSED (9); false gives VOICE_RECOGNITION. open uses the result only
     * to choose which candidate list to try.
     */
    static int chooseSource(boolean unprocessedSupported) {
        return unprocessedSupported ? SOURCE_UNPROCESSED
                : MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }
}
