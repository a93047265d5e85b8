package com.obvevio.android.messaging;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obvevio.android.keymanagement.server.User;

/**
 * Builds and sends the app's event broadcasts. Packets go through LocalBroadcastManager's queued
 * sendBroadcast, so receivers run after the sending code has finished; scan reports are context
 * broadcasts limited to this package.
 */
public final class PacketSender {

    /**
     * Receivers filter on these exact strings, so changing one means changing every IntentFilter
     * that lists it.
     */
    public static final String ACTION_CREDS_CHANGED = "ACTION_CREDS_CHANGED";
    public static final String ACTION_CRED_CREATED = "ACTION_CRED_CREATED";
    public static final String ACTION_CRED_UPDATED = "ACTION_CRED_UPDATED";
    public static final String ACTION_CRED_DELETED = "ACTION_CRED_DELETED";
    public static final String ACTION_CRED_DROPPED = "ACTION_CRED_DROPPED";
    public static final String ACTION_SCAN_RESULT = "ACTION_SCAN_RESULT";
    public static final String ACTION_REPAIR_NEEDED = "ACTION_REPAIR_NEEDED";
    public static final String ACTION_RESYNCHRONIZATION_NEEDED = "ACTION_RESYNCHRONIZATION_NEEDED";
    public static final String ACTION_EVERYKEY_FOUND = "ACTION_EVERYKEY_FOUND";

    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";
    public static final String EXTRA_RESPONSE_STATUS = "EXTRA_RESPONSE_STATUS";
    public static final String EXTRA_DEVICE = "EXTRA_DEVICE";
    public static final String EXTRA_SCAN_RECORD = "EXTRA_SCAN_RECORD";
    public static final String EXTRA_EVERYKEY_SERIAL_NUMBER = "EXTRA_EVERYKEY_SERIAL_NUMBER";

    private PacketSender() {
    }

    public static void send(Context context, Packet packet) {
        // Only receivers registered with LocalBroadcastManager in this process see packets;
        // receivers registered on a Context do not.
        LocalBroadcastManager.getInstance(context).sendBroadcast(packet.intent);
    }

    public static void sendPacket(Context context, VaultObjectPacket packet) {
        send(context, packet);
    }

    public static void sendReport(Context context, ScanReport report) {
        // setPackage keeps the broadcast inside this app, and LocalBroadcastManager receivers
        // never get scan reports. setPackage changes the report's own intent, so sending it again
        // sends the same thing.
        context.sendBroadcast(report.intent.setPackage(context.getPackageName()));
    }

    /**
     * A local event; the user id extra is the id's string form.
     */
    public static class Packet {
        private final Intent intent;

        /**
         * Package-private, so outside this package packets come only from the factory methods.
         */
        Packet(Intent intent) {
            this.intent = intent;
        }

        public static Packet forUser(User user) {
            // Carries the user id only, with no response status.
            return new Packet(userIntent(ACTION_CREDS_CHANGED, user));
        }
    }

    /**
     * The outcome of a vault object request, with the response status.
     */
    public static class VaultObjectPacket extends Packet {

        private VaultObjectPacket(String action, User user, int status) {
            // The status is an int extra under EXTRA_RESPONSE_STATUS; the action alone tells
            // create, update, delete and drop apart.
            super(userIntent(action, user).putExtra(EXTRA_RESPONSE_STATUS, status));
        }

        public static VaultObjectPacket create(User user, int status) {
            return new VaultObjectPacket(ACTION_CRED_CREATED, user, status);
        }

        public static VaultObjectPacket update(User user, int status) {
            return new VaultObjectPacket(ACTION_CRED_UPDATED, user, status);
        }

        public static VaultObjectPacket delete(User user, int status) {
            return new VaultObjectPacket(ACTION_CRED_DELETED, user, status);
        }

        public static VaultObjectPacket drop(User user, int status) {
            return new VaultObjectPacket(ACTION_CRED_DROPPED, user, status);
        }
    }

    /**
     * A scanned advertisement, sent with sendReport.
     */
    public static class ScanReport {
        private final Intent intent;

        /**
         * Private, so only code inside PacketSender, here buildReport, can make a report.
         */
        private ScanReport(Intent intent) {
            this.intent = intent;
        }
    }

    public static class PacketBuilder {

        private PacketBuilder() {
        }

        public static ScanReport buildReport(BluetoothDevice device, byte[] scanRecord) {
            Intent intent = new Intent(ACTION_SCAN_RESULT);
            // The device goes as a Parcelable extra and the scan record as the raw advertisement
            // bytes.
            intent.putExtra(EXTRA_DEVICE, device);
            intent.putExtra(EXTRA_SCAN_RECORD, scanRecord);
            return new ScanReport(intent);
        }

        public static Packet buildEcdh(String serialNumber) {
            // Only the serial number travels with ACTION_REPAIR_NEEDED.
            return new Packet(serialIntent(ACTION_REPAIR_NEEDED, serialNumber));
        }

        public static Packet buildResync(String serialNumber) {
            return new Packet(serialIntent(ACTION_RESYNCHRONIZATION_NEEDED, serialNumber));
        }

        /**
         * Battery level and unlock flag are not put in the intent: no receiver reads them.
         */
        public static Packet buildAck(String serialNumber, int batteryLevel, boolean unlockFlag) {
            return new Packet(serialIntent(ACTION_EVERYKEY_FOUND, serialNumber));
        }
    }

    private static Intent userIntent(String action, User user) {
        Intent intent = new Intent(action);
        // The id goes as a String, so receivers must read it with getStringExtra.
        intent.putExtra(EXTRA_USER_ID, user.getId().toString());
        return intent;
    }

    private static Intent serialIntent(String action, String serialNumber) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_EVERYKEY_SERIAL_NUMBER, serialNumber);
        return intent;
    }
}
