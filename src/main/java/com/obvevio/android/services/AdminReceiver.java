/*
 * Turns the platform's device-admin callbacks into broadcasts on LocalBroadcastManager, so app
 * components can observe admin state and password events without being admin receivers themselves.
 * AdminIntents owns the action and extra names, builds each intent privately and offers
 * getStateChangedEnabled for listeners to read state-change intents. A password change also
 * disables device unlock, posts a notification and clears the password kept by LockManager.
 */
package com.obvevio.android.services;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.support.v4.content.LocalBroadcastManager;

import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.unlock.UnlockController;

public class AdminReceiver extends DeviceAdminReceiver {

    private static final String LOG_TAG = AdminReceiver.class.getSimpleName();

    public static class AdminIntents {

        /**
         * Each action is the nested class's full name plus a suffix; listeners must register with
         * these constants.
         */
        public static final String STATE_CHANGED_ACTION = AdminIntents.class.getName() + "#STATE_CHANGED";

        public static final String PASSWORD_CHANGED_ACTION = AdminIntents.class.getName() + "#PASSWORD_CHANGED";

        public static final String PASSWORD_ENTRY_ATTEMPT_ACTION = AdminIntents.class.getName() + "#PASSWORD_ENTRY_ATTEMPT";

        /**
         * Unlike the actions, this key is built from Intent's class name; read it only through
         * this constant.
         */
        public static final String EXTRA_ENTRY_SUCCEEDED = Intent.class.getName() + "#EXTRA_ENTRY_SUCEEDED";

        /**
         * Three results: null when the intent carries another action, false when the isEnabled
         * extra is missing, and otherwise the extra's value. For example, the intent from
         * onDisabled yields false, and one with the password-changed action yields null.
         */
        public static Boolean getStateChangedEnabled(Intent intent) {
            if (!intent.getAction().equals(STATE_CHANGED_ACTION))
                return null;

            if (!intent.hasExtra("isEnabled"))
                return false;

            return intent.getBooleanExtra("isEnabled", false);
        }

        private static Intent createPasswordChangedIntent() {
            return new Intent(PASSWORD_CHANGED_ACTION);
        }

        private static Intent createStateChangedIntent(boolean enabled) {
            Intent intent = new Intent(STATE_CHANGED_ACTION);
            intent.putExtra("isEnabled", enabled);
            return intent;
        }

        private static Intent createEntryAttemptIntent(boolean entrySucceeded) {
            Intent intent = new Intent(PASSWORD_ENTRY_ATTEMPT_ACTION);
            intent.putExtra(EXTRA_ENTRY_SUCCEEDED, entrySucceeded);
            return intent;
        }
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Logger.verbose(LOG_TAG, "disabled");
        LocalBroadcastManager.getInstance(context).sendBroadcast(AdminIntents.createStateChangedIntent(false));
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Logger.verbose(LOG_TAG, "enabled");
        LocalBroadcastManager.getInstance(context).sendBroadcast(AdminIntents.createStateChangedIntent(true));
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(AdminIntents.createPasswordChangedIntent());

        // This runs after the broadcast. Device unlock is switched off and the stored device
        // password is cleared to empty, which LockManager re-encrypts to its file, so the previous
        // value isn't kept after the change.
        UnlockController.getInstance(context).setDeviceUnlockEnabled(false);
        NotificationHelper.notifyPassError(context);
        LockManager.getInstance(context).setDevicePassword("");
    }

    /**
     * Deprecated in favor of {@link #onPasswordFailed(Context, Intent, UserHandle)}
     */
    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        Logger.verbose(LOG_TAG, "onPasswordFailed() DEPRECATED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(AdminIntents.createEntryAttemptIntent(false));
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent, UserHandle user) {
        Logger.verbose(LOG_TAG, "onPasswordFailed()");
        LocalBroadcastManager.getInstance(context).sendBroadcast(AdminIntents.createEntryAttemptIntent(false));
    }

    /**
     * Deprecated in favor of {@link #onPasswordSucceeded(Context, Intent, UserHandle)}
     */
    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        Logger.verbose(LOG_TAG, "onPasswordSucceeded() DEPRECATED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(AdminIntents.createEntryAttemptIntent(true));
    }

    /**
     * Same pairing as onPasswordFailed: each successful entry produces one attempt intent with the
     * extra set to true.
     */
    @Override
    public void onPasswordSucceeded(Context context, Intent intent, UserHandle user) {
        Logger.verbose(LOG_TAG, "onPasswordSucceeded()");
        LocalBroadcastManager.getInstance(context).sendBroadcast(AdminIntents.createEntryAttemptIntent(true));
    }
}
