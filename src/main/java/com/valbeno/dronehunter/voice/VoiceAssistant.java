package com.valbeno.dronehunter.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.valbeno.dronehunter.HunterEngine;
import com.valbeno.dronehunter.OperatingMode;
import com.valbeno.dronehunter.bus.DetectionBus;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Voice front end for C2-DRONE-HUNTER.
 *
 * <p>Pipeline:
 * <pre>
 *   mic -> SpeechRecognizer -> transcript text -> {@link DialogManager#resolve}
 *       -> {@link ToolCall} -> {@link RadioCommandBus#dispatch} -> {@link VoiceC2Adapter}
 *       -> HunterEngine
 *       -> reply String -> {@link TextToSpeech} + UI log
 * </pre>
 *
 * <p>Singleton: one instance holds the recognizer and the TTS engine until {@link #destroy()}.
 */
public final class VoiceAssistant {
    private static final String TAG = "VoiceAssistant";

    private static VoiceAssistant INSTANCE;

    public interface Listener {
        /** Fires on main when listening state flips. */
        void onListeningStateChanged(boolean listening);
        /** Fires on main with the user's transcribed phrase and the assistant's reply. */
        void onExchange(String userText, String reply);
        /** Fires on main with a human-readable error message. */
        void onError(String message);
    }

    private final Context appCtx;
    private final HunterEngine engine;
    private final VoiceC2Adapter adapter;
    private final DialogManager dialog = new DialogManager();
    private final VoiceAnnouncer announcer = new VoiceAnnouncer();
    private final Handler main = new Handler(Looper.getMainLooper());

    private TextToSpeech tts;
    private volatile boolean ttsReady;
    private SpeechRecognizer recognizer;
    private Listener listener;
    private volatile boolean listening;
    /** True while we hold the HunterEngine mic lock for the current recognition session. */
    private volatile boolean micHeld;
    private volatile boolean destroyed;
    private String lastTranscript = "";
    private String lastResponse = "";

    static final long LISTEN_TIMEOUT_MS = 15000L;

    private final Runnable listenWatchdog = this::onListenTimeout;

    private VoiceAssistant(Context ctx, HunterEngine engine) {
        // The application context is kept because this singleton can outlive any single Activity.
        this.appCtx = ctx.getApplicationContext();
        this.engine = engine;
        this.adapter = new VoiceC2Adapter(engine);
        // Deferred replies from the adapter are spoken when they arrive.
        this.adapter.setLaterReply(this::speak);
        initTts();
        // Speak callouts for detections published on the bus.
        subscribeToDetections();
    }

    private void subscribeToDetections() {
        try {
            // Each delivery is wrapped in its own catch, so a failing callout never throws back
            // into the bus.
            DetectionBus.get().subscribeIncludingLegacy(det -> {
                try {
                    String line = announcer.offer(det, System.currentTimeMillis());
                    if (line != null) {
                        Log.i(TAG, "callout: " + line);
                        // Callouts are queued behind any utterance already playing.
                        speak(line, TextToSpeech.QUEUE_ADD);
                    }
                } catch (Throwable ignored) { }
            });
        } catch (Throwable t) {
            Log.w(TAG, "detection subscribe failed", t);
        }
    }

    public static synchronized VoiceAssistant get(Context ctx, HunterEngine engine) {
        // Once an instance exists, later calls ignore their arguments and return the existing
        // instance with its original engine.
        if (INSTANCE == null) INSTANCE = new VoiceAssistant(ctx, engine);
        return INSTANCE;
    }

    public void setListener(Listener l) { this.listener = l; }
    public boolean isListening() { return listening; }
    public String lastTranscript() { return lastTranscript; }
    public String lastResponse()   { return lastResponse; }

    public boolean recognitionAvailable() {
        try { return SpeechRecognizer.isRecognitionAvailable(appCtx); }
        catch (Throwable t) { return false; }
    }

    private void initTts() {
        try {
            tts = new TextToSpeech(appCtx, status -> {
                if (status == TextToSpeech.SUCCESS) {
                    // If setting the language fails, the engine is still marked ready and speaks
                    // in its default language.
                    try { tts.setLanguage(java.util.Locale.US); } catch (Throwable ignored) { }
                    ttsReady = true;
                } else {
                    Log.w(TAG, "TTS init failed: " + status);
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "TTS create failed", t);
        }
    }

    /** Begin one-shot recognition; ignored while already listening. Safe to call from any thread. */
    public void startListening() {
        // All recognizer work is posted to the main looper, because SpeechRecognizer must be used
        // from the main thread.
        main.post(() -> {
            if (listening) return;
            // A start posted before destroy() ran is dropped here instead of creating a new
            // recognizer.
            if (destroyed) return;
            if (!recognitionAvailable()) {
                fail("Speech recognition isn't available on this device.");
                return;
            }
            // Stop any TTS so we don't record ourselves reading the prior reply.
            stopSpeaking();

            try {
                // The recognizer is created once and reused across sessions. Only destroy()
                // releases it.
                if (recognizer == null) {
                    recognizer = SpeechRecognizer.createSpeechRecognizer(appCtx);
                    recognizer.setRecognitionListener(recognitionListener);
                }
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, java.util.Locale.US.toLanguageTag());
                // Only one hypothesis is requested; onResults uses just the first entry.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
                // Offline is preferred, so network errors below are reported as a missing language
                // pack rather than a connectivity problem.
                intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
                // Pause the passive mic listener while recognition holds the mic. It is released
                // in the recognition callbacks, stopListening, the watchdog or destroy.
                try { engine.pauseMicForVoice(); micHeld = true; } catch (Throwable ignored) { }
                setListening(true);
                recognizer.startListening(intent);
                // Watchdog: give the mic back if the recognizer never calls back.
                main.removeCallbacks(listenWatchdog);
                // 15000 ms after the start request, the watchdog cancels recognition, releases the
                // mic and reports an error.
                main.postDelayed(listenWatchdog, LISTEN_TIMEOUT_MS);
            } catch (Throwable t) {
                setListening(false);
                giveMicBack();
                fail("Couldn't start listening: " + t.getMessage());
            }
        });
    }

    /** Stop the current recognition session and give the mic back. */
    public void stopListening() {
        main.post(() -> {
            try { if (recognizer != null) recognizer.stopListening(); } catch (Throwable ignored) { }
            setListening(false);
            giveMicBack();
            main.removeCallbacks(listenWatchdog);
        });
    }

    /** Resume the passive mic listener. */
    private void giveMicBack() {
        micHeld = false;
        try { engine.resumeMicAfterVoice(); } catch (Throwable ignored) { }
    }

    /** Fired by {@link #listenWatchdog} when the recognizer fails to call any callback in time. */
    private void onListenTimeout() {
        // Runs on main, like every callback that releases the mic, so micHeld cannot change
        // between this check and the release below.
        if (!micHeld) return; // raced with a real callback
        Log.w(TAG, "recognizer did not call back in " + LISTEN_TIMEOUT_MS + " ms; giving the mic back");
        try { if (recognizer != null) recognizer.cancel(); } catch (Throwable ignored) { }
        setListening(false);
        giveMicBack();
        fail("I didn't hear a command.");
    }

    /**
     * Process a transcript directly, without going through the microphone. Runs on the
     * caller's thread; speaks + posts back to main for UI updates.
     *
     * @return the textual reply that was spoken.
     */
    public String handleTranscript(String transcript) {
        ToolCall call = dialog.resolve(transcript);
        // Mute/unmute only change the announcer; everything else goes to the C2 dispatcher.
        String reply;
        // Muting affects only detection callouts from the announcer. Replies and errors still go
        // through speak and are heard.
        if ("mute_alerts".equals(call.name)) {
            announcer.setMuted(true);
            reply = "Alerts muted.";
        } else if ("unmute_alerts".equals(call.name)) {
            announcer.setMuted(false);
            reply = "Alerts on.";
        } else {
            reply = RadioCommandBus.dispatch(call, adapter);
        }
        // A null transcript is recorded and reported to the listener as an empty string.
        lastTranscript = transcript == null ? "" : transcript;
        lastResponse = reply;
        Log.i(TAG, "handleTranscript [" + lastTranscript + "] -> [" + reply + "]");
        speak(reply);
        Listener l = listener;
        if (l != null) main.post(() -> l.onExchange(lastTranscript, lastResponse));
        return reply;
    }

    /** Speak text immediately, flushing any in-progress utterance. */
    public void speak(String text) {
        // Flushing drops any callouts still queued behind the current utterance.
        speak(text, TextToSpeech.QUEUE_FLUSH);
    }

    private void speak(String text, int queueMode) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // Operating-mode mute: never speak when the current mode gates speech.
        if (appCtx != null
                && !OperatingMode.allowSpeech(OperatingMode.current(appCtx))) {
            return;
        }
        // Text that arrives before TTS init succeeds is dropped, not queued for later.
        if (tts == null || !ttsReady) {
            Log.w(TAG, "not spoken (TTS not ready): " + text);
            return;
        }
        try {
            int rc = tts.speak(text, queueMode, null, "voice-" + System.currentTimeMillis());
            if (rc != TextToSpeech.SUCCESS) {
                Log.w(TAG, "TTS refused (" + rc + "): " + text);
            }
        } catch (Throwable t) {
            Log.w(TAG, "speak failed", t);
        }
    }

    public void stopSpeaking() {
        try { if (tts != null) tts.stop(); } catch (Throwable ignored) { }
    }

    /** Tear down TTS + recognizer. */
    public void destroy() {
        synchronized (VoiceAssistant.class) {
            // Clearing the slot lets the next get() build a fresh instance. A reference kept to
            // this one stays destroyed.
            if (INSTANCE == this) INSTANCE = null;
        }
        destroyed = true;
        main.removeCallbacks(listenWatchdog);
        // The mic is released only when this instance holds it, so the engine is not resumed
        // without a matching pause.
        if (micHeld) giveMicBack();
        try { if (recognizer != null) recognizer.destroy(); } catch (Throwable ignored) { }
        // stop() runs before shutdown() so that any utterance in progress is cut off first.
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Throwable ignored) { }
        recognizer = null;
        ttsReady = false;
    }

    private void setListening(boolean on) {
        listening = on;
        Listener l = listener;
        // The listener is always notified by a post, even from main, so it sees the change after
        // the current task finishes.
        if (l != null) main.post(() -> l.onListeningStateChanged(on));
    }

    private void fail(String msg) {
        Listener l = listener;
        if (l != null) main.post(() -> l.onError(msg));
        // The error is spoken too, unless the operating mode blocks speech or TTS is not ready.
        speak(msg);
    }

    /** Recognition callbacks; results and errors give the paused mic back. */
    private final RecognitionListener recognitionListener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) { }
        @Override public void onBeginningOfSpeech() { }
        @Override public void onRmsChanged(float rmsdB) { }
        @Override public void onBufferReceived(byte[] buffer) { }
        @Override public void onEvent(int eventType, Bundle params) { }
        @Override public void onPartialResults(Bundle partial) { /* partial results are not requested */ }

        // The mic stays held here. It is released only by onResults, onError, the watchdog,
        // stopListening or destroy.
        @Override
        public void onEndOfSpeech() {
            // User finished speaking; the result still arrives via onResults or onError.
            setListening(false);
        }

        @Override
        public void onError(int error) {
            setListening(false);
            giveMicBack();
            Log.w(TAG, "recognizer onError code=" + error);
            String msg;
            switch (error) {
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                case SpeechRecognizer.ERROR_NETWORK:
                    msg = "Speech recognition needs a language pack installed.";
                    break;
                case SpeechRecognizer.ERROR_AUDIO:          msg = "I couldn't understand that."; break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    msg = "I need microphone permission."; break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    msg = "I didn't hear a command."; break;
                default: msg = "I couldn't understand that."; break;
            }
            fail(msg);
        }

        @Override public void onResults(Bundle results) {
            setListening(false);
            giveMicBack();
            // A null bundle, a missing list or an empty list all count as nothing recognized.
            ArrayList<String> hyps = results == null ? null
                    : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (hyps == null || hyps.isEmpty()) {
                fail("I didn't catch that.");
                return;
            }
            String top = hyps.get(0);
            Log.i(TAG, "onResults transcript=[" + top + "]");
            // This runs on the main thread, so command dispatch and the reply happen there too.
            handleTranscript(top);
        }
    };
}
