/*
 * Starts DetectionLogControl and posts one RTL433 detection to the DetectionBus. It then checks
 * that exactly one bus-*.csv file appears in the app's external acoustic folder, holding the type,
 * quoted source and label, and the RSSI.
 */
package com.valbeno.dronehunter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DetectionLogControlTest {

    @Test public void startedLogWritesABusDetectionAsACsvLine() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DetectionLogControl.start(ctx);
        DetectionBus.get().post(new BusDetection(BusDetection.Type.RTL433_SIGNAL).label("Acurite-5n1").from("rtl433").rssi(-42f));
        // Robolectric's main looper runs queued work only when idled, so idling before stop lets
        // the posted detection reach the log.
        shadowOf(Looper.getMainLooper()).idle();
        DetectionLogControl.stop();
        File[] logs = new File(ctx.getExternalFilesDir(null), "acoustic").listFiles((d, n) -> n.startsWith("bus-") && n.endsWith(".csv"));
        assertEquals(1, logs.length);
        String csv = new String(Files.readAllBytes(logs[0].toPath()));
        // -42f prints as -42.0; the type is unquoted while the source and label are quoted.
        assertTrue(csv, csv.contains(",RTL433_SIGNAL,\"rtl433\",") && csv.contains("\"Acurite-5n1\"") && csv.contains(",-42.0,"));
    }
}
