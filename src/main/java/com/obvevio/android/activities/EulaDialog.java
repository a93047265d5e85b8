/*
 * Shows a modal agreement dialog over an activity and records acceptance in the default shared
 * preferences. Callers build it with create and then call show. Accepting writes true under the
 * given preference key, dismisses the dialog and runs the accept callback. Declining finishes the
 * activity and the activities below it that share its affinity.
 */
package com.obvevio.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.obvevio.android.R;

public class EulaDialog {
    private Runnable onAccept;
    private String message;
    private String title;
    private Activity activity;
    private String preferenceKey;

    private EulaDialog(Activity activity, String message, String title, Runnable onAccept, String preferenceKey) {
        this.activity = activity;
        this.message = message;
        this.title = title;
        this.onAccept = onAccept;
        this.preferenceKey = preferenceKey;
    }

    public static EulaDialog create(Activity activity, String message, String title, Runnable onAccept, String preferenceKey) {
        return new EulaDialog(activity, message, title, onAccept, preferenceKey);
    }
    public void show() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so the
        // user has to pick one of the two buttons.
        alertDialog.setMessage(message).setTitle(title).setCancelable(false)
                .setPositiveButton(R.string.eula_accept_button_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is saved before onAccept runs, so code started by the callback
                        // already sees the key set to true. apply writes to storage
                        // asynchronously.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(preferenceKey, true).apply();
                        dialog.dismiss();
                        onAccept.run();
                    }
                })
                .setNegativeButton(R.string.eula_decline_button_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Close out of the app
                        activity.finishAffinity();
                    }
                })
                .create()
                .show();
    }

}
