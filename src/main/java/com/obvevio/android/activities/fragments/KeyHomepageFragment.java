/*
 * Shows the homepage of one stored key, chosen by the serial number in the fragment arguments.
 * When that key is missing, or the serial is the TEST_NO_KEY marker, it shows the empty homepage
 * layout instead. For a found key, onCreateView binds the name, range and battery views and starts
 * a UI-thread poll every 250 ms that reads the key's latest BLE scan entry. It also builds
 * receivers for freeze, thaw and status replies, resync and re-pair notices, and key-name replies.
 * onResume refreshes the name and frozen layout, asks the server for the key name and registers
 * the receivers, and onPause unregisters them. The shared keyStatus field keeps the poll from
 * overwriting the resync and re-pair labels.
 */
package com.obvevio.android.activities.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.activities.EverykeySettings;
import com.obvevio.android.api.GetKeyNameRequest;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.BleScanner;
import com.obvevio.android.services.RESTAPIService;
import com.obvevio.android.services.ble2.TimedValue;

import java.util.Date;

import pl.droidsonroids.gif.GifDrawable;

public class KeyHomepageFragment extends android.support.v4.app.Fragment{
    public KeyHomepageFragment(){}

    /**
     * Sentinel battery value outside 0–100 that updateBatteryIcon treats as charging. The poll
     * passes it when the scan entry's enabled flag is set.
     */
    private static int CHARGING_LEVEL = -2000;

    public static final String TAG = "KeyHomepageFragment";
    private KeyStore keyManager;
    private View rootView;

    private Key key;
    private Activity activity;
    private Button settingsButton;

    private TextView batteryText;
    private TextView batteryPercentLabel;
    private ImageView batteryIcon;
    private TextView keyNameText;

    private TextView signalText;
    private TextView rangeLabel;

    // Runtime updates based on key status
    private KeyStatus keyStatus;

    // Frozen info stuff...
    private LinearLayout frozenInfoLayout;
    private LinearLayout unfrozenInfoLayout;
    private IntentFilter intentFilter;
    private BroadcastReceiver statusReceiver;
    private BroadcastReceiver resyncReceiver;
    private BroadcastReceiver repairReceiver;
    private BroadcastReceiver keyNameReceiver;
    private ViewGroup container;

    private GifDrawable chargingGif = null;

    /**
     * Declaration order fixes compareTo: OUT_OF_RANGE < RE_PAIR_NEEDED < RESYNC_NEEDED < IN_RANGE.
     * After onCreateView sets OUT_OF_RANGE, the receivers only raise the status, and the poll only
     * rewrites OUT_OF_RANGE.
     */
    private enum KeyStatus{
        OUT_OF_RANGE,
        RE_PAIR_NEEDED,
        RESYNC_NEEDED,
        IN_RANGE
    }


    /**
     * Picks the battery drawable in order: the charging sentinel first, then anything outside
     * 0–100 as unknown, then one of four quarter bands, each with an in-range and an out-of-range
     * variant. For example, 60 passes the first three tests and lands in the 51To75 branch, while
     * -1 gets the unknown icon.
     */
    private void updateBatteryIcon(int batteryPercent,boolean isInRange){
        Drawable drawable;

        if(batteryPercent == CHARGING_LEVEL){
            drawable = getChargingBatteryIcon();
        }
        else if(batteryPercent < 0 || batteryPercent > 100L){
            // This check comes after the sentinel test, because -2000 is below zero and would
            // otherwise get the unknown icon.
            drawable = getUnknownBatteryIcon();
        }
        else if(batteryPercent >= 0 && batteryPercent <= 25){
            drawable = getBatteryIcon0To25(isInRange);
        }
        else if(batteryPercent > 25 && batteryPercent <= 50){
            drawable = getBatteryIcon26To50(isInRange);
        }
        else if(batteryPercent > 50 && batteryPercent <= 75){
            drawable = getBatteryIcon51To75(isInRange);
        }
        else{
            // Only 76–100 reaches this branch, because every out-of-range value was caught above.
            drawable = getBatteryIcon76To100(isInRange);
        }

        batteryIcon.setImageDrawable(drawable);
    }


