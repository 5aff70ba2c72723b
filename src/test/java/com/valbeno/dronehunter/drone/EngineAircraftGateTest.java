/*
 * Drives EngineAircraftGate with a 50 s sequence of 250 ms classifier scores and checks when it
 * trips. trips offers each score with its time in milliseconds and records, in seconds, every call
 * that returns true.
 */
package com.valbeno.dronehunter.drone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineAircraftGateTest {

    /** Windows of 250 ms; returns the times (s) at which the gate tripped. */
    static String trips(EngineAircraftGate g, float[] scores) {
        StringBuilder s = new StringBuilder();
        // Window i is offered at i·250 ms and reported as i/4 s.
        for (int i = 0; i < scores.length; i++) if (g.offer(scores[i], i * 250L)) s.append(i / 4.0).append(' ');
        return s.toString().trim();
    }

    @Test public void tripsOncePerSustainedFlybyAndAgainOnlyAfterDepartureAndCooldown() {
        EngineAircraftGate g = new EngineAircraftGate(0.85f, 5, 30_000, 45_000, 4_000);
        float[] s = new float[200];   // 50 s
        for (int i = 0; i < 4; i++) s[i] = 0.9f;           // 4 windows: too short
        // The flyby runs from window 8 (2 s) to window 59. The trip at window 12 (3 s) comes on
        // the fifth consecutive high score, while the earlier 4-window burst never trips.
        for (int i = 8; i < 60; i++) s[i] = 0.9f;          // 13 s flyby: trips once at 3 s
        for (int i = 100; i < 110; i++) s[i] = 0.9f;       // back at 25 s: inside the cooldown
        // The return at window 160 (40 s) trips at window 164 (41 s), again on its fifth high
        // window; the 25 s return gives no trip.
        for (int i = 160; i < 170; i++) s[i] = 0.9f;       // back at 40 s: trips at 41 s
        assertEquals("3.0 41.0", trips(g, s));
    }
}
