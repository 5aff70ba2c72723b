package com.valbeno.dronehunter.dsp;

import com.valbeno.dronehunter.radio.CwDecoder;

/**
 * Morse from a keying track: one boolean per time block (tone on/off), decoded to letters with
 * spaces at word gaps. The dit length is learnt from the track itself, so any keying speed
 * decodes; the dit/dah and gap rules are {@link CwDecoder}'s, which this shares rather than
 * repeats.
 */
public final class MorseDecoder {

    private MorseDecoder() {}

    /**
     * @param keyed  tone present, per block
     * @param minRun runs shorter than this many blocks are glitches of the on/off decision and
     *               are taken as part of their surroundings
     * @return the decoded text ("#" for an unknown letter), or "" when there is no keying
     */
    public static String decode(boolean[] keyed, int minRun) {
        if (keyed == null || keyed.length == 0) return "";
        // A binary median over 2·minRun−1 blocks drops runs under minRun and keeps the rest intact.
        int k = Math.max(0, minRun - 1);
        double[] env = new double[keyed.length];
        for (int i = 0; i < keyed.length; i++) {
            int on = 0, n = 0;
            for (int j = Math.max(0, i - k); j <= Math.min(keyed.length - 1, i + k); j++, n++) if (keyed[j]) on++;
            env[i] = 2 * on > n ? 1.0 : 0.0;
        }
        // One envelope sample per block; the decoder measures everything in dits, not seconds.
        return CwDecoder.decodeKeying(env, 1.0);
    }
}
