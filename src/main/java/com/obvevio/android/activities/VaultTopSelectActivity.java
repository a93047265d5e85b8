/*
 * Shows one user's vault list and keeps it current by listening for local credential broadcasts.
 * onCreate reads the user id from the launch intent and builds VaultTopFragment's view into the
 * display area by hand. It then registers a receiver that, for broadcasts carrying the same user
 * id, reloads and filters the list again and shows a success or failure banner. onDestroy
 * unregisters that receiver, so registering and unregistering stay paired over the activity's
 * life.
 */
package com.obvevio.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obvevio.android.R;
import com.obvevio.android.activities.base.DashboardBottomActivity;
import com.obvevio.android.activities.fragments.VaultTopFragment;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.logging.Logger;

import java.util.UUID;

public class VaultTopSelectActivity extends DashboardBottomActivity {

    private static final String TAG = "VaultTopSelectActivity";
    private BroadcastReceiver receiver;

    /**
     * Only the id is sent, and onCreate looks up the user from UserStore again.
     */
    public static void start(Context context, User user) {
        Intent intent = new Intent(context, VaultTopSelectActivity.class);
        intent.putExtra("EXTRA_USER_ID", user.getId());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned store is discarded; the call only makes sure getInstance has run before the
        // fragment is built.
        EntryStore.getInstance(this);
        Window window = this.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        UserStore userRepository = UserStore.getInstance(this);

        Intent intent = getIntent();
        UUID userId = (UUID) intent.getSerializableExtra("EXTRA_USER_ID");

        User user = userRepository.findById(userId);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        FrameLayout displayArea = findViewById(R.id.display_area);
        final VaultTopFragment fragment = VaultTopFragment.newInstance(user);
        View view = fragment.onCreateView(layoutInflater, null, null);
        //noinspection ConstantConditions
        displayArea.addView(view);

        // Begin listening for credential changes
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(TAG, "ACTION: " + intent.getAction());
                // The extra is compared as a string, so senders must put the id in its toString
                // form. Broadcasts for other users are ignored entirely.
                if (userId.toString().equals(intent.getStringExtra("EXTRA_USER_ID"))) {
                    fragment.reloadCredentials();
                    fragment.reapplyFilter();
                    // A missing status reads as -1 and so counts as failure, while any value of 0
                    // or more counts as success.
                    int status = intent.getIntExtra("EXTRA_RESPONSE_STATUS", -1);
                    int statusType = status < 0 ? -1 : 1;
                    // Show some feedback on the new item
                    int message = -1;
                    switch (intent.getAction()) {
                        case "ACTION_CRED_CREATED":
                            message = statusType == 1 ?
                                    R.string.feedback_create_cred_success : R.string.feedback_create_cred_fail;
                            break;
                        case "ACTION_CRED_UPDATED":
                            message = statusType == 1 ?
                                    R.string.feedback_update_cred_success : R.string.feedback_update_cred_fail;
                            break;
                        case "ACTION_CRED_DELETED":
                        case "ACTION_CRED_DROPPED":
                            message = statusType == 1 ?
                                    R.string.feedback_delete_cred_success : R.string.feedback_delete_cred_fail;
                            break;
                    }
                    if (message >= 0) {
                        showFeedbackRes(message, statusType);
                    }
                }
            }
        };
        // These five actions must match what the switch above handles, because an action not
        // listed here never reaches the receiver.
        IntentFilter intentFilter = new IntentFilter("ACTION_CREDS_CHANGED");
        intentFilter.addAction("ACTION_CRED_CREATED");
        intentFilter.addAction("ACTION_CRED_UPDATED");
        intentFilter.addAction("ACTION_CRED_DELETED");
        intentFilter.addAction("ACTION_CRED_DROPPED");

        // Register for credential broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.verbose(TAG, "onDestroy()");

        // Make sure not to listen to things we don't care about
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }


}
