/*
 * Singleton that locks and unlocks the device through the current UnlockPolicy, passing the device
 * password from LockManager as the challenge. lock and unlock set or clear lockApplied and post
 * out-of-range or in-range notifications. When the screen is on and the keyguard is showing, they
 * also refresh the lock and briefly wake the screen. On devices whose manufacturer or brand
 * matches a fixed name, unlock only records a time, and a screen-on broadcast within 45 seconds
 * performs the actual unlock. Construction applies an initial lock.
 */
package com.obvevio.android.services.unlock;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.NotificationHelper;

public class UnlockController {
    public static final String TAG = "UnlockController";

    // UnlockController is a Singleton
    private static UnlockController instance;
    /**
     * Fixed at construction; lock and unlock return false at once when it is a FallbackPolicy.
     */
    private UnlockPolicy policy;

    /**
     * volatile makes the latest write visible to readers even outside the synchronized accessors.
     */
    private volatile boolean deviceUnlockEnabled;

    private PowerManager powerManager;
    private KeyguardManager keyguardManager;

    private Context context;

    /**
     * True while a lock is in effect; lock skips its work while this is set, and only the unlock
     * paths clear it.
     */
    private boolean lockApplied;

    private boolean samsungDevice;

    /**
     * Epoch milliseconds of the last deferred unlock request; 0 means none, which puts any
     * screen-on far outside the 45-second window.
     */
    private long deferredUnlockTime;

    private UnlockController(Context context) {
        this.context = context.getApplicationContext();
        this.powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        this.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        this.policy = PolicyProvider.getPolicy(context);
        this.lockApplied = false;
        // lockApplied must already be false here, otherwise lock(false) would skip its
        // notification and refresh.
        lock(false);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once here; defaults to true when the key has never been stored.
        deviceUnlockEnabled = preferences.getBoolean("DEVICE_UNLOCK", true);

        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


            }
        }, new IntentFilter(android.app.admin.DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));

        // Case-insensitive match on "MANUFACTURER BRAND", so the name in either field sets the
        // flag.
        samsungDevice = (Build.MANUFACTURER + " " + Build.BRAND).matches("(?i)(.*)samsung(.*)");

        deferredUnlockTime = 0;

        // Register for intent broadcast {ACTION_SCREEN_ON} and {ACTION_SCREEN_OFF}
        BroadcastReceiver screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    Logger.debug(TAG, "screen is now on");

                    long time = System.currentTimeMillis();
                    // For example, an unlock deferred at 10,000 ms with the screen on at 40,000 ms
                    // gives 30,000 <= 45,000, so the unlock runs; at 60,000 ms it gives 50,000 and
                    // nothing happens. The time is not cleared afterwards, so another screen-on
                    // inside the window runs it again.
                    long millisPassed = (time - deferredUnlockTime);
                    if (millisPassed <= 45000) {
                        Logger.debug(TAG, "unlocking samsung screen is now on.");
                        unlockAfterScreenOn();
                    }
                }

                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    Logger.debug(TAG, "screen if now off");
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on/off broadcasts reach only receivers registered at runtime, and this one stays
        // registered for as long as the application context lives.
        this.context.registerReceiver(screenReceiver, filter);

    }

    /**
     * Repeats the immediate steps of unlock once the screen is on; the unlock caller has already
     * received true, so a rejection here is not reported back to it.
     */
    private void unlockAfterScreenOn() {
        Logger.debug(TAG, "samsung unlock!");
        String devicePassword = LockManager.getInstance(context).getDevicePassword();
        if (policy.canUnlock(devicePassword)) {
            lockApplied = false;
            NotificationHelper.notifyInRange(context);
            if (powerManager.isInteractive()) {
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    policy.refreshLock();
                    refreshLockScreen();
                }
            }

        }
    }


    /**
     * Lazily creates the single instance; only the context passed on the first call is used,
     * through its application context.
     */
    public static UnlockController getInstance(Context context) {
        if (instance == null) {
            instance = new UnlockController(context);
        }
        return instance;
    }

    /**
     * Changes only the in-memory flag; the DEVICE_UNLOCK preference is not written here.
     */
    public synchronized void setDeviceUnlockEnabled(boolean deviceUnlockEnabled) {
        this.deviceUnlockEnabled = deviceUnlockEnabled;
    }

    public synchronized boolean getDeviceUnlockEnabled() {
        return this.deviceUnlockEnabled;
    }

    /**
     * Returns true when the unlock happened or was deferred, and false when the policy is a
     * FallbackPolicy or canUnlock rejects the password.
     */
    public boolean unlock() {
        if (policy instanceof FallbackPolicy) {
            return false;
        }

        if (samsungDevice) {
            Logger.debug(TAG, "samsung, saving unlock for later");
            // Returns true right away; the unlock itself waits for the screen-on receiver.
            deferredUnlockTime = System.currentTimeMillis();
            return true;
        }

        String devicePassword = LockManager.getInstance(context).getDevicePassword();
        if (policy.canUnlock(devicePassword)) {
            lockApplied = false;
            NotificationHelper.notifyInRange(context);
            // The lock is refreshed and the screen woken only when the screen is on and the
            // keyguard is showing; otherwise only the flag and the notification change.
            if (powerManager.isInteractive()) {
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    policy.refreshLock();
                    refreshLockScreen();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Refuses with a password-error notification when no device password is set but at least one
     * enabled key exists. Otherwise, if no lock is in effect, lockApplied takes the answer from
     * isDeviceSecured. That answer is always true under AllowAllPolicy, so repeat calls do nothing
     * until an unlock. An out-of-range notification is then posted. With immediate set, the lock
     * is refreshed without waking the screen. Otherwise the refresh and wake happen only while the
     * screen is on with the keyguard showing. Returns true even when nothing changed.
     */
    public boolean lock(boolean immediate) {
        if (policy instanceof FallbackPolicy) {
            return false;
        }

        String devicePassword = LockManager.getInstance(context).getDevicePassword();


        if ((devicePassword == null || "".equals(devicePassword)) && KeyStore.getInstance(context).findEnabled().size() > 0) {
            NotificationHelper.notifyPassError(context);
            return false;
        }

        if (lockApplied == false) {
            lockApplied = policy.isDeviceSecured(devicePassword);
            NotificationHelper.notifyOutOfRange(context);

            if (immediate) {
                policy.refreshLock();
            } else if (powerManager.isInteractive()) {
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    policy.refreshLock();
                    refreshLockScreen();
                }
            }
        }
        return true;
    }

    /**
     * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it
     * on for a while after release. The 1000 ms timeout bounds the hold, although release follows
     * at once.
     */
    private void refreshLockScreen() {
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Everykey Lock Refresh:");
        wakeLock.acquire(1000);
        wakeLock.release();
    }
}
