/*
 * Shows and edits the settings of one key, found by the serial number in the launching intent,
 * together with the key's owning account. Actions that need the server (rename, freeze and thaw,
 * removal, firmware instructions, re-pairing) first check loginId. Without a usable one they start
 * SettingsAuthenticateActivity with request code 69 and an operation code, and onActivityResult
 * stores what comes back and repeats the same click, so the second pass sends the request. Replies
 * come back through sendWithCallback callbacks or as local broadcasts, caught by receivers that
 * exist only between onResume and onPause. Device unlock and lock-on-walk-away are written
 * straight to default shared preferences, while the low-battery email choice is saved only after
 * the server accepts it.
 */
package com.obvevio.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.secure.prefs.store.PreferenceStore;
import com.obvevio.android.AppConfig;
import com.obvevio.android.R;
import com.obvevio.android.activities.base.FeedbackBannerActivity;
import com.obvevio.android.activities.customviews.ArrowDropButtonView;
import com.obvevio.android.activities.customviews.FontArrayAdapter;
import com.obvevio.android.activities.customviews.GraphicalSwitch;
import com.obvevio.android.activities.util.DeviceReceiverUtil;
import com.obvevio.android.api.ApiRequest;
import com.obvevio.android.api.DisableKeyRequest;
import com.obvevio.android.api.EnableKeyRequest;
import com.obvevio.android.api.FirmwareUpdateCheckRequest;
import com.obvevio.android.api.RemoveKeyFromLockRequest;
import com.obvevio.android.api.SetEmailPreferencesRequest;
import com.obvevio.android.api.SetKeyNameRequest;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserOptions;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.RESTAPIService;
import com.obvevio.android.services.ble2.BleCapability;
import com.obvevio.android.services.unlock.UnlockController;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EverykeySettings extends FeedbackBannerActivity  {
    public static final String TAG = EverykeySettings.class.getSimpleName();
    /**
     * Owner of the key, taken from key.getOwner() in onCreate; its email goes into every
     * authentication intent and its id and name go to the pairing and firmware screens.
     */
    private User account;
    /**
     * Key being edited; every request built here identifies it by its serial number, and the
     * receivers ignore broadcasts that carry another serial.
     */
    private Key key;


    /**
     * Shown as switched when the key is frozen (status -1); both the switch and the freeze header
     * route their clicks to the same listener.
     */
    private GraphicalSwitch freezeSwitch;
    private GraphicalSwitch lockOnWalkSwitch;

    /**
     * Login id returned by authentication; null is treated as empty, meaning not yet
     * authenticated. Rename and freeze only need it non-empty, while removal, firmware
     * instructions and pairing also need DeviceReceiverUtil.isUuid to accept it.
     */
    private String loginId;
    /**
     * Name sent by SetKeyNameRequest; filled from the authentication result, or from the key's own
     * name when nothing was set yet.
     */
    private String everykeyName;


    /**
     * Handles ACTION_SET_KEY_NAME_RESPONSE broadcasts for the rename flow.
     */
    private BroadcastReceiver renameReceiver;
    private IntentFilter renameFilter;

    private BroadcastReceiver freezeReceiver;
    private IntentFilter freezeFilter;

    private BroadcastReceiver removeReceiver;
    private IntentFilter removeFilter;

    private BroadcastReceiver firmwareCheckReceiver;
    /**
     * Static because the action never changes, so every instance registers the same filter.
     */
    private static final IntentFilter firmwareUpdateFilter = new IntentFilter("ACTION_FIRMWARE_UPDATE_CHECK_RESPONSE");

    private BroadcastReceiver resyncReceiver;
    private IntentFilter resyncFilter;


    private ArrowDropButtonView renameExpander;
    private ArrowDropButtonView freezeExpander;
    private ArrowDropButtonView removeExpander;
    private ArrowDropButtonView firmwareExpander;
    private ArrowDropButtonView repairExpander;
    private ArrowDropButtonView advancedExpander;

    private LinearLayout renameHeader;
    private LinearLayout freezeHeader;
    private LinearLayout lockOnWalkHeader;

    private LinearLayout removeHeader;
    private LinearLayout firmwareHeader;
    private LinearLayout dateTimeHeader;
    private LinearLayout repairHeader;
    private LinearLayout devicePasswordHeader;
    private LinearLayout advancedHeader;
    private LinearLayout lowBatteryEmailLayout;


    private TextView accountNameView;
    private TextView serialNumberView;
    private TextView appVersionView;
    private TextView firmwareVersionView;
    private TextView renameNameView;


    /**
     * Firmware version offered by the server or by the update notification; it is passed on to the
     * firmware instructions screen.
     */
    private int firmwareVersion;
    /**
     * Set only by a tap on the firmware header, so firmwareCheckReceiver reacts to a response once
     * per tap and ignores others.
     */
    private boolean awaitingFirmwareCheck;
    /**
     * Second stage of removal: the request is sent only after authentication has run with
     * operation 14 and then with operation 15.
     */
    private boolean removeConfirmed;
    /**
     * Tells the rename click whether to start authentication or to send the request; it alternates
     * between the two on each pass.
     */
    private boolean renaming;

    /**
     * Runs firmwareInstructionsRunnable, either at once after authentication or 2000 ms after an
     * update is reported.
     */
    private Handler firmwareHandler;
    private Runnable firmwareInstructionsRunnable;
    private Handler delayHandler2 = new Handler();

    /**
     * In-memory low-battery email choice; it flips on each tap before the server answers and is
     * stored only when the reply status is 0.
     */
    private boolean canSendEmails;
    private GraphicalSwitch lowBatteryEmailSwitch;



    /**
     * Layout resource for this screen; the views looked up in onCreate come from it.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_everykey_settings;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 69 that came back RESULT_OK act; a cancelled
        // authentication leaves every flag and id as it was.
        if (requestCode == 69 && resultCode == Activity.RESULT_OK) {
            // the operation tells which action to resume after re-authentication
            switch (data.getIntExtra("EXTRA_SETTINGS_AUTH_OPERATION",-1)) {
                // Case 10: first rename with no login; loginId and the new name are stored, and
                // because renaming is already true the repeated click sends SetKeyNameRequest.
                case 10:
                    loginId = data.getStringExtra("EXTRA_LOGIN_ID");
                    everykeyName = data.getStringExtra("EXTRA_EVERYKEY_NAME");
                    renameHeader.callOnClick();
                    break;
                // Case 11: rename while already logged in; only the new name comes back, and the
                // existing loginId is reused by the repeated click.
                case 11:
                    everykeyName = data.getStringExtra("EXTRA_EVERYKEY_NAME");
                    renameHeader.callOnClick();
                    break;
                // Freeze and thaw resume the same way, because the switch listener works out the
                // direction again from the key's current status.
                case 12:
                case 13:
                    loginId = data.getStringExtra("EXTRA_LOGIN_ID");
                    freezeSwitch.callOnClick();
                    break;
                case 14:
                    loginId = data.getStringExtra("EXTRA_LOGIN_ID");
                    removeHeader.callOnClick();
                    break;
                // Case 15 keeps the loginId from case 14 and sets removeConfirmed, so the repeated
                // click sends the removal request.
                case 15:
                    removeConfirmed = true;
                    removeHeader.callOnClick();
                    break;
                case 16:
                    loginId = data.getStringExtra("EXTRA_LOGIN_ID");
                    // Posting the runnable shows the firmware instructions now that loginId holds
                    // the returned id.
                    firmwareHandler.post(firmwareInstructionsRunnable);
                    break;
                case 18:
                    loginId = data.getStringExtra("EXTRA_LOGIN_ID");
                    repairHeader.callOnClick();
                    break;
            }
        }
    }

    /**
     * Delays the back press when the app configuration asks for it
     */
    @Override
    public void onBackPressed()
    {
        // The delayed path waits 1500 ms on a new main-thread Handler before calling the
        // superclass.
        if (AppConfig.delayBackPress)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EverykeySettings.super.onBackPressed();
                }
            }, 1500);
        else
            super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        renameHeader = findViewById(R.id.rename_header);
        freezeHeader = findViewById(R.id.freeze_header);
        removeHeader = findViewById(R.id.remove_key_header);
        firmwareHeader = findViewById(R.id.firmware_update_header);
        dateTimeHeader = findViewById(R.id.date_time_header);
        repairHeader = findViewById(R.id.repair_header);
        devicePasswordHeader = findViewById(R.id.device_password_header);
        advancedHeader = findViewById(R.id.advanced_settings_header);

        renameExpander = findViewById(R.id.rename_expander_button);
        freezeExpander = findViewById(R.id.freeze_expander_button);
        removeExpander = findViewById(R.id.remove_expander_button);
        firmwareExpander = findViewById(R.id.firmware_expander_button);
        repairExpander = findViewById(R.id.repair_expander_button);
        advancedExpander = findViewById(R.id.advanced_expander_button);

        // Shared KeyStore instance; it is used again by the status receiver to drop a key removed
        // remotely.
        keyManager = KeyStore.getInstance(this);

        String serialNumber = getIntent().getStringExtra("EXTRA_EVERYKEY_SERIAL_NUMBER");
        // The serial number comes from the launching intent, and the key found for it provides the
        // account shown on this screen.
        key = keyManager.findBySerialNumber(serialNumber);
        Logger.debug(EverykeySettings.class.getSimpleName(),"Key: " + key + " uid: " + key.getSerialNumber());
        account = key.getOwner();

        renameNameView = findViewById(R.id.rename_header_name_textview);
        renameNameView.setText(key.getName());
        // Keeps any name already present in the field and otherwise starts from the key's stored
        // name.
        this.everykeyName = (this.everykeyName == null) ? key.getName() : this.everykeyName;
        renaming = false;


        // Three-way click: with no login it authenticates with operation 10; with a login and
        // renaming set it sends the rename; with a login but renaming clear it authenticates with
        // operation 11 to collect a new name.
        renameHeader.setOnClickListener(new View.OnClickListener() {
            // Updates only the label when status is 0 or more; key.setName happens in
            // renameReceiver, and JSON errors are printed and dropped.
            private void onRenameResponse(JSONObject resp)
            {
                try {
                    int status = resp.getInt("status");
                    if (status >= 0) {
                        renameNameView.setText(EverykeySettings.this.everykeyName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onClick(View view) {
                // Null is folded into the empty string so the equals checks below cannot fail on
                // null.
                if (loginId == null) loginId = "";

                if (loginId.equals(""))
                {
                    //need sign-in again
                    startActivityForResult(buildSettingsAuthIntent(account.getEmail(),key.getName(), 10), 69);
                    renaming = true;
                } else if (renaming) {
                    // The name is trimmed before the check, so a name of only spaces is rejected;
                    // renaming is cleared so the next tap starts over with authentication.
                    if ("".equals(everykeyName.trim())) {
                        renaming = false;
                        showFeedback("Name cannot be blank",-1);
                        return;
                    }


                    ApiRequest req = new SetKeyNameRequest(key.getSerialNumber(),loginId,everykeyName);
                    RESTAPIService.sendWithCallback(EverykeySettings.this, req, this::onRenameResponse);
                    // Cleared after sending so the next tap asks for a fresh name through
                    // authentication.
                    renaming = false;
                } else {
                    startActivityForResult(buildSettingsAuthIntent(account.getEmail(),key.getName(), 11), 69);
                    renaming = true;
                }

            }
        });

        renameFilter = new IntentFilter("ACTION_SET_KEY_NAME_RESPONSE");
        renameReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int status = intent.getIntExtra("EXTRA_RESPONSE_STATUS", -1);

                // On a status of 0 or more, the key takes the sent name and the label is refreshed
                // from the key.
                if (status >= 0)
                {
                    key.setName(everykeyName);
                    renameNameView.setText(key.getName());
                    showFeedbackRes(R.string.everykey_settings_rename_success,1);
                } else if (status == -24) {
                    startActivityForResult(buildSettingsAuthIntent(account.getEmail(),key.getName(), 10), 69);
                    renaming = true;
                } else {
                    showFeedbackRes(R.string.everykey_settings_rename_failure,-1);

                }
        }
    };

        deviceUnlockSwitch = findViewById(R.id.device_unlock_switch);
        // Device unlock defaults to on; when it is off, the device password row starts hidden.
        boolean deviceUnlock = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DEVICE_UNLOCK", true);

        LinearLayout devicePasswordLayout = findViewById(R.id.device_password_layout);

        if (!deviceUnlock) {
            devicePasswordLayout.setVisibility(View.GONE);
        }
        deviceUnlockSwitch.setSwitched(deviceUnlock);

        // The captured starting value only serves as the default when reading the preference; each
        // toggle reads the current stored value.
        deviceUnlockSwitch.setOnClickListener(view -> toggleDeviceUnlock(deviceUnlock, devicePasswordLayout, view));


        lockOnWalkSwitch = findViewById(R.id.lock_on_walk_switch);
        // Lock-on-walk-away defaults to off when no preference is stored.
        boolean lockOnWalk = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LOCK_ON_WALK_AWAY", false);
        lockOnWalkSwitch.setSwitched(lockOnWalk);

        lockOnWalkHeader = findViewById(R.id.lock_on_walk_settings_header);

        // On API 24 or later the row is hidden when BleCapability reports no support; on earlier
        // versions the row stays whatever the layout makes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !BleCapability.isSupported()) {
            findViewById(R.id.lock_on_walk_layout).setVisibility(View.GONE);
        }

        lockOnWalkSwitch.setOnClickListener(view -> toggleLockOnWalkAway(lockOnWalk, view));
        // A tap on the header is forwarded to the switch, so both run the same toggle.
        lockOnWalkHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockOnWalkSwitch.callOnClick();
            }
        });
        freezeSwitch = findViewById(R.id.freeze_switch);
        freezeSwitch.setImage(ContextCompat.getDrawable(this, R.drawable.f_white));
        freezeSwitch.setEnabled(false);
        freezeSwitch.setSwitched(key.getStatus() != 1);
        // This later call decides the shown state: switched only when the key status is -1.
        freezeSwitch.setSwitched(key.getStatus() == -1);

        View.OnClickListener freezeSwitchControl = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A frozen key (status -1) means this tap thaws; for example, status -1 gives
                // enable true, an EnableKeyRequest, and on success status 1.
                boolean enable = (key.getStatus() == -1);


                RESTAPIService.JsonCallback listener = new RESTAPIService.JsonCallback()
                {

                    @Override
                    public void onResponse(JSONObject response)
                    {
                        int status;
                        try {
                            status = response.getInt("status");
                            Logger.debug(TAG, "status freeze: " + status);
                        } catch (JSONException e) {
                            // A reply without a readable status becomes -64, so it falls into the
                            // no-change path below.
                            status = -64;
                        }
                        // The callback updates only the key status; the switch itself is toggled
                        // only in freezeReceiver.
                        if (status >= 0) {
                            key.setStatus(enable ? 1 : -1);
                        }

                    }
                };

                if (loginId == null) loginId = "";
                // Without a login, thaw authenticates with operation 12 and freeze with 13;
                // onActivityResult then clicks the switch again.
                if (loginId.equals("")) {
                    if (enable) {
                        startActivityForResult(buildAuthIntent(account.getEmail(),12),69);
                    } else {
                        startActivityForResult(buildAuthIntent(account.getEmail(),13),69);
                    }
                } else {
                    ApiRequest req = (enable) ?
                            new EnableKeyRequest(key.getSerialNumber(),loginId) :
                            new DisableKeyRequest(key.getSerialNumber(),loginId);
                    RESTAPIService.sendWithCallback(EverykeySettings.this,req,listener);
                }
            }
        };

        // The switch and the whole header share one listener, so either of them freezes or thaws.
        freezeSwitch.setOnClickListener(freezeSwitchControl);
        freezeHeader.setOnClickListener(freezeSwitchControl);

        // One receiver covers freeze replies, thaw replies and status reports for the key.
        freezeFilter = new IntentFilter();
        freezeFilter.addAction("ACTION_FREEZE_KEY_RESPONSE");
        freezeFilter.addAction("ACTION_THAW_KEY_RESPONSE");
        freezeFilter.addAction("ACTION_KEY_STATUS_RESPONSE");

        // Each branch first drops broadcasts for other serial numbers. Only freeze success and
        // status 22 reach the final setStatus(-1); every other path returns before it.
        freezeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int status = intent.getIntExtra("EXTRA_RESPONSE_STATUS", -1);
                String serialNumber = intent.getStringExtra("EXTRA_EVERYKEY_SERIAL_NUMBER");

                if (intent.getAction().equals("ACTION_FREEZE_KEY_RESPONSE"))
                {
                    if (!EverykeySettings.this.key.getSerialNumber().equals(serialNumber)) {
                        return;
                    }
                    if (status >= 0) {
                        showFeedbackResDelayed(R.string.everykey_settings_freeze_success,
                                1,
                                400
                        );

                        // Toggling only when the state differs keeps repeated success broadcasts
                        // from flipping the switch back.
                        if (!freezeSwitch.isSwitched()) {
                            freezeSwitch.toggle();
                        }
                    } else if (status == -24) {
                        startActivityForResult(buildAuthIntent(account.getEmail(),13),69);
                        return;
                    } else {
                        showFeedbackRes(R.string.everykey_settings_freeze_failure,
                                -1);

                        return;
                    }
                }
                else if (intent.getAction().equals("ACTION_THAW_KEY_RESPONSE"))
                {
                    if (!EverykeySettings.this.key.getSerialNumber().equals(serialNumber)) {
                        return;
                    }
                    if (status >= 0) {
                        showFeedbackResDelayed(R.string.settings_authenticate_unfreeze_success,
                                1,
                                400
                        );
                        if (freezeSwitch.isSwitched()) {
                            freezeSwitch.toggle();
                        }
                        // A thaw success returns early so the key is left at status 1 rather than
                        // falling through to -1.
                        key.setStatus(1);
                        return;
                    } else if (status == -24) {
                        // On status -24 the thaw is retried through authentication with operation
                        // 12.
                        startActivityForResult(buildAuthIntent(account.getEmail(),12),69);
                        return;
                    } else {
                        showFeedbackRes(R.string.settings_authenticate_unfreeze_failure,
                                -1);
                        return;
                    }
                }
                else if (intent.getAction().equals("ACTION_KEY_STATUS_RESPONSE"))
                {
                    if (!EverykeySettings.this.key.getSerialNumber().equals(serialNumber)) {
                        return;
                    }
                    // Among negative statuses only -62 acts: the key is removed from the store,
                    // success feedback is shown, and the screen closes after 3000 ms.
                    if (status < 0) {
                        if (status == -62) {
                            keyManager.remove(key);
                            showFeedbackRes(R.string.everykey_settings_remote_remove_success,
                                    1);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EverykeySettings.this.finish();
                                }
                            }, 3000);
                        }
                        return;
                    } else {
                        switch (status) {
                            // Status 21 puts the switch in the thawed state with key status 1, and
                            // status 22 puts it in the frozen state and falls through to set -1;
                            // other values change nothing.
                            case 21:
                                if (freezeSwitch.isSwitched()) {
                                    freezeSwitch.toggle();
                                }
                                key.setStatus(1);
                                return;
                            case 22:
                                if (!freezeSwitch.isSwitched()) {
                                    freezeSwitch.toggle();
                                }
                                break;
                            default:
                                return;
                        }
                    }
                }
                else
                {
                    return;
                }
                // Reached only after a freeze success or a status 22 report.
                key.setStatus(-1);
            }
        };


        removeConfirmed = false;
        // Removal needs two authentication passes. With no usable login it starts operation 14;
        // once loginId passes isUuid it starts operation 15; after that result sets
        // removeConfirmed, the click sends RemoveKeyFromLockRequest. A non-empty login id that
        // fails isUuid also takes the operation 14 path.
        removeHeader.setOnClickListener(new View.OnClickListener() {

            // On success the key leaves the KeyStore; if other keys remain the key manager opens
            // with this serial, otherwise the login screen opens.
            private void onRemoveResponse(JSONObject resp)
            {
                try {
                    int status = resp.getInt("status");
                    if (status >= 0) {
                        KeyStore keyStore = KeyStore.getInstance(EverykeySettings.this);
                        keyStore.remove(key);
                        Intent intent;
                        if (keyStore.getAll().size() > 0) {
                            intent = new Intent(EverykeySettings.this,KeyManagerActivity.class);
                            intent.putExtra("EXTRA_EVERYKEY_TO_REMOVE", key.getSerialNumber());
                        } else {
                            intent = new Intent(EverykeySettings.this,LoginActivity.class);
                        }
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onClick(View view) {
                if (loginId == null) loginId = "";
                if (DeviceReceiverUtil.isUuid(loginId) && removeConfirmed)  {
                    // The request names the key, the login and the lock id held by LockManager.
                    RemoveKeyFromLockRequest removeRequest = new RemoveKeyFromLockRequest(key.getSerialNumber(),loginId, LockManager.getInstance(EverykeySettings.this).getLockId());
                    RESTAPIService.sendWithCallback(EverykeySettings.this,removeRequest,this::onRemoveResponse);
                    // Reset so any later removal again needs the confirmation pass.
                    removeConfirmed = false;
                } else if (DeviceReceiverUtil.isUuid(loginId) && !removeConfirmed) {
                    startActivityForResult(buildAuthIntent(account.getEmail(),15),69);
                } else {
                    startActivityForResult(buildAuthIntent(account.getEmail(),14),69);
                }
            }
        });

        removeFilter = new IntentFilter("ACTION_REMOVE_KEY_RESPONSE");

        removeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int status = intent.getIntExtra("EXTRA_RESPONSE_STATUS",-1);
                // Status -62 is handled like success here: the key manager opens with this serial
                // and this screen finishes.
                if (status >= 0 || status == -62)
                {
                    Intent keyManagerIntent = new Intent(EverykeySettings.this,KeyManagerActivity.class);
                    keyManagerIntent.putExtra("EXTRA_EVERYKEY_TO_REMOVE",key.getSerialNumber());
                    startActivity(keyManagerIntent);
                    finish();
                }
                else if (status == -24) {
                    // Status -24 restarts removal at the first authentication step.
                    startActivityForResult(buildAuthIntent(account.getEmail(),14),69);
                } else
                {
                    showFeedbackRes(R.string.everykey_settings_remove_failure,-1);

                }
            }
        };

        // The date/time row and its border appear only when the launching intent sets
        // RESYNC_NEEDED.
        boolean needResync = getIntent().getBooleanExtra("RESYNC_NEEDED", false);


        if (!needResync) {
            dateTimeHeader.setVisibility(View.GONE);
            findViewById(R.id.sync_border).setVisibility(View.GONE);
        }

        dateTimeHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap only sends a local ACTION_RESYNCHRONIZATION broadcast carrying the
                // serial; its outcome shows up in resyncReceiver.
                LocalBroadcastManager.getInstance(EverykeySettings.this).sendBroadcast(ResyncIntents.resyncIntent(key.getSerialNumber()));
            }
        });

        resyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("ACTION_FINISHED_RESYNCHRONIZATION")) {
                    showFeedbackRes(R.string.everykey_settings_date_time_done, 1);
                } else if (intent.getAction().equals("ACTION_SYNCHRONIZATION_FAILURE")) {
                    showFeedbackRes(R.string.everykey_settings_feedback_date_time_offset_error, -1);

                }
            }
        };

        resyncFilter = new IntentFilter();
        resyncFilter.addAction("ACTION_SYNCHRONIZATION_FAILURE");
        resyncFilter.addAction("ACTION_FINISHED_RESYNCHRONIZATION");

        // The re-pair row and its border appear only when the launching intent sets
        // RE_PAIR_NEEDED.
        boolean repairNeeded = getIntent().getBooleanExtra("RE_PAIR_NEEDED", false);

        if (!repairNeeded) {
            repairHeader.setVisibility(View.GONE);
            findViewById(R.id.pairing_border).setVisibility(View.GONE);
        }
        repairHeader.setOnClickListener(this::startPairing);

        devicePasswordHeader.setOnClickListener(this::startChangePassword);

        firmwareHandler = new Handler();
        // With a login id that passes isUuid, the account is remembered under that id in UserStore
        // and the instructions screen opens with account, key and version. Otherwise
        // authentication runs with operation 16, whose result posts this runnable again.
        firmwareInstructionsRunnable = new Runnable() {
            @Override
            public void run() {
                if (loginId == null) loginId = "";
                if (DeviceReceiverUtil.isUuid(loginId)) {
                    UserStore.getInstance(EverykeySettings.this).remember(account, UUID.fromString(loginId));
                    Intent intent = new Intent(EverykeySettings.this, FirmwareUpdateInstructionsActivity.class);
                    intent.putExtra("EXTRA_NAME", account.getName());
                    intent.putExtra("EXTRA_EMAIL", account.getEmail());
                    intent.putExtra("EXTRA_LOGIN_ID", loginId);
                    intent.putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", key.getSerialNumber());
                    intent.putExtra("EXTRA_FIRMWARE_VERSION", firmwareVersion);
                    startActivity(intent);
                } else {
                    startActivityForResult(buildAuthIntent(account.getEmail(), 16), 69);
                }
            }
        };

        firmwareVersionView = findViewById(R.id.firmware_header_version_textview);
        // Shows the firmware version stored on the key, not the version offered by the server.
        int version = key.getFirmwareVersion();
        firmwareVersionView.setText(version+"");

        awaitingFirmwareCheck = false;
        firmwareHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before sending so the response broadcast is not ignored.
                awaitingFirmwareCheck = true;
                String lockId =LockManager.getInstance(EverykeySettings.this).getLockId();
                RESTAPIService.send(EverykeySettings.this, new FirmwareUpdateCheckRequest(key.getSerialNumber(), lockId, key.getFirmwareVersion()));
            }
        });

        firmwareCheckReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Responses that arrive with the flag clear are ignored; it is cleared after
                // either outcome, so each tap shows one message.
                if (awaitingFirmwareCheck) {
                    int status = intent.getIntExtra("EXTRA_RESPONSE_STATUS", -1);
                    // 11: a firmware update is available
                    if (status == 11) {
                        firmwareVersion = intent.getIntExtra("EXTRA_FIRMWARE_VERSION", 0);
                        String firmwareReleaseNotes = intent.getStringExtra("EXTRA_FIRMWARE_DESCRIPTION");
                        showFeedback(String.format(getString(R.string.everykey_settings_firmware_available_text), firmwareVersion), 0);
                        // The instructions runnable runs 2000 ms after the availability message is
                        // shown.
                        firmwareHandler.postDelayed(firmwareInstructionsRunnable, 2000);
                    } else {
                        showFeedbackRes(R.string.everykey_settings_firmware_up2_date_text, 0);
                    }
                    awaitingFirmwareCheck = false;
                }

            }
        };

        lowBatteryEmailLayout = findViewById(R.id.low_battery_email_layout);

        lowBatteryEmailSwitch = findViewById(R.id.email_switch);

        PreferenceStore preferenceStore = new PreferenceStore(EverykeySettings.this);

        String email = key.getOwner().getEmail();
        // Preference key built per owner email, for example "LOW_BATTERY_EMAIL_" followed by the
        // address, so each account keeps its own choice; it defaults to true.
        final String prefKey = "LOW_BATTERY_EMAIL_" + email;

        canSendEmails =  preferenceStore.getBoolean(prefKey,true);
        lowBatteryEmailSwitch.setSwitched(canSendEmails);

        lowBatteryEmailSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The value flips before the request; the stored preference is written only when the
            // reply status is exactly 0, and other replies or JSON errors leave it as it was.
            canSendEmails = !canSendEmails;

                SetEmailPreferencesRequest preferencesRequest = new SetEmailPreferencesRequest(email, canSendEmails);

                RESTAPIService.sendWithCallback(EverykeySettings.this, preferencesRequest, new RESTAPIService.JsonCallback() {
                    @Override
                    public void onResponse(JSONObject resp) {
                        try {
                            int status = resp.getInt("status");
                            if (status == 0) {
                                Logger.debug(EverykeySettings.class.getSimpleName(),"status: " + status + " canSendEmails: " + canSendEmails);
                                PreferenceStore.PreferenceEditor editor = preferenceStore.edit();
                                editor.putBoolean(prefKey, canSendEmails);
                                editor.apply();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // A tap anywhere on the row is forwarded to the switch.
        lowBatteryEmailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lowBatteryEmailSwitch.callOnClick();
            }
        });

        accountNameView = findViewById(R.id.account_header_name_textview);
        accountNameView.setText(account.getEmail());

        serialNumberView = findViewById(R.id.serial_number_header_name_textview);
        // The serial number is shown behind a fixed prefix.
        serialNumberView.setText("EK:01:" + key.getSerialNumber());
        appVersionView = findViewById(R.id.app_version_header_textview);
        try {
            // The version name is read from the package manager; if that lookup throws, a fixed
            // version string is shown instead.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionView.setText(packageInfo.versionName);
        } catch (Exception e) {
            appVersionView.setText("2.1.0.18");
        }

        List<String> ranges = Arrays.asList(this.getResources().getStringArray(R.array.everykey_settings_ranges));

        FontArrayAdapter rangeAdapter = new FontArrayAdapter(this, R.layout.layout_range_list, ranges);
        rangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        DeviceReceiverUtil.registerReceivers(this);

        // When opened from a firmware update notification, the offered version is taken from the
        // intent and authentication with operation 16 starts at once, leading to the instructions
        // screen.
        if (getIntent().getAction() != null && getIntent().getAction().equals("ACTION_FIRMWARE_UPDATE_NOTIFICATION")) {
            firmwareVersion = getIntent().getIntExtra("EXTRA_FIRMWARE_VERSION",0);
            startActivityForResult(buildAuthIntent(account.getEmail(),16),69);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_everykey_settings, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The settings menu item is consumed without any action; all other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairing needs a login id that passes isUuid. Without one it authenticates with operation 18,
     * whose result clicks the repair header and runs this method again.
     */
    private void startPairing(View v)
    {
        if (loginId == null) loginId = "";
        if (DeviceReceiverUtil.isUuid(loginId)) {
            UserStore.getInstance(this).remember(account, UUID.fromString(loginId));
            Intent intent = new Intent(this,PairingInstructionsActivity.class);
            intent.putExtra("EXTRA_USER_ID",account.getId().toString());
            intent.putExtra("EXTRA_LOGIN_ID",loginId);
            intent.putExtra("EXTRA_EMAIL",account.getEmail());
            intent.putExtra("EXTRA_NAME",account.getName());
            startActivity(intent);
        }  else {
            startActivityForResult(buildAuthIntent(account.getEmail(),18),69);
        }
    }

    /**
     * Changing the password opens its screen directly, without the authentication step.
     */
    private void startChangePassword(View view) {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }

    private void toggleLockOnWalkAway(boolean lockOnWalk, View view) {
        // The current preference is read with the initial value only as a default and then
        // negated; for example, a stored false gives true.
        boolean newLockOnWalk = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LOCK_ON_WALK_AWAY", lockOnWalk);

        // The new value is pushed into the account options before the preference is saved.
        account.setOptions(new UserOptions.UserOptionsBuilder().setEnabled(newLockOnWalk).build());
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("LOCK_ON_WALK_AWAY", newLockOnWalk).apply();
    }

    private void toggleDeviceUnlock(boolean deviceUnlock, LinearLayout devicePasswordLayout, View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Same negation as lock-on-walk-away; the new value also goes to UnlockController and
        // decides whether the password row is visible.
        boolean newDeviceUnlock = !prefs.getBoolean("DEVICE_UNLOCK", deviceUnlock);
        prefs.edit().putBoolean("DEVICE_UNLOCK", newDeviceUnlock).apply();
        UnlockController.getInstance(this).setDeviceUnlockEnabled(newDeviceUnlock);
        devicePasswordLayout.setVisibility(newDeviceUnlock ? View.VISIBLE : View.GONE);
    }

    /**
     * Device-unlock switch; its click runs toggleDeviceUnlock.
     */
    private GraphicalSwitch deviceUnlockSwitch;


    /**
     * Authentication intent carrying only the email and the operation code that onActivityResult
     * switches on.
     */
    private Intent buildAuthIntent(String email, int operation) {
        Intent intent= new Intent(this, SettingsAuthenticateActivity.class);
        intent.putExtra("EXTRA_EMAIL",email);
        intent.putExtra("EXTRA_SETTINGS_AUTH_OPERATION",operation);
        return intent;
    }

    /**
     * Variant used by the rename flow that also passes the current key name.
     */
    private Intent buildSettingsAuthIntent(String email, String name, int operation) {
        Intent intent= new Intent(this, SettingsAuthenticateActivity.class);
        intent.putExtra("EXTRA_EMAIL",email);
        intent.putExtra("EXTRA_EVERYKEY_NAME",name);
        intent.putExtra("EXTRA_SETTINGS_AUTH_OPERATION",operation);
        return intent;
    }

    /**
     * Builds the local broadcast that asks for date/time resynchronization of the key with the
     * given serial.
     */
    public static class ResyncIntents {
        private static Intent resyncIntent(String serialNumber) {
            Intent resyncIntent = new Intent("ACTION_RESYNCHRONIZATION");
            resyncIntent.putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER",serialNumber);
            return resyncIntent;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // All five receivers listen only while the activity is resumed, so broadcasts sent while
        // it is paused are not handled here.
        LocalBroadcastManager.getInstance(this).registerReceiver(removeReceiver, removeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(freezeReceiver, freezeFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(renameReceiver, renameFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(firmwareCheckReceiver, firmwareUpdateFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(resyncReceiver,resyncFilter);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregisters exactly the receivers registered in onResume, keeping the two calls paired.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(freezeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(renameReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firmwareCheckReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resyncReceiver);
    }



}
