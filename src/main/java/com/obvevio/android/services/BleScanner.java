/*
 * Runs Bluetooth LE scans in 10-second windows and turns advertisements from keys held in KeyStore
 * into unlock and lock decisions. Each scan result is reported upstream. Its manufacturer-specific
 * payload is then decrypted with the matching key's AES key and checked for an active status, a
 * matching serial and a clock within about 3 s. A valid packet marks the key as in range and asks
 * UnlockController to unlock. stopScan runs on the timeout or after an unlock; it drops keys not
 * seen for 45 s and locks once none remain. Clock drift triggers a delayed GATT time sync, and a
 * local broadcast can request the same sync on demand.
 */
package com.obvevio.android.services;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crypto.aes.util.CryptoUtil;
import com.obvevio.android.messaging.PacketSender;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.keys.SerialNumber;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.ble.TimeSyncGattCallback;
import com.obvevio.android.services.progress.ProgressListener;
import com.obvevio.android.services.ble2.BlePacketParser;
import com.obvevio.android.services.ble2.TimedValue;
import com.obvevio.android.services.unlock.UnlockController;
import com.obvevio.android.utils.ReportThrottle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

/**
 * BLE scanner: scans for compatible bracelets
 */
public class BleScanner {

    private static final String TAG = "BleScanner";
    /**
     * One 21-byte array serves as both mask and data for the manufacturer-data filters, so those
     * filters compare none of the payload bytes and match on the manufacturer id.
     */
    private static final byte[] emptyMask = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] emptyData = emptyMask;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True between a started scan and the next stopScan; startScan also clears it whenever the
     * adapter is off, so a later enable starts a fresh scan.
     */
    private boolean scanning;
    private ScanCallback scanCallback;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private ScanFinishedListener finishedListener;
    private long lastUnlockTime;
    private GattConnector gattConnector;
    private ReportThrottle batteryReportThrottle;
    /**
     * Keys seen in a valid packet, keyed by decrypted serial number; stopScan removes entries
     * older than 45 s and locks when the map becomes empty.
     */
    private HashMap<String, TimedValue> rangeEntries;
    private Handler handler;
    private Runnable scanTimeoutTask;
    /**
     * Size of the key store when scanFilters were last built, compared by the timeout task to
     * decide on a rebuild; only a change in the count is noticed.
     */
    private int keyCount;
    private SharedPreferences preferences;

    /**
     * Reset to 0 whenever any key goes stale in stopScan, otherwise increased by each in-range
     * key's age at that stop.
     */
    private long timeInRange = 0;

    /**
     * Process-wide singleton, created lazily by getInstance.
     */
    private static BleScanner instance = null;

    /**
     * The Handler created here binds to the calling thread's Looper, so the first getInstance call
     * must come from a thread that has one, such as the main thread.
     */
    private BleScanner(Context appContext) {
        this.context = appContext.getApplicationContext();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        scanning = false;
        scanCallback = createScanCallback();
        scanFilters = buildScanFilters();
        // Before Android M only the scan mode and report delay are set; the match options need the
        // M-level builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            scanSettings = buildLegacyScanSettings();
        } else {
            scanSettings = buildScanSettings();
        }
        finishedListener = null;
        lastUnlockTime = 0;
        gattConnector = new GattConnector();
        batteryReportThrottle = new ReportThrottle();
        rangeEntries = new HashMap<>();
        handler = new Handler();
        // Ends each scan window. If keys were added or removed, the filters are rebuilt, but they
        // only take effect on the next startScan.
        scanTimeoutTask = new Runnable() {
            @Override
            public synchronized void run() {
                stopScan();
                if (keyCount != KeyStore.getInstance(context).getAll().size()) {
                    scanFilters = buildScanFilters();
                    keyCount = KeyStore.getInstance(context).getAll().size();
                }
            }
        };
        timeInRange = 0;
        // Counted after the filters were built above, so the first timeout compares against the
        // same key set.
        keyCount = KeyStore.getInstance(context).getAll().size();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Answers the settings screen's clock resync request with a GATT time sync of that key,
        // reporting the outcome as a finished or failure broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                final String serialNumber = intent.getStringExtra("EXTRA_EVERYKEY_SERIAL_NUMBER");
                Key key = KeyStore.getInstance(context).findBySerialNumber(serialNumber);
                // Progress is ignored; only the final verified or error outcome is broadcast, and
                // each carries the serial so the receiver can tell which key it was for.
                ProgressListener listener = new ProgressListener() {
                    @Override
                    public void onProgress(int state, int pctComplete) {
                    }

                    @Override
                    public void onError(int type, int code) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_SYNCHRONIZATION_FAILURE")
                                .putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", serialNumber));
                    }

                    @Override
                    public void onVerified() {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_FINISHED_RESYNCHRONIZATION")
                                .putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", serialNumber));
                    }
                };
                // Without a key or a stored address there is no device to connect to, so onError
                // turns this into the failure broadcast.
                if (key == null || key.getHardwareAddress() == null) {
                    listener.onError(0, 0);
                    return;
                }
                // autoConnect false asks for a direct connection now; the callback is given the
                // listener and reports the outcome through it.
                bluetoothAdapter.getRemoteDevice(key.getHardwareAddress())
                        .connectGatt(context, false, new TimeSyncGattCallback(KeyStore.getInstance(context), key, listener));
            }
        }, new IntentFilter("ACTION_RESYNCHRONIZATION"));
    }

    public static BleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanner(context);
        }
        return instance;
    }

    /**
     * Every record is forwarded as a report before any filtering, so reports include packets from
     * unknown devices. Only records with an entry under 0xFF, the BLE manufacturer-specific data
     * type, go further.
     */
    private synchronized void handleScanResult(ScanResult result) {
        Logger.verbose(TAG, "Found BLE packet from device: " + result.getDevice().getAddress());
        PacketSender.sendReport(context, PacketSender.PacketBuilder.buildReport(
                result.getDevice(), result.getScanRecord().getBytes()));

        HashMap<Byte, BlePacketParser.Packet> packets = BlePacketParser.parse(result.getScanRecord().getBytes());
        BlePacketParser.Packet packet = packets.get((byte) 0xFF);
        if (packet == null) return;

        // These five flag values go to the unlock path; any other value is dropped without an ack.
        byte packetType = packet.getFlags();
        switch (packetType) {
            case (byte) 0x0A:
            case (byte) 0x0B:
            case (byte) 0x0D:
            case (byte) 0x1C:
            case (byte) 0x2C:
                handleUnlockPacket(packets, result);
                break;
            default:
                break;
        }
    }

    /**
     * Finds the key, decrypts the payload into a KeyPacket and takes the first matching branch:
     * valid marks it in range and unlocks, a serial mismatch requests ECDH, a clock mismatch
     * requests a resync and opens GATT, anything else is only logged. An ack follows every branch
     * and carries -1 and false unless the packet is valid. If decryption fails, the KeyPacket
     * constructor throws and no ack is sent.
     */
    private synchronized void handleUnlockPacket(HashMap<Byte, BlePacketParser.Packet> packets, ScanResult result) {
        BlePacketParser.Packet unlockPacket = packets.get((byte) 0xFF);
        // check to see if we care about this key
        KeyStore keyStore = KeyStore.getInstance(context);
        // The advertised hex id is tried as a serial suffix first, and the device address is the
        // fallback.
        Key key = keyStore.findBySerialSuffix(unlockPacket.getHexId());
        if (key == null) {
            key = keyStore.findByHardwareAddress(result.getDevice().getAddress());
        }

        // no matching key, so ignore it
        if (key == null) {
            Logger.debug(TAG, "found key " + unlockPacket.getHexId() + ", not our key");
            return;
        }

        Logger.debug(TAG, "uid: " + unlockPacket.getHexId());
        Logger.debug(TAG, "is active: " + key.getStatus());

        // Keeps the stored firmware version in step with the minor field of each packet from this
        // key.
        if (key.getFirmwareVersion() != unlockPacket.getMinor()) {
            key.setFirmwareVersion(unlockPacket.getMinor());
        }

        KeyPacket keyPacket = new KeyPacket(key, unlockPacket.getUuid());

        if (keyPacket.isValidPacket()) {
            Logger.debug(TAG, "Valid unlocking packet");
            // The address is learned from the first valid packet and kept; buildScanFilters adds
            // an address filter for it on its next rebuild.
            if (key.getHardwareAddress() == null) {
                key.setHardwareAddress(result.getDevice().getAddress());
            }
            key.setEnabled(true);
            // Entries are keyed by the decrypted serial. A fresh timestamp here keeps the key
            // inside the 45 s window in stopScan.
            rangeEntries.put(keyPacket.serialNumber, new TimedValue(keyPacket.batteryLevel, keyPacket.unlockFlag));
            // stopScan runs only after the entry is stored. That way its pruning finds at least
            // one fresh key and does not lock right before the unlock.
            stopScan();
            if (!UnlockController.getInstance(context).unlock()) {
                Log.d(TAG, "handleUnlockingPacket: could not unlock device");
            }
            lastUnlockTime = new Date().getTime();
            // The listener from the latest startScan hears only of this outcome; it is not called
            // on timeout or on any other branch.
            if (finishedListener != null) {
                finishedListener.onFinished(true);
            }
        } else if (keyPacket.needsEcdh()) {
            Logger.debug(TAG, "Needs ECDH");
            // serial numbers don't match, a key exchange is needed
            PacketSender.send(context, PacketSender.PacketBuilder.buildEcdh(key.getSerialNumber()));
        } else if (keyPacket.needsResync()) {
            // time offset wrong, needs resync
            Logger.debug(TAG, "Needs Resync");
            PacketSender.send(context, PacketSender.PacketBuilder.buildResync(key.getSerialNumber()));
            // GattConnector ignores repeat calls while a sync for this device is pending, so
            // repeated stale packets do not stack connections.
            gattConnector.connectGatt(result.getDevice(), key);
        } else {
            Logger.debug(TAG, "wtf");
            keyPacket.logMismatches();
        }
        // send status packet, regardless of what we found
        PacketSender.send(context, PacketSender.PacketBuilder.buildAck(key.getSerialNumber(), keyPacket.getBatteryLevel(), keyPacket.hasUnlockFlag()));
    }

    /**
     * Both single and batched results skip records with no scan record, which handleScanResult
     * needs. With a report delay of 0, results arrive through onScanResult. Scan failures are only
     * passed to the superclass.
     */
    private ScanCallback createScanCallback() {
        return new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                for (ScanResult result : results) {
                    if (result.getScanRecord() == null) {
                        continue;
                    }
                    handleScanResult(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (result.getScanRecord() == null) {
                    return;
                }
                handleScanResult(result);
            }
        };
    }

    /**
     * Matches either byte order of the same manufacturer id, two advertised names, and the stored
     * address of every key that has one; a device matching any one filter is reported.
     */
    private synchronized List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();
        scanFilters.add(new ScanFilter.Builder().setManufacturerData(0x7401, emptyMask, emptyData).build());
        scanFilters.add(new ScanFilter.Builder().setManufacturerData(0x0174, emptyMask, emptyData).build());
        scanFilters.add(new ScanFilter.Builder().setDeviceName("Everykey").build());
        scanFilters.add(new ScanFilter.Builder().setDeviceName("Everykey Wristband").build());
        List<Key> keys = KeyStore.getInstance(context).getAll();
        for (Key key : keys) {
            if (key.getHardwareAddress() != null) {
                scanFilters.add(new ScanFilter.Builder().setDeviceAddress(key.getHardwareAddress()).build());
            }
        }
        return scanFilters;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings buildLegacyScanSettings() {
        return new ScanSettings.Builder().setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private ScanSettings buildScanSettings() {
        return new ScanSettings.Builder().setReportDelay(0).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    /**
     * Returns null unless a valid packet for the key's serial has been stored and not yet pruned
     * by stopScan.
     */
    public TimedValue getRangeEntry(Key key) {
        return rangeEntries.get(key.getSerialNumber());
    }

    /**
     * Stops the running scan, if there is one, then prunes rangeEntries and locks when none
     * remain. It is also called mid-scan after a valid packet. When no LE scanner is available,
     * nothing is pruned or locked.
     */
    public synchronized void stopScan() {
        if (bluetoothAdapter.getBluetoothLeScanner() == null) {
            Log.d(TAG, "stopScan: scanner is null!");
            return;
        }

        if (scanning) {
            Logger.debug(TAG, "stopping scan");
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            scanning = false;
        }

        long curTime = new Date().getTime();
        ArrayList<String> toRemove = new ArrayList<>();
        for (String serialNumber : rangeEntries.keySet()) {
            long thisCheckTime = curTime - rangeEntries.get(serialNumber).timestamp;
            // Example: with curTime 100,000 and a timestamp of 50,000, the age is 50,000 ms, over
            // 45,000, so the key is removed and disabled; a timestamp of 70,000 gives 30,000 and
            // it stays.
            if (thisCheckTime > 45000) {
                Logger.debug(TAG, serialNumber + " out of range: " + (curTime - rangeEntries.get(serialNumber).timestamp));
                toRemove.add(serialNumber);
                // A single stale key resets the running total, even when others are still in
                // range.
                timeInRange = 0;
                Logger.debug("TIME_IN_RANGE", "reset");
            } else {
                Logger.debug(TAG, serialNumber + " still in range, last seen " + thisCheckTime + " ms ago");
                timeInRange += thisCheckTime; // add length of pause to total time
                Logger.debug("TIME_IN_RANGE", timeInRange + "");
            }
        }
        // Removal waits until after the loop because removing from a HashMap while iterating its
        // key set would throw ConcurrentModificationException.
        for (String serialNumber : toRemove) {
            Logger.debug(TAG, "removing key " + serialNumber);
            rangeEntries.remove(serialNumber);

            Key key = KeyStore.getInstance(context).findBySerialNumber(serialNumber);
            if (key != null) {
                key.setEnabled(false);
            }
        }

        if (rangeEntries.isEmpty()) {
            Logger.debug(TAG, "No devices in range");
            // Runs after every stop that leaves the map empty, including stops where no key was
            // ever seen; the LOCK_ON_WALK_AWAY preference, default false, is passed to lock.
            if (!UnlockController.getInstance(context).lock(preferences.getBoolean("LOCK_ON_WALK_AWAY", false))) {
                Log.d(TAG, "stopScan: could not lock device");
            }
        }

    }

    /**
     * The listener is replaced on every call, even while a scan runs, so only the latest caller
     * hears of an unlock. With Bluetooth on and no scan running, a scan starts. With it off, the
     * error is shown, every in-range key is dropped and disabled, and the lock happens at once
     * instead of after 45 s.
     */
    public synchronized void startScan(ScanFinishedListener pScanFinishedListener) {
        finishedListener = pScanFinishedListener;
        if (!bluetoothAdapter.isEnabled()) {
            scanning = false;
        }
        if (bluetoothAdapter.isEnabled() && !scanning) {
            // Clears the warning notification (id 37), which includes the Bluetooth error raised
            // in the branch below.
            NotificationHelper.dismissNotification(context);

            if (bluetoothAdapter.getBluetoothLeScanner() == null) {
                Log.d(TAG, "startScan: scanner is null!");
                return;
            }

            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
            scanning = true;
            // Each started scan lasts 10 s, after which scanTimeoutTask calls stopScan. A timeout
            // left by a scan that stopped early is dropped first.
            handler.removeCallbacks(scanTimeoutTask);
            handler.postDelayed(scanTimeoutTask, 10 * 1000);
        } else if (!bluetoothAdapter.isEnabled()) {
            NotificationHelper.notifyBleError(context);
            for (String serialNumber : rangeEntries.keySet()) {
                Key key = KeyStore.getInstance(context).findBySerialNumber(serialNumber);
                if (key != null) {
                    key.setEnabled(false);
                }
            }
            rangeEntries.clear();
            if (!UnlockController.getInstance(context).lock(preferences.getBoolean("LOCK_ON_WALK_AWAY", false))) {
                Log.d(TAG, "stopScan: could not lock device");
            }
        }
    }

    /**
     * Decrypted view of one advertisement for one key. The payload decrypts to 16 bytes: bytes 0–5
     * hold day, month, year from 2000, hour, minute and second of the sender's clock; byte 6 holds
     * the unlock flag in its top bit and the battery level below it; bytes 10–15 hold the serial.
     */
    private class KeyPacket {
        private String serialNumber;
        private long remoteTime;
        private long localTime;
        private boolean unlockFlag;
        private int batteryLevel;
        private Key keyRecord;

        KeyPacket(Key pKey, byte[] pUuid) {
            byte[] decrypted = CryptoUtil.crypt(pKey.getAesKey(), Cipher.DECRYPT_MODE, pUuid);
            if (decrypted == null || decrypted.length != 16) {
                throw new IllegalStateException("packet decryption failed for packet from Everykey: " + pKey.getSerialNumber());
            }
            keyRecord = pKey;
            byte[] serialBytes = Arrays.copyOfRange(decrypted, 10, 16);
            serialNumber = new SerialNumber(serialBytes).toString();
            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, hence the minus one; the year byte counts from 2000.
            calendar.set(decrypted[2] + 2000, decrypted[1] - 1, decrypted[0], decrypted[3], decrypted[4], decrypted[5]);
            remoteTime = calendar.getTimeInMillis();
            localTime = new Date().getTime();
            byte batteryByte = decrypted[6];
            // Example: a byte of 0xD5 sets the unlock flag through its top bit and leaves 0x55, a
            // battery level of 85.
            unlockFlag = ((batteryByte & 0x80) > 0);
            batteryLevel = batteryByte & (byte) 0x7f;
            // isValidPacket can run here because every field it reads is already set. Levels
            // 101–127, or an invalid packet, store -1 on the key and skip the throttled battery
            // report.
            if (batteryLevel >= 0 && batteryLevel <= 100 && isValidPacket()) {
                keyRecord.setBatteryLevel(batteryLevel);
                batteryReportThrottle.report(context, keyRecord, LockManager.getInstance(context).getLockId());
            } else {
                batteryLevel = -1;
                keyRecord.setBatteryLevel(batteryLevel);
            }
        }

        boolean hasUnlockFlag() {
            return unlockFlag && isValidPacket();
        }

        int getBatteryLevel() {
            return isValidPacket() ? batteryLevel : -1;
        }

        /**
         * Valid only if the key status is 1, the decrypted serial equals the key's, and the
         * sender's clock, corrected by the stored offset, is within 3001 ms of the phone's.
         * Example: local 10,000, remote 6,000 and offset 2,000 leave 2,000 ms and pass; an offset
         * of 0 leaves 4,000 and fails.
         */
        public boolean isValidPacket() {
            return keyRecord.getStatus() == 1 && keyRecord.getSerialNumber().equals(serialNumber) && Math.abs(localTime - remoteTime - keyRecord.getDateTimeOffset()) <= (3000 + 1);
        }

        public boolean needsEcdh() {
            Logger.debug(TAG, "local serial num: " + keyRecord.getSerialNumber());
            Logger.debug(TAG, "remote serial number: " + serialNumber);
            Logger.debug(TAG, keyRecord.getSerialNumber().equals(serialNumber) + "");
            return !keyRecord.getSerialNumber().equals(serialNumber);
        }

        /**
         * Uses the same 3001 ms bound as isValidPacket but ignores status and serial;
         * handleUnlockPacket asks only after ECDH is ruled out.
         */
        public boolean needsResync() {
            return Math.abs(localTime - remoteTime - keyRecord.getDateTimeOffset()) > (3000 + 1);
        }

        /**
         * On the path from handleUnlockPacket the serial and clock checks have already passed, so
         * a status other than 1 is what gets logged there.
         */
        public void logMismatches() {
            if (keyRecord.getStatus() != 1) {
                Logger.debug(TAG, "Key status not active: " + keyRecord.getStatus());
            }
            if (!keyRecord.getSerialNumber().equals(serialNumber)) {
                Logger.debug(TAG, "Key serial number does not match");
            }
            if (Math.abs(localTime - remoteTime - keyRecord.getDateTimeOffset()) > (3000 + 1)) {
                Logger.debug(TAG, "time offset is incorrect");
            }

        }
    }

    /**
     * Allows one pending time sync per device. The map entry is added before the delayed connect
     * and removed by either outcome, so a device is skipped while its sync is outstanding. The
     * connect runs 3001 ms later on the Looper of the thread that called connectGatt.
     */
    private class GattConnector {
        HashMap<BluetoothDevice, ProgressListener> connections;

        GattConnector() {
            connections = new HashMap<>();
        }

        synchronized void connectGatt(final BluetoothDevice device, final Key key) {
            if (connections.get(device) == null) {
                final ProgressListener listener = new ProgressListener() {
                    @Override
                    public void onProgress(int state, int pctComplete) {
                    }

                    @Override
                    public void onVerified() {
                        // Either outcome clears the key's dirty mark and frees the device for
                        // another sync.
                        key.setDirty(false);
                        connections.remove(device);
                    }

                    @Override
                    public void onError(int type, int code) {
                        key.setDirty(false);
                        connections.remove(device);
                    }
                };
                connections.put(device, listener);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyStore keystore = KeyStore.getInstance(context);
                        device.connectGatt(context, false, new TimeSyncGattCallback(keystore, key, listener));
                    }
                }, 3000 + 1);
            }
        }
    }

    /**
     * Supplied to startScan; receives true after an unlock attempt on a valid packet.
     */
    public interface ScanFinishedListener {
        void onFinished(boolean success);
    }

}
