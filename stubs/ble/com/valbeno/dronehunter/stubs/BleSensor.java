/*
 * Stand-in for a sensor's Bluetooth LE GATT side, as ble/SensorBleController, SensorAuth and SensorCmdCodec
 * use it: the sensor service with its CHALLENGE, AUTHRESP, CMD and CMDACK characteristics, played through
 * Robolectric's GATT shadows. Each connection gets a fresh 32-byte challenge; the operator's answer is checked
 * against the sensor's PIN (HMAC-SHA-256 keyed with SHA-256 of the PIN, over the challenge) and AUTHRESP
 * notifies 0 (accepted) or 1 (refused); each command is acked on CMDACK from its own bytes: OK when signed in
 * and well formed, REJECTED before sign-in, INVALID when its type, length or CRC is wrong.
 * On the test class path only (the host and the tests); put in range by AppHost's ble= step.
 */
package com.valbeno.dronehunter.stubs;

import static com.valbeno.dronehunter.ble.SensorBleController.CHAR_AUTHRESP;
import static com.valbeno.dronehunter.ble.SensorBleController.CHAR_CHALLENGE;
import static com.valbeno.dronehunter.ble.SensorBleController.CHAR_CMD;
import static com.valbeno.dronehunter.ble.SensorBleController.CHAR_CMDACK;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.valbeno.dronehunter.ble.SensorBleController;
import com.valbeno.dronehunter.ble.SensorCmdCodec;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** A sensor in Bluetooth range: every GATT connection to its device is served by a new {@link Link}. */
public final class BleSensor {
    /** The Client Characteristic Configuration descriptor the phone writes to subscribe. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BleSensor() {}

    /** The device answers GATT connections as a sensor whose operator PIN is {@code pin}. */
    public static void inRange(BluetoothDevice dev, String pin) {
        shadowOf(dev).setGattConnectionInterceptor(g -> new Link(g, pin));
    }

    /**
     * One connection: the shadow GATT calls this callback, which plays the sensor's part of each
     * write and passes every event on to the phone's callback.
     */
    private static final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;
        private final BluetoothGattService service =
                new BluetoothGattService(SensorBleController.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        private final byte[] key, challenge = new byte[32];
        private boolean signedIn;

        Link(BluetoothGatt g, String pin) {
            ShadowBluetoothGatt shadow = shadowOf(g);
            phone = shadow.getGattCallback();
            key = digest(pin);
            new SecureRandom().nextBytes(challenge);
            add(CHAR_CHALLENGE, BluetoothGattCharacteristic.PROPERTY_READ).setValue(challenge);
            shadow.allowCharacteristicNotification(add(CHAR_AUTHRESP,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            add(CHAR_CMD, BluetoothGattCharacteristic.PROPERTY_WRITE);
            shadow.allowCharacteristicNotification(add(CHAR_CMDACK, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            shadow.addDiscoverableService(service);
            shadow.setGattCallback(this);
            // The shadow's connectGatt only makes the object; the link comes up here.
            shadow.notifyConnection(g.getDevice().getAddress());
        }

        private BluetoothGattCharacteristic add(UUID uuid, int properties) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            return c;
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { phone.onConnectionStateChange(g, status, state); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { phone.onServicesDiscovered(g, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { phone.onDescriptorWrite(g, d, status); }
        @SuppressWarnings("deprecation")
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { phone.onCharacteristicRead(g, c, status); }

        /** The write reaches the sensor: it answers an AUTHRESP or a CMD with a notification. */
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] got = c.getValue();
            phone.onCharacteristicWrite(g, c, status);
            if (CHAR_AUTHRESP.equals(c.getUuid())) {
                // AuthResp = callsign[16] || HMAC-SHA-256(SHA-256(PIN), challenge)[32].
                signedIn = got.length == 48 && MessageDigest.isEqual(hmac(key, challenge), Arrays.copyOfRange(got, 16, 48));
                // The notification reaches the phone's onCharacteristicChanged inside this same
                // onCharacteristicWrite call, on the thread that made the write. On an Android
                // device, each GATT callback comes from the Bluetooth stack as its own event on a
                // Binder thread.
                notify(g, c, new byte[] { (byte) (signedIn ? 0 : 1) });
            } else if (CHAR_CMD.equals(c.getUuid())) {
                notify(g, service.getCharacteristic(CHAR_CMDACK), ack(got));
            }
        }

        /** Sent only once the phone has subscribed through the characteristic's CCCD, as a sensor does. */
        private void notify(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (!Arrays.equals(c.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
            c.setValue(value);
            phone.onCharacteristicChanged(g, c, value);
        }

        /**
         * The 16-byte ack of a 32-byte command: type 0x06, the DST it was sent to as the sensor id, its
         * CMD_ID widened to u16, the status, a result code and data of 0, and the CRC of bytes 0..11.
         */
        private byte[] ack(byte[] cmd) {
            boolean valid = cmd.length == SensorCmdCodec.CMD_PACKET_SIZE && cmd[0] == SensorCmdCodec.MSG_TYPE_COMMAND
                    && (cmd[7] & 0xFF) <= SensorCmdCodec.CMD_PARAMS_SIZE && crc(cmd, 28) == u32(cmd, 28);
            byte[] a = new byte[SensorCmdCodec.CMD_ACK_PACKET_SIZE];
            a[0] = SensorCmdCodec.MSG_TYPE_CMD_ACK;
            if (cmd.length > 5) { a[1] = cmd[3]; a[2] = cmd[4]; a[4] = cmd[5]; }
            a[5] = (byte) (!signedIn ? SensorCmdCodec.ACK_REJECTED : valid ? SensorCmdCodec.ACK_OK : SensorCmdCodec.ACK_INVALID);
            long crc = crc(a, 12);
            for (int i = 0; i < 4; i++) a[12 + i] = (byte) (crc >>> (24 - 8 * i));
            return a;
        }
    }

    private static byte[] digest(String pin) {
        try { return MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.US_ASCII)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            return m.doFinal(data);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** CRC-32/BZIP2 is CRC-32 taken MSB first: the JDK's reflected CRC32 over bit-reversed bytes, reversed back. */
    private static long crc(byte[] b, int n) {
        CRC32 c = new CRC32();
        for (int i = 0; i < n; i++) c.update(Integer.reverse(b[i] & 0xFF) >>> 24);
        return Integer.reverse((int) c.getValue()) & 0xFFFFFFFFL;
    }

    private static long u32(byte[] b, int off) {
        return ((b[off] & 0xFFL) << 24) | ((b[off + 1] & 0xFFL) << 16) | ((b[off + 2] & 0xFFL) << 8) | (b[off + 3] & 0xFFL);
    }
}
