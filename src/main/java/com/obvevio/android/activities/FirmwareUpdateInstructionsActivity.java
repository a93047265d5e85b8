/*
 * Shows the firmware version offered for one key and, when it differs from the key's stored
 * version, lets the user fetch it. onCreate looks up the key by the serial number in the intent
 * and sets updateAvailable. The serial receiver enables the update button when that key is
 * reported found and an update is available. Pressing the button sends a FirmwareUpdateGetRequest
 * through RESTAPIService, and the response receiver either hands the downloaded firmware to
 * FirmwareUpdateActivity or shows a failure banner. Both receivers are registered in onResume and
 * unregistered in onPause, so they get broadcasts only while the screen is in the foreground.
 */
package com.obvevio.android.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.activities.base.FeedbackBannerActivity;
import com.obvevio.android.api.FirmwareUpdateGetRequest;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.RESTAPIService;

public class FirmwareUpdateInstructionsActivity extends FeedbackBannerActivity {

    private TextView firmwareVersionTitle;
    private TextView updateInstructions;
    private Button updateNowButton;
    private Button cancelButton;

    /**
     * Prefixes the name with the class's simple name, giving
     * FirmwareUpdateInstructionsActivity#FIRMWARE_VERSION.
     */
    public static final String FIRMWARE_VERSION_KEY = FirmwareUpdateInstructionsActivity.class.getSimpleName() + "#FIRMWARE_VERSION";

    /**
     * True only when the key was found and its stored version differs from the offered one; the
     * serial receiver reads it before enabling the button.
     */
    private boolean updateAvailable;

    private BroadcastReceiver serialReceiver;
    private BroadcastReceiver responseReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_firmware_update_instructions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Typeface openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        updateInstructions = findViewById(R.id.update_instructions);
        firmwareVersionTitle = findViewById(R.id.firmware_version_title);

        Intent intent = getIntent();
        final String keySerialNumber = intent.getStringExtra("EXTRA_EVERYKEY_SERIAL_NUMBER");
        // 0 when the extra is missing; a 0 version keeps the layout's default instruction text
        // below.
        final int firmwareVersion = intent.getIntExtra("EXTRA_FIRMWARE_VERSION", 0);

        Key key = keyManager.findBySerialNumber(keySerialNumber);
        String firmwareVersionTitleFormat = getString(R.string.firmware_update_instructions_firmware_version_title_format);
        String firmwareVersionTitle = String.format(firmwareVersionTitleFormat, firmwareVersion);
        this.firmwareVersionTitle.setText(firmwareVersionTitle);
        // Any difference counts, not only a newer version: offered 5 against stored 7 still sets
        // updateAvailable. A missing key or equal versions replace the version title with the
        // up-to-date text.
        if (key != null && firmwareVersion != key.getFirmwareVersion()) {
            updateAvailable = true;
        } else {
            this.firmwareVersionTitle.setText(R.string.firmware_update_instructions_up_to_date_instructions);
            updateAvailable = false;
        }

        updateNowButton = findViewById(R.id.update_now_button);
        updateNowButton.setTypeface(openSansRegular);
        updateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only sends the request; the screen moves on when responseReceiver
                // gets a status of 0.
                RESTAPIService.send(FirmwareUpdateInstructionsActivity.this,
                        new FirmwareUpdateGetRequest(firmwareVersion));
            }
        });

        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setTypeface(openSansRegular);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirmwareUpdateInstructionsActivity.this.finish();
            }
        });

        // Only a nonzero offered version swaps in the update instructions.
        if (firmwareVersion != 0) {
            updateInstructions.setText(R.string.firmware_update_instructions_update_instructions);
        }

        serialReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String serialNumber = intent.getStringExtra("EXTRA_EVERYKEY_SERIAL_NUMBER");
                // Only the key this screen was opened for can enable the button, and only when
                // updateAvailable is set; nothing here disables it again.
                if (serialNumber.equals(keySerialNumber)) {
                    if (updateAvailable) {
                        updateNowButton.setEnabled(true);
                    }
                }
            }
        };

        responseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing status reads as -1 and counts as failure; only 0 counts as success.
                int responseStatus = intent.getIntExtra("EXTRA_RESPONSE_STATUS", -1);
                if (responseStatus == 0) {
                    intent.getIntExtra("EXTRA_FIRMWARE_VERSION", 0);
                    byte[] firmwareData = intent.getByteArrayExtra("EXTRA_FIRMWARE_DATA");
                    byte[] firmwareChecksum = intent.getByteArrayExtra("EXTRA_FIRMWARE_CHECKSUM");
                    boolean isEncrypted = intent.getBooleanExtra("EXTRA_FIRMWARE_IS_ENCRYPTED", false);

                    // Passes the key's device, name and owner, plus the downloaded firmware, on to
                    // the update screen.
                    FirmwareUpdateActivity.start(FirmwareUpdateInstructionsActivity.this,
                            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(key.getHardwareAddress()), key.getName(),
                            firmwareData, firmwareChecksum, isEncrypted, key.getOwner().getId().toString());

                } else {
                    showFeedbackRes(R.string.firmware_update_instructions_get_fail, -1);
                    // The log line names the version that was requested.
                    Logger.debug(FirmwareUpdateInstructionsActivity.class.getSimpleName(), "error getting update version: " + firmwareVersion);
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serialReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here pairs with the unregistering in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(serialReceiver, new IntentFilter("ACTION_EVERYKEY_FOUND"));
        LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, new IntentFilter("ACTION_FIRMWARE_UPDATE_GET_RESPONSE"));
    }
}