    /**
     * The serial number that onCreateView reads is expected under EXTRA_EVERYKEY_SERIAL_NUMBER in
     * these arguments.
     */
    public static KeyHomepageFragment newInstance(){
        KeyHomepageFragment fragment = new KeyHomepageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private Drawable getUnknownBatteryIcon(){
        return ContextCompat.getDrawable(activity, R.drawable.battery_unknown);
    }

    /**
     * The charging GIF is created once and reused, so polls every 250 ms do not reload the
     * resource.
     */
    private GifDrawable getChargingBatteryIcon(){
        if(chargingGif == null){
            chargingGif = GifDrawable.createFromResource(activity.getResources(),com.obvevio.android.R.drawable.battery_charging);
        }
        return chargingGif;
    }

    /**
     * Each band getter returns the dimmed out-of-range drawable when isInRange is false. The poll
     * passes true when a scan entry exists and false after the timeout.
     */
    private Drawable getBatteryIcon0To25(boolean isInRange){
        if(isInRange){
            return ContextCompat.getDrawable(activity, R.drawable.battery_0_25);
        }
        else{
            return ContextCompat.getDrawable(activity, R.drawable.battery_0_25_out_of_range);
        }
    }

    private Drawable getBatteryIcon26To50(boolean isInRange){
        if(isInRange){
            return ContextCompat.getDrawable(activity, R.drawable.battery_26_50);
        }
        else{
            return ContextCompat.getDrawable(activity, R.drawable.battery_26_50_out_of_range);
        }
    }

    private Drawable getBatteryIcon51To75(boolean isInRange){
        if(isInRange){
            return ContextCompat.getDrawable(activity, R.drawable.battery_51_75);
        }
        else{
            return ContextCompat.getDrawable(activity, R.drawable.battery_51_75_out_of_range);
        }
    }

    private Drawable getBatteryIcon76To100(boolean isInRange){
        if(isInRange){
            return ContextCompat.getDrawable(activity, R.drawable.battery_76_100);
        }
        else{
            return ContextCompat.getDrawable(activity, R.drawable.battery_76_100_out_of_range);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The store is fetched before choosing a layout because the missing-key test needs it.
        keyManager = KeyStore.getInstance(getContext());
        // The serial selects the stored key for this page, and the same value is later handed to
        // the settings screen.
        String serialNumber = getArguments().getString("EXTRA_EVERYKEY_SERIAL_NUMBER");


        // A key removed since the page was made (e.g. a page restored after a rotation) gets the
        // empty page as well.
        if(serialNumber.equals("TEST_NO_KEY") || keyManager.findBySerialNumber(serialNumber) == null){
            rootView = inflater.inflate(R.layout.activity_empty_homepage, container, false);
        }
        else{
            rootView = inflater.inflate(R.layout.fragment_homepage_key, container, false);

            // Frozen/Unfrozen info layouts
            frozenInfoLayout = rootView.findViewById(R.id.frozen_info);
            unfrozenInfoLayout = rootView.findViewById(R.id.unfrozen_info);

            this.container = container;

            activity = getActivity();

            // The font is loaded from the app's assets and applied only to the settings button.
            Typeface regularType = Typeface.createFromAsset(activity.getAssets(), "fonts/OpenSans-Regular.ttf");

            key = keyManager.findBySerialNumber(serialNumber);

            settingsButton = rootView.findViewById(R.id.key_settings_button);
            settingsButton.setTypeface(regularType);

            keyNameText = rootView.findViewById(R.id.key_name);
            batteryText = rootView.findViewById(R.id.battery_text);
            batteryPercentLabel = rootView.findViewById(R.id.key_battery_pct_label);
            batteryIcon = rootView.findViewById(R.id.key_battery_icon);
            signalText = rootView.findViewById(R.id.signal_text);
            rangeLabel = rootView.findViewById(R.id.key_range_label);

            // isEnabled sets the initial range label before the first poll has run.
            Logger.debug(TAG, "key: " + key.getSerialNumber() + " is in range: " + key.isEnabled());

            if (key.isEnabled()) {
                rangeLabel.setText(R.string.homepage_user_status_in_range);
            } else {
                rangeLabel.setText(R.string.homepage_user_status_out_of_range);
            }
            // The status starts at its lowest value, so the first poll with a scan entry may set
            // the in-range label and the receivers may raise it.
            keyStatus = KeyStatus.OUT_OF_RANGE;

            // Thirty seconds without a scan entry marks the key out of range. At one poll every
            // 250 ms, that is about 120 polls.
            final int timeout = 30000;
            final int interval = 250;
            // Created on the thread that runs onCreateView, the UI thread, so the runnable can
            // update views directly.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                // Zero means never seen. The first poll with no entry therefore already exceeds
                // the timeout and shows out of range at once rather than after 30 s.
                long lastSeenTime = 0;

                @Override
                public void run() {
                    // The code reads the entry's value as the battery percent and its enabled flag
                    // as charging; null means no scan value for this key.
                    TimedValue batteryEntry = BleScanner.getInstance(
                            activity).getRangeEntry(key);

                    if (batteryEntry != null) {
                        lastSeenTime = (new Date()).getTime();

                        // Seeing the key restores the gray text colour that the timeout branch
                        // replaces with a lighter gray.
                        rangeLabel.setTextColor(ContextCompat.getColor(activity, R.color.ek_gray));
                        batteryPercentLabel.setTextColor(ContextCompat.getColor(activity, R.color.ek_gray));

                        // A resync or re-pair status stays until it is handled; only the plain status
                        // (OUT_OF_RANGE, which the timeout below checks) shows in range.
                        if (keyStatus.compareTo(KeyStatus.OUT_OF_RANGE) <= 0) {
                            // The label changes but the status stays OUT_OF_RANGE, which keeps the
                            // timeout branch below reachable.
                            rangeLabel.setText(R.string.homepage_user_status_in_range);
                            keyStatus = KeyStatus.OUT_OF_RANGE;
                        }

                        // The text shows the raw value even when the charging icon is chosen.
                        batteryPercentLabel.setText(batteryEntry.value + "%");

                        // The enabled flag selects the charging GIF instead of a percentage band.
                        if (batteryEntry.enabled) {
                            updateBatteryIcon(CHARGING_LEVEL,true);
                        } else {
                            updateBatteryIcon(batteryEntry.value,true);
                        }
                    } else if (keyStatus.compareTo(KeyStatus.OUT_OF_RANGE) <= 0) {
                        // Only reached while the status is OUT_OF_RANGE. For example, if the key
                        // was last seen at t=10000 ms, a poll at t=40001 ms finds a gap of 30001 >
                        // 30000 and switches to the stored level in lighter gray.
                        if ((new Date()).getTime() - lastSeenTime > timeout) {
                            rangeLabel.setTextColor(ContextCompat.getColor(activity, R.color.ek_slider_base_gray));
                            batteryPercentLabel.setTextColor(ContextCompat.getColor(activity, R.color.ek_slider_base_gray));

                            rangeLabel.setText(R.string.homepage_user_status_out_of_range);
                            keyStatus = KeyStatus.OUT_OF_RANGE;

                            // A stored level of -1 shows no percentage text, and updateBatteryIcon
                            // turns it into the unknown icon.
                            batteryPercentLabel.setText(key.getBatteryLevel() == -1 ? "" : key.getBatteryLevel() + "%");
                            updateBatteryIcon(key.getBatteryLevel(),false);
                        }
                    }

                    // Each run re-posts itself, so the loop continues until the detach listener
                    // clears the handler.
                    handler.postDelayed(this, interval);
                }
            });
            // The poll ends with the page's view, once it leaves the window.
            rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // A null token removes every pending callback and message on this handler,
                    // which ends the poll.
                    handler.removeCallbacksAndMessages(null);
                }
            });

            if(key != null) {
                Logger.debug(KeyHomepageFragment.class.getSimpleName(), key.getSerialNumber());
                keyNameText.setText(key.getName());

                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, EverykeySettings.class);
                        intent.putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", serialNumber);

                        // The settings screen learns about a pending action through a boolean
                        // extra; OUT_OF_RANGE and IN_RANGE add no flag.
                        if (keyStatus == KeyStatus.RE_PAIR_NEEDED) {
                            intent.putExtra("RE_PAIR_NEEDED", true);
                        } else if (keyStatus == KeyStatus.RESYNC_NEEDED) {
                            intent.putExtra("RESYNC_NEEDED", true);
                        }

                        activity.startActivity(intent);
                    }
                });
            }


            // Frozen info stuff--

            intentFilter = new IntentFilter();
            // freeze
            intentFilter.addAction("ACTION_FREEZE_KEY_RESPONSE");
            intentFilter.addAction("ACTION_THAW_KEY_RESPONSE");
            intentFilter.addAction("ACTION_KEY_STATUS_RESPONSE");

            // remove
            intentFilter.addAction("ACTION_REMOVE_KEY_RESPONSE");

            // Freeze, thaw and status replies change the layouts only when the serial matches this
            // key and the status is not negative. A missing status reads as -1.
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent.getAction().equals("ACTION_FREEZE_KEY_RESPONSE"))
                    {
                        int status = intent.getIntExtra("EXTRA_RESPONSE_STATUS", -1);
                        String serialNumber = intent.getStringExtra("EXTRA_EVERYKEY_SERIAL_NUMBER");
                        if (key.getSerialNumber().equals(serialNumber)) {
                            if (status > -1) {
                                unfrozenInfoLayout.setVisibility(View.GONE);
                                frozenInfoLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else if(intent.getAction().equals("ACTION_THAW_KEY_RESPONSE"))
                    {
                        int status = intent.getIntExtra("EXTRA_RESPONSE_STATUS", -1);
                        String serialNumber = intent.getStringExtra("EXTRA_EVERYKEY_SERIAL_NUMBER");
                        if (key.getSerialNumber().equals(serialNumber)) {
                            if (status > -1) {
                                unfrozenInfoLayout.setVisibility(View.VISIBLE);
                                frozenInfoLayout.setVisibility(View.GONE);
                            }
                        }
                    } else if (intent.getAction().equals("ACTION_KEY_STATUS_RESPONSE")) {
                        int status = intent.getIntExtra("EXTRA_RESPONSE_STATUS", -1);
                        String serialNumber = intent.getStringExtra("EXTRA_EVERYKEY_SERIAL_NUMBER");
                        if (key.getSerialNumber().equals(serialNumber)) {
                            if (status > -1) {
                                // Status 21 shows the unfrozen layout and 22 the frozen one; any
                                // other non-negative status leaves the layouts unchanged.
                                if (status == 21) {
                                    unfrozenInfoLayout.setVisibility(View.VISIBLE);
                                    frozenInfoLayout.setVisibility(View.GONE);
                                } else if (status == 22) {
                                    unfrozenInfoLayout.setVisibility(View.GONE);
                                    frozenInfoLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } else if (intent.getAction().equals("ACTION_REMOVE_KEY_RESPONSE")) {
                        intent.getIntExtra("EXTRA_RESPONSE_STATUS", -1);
                        String serialNumber = intent.getStringExtra("EXTRA_EVERYKEY_SERIAL_NUMBER");
                        key.getSerialNumber().equals(serialNumber);
                    }
                }
            };


            resyncReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String serialNumber = intent.getStringExtra("EXTRA_EVERYKEY_SERIAL_NUMBER");

                    if (key.getSerialNumber().equals(serialNumber)) {
                        // OUT_OF_RANGE and RE_PAIR_NEEDED both order below RESYNC_NEEDED, so a
                        // resync notice replaces either of them but not IN_RANGE.
                        if (keyStatus.compareTo(KeyStatus.RESYNC_NEEDED) < 0) {
                            rangeLabel.setText(R.string.homepage_user_status_resync_needed);
                            keyStatus = KeyStatus.RESYNC_NEEDED;
                        }
                    }
                }
            };

            repairReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String serialNumber = intent.getStringExtra("EXTRA_EVERYKEY_SERIAL_NUMBER");

                    if (key.getSerialNumber().equals(serialNumber)) {
                        // Only OUT_OF_RANGE orders below RE_PAIR_NEEDED, so a re-pair notice does
                        // not replace a pending resync.
                        if (keyStatus.compareTo(KeyStatus.RE_PAIR_NEEDED) < 0) {
                            rangeLabel.setText(R.string.homepage_user_status_repair_needed);
                            keyStatus = KeyStatus.RE_PAIR_NEEDED;
                        }
                    }
                }
            };


            keyNameReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    int status = intent.getIntExtra("EXTRA_RESPONSE_STATUS", -1);
                    // Answers the GetKeyNameRequest sent in onResume. A failed reply, with a
                    // negative or missing status, changes nothing.
                    if (status >= 0) {
                        String serialNumber = intent.getStringExtra("EXTRA_EVERYKEY_SERIAL_NUMBER");
                        // On a match, both the stored key object and the label take the new name,
                        // so a later onResume shows it as well.
                        if (serialNumber != null && serialNumber.equals(key.getSerialNumber())) {
                            final String keyName = intent.getStringExtra("EXTRA_EVERYKEY_NAME");
                            key.setName(keyName);
                            keyNameText.setText(keyName);
                        }
                    }
                }
            };

        }

        return rootView;
    }


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (key == null) {
            // The empty page has no key, layouts or receivers.
            return;
        }
        if (this.keyNameText != null) {
            this.keyNameText.setText(key.getName());
        }

        // A stored status of -1 shows the frozen layout before any freeze or thaw reply arrives;
        // any other value shows the unfrozen one.
        if(key.getStatus() == -1) {
            frozenInfoLayout.setVisibility(View.VISIBLE);
            unfrozenInfoLayout.setVisibility(View.GONE);
        } else {
            frozenInfoLayout.setVisibility(View.GONE);
            unfrozenInfoLayout.setVisibility(View.VISIBLE);
        }

        // The reply arrives as ACTION_GET_KEY_NAME_RESPONSE at keyNameReceiver, which is
        // registered just below. A reply broadcast while the page is paused is not received.
        GetKeyNameRequest req = new GetKeyNameRequest(key.getSerialNumber());
        RESTAPIService.send(rootView.getContext(), req);

        // Registering here and unregistering in onPause means the receivers act only while the
        // page is resumed and are never registered twice.
        LocalBroadcastManager.getInstance(activity).registerReceiver(resyncReceiver, new IntentFilter("ACTION_RESYNCHRONIZATION_NEEDED"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(repairReceiver, new IntentFilter("ACTION_REPAIR_NEEDED"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(keyNameReceiver, new IntentFilter("ACTION_GET_KEY_NAME_RESPONSE"));
        // statusReceiver listens on the shared filter of freeze, thaw, status and remove replies
        // built in onCreateView.
        LocalBroadcastManager.getInstance(activity).registerReceiver(statusReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (key == null) {
            return;
        }
        // Unregisters the same four receivers that onResume registered. The null-key return above
        // keeps the empty page from unregistering receivers it never registered.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(resyncReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(repairReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(keyNameReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(statusReceiver);
    }



}
