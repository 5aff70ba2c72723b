package com.valbeno.dronehunter.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <b>Sensor-BLE controller</b>.
 *
 * <p>Talks to the sensor's BLE GATT custom service
 * (12345678-0000-4001-8001-000000000001): scans for sensors advertising
 * that service, connects, runs the challenge/response auth handshake and
 * sends CMD frames ({@link SensorCmdCodec}), awaiting their CMDACK.
 *
 * <p>All public operations block; call them off the main thread.
 */
public final class SensorBleController {

    private static final String TAG         = "SensorBleController";

    /** Advertised name prefix of sensors. */
    private static final String NAME_PREFIX = "PDL-";

    /** BLE GATT service + characteristic UUIDs. */
    public static final UUID SERVICE_UUID    = UUID.fromString("12345678-0000-4001-8001-000000000001");
    public static final UUID CHAR_CHALLENGE  = UUID.fromString("12345678-0000-4001-8001-000000000104");
    public static final UUID CHAR_AUTHRESP   = UUID.fromString("12345678-0000-4001-8001-000000000105");
    public static final UUID CHAR_CMD        = UUID.fromString("12345678-0000-4001-8001-000000000106");
    public static final UUID CHAR_CMDACK     = UUID.fromString("12345678-0000-4001-8001-000000000107");

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing it turns on
     * notifications at the sensor.
     */
    private static final UUID CCCD =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context ctx;
    private final BluetoothAdapter adapter;

    private BluetoothGatt gatt;

    // Connection-state + command-ack plumbing shared across callbacks.
    private volatile int connState = BluetoothProfile.STATE_DISCONNECTED;
    private volatile CountDownLatch connectLatch;
    private volatile CountDownLatch opLatch;
    private volatile int opStatus;
    private final AtomicReference<byte[]> readValue = new AtomicReference<>();
    private final BlockingQueue<byte[]> ackQueue  = new LinkedBlockingQueue<>();
    /** AUTHRESP notify payloads — queued by onCharacteristicChanged. */
    private final BlockingQueue<byte[]> authQueue = new LinkedBlockingQueue<>();
    /** Most recent BLE-scan failure code (0 = no failure observed). */
    private volatile int lastScanError;

    /** Sentinel enqueued by GATT callbacks when the link drops mid-flight,
     *  so ack / auth waits surface "link lost" without waiting out their
     *  timeout.  Identity-compared via {@code ==}. */
    private static final byte[] DISCONNECT_SENTINEL = new byte[0];

    /** Command sequence counter. */
    private final AtomicInteger cmdSeq = new AtomicInteger(1);

    public SensorBleController(Context ctx) {
        // The application context is kept so the controller does not hold on to the caller's
        // Activity.
        this.ctx = ctx.getApplicationContext();
        BluetoothManager bm =
                (BluetoothManager) this.ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null when the Bluetooth service is absent; bluetoothReady() guards every
        // use.
        this.adapter = bm == null ? null : bm.getAdapter();
    }

    /** Status-code surface from the most recent {@link #scan} call.
     *  {@code 0} = ok; {@code -1} = {@link SecurityException} (perm denied);
     *  otherwise the {@link ScanCallback#onScanFailed} error code. */
    public int scanError() { return lastScanError; }

    // --------------------------------------------------------------
    //  Result type
    // --------------------------------------------------------------

