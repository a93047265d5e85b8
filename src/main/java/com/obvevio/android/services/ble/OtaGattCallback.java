/*
 * Drives a firmware update over Bluetooth LE as a chain of GATT callbacks, where each completed
 * write or read starts the next operation. After connecting, it discovers the OTA service and
 * stores three characteristics. It then writes either START_CMD to the control point or, for
 * encrypted firmware, the first 16-byte packet directly. Each acknowledged packet advances
 * bytesSent and reports progress. After the last packet it reads the checksum, compares it with
 * the expected bytes, and writes BOOT_CMD or ABORT_CMD. Writing either of those ends the session
 * with a disconnect. Failed connections are retried only until services have been discovered.
 */
package com.obvevio.android.services.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.progress.ProgressListener;

import java.util.Arrays;
import java.util.UUID;

public class OtaGattCallback extends BluetoothGattCallback {

    public static final UUID SERVICE_UUID = new UUID(-8079676841896898075L, -7101896239018672128L);
    private static final UUID CONTROL_POINT_UUID = new UUID(-8079676841896898075L, -7101896239018672118L);
    private static final UUID PACKET_UUID = new UUID(-8079676841896898075L, -7101896239018672117L);
    private static final UUID CHECKSUM_UUID = new UUID(-8079676841896898075L, -7101896239018672116L);


    private static final byte[] START_CMD = {0x05};
    private static final byte[] BOOT_CMD = { 0x03 };
    private static final byte[] ABORT_CMD = { 0x06 };
    private static final byte[] RESET_CMD = new byte[] { (byte) 128 };

    /**
     * Receives progress as onProgress(0, percent), checksum failures as onError(1, 1), and an
     * interrupted or failed connection as onError(0, 0).
     */
    private ProgressListener progressListener;

    /**
     * Count of firmware bytes acknowledged by the device; it grows in steps of 16 and stops at
     * firmware.length, so the "== firmware.length" checks also reach the checksum step after a
     * short last chunk.
     */
    public int bytesSent = 0;

    private BluetoothGattCharacteristic controlPoint;
    private BluetoothGattCharacteristic packetCharacteristic;
    private BluetoothGattCharacteristic checksumCharacteristic;

    private byte[] firmware;
    private byte[] expectedChecksum;
    private boolean encrypted;

    /**
     * Allows reconnect attempts only before the OTA service has been found.
     */
    ReconnectPolicy reconnectPolicy;

