package com.valbeno.dronehunter.detection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.valbeno.dronehunter.dsp.CicDecimator;
import com.valbeno.dronehunter.dsp.HackRfProtocol;
import com.valbeno.dronehunter.dsp.IqHandoff;
import com.valbeno.dronehunter.dsp.RtlTcpProtocol;
import com.valbeno.dronehunter.dsp.TunerCorrection;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns the radio hardware: an RTL-SDR dongle (RTL2832U + R820T2) or a HackRF
 * One over USB, or a remote rtl_tcp server over the network.
 *
 * Everything downstream of this class works on interleaved unsigned 8-bit IQ
 * only, so HackRF buffers (signed 8-bit) are converted to that format and
 * CIC-decimated to the requested rate as soon as they come off the bulk
 * endpoint.
 */
public class RtlSdrManager {

    private static final String TAG = "RtlSdrManager";
    private static final String ACTION_USB_PERMISSION = "com.valbeno.dronehunter.USB_PERMISSION";

    // RTL-SDR USB identifiers (RTL2832U; both PIDs share the same command set)
    private static final int RTL_VID = 0x0BDA;
    private static final int[] RTL_PIDS = { 0x2832, 0x2838 };

    // RTL2832U register access
    private static final int CTRL_IN = 0xC0;   // VENDOR | DEVICE | IN
    private static final int CTRL_OUT = 0x40;  // VENDOR | DEVICE | OUT
    private static final int CTRL_TIMEOUT = 300;

    // bulk
    private static final int BULK_ENDPOINT = 0x81;

    private static final int BLOCK_DEMOD = 0;

    /**
     * This is the read size on the RTL and rtl_tcp paths, and the span size handed to the DSP
     * while wholeTransfers is off.
     */
    private static final int BUFFER_SIZE = 16384;

    // Depth of the capture->DSP handoff queue.
    private static final int QUEUE_DEPTH = 32;
    /**
     * Block ids occupy the wIndex high byte. Writes OR in 0x10, and reads use the bare block.
     */
    private static final int BLOCK_I2C = 6 << 8;
    private static final int BLOCK_SYS = 2 << 8;
    private static final int BLOCK_USB = 1 << 8;

    public static final int DEFAULT_GAIN = 30;
    /**
     * This is the top of the gain index scale. The R820T2 path maps it to tuner step 15 (49 * 15 /
     * 49).
     */
    public static final int MAX_GAIN = 49;
    private static final int DEFAULT_SAMPLE_RATE = 2048000;

    // R820T2 constants
    private static final int R820T_I2C_ADDR = 0x34;         // 8-bit write address
    private static final int R820T_CHECK_ADDR = 0x00;       // Register to read (chip ID)
    private static final int R820T_CHECK_VAL = 0x69;        // R820T/T2 chip ID
    /**
     * The LO sits this far above the wanted center (loFor), and setIfFreq makes the DDC shift it
     * back down.
     */
    static final long R820T_IF_HZ = 3_570_000L;   // R820T2 low-IF (3.57 MHz)

    // HackRF
    private static final int HACKRF_TRANSFER = Build.VERSION.SDK_INT >= 28 ? 131072 : 16384;

    /**
     * NONE is the value until a radio is opened, and again after disconnect().
     */
    public enum Kind { NONE, RTL_SDR, HACKRF, RTL_TCP }

    private final Context context;
    private final UsbManager usbManager;
    private UsbDevice device;
    private volatile UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint bulkEndpoint;
    private BroadcastReceiver usbReceiver;

    // How many times a consumer took the callback while another one was
    // still streaming (logged as an ownership conflict).
    private final AtomicLong callbackSteals = new AtomicLong();
    private final AtomicBoolean isStreaming = new AtomicBoolean(false);
    private final AtomicBoolean isConnected = new AtomicBoolean(false);
    private Thread streamThread;
    private Thread dspThread;

    // Bounded capture->DSP handoff (DSP starvation shows as a drop counter,
    // never as a silent freeze).
    private final IqHandoff handoff = new IqHandoff(QUEUE_DEPTH);

    private int sampleRate = DEFAULT_SAMPLE_RATE;
    private long centerFrequency = 433920000L;
    private int gain = DEFAULT_GAIN; // gain index 0..MAX_GAIN
    // Crystal correction in ppm, used by the PLL, IF and sample-rate math.
    private volatile int freqCorrectionPpm = 0;

    // Shadow of the R820T2 registers written so far, used for masked
    // read-modify-write updates (the tuner's own reads are not used for this).
    private final int[] r82Regs = new int[32];

    private volatile Kind kind = Kind.NONE;
    private volatile boolean wholeTransfers;
    private volatile IqTap iqTap;

    // HackRF state
    private String hackRfBoard = "";
    private String hackRfVersion = "";
    private volatile boolean hackRfAmp;
    private int hwRate = 2048000;
    /**
     * Replaced as a whole on each rate change, never mutated here. The stream thread reads it once
     * per buffer, and factor 1 means pass-through.
     */
    private volatile CicDecimator decimator = new CicDecimator(1);

    // rtl_tcp state
    private volatile Socket tcpSocket;
    private volatile InputStream tcpIn;
    private volatile OutputStream tcpOut;
    private volatile RtlTcpProtocol.Header tcpHeader;
    private volatile String tcpEndpoint = "";

    public interface RtlSdrCallback {
        void onSamplesReceived(byte[] samples, int length);
        void onDeviceAttached(String deviceName);
        void onDeviceDetached();
        void onError(String error);
        void onDeviceReady(int sampleRate, long frequency);
    }

    // Written from service threads and read by the streaming threads;
    // activeOwner names the consumer that currently holds the radio.
    private volatile RtlSdrCallback callback;
    private volatile String activeOwner;

    public interface AttachListener { void onReady(RtlSdrManager sdr); void onDetached(); }
    private volatile AttachListener attachListener;

    public RtlSdrManager(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** Deliver whole bulk transfers to the detector instead of cutting them
     *  into BUFFER_SIZE pieces. */
    public void setWholeTransfers(boolean on) { this.wholeTransfers = on; }

    /** Mirror every streamed buffer (see {@link IqTap}). */
    public void setIqTap(IqTap tap) { this.iqTap = tap; }

    /** Which radio is actually connected (NONE until detection/network). */
    public Kind kind() { return kind; }

    /** Human label for the connected device. */
    public String deviceLabel() {
        switch (kind) {
            case RTL_SDR:
                return "RTL-SDR (RTL2832U + R820T2)";
            case HACKRF:
                return hackRfBoard
                        + (hackRfVersion.isEmpty() ? "" : " fw " + hackRfVersion)
                        + (hackRfAmp ? " (RF amp on)" : "");
            case RTL_TCP:
                return "rtl_tcp " + tcpEndpoint
                        + (tcpHeader != null ? " (" + tcpHeader.tunerName() + ")" : "");
            default:
                return "no SDR";
        }
    }

    /** Tuning range of the connected radio. */
    public long minFrequencyHz() {
        // NONE and RTL_TCP share the RTL bounds. setFrequency enforces them only on the direct USB
        // RTL path.
        return kind == Kind.HACKRF ? 1_000_000L : 24_000_000L;      // RTL ~24 MHz lower bound
    }

    public long maxFrequencyHz() {
        return kind == Kind.HACKRF ? 6_000_000_000L : 1_766_000_000L;
    }

    public int maxSampleRate() {
        return kind == Kind.HACKRF ? 20_000_000 : 2_400_000;
    }

    /** Switch the HackRF RF amplifier; false on any other radio. */
    public boolean setHackRfAmp(boolean on) {
        if (kind != Kind.HACKRF) return false;
        // hackRfAmp records the request even when the write fails, so deviceLabel() shows the
        // requested state.
        this.hackRfAmp = on;
        return hackRfOut(17, on ? 1 : 0, 0, null);   // AMP_ENABLE
    }

    public void setCallback(RtlSdrCallback cb) {
        setCallback(ownerOf(cb), cb);
    }

    // Simple name of the callback's enclosing class (or its own class).
    private static String ownerOf(RtlSdrCallback cb) {
        // Example: an anonymous callback declared in com.x.ScanService gives "ScanService". A null
        // callback gives null, which clears the owner.
        if (cb == null) return null;
        Class<?> c = cb.getClass();
        Class<?> enclosing = c.getEnclosingClass();
        String name = (enclosing != null ? enclosing : c).getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            name = name.substring(dot + 1);
        }
        return name;
    }

