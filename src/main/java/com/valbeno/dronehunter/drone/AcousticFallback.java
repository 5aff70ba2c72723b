package com.valbeno.dronehunter.drone;

/**
 * Decides which acoustic backend runs: the CNN detector if it starts cleanly, otherwise the
 * heuristic fallback. Nothing here touches Android, so it runs under plain JUnit.
 */
public final class AcousticFallback {

    public enum Source {
        /** No detector running. */
        OFF,
        /** The CNN is the live detector. */
        CNN,
        /** The heuristic detector is run instead of the CNN. */
        HEURISTIC_FALLBACK
    }

    /** Outcome of an acoustic start: whether something is running, which source, and why. */
    public static final class Result {
        private final boolean running;
        private final Source source;
        private final String reason;

        Result(boolean running, Source source, String reason) {
            this.running = running;
            this.source = source;
            this.reason = reason;
        }

        /** {@code true} when the CNN or the heuristic started. */
        public boolean running() { return running; }

        public Source source() { return source; }

        /** Why the CNN did not run (null once the CNN is running). */
        public String reason() { return reason; }

        /** Human-facing status label for the current source. */
        public String label() {
            switch (source) {
                case CNN:                return "acoustic: CNN detector active";
                // start() always gives HEURISTIC_FALLBACK a non-null reason, so the label never
                // reads "null".
                case HEURISTIC_FALLBACK: return "acoustic: fallback detector - " + reason;
                case OFF:
                default:                 return "acoustic: off";
            }
        }
    }

    /** Brings one backend up. Return true = now running; false = could not start. */
    public interface Starter {
        /**
         * Declared to throw Throwable so that start() turns any failure, Errors included, into a
         * reason string instead of propagating it.
         */
        boolean attempt() throws Throwable;
    }

    private AcousticFallback() {
    }

    /**
     * Prefer the CNN, fall back to the heuristic detector. The fallback is only attempted
     * when the CNN did not start; a throw from either is treated as "could not start".
     */
    public static Result start(Starter cnnStarter, Starter fallbackStarter) {
        String reason;

        // 1) CNN detector.
        boolean cnnUp;
        try {
            cnnUp = cnnStarter.attempt();
            // A clean false still sets a reason, so reason is non-null whenever the CNN is not up.
            reason = cnnUp ? null
                    : "CNN detector did not start (model/microphone unavailable)";
        } catch (Throwable t) {
            cnnUp = false;
            reason = "CNN detector threw " + t.getClass().getSimpleName()
                    + (t.getMessage() != null ? ": " + t.getMessage() : "");
        }
        if (cnnUp) {
            return new Result(true, Source.CNN, null);
        }

        // 2) Heuristic fallback.
        boolean fallbackUp;
        try {
            fallbackUp = fallbackStarter.attempt();
        } catch (Throwable t) {
            fallbackUp = false;
            // This appends to the CNN reason, which is non-null here. A fallback that returns
            // false without throwing adds nothing.
            reason = reason + " / fallback also threw " + t.getClass().getSimpleName()
                    + (t.getMessage() != null ? ": " + t.getMessage() : "");
        }
        if (fallbackUp) {
            // The CNN's reason is kept so that label() can say why the fallback is running.
            return new Result(true, Source.HEURISTIC_FALLBACK, reason);
        }

        return new Result(false, Source.OFF, reason);
    }
}
