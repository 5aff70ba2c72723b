package com.valbeno.dronehunter.dsp;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Small dense autoencoder (1024 -> 128 -> 32 latent -> 128 -> 1024) run on-device for anomaly
 * detection.
 *
 * Weights are read from the {@code /rf_autoencoder.bin} resource. Anomaly score = calibrated
 * reconstruction error (MSE), squashed: high error => signal unlike background => suspicious.
 */
public final class RfAutoencoder {

    /**
     * IN is one 32x32 patch flattened to 1024 values.
     */
    public static final int IN = 1024;    // 32x32
    public static final int HID = 128;
    public static final int Z = 32;

    // layers: IN->HID (ReLU) ->Z (ReLU) ->HID (ReLU) ->IN (out, linear).
    // Weight matrices flat row-major: W[o * in + i].
    private static float[] w1, b1, w2, b2, w3, b3, w4, b4;
    /**
     * Before a load these defaults are 0 and 1. They are only used when loaded is true.
     */
    private static float errMean, errStd = 1.0f;     // calibrated reconstruction-error distribution
    private static boolean loaded;

    static {
        try (InputStream is = RfAutoencoder.class.getResourceAsStream("/rf_autoencoder.bin")) {
            if (is != null) load(new DataInputStream(is));
        } catch (Throwable ignored) {
            // loaded is set only after the last read in load(). A truncated resource therefore
            // leaves the model unavailable.
            loaded = false;
        }
    }

    private static void load(DataInputStream d) throws Exception {
        int in = d.readInt(), hid = d.readInt(), z = d.readInt();
        // A header that does not match the compiled sizes leaves loaded false, so the model counts
        // as absent.
        if (in != IN || hid != HID || z != Z) return;
        w1 = readFloats(d, HID * IN); b1 = readFloats(d, HID);
        w2 = readFloats(d, Z * HID);  b2 = readFloats(d, Z);
        w3 = readFloats(d, HID * Z);  b3 = readFloats(d, HID);
        w4 = readFloats(d, IN * HID); b4 = readFloats(d, IN);
        errMean = d.readFloat(); errStd = d.readFloat();
        loaded = true;
    }

    private RfAutoencoder() {
    }

    private static float[] readFloats(DataInputStream d, int count) throws Exception {
        float[] out = new float[count];
        for (int i = 0; i < count; i++) out[i] = d.readFloat();
        return out;
    }

    public static boolean modelLoaded() {
        return loaded;
    }

    /** Mean squared reconstruction error of a single 1024-dim spectrogram patch, or -1 if unavailable. */
    public static double reconError(float[] p) {
        // -1 is a sentinel for no model, a null patch or a wrong length. anomalyScore turns it
        // into 0.
        if (!loaded || p == null || p.length != IN) return -1;
        float[] a1 = hidden(w1, b1, p, IN, HID, true);
        float[] z = hidden(w2, b2, a1, HID, Z, true);
        float[] a2 = hidden(w3, b3, z, Z, HID, true);
        // output layer: linear, MSE.
        double se = 0;
        for (int o = 0; o < IN; o++) {
            float sum = b4[o];
            // The output layer has no ReLU, so reconstructions can be negative, unlike the hidden
            // layers.
            for (int i = 0; i < HID; i++) sum += w4[o * HID + i] * a2[i];
            double d = sum - p[o];
            se += d * d;
        }
        return se / IN;
    }

    /**
     * Anomaly score in [0,1]: ~0 = on-distribution (normal background), high = unusual (suspicious).
     * Maps the calibrated reconstruction-error z-score into [0,1].
     */
    public static double anomalyScore(float[] p) {
        double e = reconError(p);
        if (e < 0) return 0;
        // z-score vs the calibrated errors -> squash to [0,1] (6 sigma -> 1).
        double z = (e - errMean) / (errStd + 1e-9);
        return Math.max(0, Math.min(1, z / 6.0));
    }

    private static float[] hidden(float[] w, float[] b, float[] x, int in, int out, boolean relu) {
        float[] y = new float[out];
        for (int o = 0; o < out; o++) {
            float s = b[o];
            for (int i = 0; i < in; i++) s += w[o * in + i] * x[i];
            y[o] = relu ? (s > 0 ? s : 0) : s;
        }
        return y;
    }
}
