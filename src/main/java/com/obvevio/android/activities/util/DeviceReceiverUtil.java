/*
 * Static helpers for device state: registerReceivers ties one activity at a time to an admin-state
 * receiver and a Bluetooth-state receiver, each sending the user to PermissionsActivity when admin
 * rights are turned off or Bluetooth goes off. unregisterReceivers releases them and clears the
 * shared static state when given the tracked activity, and registerReceivers calls it first for
 * any previous activity. hexToBytes and isUuid are string helpers that share no state with the
 * receivers.
 */
package com.obvevio.android.activities.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obvevio.android.activities.PermissionsActivity;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.AdminReceiver;

public final class DeviceReceiverUtil {

    /**
     * Shared across calls: the activity the receivers were registered for and the receivers
     * themselves, kept so a later unregister can pass the same instances.
     */
    private static Activity activity;
    private static BroadcastReceiver registeredReceiver;
    private static BroadcastReceiver adminReceiver;
    private static BroadcastReceiver noopReceiver;
    private static BroadcastReceiver bluetoothReceiver;

    public DeviceReceiverUtil() {
    }

    /**
     * Returns the value of a single hex digit, or 0 for any other character.
     */
    private static byte hexDigitValue(char c) {
        byte hex = 0;

        switch (c) {
            case 'A':
            case 'a':
                hex = 0xa;
                break;
            case 'B':
            case 'b':
                hex = 0xb;
                break;
            case 'C':
            case 'c':
                hex = 0xc;
                break;
            case 'D':
            case 'd':
                hex = 0xd;
                break;
            case 'E':
            case 'e':
                hex = 0xe;
                break;
            case 'F':
            case 'f':
                hex = 0xf;
                break;
            case '0':
                hex = 0x0;
                break;
            case '1':
                hex = 0x1;
                break;
            case '2':
                hex = 0x2;
                break;
            case '3':
                hex = 0x3;
                break;
            case '4':
                hex = 0x4;
                break;
            case '5':
                hex = 0x5;
                break;
            case '6':
                hex = 0x6;
                break;
            case '7':
                hex = 0x7;
                break;
            case '8':
                hex = 0x8;
                break;
            case '9':
                hex = 0x9;
                break;
        }

        return hex;
    }

    public static void registerReceivers(Activity newActivity) {
        // Unreg if an old one is registered.
        final Activity target;
        if (activity != null) {
            unregisterReceivers(activity);
        }
        // target is a final copy that the anonymous receivers capture, so they keep starting
        // activities from this activity even after the static field is cleared.
        activity = newActivity;
        target = activity;

        // Init receivers.

        // Admin revoked.
        adminReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null result means the intent carried no state, so it is ignored; only an
                // explicit false redirects.
                Boolean is_enabled = AdminReceiver.AdminIntents.getStateChangedEnabled(intent);
                if (is_enabled == null) {
                    return;
                }

                if (is_enabled == false) {
                    // Kick out to permissions activity.
                    Intent perms_intent = new Intent(target, PermissionsActivity.class);
                    perms_intent.putExtra("FINISH_WHEN_DONE", true);
                    target.startActivity(perms_intent);
                }
            }
        };

        noopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Do nothing!
            }
        };


        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents lacking the extra yield ERROR and fall to the default case, as do the
                // turning-on, on and turning-off states; only STATE_OFF redirects.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch(state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Bluetooth has been turned off.

                        // Kick out to permissions activity.
                        Intent perms_intent = new Intent(target, PermissionsActivity.class);
                        perms_intent.putExtra("FINISH_WHEN_DONE", true);
                        target.startActivity(perms_intent);
                        break;
                    default:
                        break;
                }
            }
        };

        // The admin receiver listens on the in-process LocalBroadcastManager, while the Bluetooth
        // receiver is registered with the activity for the system broadcast; each must be released
        // through the same channel.
        android.support.v4.content.LocalBroadcastManager.getInstance(target).registerReceiver(
                adminReceiver, new IntentFilter(AdminReceiver.AdminIntents.STATE_CHANGED_ACTION));
        registeredReceiver = adminReceiver;
        target.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Reads the string two characters at a time, high nibble first, so its length is taken to be
     * even; for example "1f" gives 1*16+15 = 31 and "ff" gives 255, stored as the byte -1.
     * Characters that are not hex digits count as 0.
     */
    public static byte[] hexToBytes(String hex) {
        // Save to a byte array.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0, j = 0; i < hex.length(); ++i) {
            // Grab next nibbles.
            char highChar = hex.charAt(i);
            char lowChar = hex.charAt(i + 1);

            // Encode into a byte value.
            bytes[j] = (byte) (hexDigitValue(highChar)*0x10 + hexDigitValue(lowChar));
            Logger.debug(DeviceReceiverUtil.class.getSimpleName(), "" + highChar + lowChar +
                    " " + bytes[j]);

            // Together with the loop's own increment this moves i past both characters of the
            // pair, while j moves to the next byte.
            ++i;
            ++j;
        }

        return bytes;
    }

    public static void unregisterReceivers(Activity activity) {
        // All three calls share one try, so an exception from one skips those after it.
        try {
            android.support.v4.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(
                    registeredReceiver
            );
            android.support.v4.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(
                    noopReceiver
            );
            activity.unregisterReceiver(bluetoothReceiver);
        } catch (Exception ex) {
            // Failures to unregister are ignored.
        }
        // The tracked activity and the receivers that hold it are let go once it unregisters.
        if (activity == DeviceReceiverUtil.activity) {
            DeviceReceiverUtil.activity = null;
            registeredReceiver = adminReceiver = noopReceiver = bluetoothReceiver = null;
        }
    }

    /**
     * Accepts only the version-4 form, case-insensitively: 8-4-4-4-12 hex digits, the third group
     * starting with 4 and the fourth with 8, 9, a or b; matches needs the whole string to fit.
     */
    public static boolean isUuid(String uuid) {
        final String pattern = "(?i)([0-9]|[a-f]){8}\\-([0-9]|[a-f]){4}\\-4([0-9]|[a-f]){3}\\-[89ab]([0-9]|[a-f]){3}\\-([0-9]|[a-f]){12}";
        return uuid.matches(pattern);
    }
}
