package com.valbeno.dronehunter.drone;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Reflective TensorFlow Lite Interpreter creation. The optional TFLite dependency is reached only by
 * reflection to keep the app loadable without it.
 */
final class TfliteInterp {

    /** CPU thread count for detector interpreters. */
    static final int DETECTOR_THREADS = 4;

    private TfliteInterp() {}

    /**
     * Create a TFLite Interpreter over {@code model} with {@code threads} CPU threads. Tries the
     * Options(setNumThreads) path first, then the single-arg constructor if Options isn't available.
     * Throws when TFLite isn't present.
     */
    static Object create(ByteBuffer model, int threads, String tag) throws Exception {
        // A missing Interpreter class throws from here, outside the fallback.
        Class<?> IT = Class.forName("org.tensorflow.lite.Interpreter");
        try {
            Class<?> Opt = Class.forName("org.tensorflow.lite.Interpreter$Options");
            Object opt = Opt.getConstructor().newInstance();
            Opt.getMethod("setNumThreads", int.class).invoke(opt, threads);
            return IT.getConstructor(ByteBuffer.class, Opt).newInstance(model, opt);
        } catch (ReflectiveOperationException e) {
            Log.w(tag, "interpreter options unavailable, default threads: " + e);
            return IT.getConstructor(ByteBuffer.class).newInstance(model);
        }
    }

    /** Frees an interpreter's native memory; null, or an object that cannot be closed, is left alone. */
    static void close(Object interpreter) {
        if (!(interpreter instanceof AutoCloseable)) return;
        try { ((AutoCloseable) interpreter).close(); } catch (Throwable ignored) {}
    }
}