    public void setCallback(String owner, RtlSdrCallback cb) {
        String current = this.activeOwner;
        // A conflict is counted only while streaming, when another non-null owner takes over from
        // a different one. Re-registering with the same owner, or clearing with null, is not a
        // conflict. The callback is swapped in every case.
        if (cb != null && isStreaming.get() && current != null && !current.equals(owner)) {
            callbackSteals.incrementAndGet();
            Log.w(TAG, "SDR OWNERSHIP CONFLICT: '" + owner + "' claimed the radio while '" + current
                    + "' was still streaming. The previous consumer will stop receiving samples. The new consumer's start path is missing its stopAllSdrConsumers() call.");
        }
        this.callback = cb;
        this.activeOwner = cb == null ? null : owner;
    }

    public String activeOwner() { return activeOwner; }

    public long callbackSteals() { return callbackSteals.get(); }

    public void setAttachListener(AttachListener listener) {
        this.attachListener = listener;
        // A listener registered after the radio came up gets onReady right away, on the caller's
        // thread.
        if (isConnected.get() && listener != null) {
            listener.onReady(this);
        }
    }

    // --- USB lifecycle ---

    /** Register the USB receiver and scan for an already-attached stick. */
    public void initialize() {
        // Register USB permission and plug/unplug receiver
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (ACTION_USB_PERMISSION.equals(action)) {
                    // synchronized (this) locks the BroadcastReceiver instance, not this manager.
                    // It therefore does not exclude tcpCommand or the setters.
                    synchronized (this) {
                        UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (dev != null) {
                                openDevice(dev);
                            }
                        } else {
                            notifyError("USB permission denied for RTL-SDR");
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    UsbDevice rtlDev = RtlSdrManager.this.device;
                    if (dev != null && isSdr(dev)) {
                        // The device is matched by its bus name, because the intent carries a
                        // separate UsbDevice instance. Unplugging any SDR other than the one
                        // opened is ignored.
                        if (rtlDev != null && dev.getDeviceName().equals(rtlDev.getDeviceName())) {
                            // Disconnect first, so the detach callbacks already see isConnected
                            // false and kind NONE.
                            disconnect();
                            if (callback != null) {
                                callback.onDeviceDetached();
                            }
                            AttachListener l = attachListener;
                            if (l != null) l.onDetached();
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (dev != null && isSdr(dev)) {
                        requestPermission(dev);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // API 33+ requires an explicit export flag; the receiver stays unexported.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }

        // Check for already connected devices
        scanForDevice();
    }

    // Scan the bus for an already-attached supported radio; request permission
    // and open it if found. Returns true when a device was found.
    public boolean scanForDevice() {
        if (usbManager == null) return false;
        for (UsbDevice dev : usbManager.getDeviceList().values()) {
            if (isSdr(dev)) {
                Log.i(TAG, "RTL-SDR found: " + dev.getDeviceName()
                        + " VID=" + String.format("0x%04X", dev.getVendorId())
                        + " PID=" + String.format("0x%04X", dev.getProductId()));
                if (callback != null) {
                    callback.onDeviceAttached(dev.getDeviceName());
                }

                if (usbManager.hasPermission(dev)) {
                    openDevice(dev);
                } else {
                    requestPermission(dev);
                }
                // true means a device was found, even when opening waits for permission or fails.
                // Only the first matching device is handled.
                return true;
            }
        }
        Log.d(TAG, "No RTL-SDR device found");
        return false;
    }

    private boolean isSdr(UsbDevice dev) {
        if (HackRfProtocol.isHackRf(dev.getVendorId(), dev.getProductId())) {
            return true;
        }
        if (dev.getVendorId() != RTL_VID) return false;
        for (int pid : RTL_PIDS) {
            if (dev.getProductId() == pid) return true;
        }
        return false;
    }

    private void requestPermission(UsbDevice dev) {
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        // The intent is pinned to this package so the mutable broadcast reaches only this app's
        // unexported receiver.
        intent.setPackage(context.getPackageName());

        // Mutable: the system fills in the device and permission extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, flags);
        usbManager.requestPermission(dev, pi);
    }

    private boolean openDevice(UsbDevice dev) {
        // Open the device, find its bulk IN endpoint and bring up the radio
        try {
            this.device = dev;
            this.connection = usbManager.openDevice(dev);

            if (connection == null) {
                notifyError("Failed to open USB device");
                return false;
            }

            // Find the data interface and bulk endpoint
            for (int i = 0; i < dev.getInterfaceCount(); i++) {
                UsbInterface iface = dev.getInterface(i);
                for (int j = 0; j < iface.getEndpointCount(); j++) {
                    UsbEndpoint ep = iface.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        this.dataInterface = iface;
                        this.bulkEndpoint = ep;
                        break;
                    }
                }
                // The inner break leaves only the endpoint loop, and this check stops at the first
                // interface with a bulk IN endpoint. bulkEndpoint must be null on entry;
                // disconnect() clears it.
                if (bulkEndpoint != null) break;
            }

            if (bulkEndpoint == null) {
                notifyError("No bulk IN endpoint found on RTL-SDR");
                return false;
            }

            // Claim every interface with force=true so a kernel driver
            // holding it is detached.
            for (int i = 0; i < dev.getInterfaceCount(); i++) {
                // A failed claim is only logged; the open goes on.
                boolean ok = connection.claimInterface(dev.getInterface(i), true);
                Log.i(TAG, "claimInterface[" + dev.getInterface(i).getId() + "] force=" + ok);
            }
            if (dataInterface == null) dataInterface = dev.getInterface(0);

            if (HackRfProtocol.isHackRf(dev.getVendorId(), dev.getProductId())) {
                return openHackRf();
            }

            // Warm up EP0 with a standard GET_DESCRIPTOR (device descriptor),
            // retrying a few times before the vendor register writes.
            int warm = -1;
            // 18 bytes is the standard device descriptor length (request 0x06, descriptor type 1
            // in the wValue high byte). There are up to 5 tries, 120 ms apart. The result is only
            // logged, and the open continues either way.
            for (int i = 0; i < 5 && warm < 0; i++) {
                byte[] warmBuf = new byte[18];
                warm = connection.controlTransfer(0x80, 0x06, 0x0100, 0, warmBuf, warmBuf.length, 1000);
                if (warm < 0) try { Thread.sleep(120); } catch (InterruptedException ignored) {}
            }
            Log.i(TAG, "EP0 warmup get_descriptor=" + warm);

            if (!initRtl2832u()) {
                notifyError("Failed to initialize RTL2832U");
                return false;
            }

            // Start R820T tuner
            if (!initR820t2()) {
                Log.w(TAG, "R820T2 init incomplete - may still work with defaults");
            }

            // This must come before the setters below, because each of them returns false while
            // isConnected is unset.
            isConnected.set(true);

            // Apply the current rate/frequency/gain
            setSampleRate(sampleRate);
            setFrequency(centerFrequency);
            setGain(gain);

            // kind is still NONE at this point, because disconnect() resets it. The setters treat
            // NONE like RTL_SDR, since they branch only on HACKRF and RTL_TCP. Assigning kind
            // after them keeps them on the RTL2832U register path.
            kind = Kind.RTL_SDR;
            Log.i(TAG, "RTL-SDR initialized successfully");

            if (callback != null) {
                callback.onDeviceReady(sampleRate, centerFrequency);
            }
            AttachListener l = attachListener;
            if (l != null) l.onReady(this);
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Error opening RTL-SDR", e);
            notifyError("RTL-SDR open failed: " + e.getMessage());
            return false;
        }
    }

    // Bring up a HackRF One: identify it, reset amp/antenna power to off,
    // then report ready exactly like the RTL path.
    private boolean openHackRf() {
        byte[] buf = new byte[1];
        int n = connection.controlTransfer(CTRL_IN, 14, 0, 0, buf, 1, CTRL_TIMEOUT);   // BOARD_ID_READ
        if (n < 1) {
            notifyError("HackRF did not answer its board-id request (" + n + ")");
            return false;
        }
        hackRfBoard = HackRfProtocol.boardName(buf[0] & 0xFF);
        byte[] vbuf = new byte[255];
        n = connection.controlTransfer(CTRL_IN, 15, 0, 0, vbuf, vbuf.length, CTRL_TIMEOUT);   // VERSION_STRING_READ
        // String.trim() also strips trailing NUL padding, since it removes every char up to
        // U+0020. A failed read leaves the version empty, and deviceLabel() then omits " fw".
        hackRfVersion = n > 0 ? new String(vbuf, 0, n, StandardCharsets.US_ASCII).trim() : "";

        // Set before the setters below, because they branch on kind to send HackRF requests.
        kind = Kind.HACKRF;
        hackRfAmp = false;
        hackRfOut(17, 0, 0, null);   // AMP_ENABLE off
        hackRfOut(23, 0, 0, null);   // ANTENNA_ENABLE off

        isConnected.set(true);
        setSampleRate(sampleRate);
        // Clamped to the HackRF floor, matching minFrequencyHz().
        setFrequency(Math.max(1_000_000L, centerFrequency));
        setGain(gain);

        Log.i(TAG, "HackRF ready: " + deviceLabel());
        if (callback != null) callback.onDeviceReady(sampleRate, centerFrequency);
        AttachListener l = attachListener;
        if (l != null) l.onReady(this);
        return true;
    }

    // Vendor OUT request with optional payload; true when the whole payload went out.
    private boolean hackRfOut(int request, int value, int index, byte[] payload) {
        UsbDeviceConnection conn = connection;
        if (conn == null) return false;
        int len = payload == null ? 0 : payload.length;
        int n = conn.controlTransfer(CTRL_OUT, request, value, index,
                payload, len, CTRL_TIMEOUT);
        // Example: a request with no payload succeeds when n is 0. n < 0 catches failures when len
        // is 0, and n < len catches short writes.
        if (n < len || n < 0) {
            Log.w(TAG, "HackRF request " + request + " failed (" + n + ")");
            return false;
        }
        return true;
    }

    // Vendor IN gain request; the HackRF answers one byte, non-zero on success.
    private boolean hackRfGain(int request, int value) {
        UsbDeviceConnection conn = connection;
        if (conn == null) return false;
        byte[] buf = new byte[1];
        int n = conn.controlTransfer(CTRL_IN, request, 0, value,
                buf, 1, CTRL_TIMEOUT);
        // The gain value travels in wIndex and wValue is 0. Success needs exactly one byte back,
        // and that byte must be non-zero.
        return n == 1 && buf[0] != 0;
    }

    // --- rtl_tcp client ---

    /**
     * Connect to a running rtl_tcp server over the network. Reuses the whole
     * capture/DSP pipeline: only the sample source differs from the USB path.
     */
    public boolean connectNetwork(String host, int port) {
        // Any existing USB or network session is stopped and closed first.
        if (isConnected.get()) disconnect();
        try {
            Socket sock = new Socket();
            sock.connect(new InetSocketAddress(host, port), 5_000);
            sock.setTcpNoDelay(true);
            sock.setReceiveBufferSize(1024 * 1024);
            // Reads time out after 5 s without data. The stream loop swallows those timeouts and
            // keeps filling its buffer.
            sock.setSoTimeout(5_000);

            byte[] hdrBytes = new byte[12];   // rtl_tcp greeting header
            // DataInputStream does not read ahead, so exactly 12 bytes are consumed. The sample
            // stream later read through tcpIn therefore starts right after the header. A short
            // greeting or a 5 s silence throws, and the catch below reports the failure.
            new DataInputStream(sock.getInputStream()).readFully(hdrBytes);
            RtlTcpProtocol.Header header = RtlTcpProtocol.parseHeader(hdrBytes);
            if (header == null) {
                sock.close();
                notifyError(host + ":" + port + " is not an rtl_tcp server");
                return false;
            }

            tcpSocket = sock;
            tcpIn = sock.getInputStream();
            tcpOut = sock.getOutputStream();
            tcpHeader = header;
            tcpEndpoint = host + ":" + port;
            kind = Kind.RTL_TCP;
            isConnected.set(true);

            // Push our tuning up to the remote front end.
            setSampleRate(sampleRate);
            setFrequency(centerFrequency);
            setGain(gain);

            Log.i(TAG, "rtl_tcp connected: " + deviceLabel());
            if (callback != null) callback.onDeviceReady(sampleRate, centerFrequency);
            AttachListener l = attachListener;
            if (l != null) l.onReady(this);
            return true;
        } catch (Exception e) {
            notifyError("rtl_tcp " + host + ":" + port + " failed: " + e.getMessage());
            return false;
        }
    }

    private boolean tcpCommand(int type, long param) {
        OutputStream out = tcpOut;
        if (out == null) return false;
        try {
            // Commands from different threads are serialized on the manager, so their bytes never
            // interleave on the socket.
            synchronized (this) {
                out.write(RtlTcpProtocol.command(type, param));
                out.flush();
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "rtl_tcp command " + type + " failed: " + e.getMessage());
            return false;
        }
    }

    // --- RTL2832U initialization ---

    private boolean initRtl2832u() {
        // Write results are not checked; this returns false only when a call throws.
        try {
            // USB block setup and endpoint reset
            writeReg(BLOCK_USB, 0x2000, 0x09, 1);
            writeReg(BLOCK_USB, 0x2158, 0x02, 2);
            writeReg(BLOCK_USB, 0x2148, 0x1002, 2);

            // System block: demod control
            writeReg(BLOCK_SYS, 0x300B, 0x22, 1);
            writeReg(BLOCK_SYS, 0x3000, 0xE8, 1);

            // Soft reset of the demodulator
            writeDemodReg(1, 0x01, 0x14, 1);
            writeDemodReg(1, 0x01, 0x10, 1);

            writeDemodReg(1, 0x15, 0x00, 1);
            writeDemodReg(1, 0x16, 0x0000, 2);

            // Clear DDC shift and IF frequency registers
            for (int i = 0; i < 6; i++) {
                writeDemodReg(1, 0x16 + i, 0x00, 1);
            }

            writeDemodReg(0, 0x19, 0x05, 1);
            writeDemodReg(1, 0x93, 0xF0, 1);
            writeDemodReg(1, 0x94, 0x0F, 1);

            writeDemodReg(1, 0x11, 0x00, 1);
            writeDemodReg(1, 0x04, 0x00, 1);
            writeDemodReg(0, 0x61, 0x60, 1);
            writeDemodReg(0, 0x06, 0x80, 1);
            writeDemodReg(1, 0xb1, 0x1b, 1);
            writeDemodReg(0, 0x0d, 0x83, 1);
            writeDemodReg(1, 0x01, 0x18, 1);   // leave the I2C repeater open for the tuner

            Log.d(TAG, "RTL2832U baseband initialized (librtlsdr sequence)");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "RTL2832U init failed", e);
            return false;
        }
    }

    private boolean initR820t2() {
        try {
            // Enable the I2C repeater
            writeDemodReg(1, 0x01, 0x18, 1);

            // Read R820T2 chip ID through I2C (with retries)
            byte[] checkByte = new byte[1];
            boolean r820Found = false;

            // Any successful read counts as found. The ID byte is only logged, not compared with
            // R820T_CHECK_VAL.
            for (int attempt = 0; attempt < 3; attempt++) {
                int result = readI2c(R820T_I2C_ADDR, R820T_CHECK_ADDR, checkByte);
                if (result >= 0) {
                    Log.i(TAG, "R820T2 detected, chip ID: 0x"
                            + String.format("%02X", checkByte[0] & 0xFF));
                    r820Found = true;
                    break;
                }
                // Re-try enabling I2C repeater
                writeDemodReg(1, 0x01, 0x18, 1);
            }

            if (!r820Found) {
                Log.w(TAG, "R820T2 ID probe inconclusive - initializing anyway (only tuner these dongles use)");
            }

            // Initial values for R820T2 registers 0x05..0x1F
            int[] initRegs = {0x83, 0x32, 0x75, 0xC0, 0x40, 0xD6, 0x6C, 0xF5, 0x63, 0x75, 0x68, 0x6C, 0x83, 0x80, 0x00,
                    0x0F, 0x00, 0xC0, 0x30, 0x48, 0xCC, 0x60, 0x00, 0x54, 0xAE, 0x4A, 0xC0};
            // Re-open the I2C repeater before writing tuner registers.
            writeDemodReg(1, 0x01, 0x18, 1);
            for (int i = 0; i < initRegs.length; i++) {
                // The shadow is primed before each write, so later masked updates start from these
                // values whether or not the write succeeded.
                r82Regs[5 + i] = initRegs[i];   // prime the shadow
                writeI2c(R820T_I2C_ADDR, 5 + i, initRegs[i]);
            }

            Log.i(TAG, "R820T2 full init complete (" + initRegs.length + " registers)");

            // Reconfigure the RTL2832U DDC for the R820T2 low-IF
            configureRtl2832uForR820t2();

            return true;

        } catch (Exception e) {
            Log.e(TAG, "R820T2 init error", e);
            return false;
        }
    }

    // --- Low-level RTL2832U register I/O ---

    private int writeReg(int block, int addr, int val, int len) {
        byte[] data;
        if (len == 1) {
            data = new byte[]{(byte) (val & 0xFF)};
        } else {
            data = new byte[]{(byte) ((val >> 8) & 0xFF), (byte) (val & 0xFF)};
        }
        // The block sits in the wIndex high byte, and writes OR in 0x10. A len other than 1 always
        // sends two bytes, big-endian. Example: (BLOCK_USB, 0x2148, 0x1002, 2) sends index 0x110
        // with data {0x10, 0x02}.
        return connection.controlTransfer(CTRL_OUT, 0, addr, block | 0x10, data, data.length, CTRL_TIMEOUT);
    }

    private int readReg(int block, int addr, int len) {
        byte[] data = new byte[len];
        int r = connection.controlTransfer(CTRL_IN, 0, addr, block, data, len, CTRL_TIMEOUT);
        if (r < 0) return -1;
        return len == 1 ? (data[0] & 0xFF) : ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }

    private int writeDemodReg(int page, int addr, int val, int len) {
        // The page goes in the wIndex low byte, plus 0x10 for a write. The register goes in the
        // wValue high byte, with 0x20 in the low byte. Example: (1, 0x01) sends value 0x0120 and
        // index 0x11.
        int index = (page & 0xFF) | 0x10;
        int value = ((addr << 8) & 0xFF00) | 0x20;
        byte[] data;
        if (len == 1) {
            data = new byte[]{(byte) (val & 0xFF)};
        } else {
            data = new byte[]{(byte) ((val >> 8) & 0xFF), (byte) (val & 0xFF)};
        }
        return connection.controlTransfer(CTRL_OUT, 0, value, index, data, data.length, CTRL_TIMEOUT);
    }

    private int readDemodReg(int page, int addr, int len) {
        byte[] data = new byte[len];
        int index = page & 0xFF;
        int value = ((addr << 8) & 0xFF00) | 0x20;
        int r = connection.controlTransfer(CTRL_IN, 0, value, index, data, len, CTRL_TIMEOUT);
        if (r < 0) return -1;
        return len == 1 ? (data[0] & 0xFF) : ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }

    private int writeI2c(int addr, int reg, int val) {
        byte[] data = new byte[]{(byte) reg, (byte) val};
        return connection.controlTransfer(CTRL_OUT, 0, addr, BLOCK_I2C | 0x10, data, data.length, CTRL_TIMEOUT);
    }

    private int readI2c(int addr, int reg, byte[] buf) {
        // reg is not part of the request. buf.length alone sets how many bytes come back.
        int count = connection.controlTransfer(CTRL_IN, 0, addr, BLOCK_I2C, buf, buf.length, CTRL_TIMEOUT);
        if (count < 0) return count;
        // Reverse bit order (R820T2 returns bits reversed)
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) bitrev8(buf[i] & 0xFF);
        }
        return count;
    }

    // True when the last frequency write left the PLL locked (for HackRF and
    // rtl_tcp: when the frequency command succeeded).
    private volatile boolean lastPllLocked;

    public boolean lastPllLocked() { return lastPllLocked; }

    public boolean setFrequency(long freqHz) {
        if (!isConnected.get()) return false;

        // HackRF: a single SET_FREQ request with the frequency payload.
        if (kind == Kind.HACKRF) {
            // centerFrequency changes only when the request succeeds.
            if (!HackRfProtocol.inRange(freqHz)) {
                notifyError("Frequency out of HackRF range (1-6000 MHz)");
                return false;
            }
            boolean ok = hackRfOut(16, 0, 0, HackRfProtocol.setFreqPayload(freqHz));   // SET_FREQ
            if (ok) centerFrequency = freqHz;
            lastPllLocked = ok;
            Log.i(TAG, "HackRF frequency " + (freqHz / 1e6) + " MHz" + (ok ? "" : " FAILED"));
            return ok;
        }

        // rtl_tcp: the remote server owns the front end; just push the command.
        if (kind == Kind.RTL_TCP) {
            // ok means the command bytes were written, not that the server tuned. lastPllLocked
            // mirrors that.
            boolean ok = tcpCommand(1, freqHz);   // set frequency
            if (ok) centerFrequency = freqHz;
            lastPllLocked = ok;
            return ok;
        }

        // R820T2 only covers ~24 MHz - 1.766 GHz.
        if (freqHz < 24_000_000L || freqHz > 1_766_000_000L) {
            notifyError("Frequency out of R820T2 range (24-1766 MHz)");
            return false;
        }

        // R820T2 LO programmed to (freqHz + IF).
        try {
            // This is committed before the tuner writes, so it keeps the requested value even when
            // the PLL fails to lock or a write throws. The method returns true without lock;
            // callers check lastPllLocked().
            centerFrequency = freqHz;
            // open the I2C repeater before talking to the tuner
            writeDemodReg(1, 0x01, 0x18, 1);
            boolean locked = r820tSetPll(loFor(freqHz));
            lastPllLocked = locked;
            Log.i(TAG, "Set frequency: " + (freqHz / 1e6) + " MHz"
                            + " — PLL " + (locked ? "LOCKED" : "UNLOCKED"));

        } catch (Exception e) {
            Log.e(TAG, "Set frequency failed", e);
            return false;
        }
        return true;
    }

    // LO programmed for a given center frequency: signal + IF.
    static long loFor(long freqHz) {
        // Example: 1_090_000_000 Hz gives an LO of 1_093_570_000 Hz.
        return freqHz + R820T_IF_HZ;
    }

    // Program the R820T2 PLL for the given LO frequency; true when it locks.
    private boolean r820tSetPll(long freqHz) {
        // The PLL reference is the ppm-corrected crystal.
        long refXtalHz = Math.round(TunerCorrection.effectiveXtalHz(freqCorrectionPpm));

        // VCO divider: the smallest mix divider that puts the VCO in 1.77-3.54 GHz.
        int mixDiv = 2, divNum = 0;
        boolean ok = false;
        // Example: an LO of 437.49 MHz fails at x2 (874.98 MHz) and at x4 (1749.96 MHz), then fits
        // at x8 (3499.92 MHz), giving mixDiv 8 and divNum 2. Any LO under about 27.66 MHz (1.77
        // GHz / 64) finds no divider: a 24 MHz center gives an LO of 27.57 MHz, and x64 is only
        // 1.7645 GHz. At the top, 1766 MHz plus the IF is 1769.57 MHz, and x2 is 3539.14 MHz,
        // which still fits.
        for (mixDiv = 2; mixDiv <= 64; mixDiv <<= 1) {
            if (freqHz * mixDiv >= 1_770_000_000L
                    && freqHz * mixDiv < 3_540_000_000L) {
                int div_buf = mixDiv;
                while (div_buf > 2) {
                    div_buf = div_buf >> 1;
                    divNum++;
                }
                ok = true;
                break;
            }
        }
        if (!ok) {
            Log.w(TAG, "PLL: no VCO divider for " + freqHz + " Hz");
            return false;
        }

        writeRegMask(0x1a, 0x00, 0x0c);
        writeRegMask(0x12, 0x80, 0xe0);
        // divNum goes into bits 7..5 of register 0x10.
        writeRegMask(0x10, (divNum << 5) & 0xe0, 0xe0);

        // Integer (nint) and fractional (sdm) parts of VCO / (2 * xtal).
        long vcoHz = freqHz * mixDiv;
        long pllRefX2 = refXtalHz * 2L;
        long nint = vcoHz / pllRefX2;
        long vcoFract = vcoHz - pllRefX2 * nint;

        // The value is split as nint = 4*ni + si + 13. Example: nint 60 gives ni 11 and si 3.
        int ni = (int) ((nint - 13) / 4);
        int si = (int) (nint - 4L * ni - 13);
        writeReg82(0x14, (ni & 0x3f) | ((si & 0x03) << 6));

        if (vcoFract == 0) {
            writeRegMask(0x12, 0x08, 0x08);     // integer-N
        } else {
            writeRegMask(0x12, 0x00, 0x08);     // fractional-N
        }

        // vcoFract is below pllRefX2, so sdm lands in 0..65535. Example: vcoFract at half of
        // pllRefX2 gives 32768, which writes 0x80 to 0x16 and 0x00 to 0x15.
        int sdm = (int) ((vcoFract << 16) / pllRefX2);
        writeReg82(0x16, (sdm >> 8) & 0xff);
        writeReg82(0x15, sdm & 0xff);

        // Wait 2 ms for the PLL to settle before reading the lock flag. The retry below happens
        // only once.
        try { Thread.sleep(2); } catch (InterruptedException ignored) {}
        boolean locked = r820tPllLocked();
        if (!locked) {
            // Not locked: change reg 0x12 top bits and check once more.
            writeRegMask(0x12, 0x60, 0xe0);
            try { Thread.sleep(2); } catch (InterruptedException ignored) {}
            locked = r820tPllLocked();
        }
        return locked;
    }

    // Apply the RTL2832U DDC state for the R820T2 low-IF (3.57 MHz).
    private void configureRtl2832uForR820t2() {
        writeDemodReg(1, 0xb1, 0x1a, 1);
        writeDemodReg(0, 0x08, 0x4d, 1);
        setIfFreq(R820T_IF_HZ);
        writeDemodReg(1, 0x15, 0x01, 1);
        Log.i(TAG, "RTL2832U reconfigured for R820T2 low-IF (3.57 MHz)");
    }

    // Program the DDC IF: -(IF * 2^22 / xtal), written as a 22-bit value
    // across regs 0x19..0x1b.
    private void setIfFreq(long ifHz) {
        long rtlXtal = Math.round(TunerCorrection.effectiveXtalHz(freqCorrectionPpm));
        // Only the low 22 bits of the negative result are written, as 6 + 8 + 8 bits. A value of
        // -1 would write 0x3f, 0xff and 0xff.
        long ifFreq = -(ifHz * 0x400000L / rtlXtal);
        writeDemodReg(1, 0x19, (int) ((ifFreq >> 16) & 0x3f), 1);
        writeDemodReg(1, 0x1a, (int) ((ifFreq >> 8) & 0xff), 1);
        writeDemodReg(1, 0x1b, (int) (ifFreq & 0xff), 1);
    }

    // PLL lock flag: bit 6 of the third byte read from the tuner.
    private boolean r820tPllLocked() {
        byte[] buf = new byte[3];
        if (readI2c(R820T_I2C_ADDR, R820T_CHECK_ADDR, buf) < 0) return false;
        return (buf[2] & 0x40) != 0;
    }

    // Write a tuner register and record it in the shadow.
    private int writeReg82(int reg, int val) {
        val &= 0xff;
        r82Regs[reg] = val;
        return writeI2c(R820T_I2C_ADDR, reg, val);
    }

    // Read-modify-write against the shadow.
    private int writeRegMask(int reg, int val, int mask) {
        // Example: shadow 0xA5 with val 0x10 and mask 0x10 writes 0xB5. The shadow is updated even
        // if the I2C write fails. reg must be 0..31 to fit r82Regs.
        int reg_val = ((val & mask) | (r82Regs[reg] & ~mask)) & 0xff;
        r82Regs[reg] = reg_val;
        return writeI2c(R820T_I2C_ADDR, reg, reg_val);
    }

    public boolean setSampleRate(int rateHz) {
        if (!isConnected.get()) return false;

        if (kind == Kind.HACKRF) {
            int hw;
            int decim;
            try {
                int[] hwAndDecim = HackRfProtocol.hwRateFor(rateHz);
                hw = hwAndDecim[0];
                decim = hwAndDecim[1];
            } catch (IllegalArgumentException badRate) {
                notifyError(badRate.getMessage());
                return false;
            }
            int bw = HackRfProtocol.filterForRate(hw);
            // The bandwidth is split across the request: the low 16 bits go in wValue and the high
            // 16 bits in wIndex. 1_750_000 (0x1AB3F0) sends value 0xB3F0 and index 0x1A. With &&,
            // the filter is not set if the rate write failed.
            boolean ok = hackRfOut(6, 0, 0, HackRfProtocol.sampleRatePayload(hw))   // SAMPLE_RATE_SET
                    && hackRfOut(7, bw & 0xFFFF, bw >>> 16, null);                  // BASEBAND_FILTER_BANDWIDTH
            if (ok) {
                // sampleRate holds the rate after decimation; hwRate holds the rate the radio runs
                // at.
                sampleRate = rateHz;   // downstream sees the decimated rate
                hwRate = hw;
                decimator = new CicDecimator(decim);
            }
            Log.i(TAG, String.format(Locale.US,
                    "HackRF rate %d Hz (radio %d Hz, decimate x%d, filter %.2f MHz)%s",
                    rateHz, hw, decim, bw / 1e6, ok ? "" : " FAILED"));
            return ok;
        }

        if (kind == Kind.RTL_TCP) {
            boolean ok = tcpCommand(2, rateHz);   // set sample rate
            if (ok) sampleRate = rateHz;
            return ok;
        }

        try {
            // RTL2832U resampler ratio: xtal * 2^22 / rate, low two bits cleared.
            // The clock is the ppm-corrected crystal.
            double rtlFreq = TunerCorrection.effectiveXtalHz(freqCorrectionPpm);
            // Example: if rateHz were exactly the crystal divided by 14, ratio = 14 * 2^22 =
            // 0x3800000. Register 0x9f would get 0x0380 and 0xa1 would get 0x0000. The mask keeps
            // 28 bits with the low two cleared.
            long ratio = ((long) (rtlFreq * (1 << 22)) / rateHz) & 0x0ffffffcL;
            // Commit sampleRate only when all ratio writes and soft resets succeed.
            boolean ok = writeDemodReg(1, 0x9f, (int) ((ratio >> 16) & 0xffff), 2) >= 0
                    && writeDemodReg(1, 0xa1, (int) (ratio & 0xffff), 2) >= 0
                    && writeDemodReg(1, 0x01, 0x14, 1) >= 0
                    && writeDemodReg(1, 0x01, 0x10, 1) >= 0;
            if (!ok) {
                Log.e(TAG, "Set sample rate " + rateHz + " Hz: USB write failed; still "
                        + sampleRate + " Hz");
                return false;
            }
            sampleRate = rateHz;
            Log.i(TAG, "Set sample rate: " + rateHz + " Hz");
        } catch (Exception e) {
            Log.e(TAG, "Set sample rate failed", e);
            return false;
        }
        return true;
    }

    public boolean setGain(int gainDb) {
        if (!isConnected.get()) return false;

        if (kind == Kind.HACKRF) {
            int lna = HackRfProtocol.lnaFor(gainDb);
            int vga = HackRfProtocol.vgaFor(gainDb);
            // Non-short-circuit: a failed LNA write must not skip VGA.
            boolean ok = hackRfGain(19, lna)    // SET_LNA_GAIN
                    & hackRfGain(20, vga);      // SET_VGA_GAIN
            if (ok) gain = gainDb;
            Log.i(TAG, "HackRF gain idx=" + gainDb + " -> LNA " + lna + " dB, VGA " + vga
                    + " dB" + (ok ? "" : " FAILED"));
            return ok;
        }

        if (kind == Kind.RTL_TCP) {
            boolean ok = tcpCommand(3, 1)            // manual gain mode
                    && tcpCommand(4, gainDb * 10L);  // gain in tenths of dB
            if (ok) gain = gainDb;
            return ok;
        }

        try {
            // Committed before the writes, so it holds the requested index even if one of them
            // throws.
            gain = gainDb;
            // open the I2C repeater
            writeDemodReg(1, 0x01, 0x18, 1);
            // Mode bits first, then LNA, mixer and VGA from the same 0..15 scale.
            writeRegMask(0x05, 0x10, 0x10);
            writeRegMask(0x07, 0x00, 0x10);
            // The gain index is scaled onto 0..15 with integer division and clamped. 30 gives 9,
            // 49 gives 15, 60 gives 18 then clamps to 15, and negative values give 0.
            int loop = Math.max(0, Math.min(15, gainDb * 15 / MAX_GAIN));
            int mixIdx = loop;
            int vgaAtt = Math.max(0, Math.min(15, gainDb * 15 / MAX_GAIN));
            writeRegMask(0x05, loop, 0x0f);          // LNA
            writeRegMask(0x07, mixIdx, 0x0f);        // MIX
            // Mask 0x9f covers bits 7 and 4..0. vgaAtt & 0x0f always writes zeros into bits 7 and
            // 4, while bits 6..5 keep their shadow value.
            writeRegMask(0x0c, vgaAtt & 0x0f, 0x9f); // VGA
            Log.i(TAG, String.format(Locale.US,
                            "Set gain idx=%d -> LNA=%d MIX=%d VGA=%d (reg05=0x%02X reg07=0x%02X reg0c=0x%02X)",
                            gainDb, loop, loop, vgaAtt, r82Regs[5], r82Regs[7], r82Regs[12]));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Set gain failed", e);
            return false;
        }
    }

    // --- IQ Streaming ---

    public boolean startStreaming() {
        if (!isConnected.get()) {
            notifyError("RTL-SDR not connected");
            return false;
        }
        if (isStreaming.get()) return true;

        // The local snapshot keeps the stream on one branch even if kind changes while it runs.
        Kind kind = this.kind;
        if (kind == Kind.RTL_SDR) {
            // Reset endpoint buffer
            writeReg(BLOCK_USB, 0x2148, 0x1002, 2);
            writeReg(BLOCK_USB, 0x2148, 0x0000, 2);
        } else if (kind == Kind.HACKRF) {
            if (!hackRfOut(1, 1, 0, null)) {   // TRANSCEIVER_MODE: receive
                notifyError("HackRF refused receive mode");
                return false;
            }
        } // rtl_tcp: the server starts streaming itself as soon as the socket is open.

        isStreaming.set(true);
        // fresh accounting per stream
        handoff.reset();

        // Producer: pull IQ off the source (USB bulk or rtl_tcp socket) and
        // hand copies to the DSP thread through the bounded handoff.
        streamThread = new Thread(() -> {
            // HACKRF_TRANSFER is 131072 only on API 28+, where bulkTransfer accepts reads above
            // 16384 bytes.
            final int readBufSize = kind == Kind.HACKRF ? HACKRF_TRANSFER : BUFFER_SIZE;
            byte[] buffer = new byte[readBufSize];
            byte[] decimated = new byte[readBufSize + 4];

            Log.i(TAG, "IQ streaming started @ " + (centerFrequency / 1e6) + " MHz from " + deviceLabel());

            // diagnostic: track throughput + byte statistics
            long lastLogTime = System.nanoTime();
            long byteCount = 0;
            long iqSampleCount = 0;
            double iSum = 0, qSum = 0, iqMagSqSum = 0;
            int iMin = 255, iMax = 0;

            // A stop is seen only after the current read returns. That takes up to 1000 ms on USB
            // and up to the 5 s socket timeout on rtl_tcp. stopStreaming() waits 2000 ms for this
            // thread.
            while (isStreaming.get()) {
                int bytesRead;
                if (kind == Kind.RTL_TCP) {
                    InputStream in = tcpIn;
                    if (in == null) break;
                    // Fill exactly one buffer per iteration.
                    int off = 0;
                    try {
                        while (off < readBufSize && isStreaming.get()) {
                            try {
                                int got = in.read(buffer, off, readBufSize - off);
                                if (got < 0) {
                                    off = -1;
                                    break;
                                }
                                off += got;
                            } catch (SocketTimeoutException timeout) {
                                // Soft read timeout: keep waiting for the rest of the buffer.
                            }
                        }
                    } catch (Exception e) {
                        off = -1;
                    }
                    bytesRead = off;
                    // Reached only when isStreaming went false during the fill. The partial buffer
                    // is dropped.
                    if (bytesRead >= 0 && bytesRead < readBufSize) break;   // stopped mid-buffer
                    if (bytesRead < 0) {
                        notifyError("rtl_tcp connection closed");
                        isStreaming.set(false);
                        // disconnect() calls stopStreaming(), which joins this stream thread.
                        // Running it inline would make the thread join itself, so teardown and the
                        // detach callbacks run on their own thread.
                        new Thread(() -> {
                            disconnect();
                            if (callback != null) callback.onDeviceDetached();
                            AttachListener l = attachListener;
                            if (l != null) l.onDetached();
                        }, "rtl_tcp-closed").start();
                        break;
                    }
                } else {
                    UsbDeviceConnection conn = connection;
                    if (conn == null) break;

                    bytesRead = conn.bulkTransfer(bulkEndpoint, buffer,
                            readBufSize, 1000);
                }
                byte[] out = buffer;
                if (bytesRead > 0 && kind == Kind.HACKRF) {
                    // HackRF's signed 8-bit stream -> unsigned offset-binary IQ.
                    HackRfProtocol.toCu8(buffer, bytesRead);
                    CicDecimator dec = decimator;
                    if (dec.factor() > 1) {
                        bytesRead = dec.process(buffer, bytesRead, decimated);
                        out = decimated;
                    }
                }
                if (bytesRead > 0) {
                    byteCount += bytesRead;

                    // Diagnostics on every 32nd I/Q pair.
                    for (int i = 0; i + 1 < bytesRead; i += 64) {
                        double I = (out[i] & 0xFF) - 127.5;
                        double Q = (out[i + 1] & 0xFF) - 127.5;
                        iSum += I;
                        qSum += Q;
                        iqMagSqSum += I * I + Q * Q;
                        iqSampleCount++;
                        int bi = out[i] & 0xFF;
                        if (bi < iMin) iMin = bi;
                        if (bi > iMax) iMax = bi;
                    }

                    IqTap iqTap = this.iqTap;

                    // Deliver either the whole transfer or BUFFER_SIZE pieces.
                    int deliverLen = wholeTransfers ? bytesRead : BUFFER_SIZE;
                    for (int off = 0; off < bytesRead; off += deliverLen) {
                        int spanLen = Math.min(deliverLen, bytesRead - off);
                        // The first span hands the tap the live read buffer, and the next read
                        // overwrites it. A tap that keeps samples after onIq returns must copy
                        // them. The tap is fed even when no callback is set.
                        if (iqTap != null) {
                            // the first span is passed without copying
                            byte[] spanOut = off > 0
                                    ? java.util.Arrays.copyOfRange(out, off, off + spanLen)
                                    : out;
                            try {
                                iqTap.onIq(spanOut, spanLen,
                                        centerFrequency, sampleRate);
                            } catch (Throwable ignored) {
                            }
                        }
                        // Each span is copied because the read buffer is reused on the next pass.
                        // The copy is queued only while a callback is set, and the handoff sheds
                        // buffers when full.
                        if (callback != null) {
                            byte[] seg = java.util.Arrays.copyOfRange(
                                    out, off, off + spanLen);
                            handoff.offer(seg);
                        }
                    }

                    // Log throughput and I/Q statistics about every 2 seconds.
                    long now = System.nanoTime();
                    if (now - lastLogTime > 2_000_000_000L) {
                        double kbps = (byteCount / 1024.0) / ((now - lastLogTime) / 1e9);
                        double iMean = iqSampleCount > 0 ? iSum / iqSampleCount : 0;
                        double qMean = iqSampleCount > 0 ? qSum / iqSampleCount : 0;
                        double iqRms = iqSampleCount > 0 ? Math.sqrt(iqMagSqSum / iqSampleCount) : 0;
                        Log.i(TAG, String.format(Locale.US,
                                        "IQ %.0f KB/s @ %.1f MHz | std=%.2f DC(I=%.1f,Q=%.1f) Irange[%d..%d] "
                                                        + "| dsp %d ok / %d dropped (%.1f%% loss, q=%d)",
                                        kbps, centerFrequency / 1e6, iqRms, iMean, qMean, iMin, iMax,
                                        handoff.delivered(), handoff.dropped(),
                                        handoff.lossFraction() * 100.0, handoff.depth()));
                        lastLogTime = now;
                        byteCount = 0;
                        iqSampleCount = 0;
                        iSum = qSum = iqMagSqSum = 0;
                        iMin = 255;
                        iMax = 0;
                    }
                } else if (bytesRead < 0) {
                    Log.w(TAG, "Bulk transfer error: " + bytesRead);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            Log.i(TAG, "IQ streaming stopped");
        }, "RTL-SDR-Stream");

        // Consumer: feed the current callback from the queue.
        dspThread = new Thread(() -> {
            while (isStreaming.get()) {
                byte[] item;
                try {
                    // The 200 ms wait bounds how long this loop takes to notice isStreaming going
                    // false.
                    item = handoff.take(200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException stop) {
                    return;
                }
                if (item == null) continue;
                RtlSdrCallback cb = callback;   // re-read: the callback can be swapped while streaming
                if (cb == null) continue;
                try {
                    cb.onSamplesReceived(item, item.length);
                    // Only buffers that reach a callback and return normally count as delivered.
                    handoff.markDelivered();
                } catch (Throwable t) {
                    // A decoder crash must not kill the DSP thread.
                    Log.e(TAG, "decoder threw on IQ buffer: " + t, t);
                }
            }
        }, "RTL-SDR-DSP");
        streamThread.setPriority(Thread.MAX_PRIORITY);
        dspThread.setPriority(Thread.NORM_PRIORITY);
        // The consumer starts before the producer, so the first buffers already have a reader.
        dspThread.start();
        streamThread.start();
        return true;
    }

    // Buffers shed by the handoff queue.
    public long droppedBuffers()  { return handoff.dropped(); }
    public long deliveredBuffers(){ return handoff.delivered(); }
    // Fraction of captured buffers dropped before reaching the DSP.
    public double captureLossFraction(){ return handoff.lossFraction(); }
    public void stopStreaming() {
        // getAndSet makes only the call that actually stopped a stream send HackRF receive-off.
        boolean wasStreaming = isStreaming.getAndSet(false);

        Thread dp = dspThread;
        if (dp != null) {
            dp.interrupt();
            try {
                dp.join(3000);
            } catch (InterruptedException ignored) {
            }
            dspThread = null;
        }
        Thread st = streamThread;
        if (st != null) {
            try {
                st.join(2000);
            } catch (InterruptedException ignored) {
            }
            streamThread = null;
        }
        // Drop any buffers still queued for the DSP.
        handoff.clear();
        // kind is still set here, because disconnect() resets it only after calling this.
        if (wasStreaming && kind == Kind.HACKRF) hackRfOut(1, 0, 0, null);   // TRANSCEIVER_MODE: off
    }

    public void disconnect() {
        // Threads are stopped first, so nothing reads the socket or bulk endpoint while they are
        // closed below.
        stopStreaming();

        // Close any rtl_tcp socket.
        Socket s = tcpSocket;
        // The fields are cleared before close(), so concurrent readers see null instead of a
        // closed stream.
        tcpSocket = null;
        tcpIn = null;
        tcpOut = null;
        tcpHeader = null;
        if (s != null) {
            try { s.close(); } catch (Exception ignored) {}
        }

        UsbDeviceConnection conn = connection;
        connection = null;
        if (conn != null) {
            // Release every interface that was claimed.
            if (device != null) {
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    try {
                        conn.releaseInterface(device.getInterface(i));
                    } catch (Throwable ignored) {
                    }
                }
            } else if (dataInterface != null) {
                try {
                    conn.releaseInterface(dataInterface);
                } catch (Throwable ignored) {
                }
            }
            conn.close();
        }
        device = null;
        dataInterface = null;
        bulkEndpoint = null;
        isConnected.set(false);
        // Logged before kind is reset, so the message names the radio.
        Log.i(TAG, (kind == Kind.NONE ? "SDR" : kind.name()) + " disconnected");
        kind = Kind.NONE;
    }

    public void destroy() {
        disconnect();
        // unregisterReceiver throws when the receiver is not registered, for example on a second
        // destroy(); that exception is ignored.
        if (usbReceiver != null) {
            try {
                context.unregisterReceiver(usbReceiver);
            } catch (Exception ignored) {
            }
        }
    }

    public interface IqTap {
        /** Receives every streamed IQ buffer with the frequency and sample
         *  rate in effect, so a consumer can follow retunes. */
        void onIq(byte[] samples, int len, long frequencyHz, int sampleRateHz);
    }

    // Crystal correction in ppm; reapplied immediately when connected,
    // otherwise used at the next tune.
    public boolean setFreqCorrectionPpm(int ppm) {
        this.freqCorrectionPpm = TunerCorrection.clampPpm(ppm);
        Log.i(TAG, "Freq correction set to " + freqCorrectionPpm + " ppm"
                + " (" + String.format(Locale.US, "%.0f Hz at %.1f MHz)",
                TunerCorrection.errorHzAt(centerFrequency, freqCorrectionPpm),
                centerFrequency / 1e6));
        if (!isConnected.get()) return true;   // stored - applied at the next tune
        // The resampler is reprogrammed before the PLL. The result reflects only the retune. On
        // HackRF and rtl_tcp the ppm value enters none of the commands sent; these calls only
        // resend the current rate and frequency.
        setSampleRate(sampleRate);                       // reprogram the resampler ratio
        return setFrequency(centerFrequency);            // retune the PLL
    }
    public int getFreqCorrectionPpm() { return freqCorrectionPpm; }
    public boolean isConnected() { return isConnected.get(); }
    public boolean isStreaming() { return isStreaming.get(); }
    public long getCenterFrequency() { return centerFrequency; }
    public int getSampleRate() { return sampleRate; }
    public int getGain() { return gain; }

    public String runHardwareDiagnostic() {
        StringBuilder report = new StringBuilder();
        if (!isConnected.get() || (connection == null && kind != Kind.RTL_TCP)) {
            return "RTL-SDR DIAGNOSTIC: FAIL — device not open (USB permission or open failed).";
        }
        if (kind == Kind.HACKRF || kind == Kind.RTL_TCP) {
            return diagnoseOther();
        }
        report.append("RTL-SDR DIAGNOSTIC:\n");
        report.append(" • USB device open: PASS (").append(device != null ? device.getDeviceName() : "?").append(")\n");

        // 1) tuner I2C: read the chip ID (0x69 or 0x96)
        boolean i2cOk = false;
        int chip = -1;
        int lastN = -1;
        // Both the plain and the bit-reversed form of the chip ID are accepted. If the read fails,
        // idb stays 0, so the report shows chip 0x00.
        for (int attempt = 0; attempt < 3 && !i2cOk; attempt++) {
            try {
                writeDemodReg(1, 0x01, 0x18, 1); // enable I2C repeater
                byte[] idb = new byte[1];
                lastN = readI2c(R820T_I2C_ADDR, R820T_CHECK_ADDR, idb);
                chip = idb[0] & 0xFF;
                i2cOk = lastN >= 0 && (chip == 0x69 || chip == 0x96);
            } catch (Exception e) {
                lastN = -1;
            }
        }
        report.append(i2cOk
                ? " • R820T2 tuner I2C: PASS (chip-ID 0x" + String.format("%02X", chip) + ")\n"
                : " • R820T2 tuner I2C: FAIL (read " + (lastN < 0 ? "error" : String.format("0x%02X", chip))
                + " after 3 tries — wrong/absent tuner or I2C issue)\n");

        // 2) IQ streaming: tune to 1090 MHz and read a few bulk transfers
        if (isStreaming.get()) {
            // The running stream already owns the tuner and the bulk endpoint; a second
            // reader would race it.
            report.append(" • IQ streaming: already streaming, sample check skipped\n");
        } else try {
            // Afterwards the radio stays at 1090 MHz and 2.048 MS/s, and centerFrequency and
            // sampleRate report those values.
            setFrequency(1_090_000_000L);
            setSampleRate(2_048_000);
            writeReg(BLOCK_USB, 0x2148, 0x1002, 2);
            writeReg(BLOCK_USB, 0x2148, 0x0000, 2);

            byte[] buf = new byte[BUFFER_SIZE];
            long start = System.nanoTime();
            int total = 0, pairs = 0;
            double iSum = 0, qSum = 0, pwr = 0;
            // At most 8 x 16384 bytes = 131072 bytes (65536 IQ pairs), and at most 8 x 500 ms of
            // waiting. Every pair is counted here, unlike the stream's 1-in-32 sample.
            for (int pass = 0; pass < 8; pass++) {
                int n = connection.bulkTransfer(bulkEndpoint, buf, BUFFER_SIZE, 500);
                if (n > 0) {
                    total += n;
                    for (int i = 0; i + 1 < n; i += 2) {
                        double ii = (buf[i] & 0xFF) - 127.5;
                        double qq = (buf[i + 1] & 0xFF) - 127.5;
                        iSum += ii;
                        qSum += qq;
                        pwr += ii * ii + qq * qq;
                        pairs++;
                    }
                }
            }
            double secs = (System.nanoTime() - start) / 1e9;
            double kbps = (total / 1024.0) / Math.max(1e-6, secs);
            if (total <= 0) {
                report.append(" • IQ streaming: FAIL (no bulk data — FIFO/endpoint problem)\n");
            } else {
                double dcI = pairs > 0 ? iSum / pairs : 0, dcQ = pairs > 0 ? qSum / pairs : 0;
                double rms = pairs > 0 ? Math.sqrt(pwr / pairs) : 0;
                report.append(String.format(Locale.US, " • IQ streaming: PASS (%.0f KB/s)\n", kbps));
                report.append(String.format(Locale.US,
                        " • IQ level: RMS %.1f, DC(%.1f,%.1f) — %s\n",
                        rms, dcI, dcQ, rms < 2 ? "VERY LOW (check antenna/gain)" : "ok"));
            }
        } catch (Exception e) {
            report.append(" • IQ streaming: FAIL (").append(e.getMessage()).append(")\n");
        }

        report.append(i2cOk
                ? "RESULT: ready to receive."
                : "RESULT: streaming works but tuner ID failed — tuning may be unreliable on this unit.");
        return report.toString();
    }

    // Quick check of the HackRF / rtl_tcp source: reads a few buffers and
    // reports throughput and signal level.
    private String diagnoseOther() {
        StringBuilder report = new StringBuilder(
                kind == Kind.HACKRF ? "HACKRF DIAGNOSTIC:\n" : "RTL_TCP DIAGNOSTIC:\n");
        report.append(" • device: ").append(deviceLabel()).append("\n");
        if (isStreaming.get()) {
            // The running stream is already reading the source; a second
            // reader would race it.
            report.append(" • already streaming, sample check skipped\nRESULT: ready to receive.");
            return report.toString();
        }
        long start = System.nanoTime();
        long total = 0, pairs = 0;
        double pwr = 0;
        try {
            byte[] buf = new byte[kind == Kind.HACKRF ? HACKRF_TRANSFER : BUFFER_SIZE];
            // The result of the mode request is not checked; an empty read shows up as "no
            // samples".
            if (kind == Kind.HACKRF) hackRfOut(1, 1, 0, null);   // TRANSCEIVER_MODE: receive
            for (int pass = 0; pass < 8; pass++) {
                int n;
                if (kind == Kind.HACKRF) {
                    n = connection.bulkTransfer(bulkEndpoint, buf, buf.length, 1000);
                    if (n > 0) HackRfProtocol.toCu8(buf, n);
                } else {
                    // A single read may return fewer bytes than the buffer holds. A 5 s silence
                    // throws and is reported as FAIL.
                    n = tcpIn.read(buf, 0, buf.length);
                }
                if (n > 0) {
                    total += n;
                    for (int i = 0; i + 1 < n; i += 2) {
                        double ii = (buf[i] & 0xFF) - 127.5, qq = (buf[i + 1] & 0xFF) - 127.5;
                        pwr += ii * ii + qq * qq;
                        pairs++;
                    }
                }
            }
        } catch (Exception e) {
            report.append(" • IQ streaming: FAIL (").append(e.getMessage()).append(")\n");
        } finally {
            if (kind == Kind.HACKRF) hackRfOut(1, 0, 0, null);   // TRANSCEIVER_MODE: off
        }
        double secs = (System.nanoTime() - start) / 1e9;
        if (total <= 0) {
            report.append(" • IQ streaming: FAIL (no samples)\nRESULT: the radio answers but sends no samples.");
            return report.toString();
        }
        double rms = pairs > 0 ? Math.sqrt(pwr / pairs) : 0;
        report.append(String.format(Locale.US,
                " • IQ streaming: PASS (%.0f KB/s)\n • IQ level: RMS %.1f — %s\n",
                (total / 1024.0) / Math.max(1e-6, secs), rms,
                rms < 2 ? "VERY LOW (check antenna/gain)" : "ok"));
        report.append("RESULT: ready to receive.");
        return report.toString();
    }

    private void notifyError(String error) {
        Log.e(TAG, error);
        if (callback != null) {
            callback.onError(error);
        }
    }

    /**
     * Example: 0x01 becomes 0x80, and 0x96 becomes 0x69.
     */
    private static int bitrev8(int b) {
        int r = 0;
        for (int i = 0; i < 8; i++) {
            r = (r << 1) | (b & 1);
            b >>= 1;
        }
        return r & 0xFF;
    }
}