    public OtaGattCallback(byte[] firmware, byte[] expectedChecksum, boolean encrypted, ProgressListener listener) {
        progressListener = listener;
        this.firmware = firmware;
        this.expectedChecksum = expectedChecksum;
        this.encrypted = encrypted;
        reconnectPolicy = new ReconnectPolicy();

        Logger.debug(OtaGattCallback.class.getSimpleName(), "MODEL: " + Build.MODEL + "\n"+
                "DEVICE: " + Build.DEVICE + "\n"+
                "BRAND: " + Build.BRAND + "\n"+
                "DISPLAY: " + Build.DISPLAY + "\n"+
                "BOARD: " + Build.BOARD + "\n"+
                "HOST: " + Build.HOST + "\n"+
                "MANUFACTURER: " + Build.MANUFACTURER + "\n"+
                "PRODUCT: " + Build.PRODUCT + "\n"+
                "VERSION: " + Build.VERSION.SDK_INT + "\n"+
                "WILL SLEEP: " + (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) + "");
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        Logger.debug(OtaGattCallback.class.getSimpleName(), "char changed: " + characteristic.getUuid().toString());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // On API 19 and lower, each callback pauses 30 ms before issuing the next GATT operation.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                Thread.sleep(30, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        Logger.debug(OtaGattCallback.class.getSimpleName(), "we got a read response even if it failed...");
        // Only the checksum read matters here. Reads of other characteristics are ignored apart
        // from the log line.
        if (characteristic.getUuid().equals(CHECKSUM_UUID)) {

            boolean verified = true;
            byte[] checksum = characteristic.getValue();

            if(checksum != null) {
                // Only as many bytes as expectedChecksum holds are compared, and the first
                // mismatch decides the result.
                for (int i = 0; i < expectedChecksum.length; i++) {
                    Logger.debug(OtaGattCallback.class.getSimpleName(), "checksum " + i + " " + expectedChecksum[i] + " " + checksum[i]);

                    if (checksum[i] != expectedChecksum[i]) {
                        verified = false;
                        break;
                    }
                }

                if(verified) {
                    progressListener.onVerified();
                    controlPoint.setValue(BOOT_CMD);
                } else {
                    progressListener.onError(1, 1);
                    controlPoint.setValue(ABORT_CMD);
                }
            } else {
                progressListener.onError(1, 1);
                controlPoint.setValue(ABORT_CMD);
            }


            // The write of BOOT_CMD or ABORT_CMD comes back through onCharacteristicWrite, which
            // then disconnects.
            gatt.writeCharacteristic(controlPoint);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                Thread.sleep(30, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (characteristic.getUuid().equals(CONTROL_POINT_UUID)) {
            Logger.debug(OtaGattCallback.class.getSimpleName(), "wrote to OTA Control Point: " + characteristic.getValue()[0]);

            // The first byte of the value just written decides the next step. BOOT, RESET and
            // ABORT each end the session with a disconnect.
            if(characteristic.getValue()[0] == BOOT_CMD[0]) {
                Logger.debug(OtaGattCallback.class.getSimpleName(), "boot to dfu successful. disconnecting...");
                // the remote device now reboots into dfu mode, so end the session here
                gatt.disconnect();
                return;
            } else if(characteristic.getValue()[0] == RESET_CMD[0]) {
                // reset command written, the session is over
                gatt.disconnect();
                return;
            } else if(characteristic.getValue()[0] == ABORT_CMD[0]) {
                Logger.debug(OtaGattCallback.class.getSimpleName(), "update aborted... closing");
                // something went wrong and we want to abort operations
                gatt.disconnect();
                return;
            }

            // Only START_CMD continues the transfer, and any other control-point value stops the
            // chain here.
            if(characteristic.getValue()[0] == START_CMD[0]) {
                Logger.debug(OtaGattCallback.class.getSimpleName(), "got to here");
                // If the firmware has already been fully acknowledged, the checksum is read
                // instead of sending another packet.
                if (bytesSent == firmware.length) {
                    Logger.debug(OtaGattCallback.class.getSimpleName(), "1");
                    gatt.readCharacteristic(checksumCharacteristic);
                    return;
                } else {
                    Logger.debug(OtaGattCallback.class.getSimpleName(), "2");
                    packetCharacteristic.setValue(Arrays.copyOfRange(firmware, bytesSent, bytesSent + 16));
                    // Switching the local variable makes the shared write at the end of the method
                    // send the packet instead of the control point.
                    characteristic = packetCharacteristic;
                }
            } else {
                return;
            }
        }
        else if (characteristic.getUuid().equals(PACKET_UUID)) {

            // A failed packet write sends ABORT_CMD through the control point, and that write then
            // disconnects.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                Logger.debug(OtaGattCallback.class.getSimpleName(), "write failed... : " +( status == BluetoothGatt.GATT_FAILURE)  + " " + status);
                controlPoint.setValue(ABORT_CMD);
                characteristic = controlPoint;
            } else {
                // Only advanced once the write succeeds, so bytesSent counts bytes the device
                // accepted; the zero padding of a short last chunk is not counted.
                bytesSent = Math.min(bytesSent + 16, firmware.length);

                // For a 40-byte image, successful writes move bytesSent to 16, 32 and 40,
                // reporting 40, 80 and 100 percent.
                int progress = (int) Math.floor(((double) bytesSent / (double) firmware.length) * 100);
                Logger.debug(OtaGattCallback.class.getSimpleName(), "pct complete: " + progress);
                progressListener.onProgress(0, progress);


                if (bytesSent == firmware.length) {
                    gatt.readCharacteristic(checksumCharacteristic);
                    return;
                } else {
                    // Each next chunk starts at the updated bytesSent and is 16 bytes long.
                    characteristic.setValue(Arrays.copyOfRange(firmware, bytesSent, bytesSent + 16));
                }
            }
        } else {
            Logger.debug(OtaGattCallback.class.getSimpleName(), "write response from: " );
            return;
        }

        // This is the single write point for each branch that falls through: the first packet
        // after START, the next packet, or an abort.
        gatt.writeCharacteristic(characteristic);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // A successful status with a connected state starts service discovery, with high
        // connection priority requested on API 21 and up.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                } 
                gatt.discoverServices();
                Logger.debug(OtaGattCallback.class.getSimpleName(), "connected");
                return;
            } else {
                Logger.debug(OtaGattCallback.class.getSimpleName(), "disconnected");
                // A clean disconnect before all bytes were acknowledged is reported as an
                // interruption.
                if(bytesSent < firmware.length) {
                    Logger.debug(OtaGattCallback.class.getSimpleName(), "INTERRUPTION at " + bytesSent);
                    progressListener.onError(0, 0);
                }
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if(reconnectPolicy.canRetry()) {
                Logger.debug(OtaGattCallback.class.getSimpleName(), "attempting reconnect");
                reconnectPolicy.retryConnect(gatt);
                return;
            } else if(bytesSent != firmware.length) {
                progressListener.onError(0, 0);
            }

        } else {
            // A failing status with any state other than disconnected leaves the connection open.
            return;
        }

        // Both clean disconnects and failed connections with no retry left end here, and the GATT
        // object is closed.
        gatt.close();

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                Thread.sleep(30, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A missing OTA service or a failed discovery ends the session. No retry follows here,
        // since retries are still enabled only for failed connections.
        if(gatt.getService(SERVICE_UUID) == null || status != BluetoothGatt.GATT_SUCCESS) {
            Logger.debug(OtaGattCallback.class.getSimpleName(), "not an OTA firmware");
            gatt.disconnect();
            return;
        }

        BluetoothGattService service = gatt.getService(SERVICE_UUID);

        controlPoint = service.getCharacteristic(CONTROL_POINT_UUID);
        packetCharacteristic = service.getCharacteristic(PACKET_UUID);
        checksumCharacteristic = service.getCharacteristic(CHECKSUM_UUID);

        Logger.debug(OtaGattCallback.class.getSimpleName(), "CP: " + controlPoint);

        // Once the service is found, later drops are no longer retried.
        reconnectPolicy.disableRetry();

        BluetoothGattCharacteristic toUse;

        // Unencrypted firmware is announced with START_CMD first, while encrypted firmware starts
        // sending packets straight away.
        if(!encrypted) {
            Logger.debug(OtaGattCallback.class.getSimpleName(), "not encrypted");
            controlPoint.setValue(START_CMD);
            toUse = controlPoint;
        } else {
            Logger.debug(OtaGattCallback.class.getSimpleName(), "encrypted");
            packetCharacteristic.setValue(Arrays.copyOfRange(firmware, bytesSent, bytesSent + 16));
            toUse = packetCharacteristic;
        }

        gatt.writeCharacteristic(toUse);
    }


    /**
     * Keeps count of reconnect attempts. With retries enabled, canRetry allows a call to
     * retryConnect, and the fifth call turns retries off, so at most five reconnects happen.
     */
    private class ReconnectPolicy {
        private boolean retryEnabled;
        private int retryCount;

        ReconnectPolicy() {
            this.retryEnabled = true;
            this.retryCount = 0;
        }

        boolean canRetry() {
            return this.retryEnabled;
        }

        boolean retryConnect(BluetoothGatt gatt) {
            retryCount++;
            // Once disabled, retries stay off even though the count keeps rising.
            retryEnabled = retryEnabled && retryCount < 5;

            // Returns the result of gatt.connect, which only says whether the reconnect was
            // started.
            return gatt.connect();
        }

        void disableRetry() {
            retryEnabled = false;
        }
    }
}