    /** Discovered sensor from a {@link #scan} pass. */
    public static final class Found {
        public final String name;     // "PDL-..."
        public final String address;  // BD_ADDR string
        public final int rssi;
        Found(String name, String address, int rssi) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
        }
        /** Name without the "PDL-" prefix. */
        public String sensorName() {
            // Only a leading prefix is stripped; a name without it is returned unchanged.
            return name.startsWith(NAME_PREFIX) ? name.substring(NAME_PREFIX.length()) : name;
        }
    }

    // --------------------------------------------------------------
    //  Public state queries
    // --------------------------------------------------------------

    public boolean bluetoothReady() {
        return adapter != null && adapter.isEnabled();
    }

    // --------------------------------------------------------------
    //  Scan
    // --------------------------------------------------------------

    /**
     * Scan for nearby devices advertising the sensor service whose
     * advertised local name starts with {@code "PDL-"}.
     *
     * <p>Synchronous: blocks up to {@code timeoutMs} ms, or until the scan
     * fails.  Results are sorted by descending RSSI.
     */
    public List<Found> scan(long timeoutMs) {
        List<Found> results = new ArrayList<>();
        if (!bluetoothReady()) return results;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return results;
        // Reset only after the scanner exists; the early returns above leave the previous code in
        // place.
        lastScanError = 0;
        // Keyed by address, so repeated advertisements from one sensor keep only the latest RSSI.
        final Map<String, Found> byAddr = new ConcurrentHashMap<>();
        final CountDownLatch done = new CountDownLatch(1);
        ScanCallback cb = new ScanCallback() {
            @Override
            public void onScanResult(int cbType, ScanResult r) {
                try {
                    BluetoothDevice d = r.getDevice();
                    String name = d.getName();
                    // Devices with no advertised name, or a name without the prefix, are dropped
                    // even if they carry the service UUID.
                    if (name != null && name.startsWith(NAME_PREFIX)) {
                        byAddr.put(d.getAddress(),
                                new Found(name, d.getAddress(), r.getRssi()));
                    }
                } catch (SecurityException ignore) {}
            }
            @Override
            public void onScanFailed(int errorCode) {
                Log.w(TAG, "sensor scan failed: " + errorCode);
                // 1=ALREADY_STARTED, 2=APPLICATION_REGISTRATION_FAILED, 3=INTERNAL_ERROR,
                // 4=FEATURE_UNSUPPORTED.  Treat all as terminal scan failure
                // and stop waiting right away.
                lastScanError = errorCode;
                // Only a failure releases the latch early. A successful scan always runs the full
                // timeoutMs.
                done.countDown();
            }
        };
        try {
            // Targeted scan — filter on the sensor's custom GATT service UUID.
            ScanFilter serviceFilter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                    .build();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(serviceFilter);
            scanner.startScan(filters, settings, cb);
            // The await result is ignored; timing out is the normal way a scan ends.
            done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (SecurityException se) {
            Log.w(TAG, "scan permission denied: " + se.getMessage());
            lastScanError = -1;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path, including permission denial and interrupt, so the scan is never
            // left running.
            try { scanner.stopScan(cb); } catch (Throwable ignored) {}
        }
        results.addAll(byAddr.values());
        // Strongest first: -40 dBm sorts before -70 dBm.
        results.sort((a, b) -> Integer.compare(b.rssi, a.rssi));
        return results;
    }

    // --------------------------------------------------------------
    //  Connect + auth handshake
    // --------------------------------------------------------------

    /**
     * Connect to a sensor by BD_ADDR + run the challenge/response auth.
     *
     * <p>Each connect / GATT step waits up to {@code timeoutMs} ms; the
     * auth status notify is awaited up to 3 s.  On success the link stays
     * up until {@link #disconnect}.
     *
     * @param sensorAddr BD_ADDR string of the target sensor.
     * @param callsign   Pilot callsign, UTF-8, clipped to 16 zero-padded.
     * @param pin        Operator PIN.
     * @param timeoutMs  Per-step budget.
     */
    public Session connectAndAuthorize(String sensorAddr, String callsign,
                                       String pin, long timeoutMs) {
        if (!bluetoothReady()) return new Session(false, false, "Bluetooth is off");
        try {
            // There is only one gatt field, so any previous link is torn down before a new one is
            // opened.
            disconnect();
            ackQueue.clear();
            BluetoothDevice dev = adapter.getRemoteDevice(sensorAddr);
            // Reset so a CONNECTED value left by a previous link cannot pass the check below.
            connState = BluetoothProfile.STATE_DISCONNECTED;
            // The latch is published before connectGatt so a callback that fires immediately still
            // finds it.
            CountDownLatch latch = connectLatch = new CountDownLatch(1);
            BluetoothGatt g = dev.connectGatt(ctx, false, callback);
            gatt = g;
            if (g == null) return new Session(false, false, "connectGatt returned null");
            // The callback also releases the latch on disconnect, so the latch alone does not mean
            // success; connState must read CONNECTED.
            if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS) ||
                    connState != BluetoothProfile.STATE_CONNECTED) {
                disconnect();
                return new Session(false, false, "connect timed out");
            }

            // 1. Service discovery.
            if (!awaitOp(g, timeoutMs, g::discoverServices)) {
                disconnect();
                return new Session(false, false, "service discovery failed");
            }
            BluetoothGattService svc = g.getService(SERVICE_UUID);
            if (svc == null) {
                disconnect();
                return new Session(false, false, "sensor GATT service not found");
            }
            // 2. CCCD for CMDACK.
            if (!enableNotify(g, svc, CHAR_CMDACK, timeoutMs)) {
                disconnect();
                return new Session(false, false, "could not subscribe to command acks");
            }
            // 3. CCCD for AUTHRESP (subscribe and try to parse the status notify).
            boolean authNotifyOn = enableNotify(g, svc, CHAR_AUTHRESP, timeoutMs);
            // 4. Read challenge.
            byte[] chal = read(g, svc, CHAR_CHALLENGE, timeoutMs);
            // A longer challenge is accepted; only its first 32 bytes are used as the nonce.
            if (chal == null || chal.length < SensorAuth.NONCE_LEN) {
                disconnect();
                return new Session(false, false, "no auth challenge from sensor");
            }
            // 5. Build AuthResp + write.
            byte[] authResp = SensorAuth.authResponse(callsign, pin,
                    Arrays.copyOfRange(chal, 0, SensorAuth.NONCE_LEN));
            // Cleared just before the write so the status read in step 6 belongs to this write,
            // and no disconnect sentinel left from an earlier link is consumed.
            authQueue.clear();
            if (!write(g, svc, CHAR_AUTHRESP, authResp, timeoutMs)) {
                disconnect();
                // ok=true with authorized=false: the link came up but the response never reached
                // the sensor.
                return new Session(true, false, "connected but auth write failed");
            }
            // 6. Best-effort auth-status check.  The sensor notifies 1 byte
            //    (0=ok, 1=rejected) after verifying.  A 1 ends the session;
            //    no status notify leaves the link up but the PIN unconfirmed.
            boolean authenticated;
            if (authNotifyOn) {
                // The 3 s wait is fixed and does not follow timeoutMs.
                byte[] status = authQueue.poll(3000, TimeUnit.MILLISECONDS);
                if (status == DISCONNECT_SENTINEL) {
                    disconnect();
                    return new Session(false, false, "link dropped during authentication");
                }
                // A status byte other than 0 or 1 neither rejects nor confirms; the link stays up
                // unconfirmed.
                if (status != null && status.length >= 1 && (status[0] & 0xFF) == 1) {
                    disconnect();
                    return new Session(true, false,
                            "sensor rejected the operator PIN");
                }
                // status==null   → no status seen; PIN cannot be confirmed.
                // status[0]==0   → verified.
                authenticated = status != null && status.length >= 1
                        && (status[0] & 0xFF) == 0;
            } else {
                authenticated = false;    // no status frames; PIN unconfirmed
            }
            // authorized is true here even when pinConfirmed is false.
            return new Session(true, true, null, authenticated);
        } catch (SecurityException se) {
            disconnect();
            return new Session(false, false, "Bluetooth permission denied");
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            disconnect();
            return new Session(false, false, "interrupted");
        } catch (Throwable t) {
            disconnect();
            return new Session(false, false, "connect error: " + t.getMessage());
        }
    }

    /** Result of {@link #connectAndAuthorize}. */
    public static final class Session {
        public final boolean ok;
        public final boolean authorized;
        public final String error;
        /** {@code true} only when the sensor explicitly acknowledged the
         *  auth response as valid; a link without an observed status
         *  notify is {@link #authorized} but not PIN-confirmed. */
        public final boolean pinConfirmed;
        Session(boolean ok, boolean authorized, String error) {
            // With three arguments, pinConfirmed mirrors authorized, so every failure result has
            // both false.
            this(ok, authorized, error, authorized);
        }
        Session(boolean ok, boolean authorized, String error, boolean pinConfirmed) {
            this.ok = ok;
            this.authorized = authorized;
            this.error = error;
            this.pinConfirmed = pinConfirmed;
        }
    }

    // --------------------------------------------------------------
    //  Send CMD
    // --------------------------------------------------------------

    /**
     * Write one CMD frame and await its matching CMDACK.  Returns the
     * parsed ack on success, {@code null} on write/timeout/parse failure
     * or when no connection is up.
     *
     * <p>Caller must have a live connection established via
     * {@link #connectAndAuthorize}.
     */
    public SensorCmdCodec.Ack sendCommand(int op, byte[] payload, long timeoutMs) {
        BluetoothGatt g = gatt;
        if (g == null) return null;
        BluetoothGattService svc = g.getService(SERVICE_UUID);
        if (svc == null) return null;
        // Masked to 16 bits, the width of DST. A counter value of 65537 gives seq 1, and 65536
        // gives 0.
        int seq = cmdSeq.getAndIncrement() & 0xFFFF;
        byte[] pkt = SensorCmdCodec.buildPacket(seq, op, payload, true);
        try {
            // Drops acks from earlier commands and any disconnect sentinel still queued from a
            // previous link, which would otherwise end this wait at once.
            ackQueue.clear();
            if (!write(g, svc, CHAR_CMD, pkt, timeoutMs)) return null;
            // Wait for the ack that echoes this command's CMD_ID (SensorCmdCodec's ACK layout); the
            // sequence number rides in DST, which the ack does not echo as its CMD_ID.
            long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            while (true) {
                long left = (deadline - System.nanoTime()) / 1_000_000L;
                if (left <= 0) return null;
                byte[] f = ackQueue.poll(left, TimeUnit.MILLISECONDS);
                if (f == null) return null;
                if (f == DISCONNECT_SENTINEL) return null;     // link dropped mid-flight
                SensorCmdCodec.Ack a = SensorCmdCodec.parseAck(f);
                if (a != null && a.cmdId == (op & 0xFF)) return a;
                // Stale or unparsable frame → keep polling.
            }
        } catch (SecurityException se) {
            // fall through and return null
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    // --------------------------------------------------------------
    //  Disconnect
    // --------------------------------------------------------------

    public void disconnect() {
        BluetoothGatt g = gatt;
        // Cleared before closing, so sendCommand sees no link and a repeated call is a no-op.
        gatt = null;
        if (g == null) return;
        try { g.disconnect(); } catch (Throwable ignored) {}
        try { g.close(); }      catch (Throwable ignored) {}
    }

    // --------------------------------------------------------------
    //  GATT helpers — request + await opLatch
    // --------------------------------------------------------------

    private interface Op { boolean run(); }

    /** Run {@code op}, suspend on {@link #opLatch} for up to {@code timeoutMs},
     *  return {@link BluetoothGatt#GATT_SUCCESS} outcome. */
    private boolean awaitOp(BluetoothGatt g, long timeoutMs, Op op)
            throws InterruptedException {
        if (g == null) return false;
        // Published before op.run() so a callback that arrives before run() returns still releases
        // it. The status is preset to failure so a release without a status reads as failure.
        CountDownLatch latch = opLatch = new CountDownLatch(1);
        opStatus = BluetoothGatt.GATT_FAILURE;
        boolean started;
        try { started = op.run(); }
        catch (Throwable t) { opLatch = null; return false; }
        if (!started) { opLatch = null; return false; }
        boolean signalled = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        // Cleared so a late callback for a timed-out op finds no latch to release.
        opLatch = null;
        return signalled && opStatus == BluetoothGatt.GATT_SUCCESS;
    }

    private byte[] read(BluetoothGatt g, BluetoothGattService svc, UUID uuid,
                        long timeoutMs) throws InterruptedException {
        BluetoothGattCharacteristic ch = svc.getCharacteristic(uuid);
        if (ch == null) return null;
        // Reset so a value from an earlier read can never be returned for this one.
        readValue.set(null);
        boolean ok = awaitOp(g, timeoutMs, () -> g.readCharacteristic(ch));
        return ok ? readValue.get() : null;
    }

    private boolean write(BluetoothGatt g, BluetoothGattService svc, UUID uuid,
                          byte[] data, long timeoutMs) throws InterruptedException {
        BluetoothGattCharacteristic ch = svc.getCharacteristic(uuid);
        if (ch == null) return false;
        // Write-with-response, so success means the sensor acknowledged the write.
        ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        ch.setValue(data);
        return awaitOp(g, timeoutMs, () -> g.writeCharacteristic(ch));
    }

    private boolean enableNotify(BluetoothGatt g, BluetoothGattService svc, UUID uuid,
                                 long timeoutMs) throws InterruptedException {
        BluetoothGattCharacteristic ch = svc.getCharacteristic(uuid);
        if (ch == null) return false;
        // Local notification routing must be on before the CCCD write, or onCharacteristicChanged
        // never delivers this characteristic.
        if (!g.setCharacteristicNotification(ch, true)) return false;
        BluetoothGattDescriptor d = ch.getDescriptor(CCCD);
        if (d == null) return false;
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return awaitOp(g, timeoutMs, () -> g.writeDescriptor(d));
    }

    // --------------------------------------------------------------
    //  GATT callbacks
    // --------------------------------------------------------------

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newSt) {
            connState = newSt;
            // CONNECTED with a non-success status does not release the latch, so the connect wait
            // runs to its timeout.
            if (newSt == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                CountDownLatch cl = connectLatch;
                if (cl != null) cl.countDown();
            } else if (newSt == BluetoothProfile.STATE_DISCONNECTED) {
                if (status != BluetoothGatt.GATT_SUCCESS) Log.w(TAG, "GATT disconnect status=" + status);
                CountDownLatch cl = connectLatch;
                if (cl != null) cl.countDown();
                CountDownLatch ol = opLatch;
                // A GATT op pending at disconnect fails immediately instead of waiting out its
                // timeout.
                if (ol != null) { opStatus = BluetoothGatt.GATT_FAILURE; ol.countDown(); }
                // Link dropped: wake any request still waiting on an ack / auth
                // response so it fails fast instead of running out its timeout.
                ackQueue.offer(DISCONNECT_SENTINEL);
                authQueue.offer(DISCONNECT_SENTINEL);
            }
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            finishOp(status);
        }

        @Override public void onCharacteristicRead(BluetoothGatt g,
                                                   BluetoothGattCharacteristic c,
                                                   int status) {
            // The value is stored before finishOp releases the latch, so the waiting thread reads
            // it after await returns.
            readValue.set(c.getValue());
            finishOp(status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g,
                                                    BluetoothGattCharacteristic c,
                                                    int status) {
            finishOp(status);
        }

        @Override public void onDescriptorWrite(BluetoothGatt g,
                                                BluetoothGattDescriptor d,
                                                int status) {
            finishOp(status);
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g,
                                                      BluetoothGattCharacteristic c) {
            byte[] v = c.getValue();
            if (v == null) return;
            // Notifications from any other characteristic are ignored.
            if (CHAR_CMDACK.equals(c.getUuid())) {
                ackQueue.offer(v);
            } else if (CHAR_AUTHRESP.equals(c.getUuid())) {
                authQueue.offer(v);
            }
        }
    };

    private void finishOp(int status) {
        opStatus = status;
        CountDownLatch l = opLatch;
        if (l != null) l.countDown();
    }
}
