/*
 * Drives the pairing of a key fob over Bluetooth LE and shows its progress. A GATT callback,
 * InitialPairingCallback or OtaUpdater chosen by the pairing mode, reports steps to a
 * ProgressListener, which advances the progress bar and switches the blinking fob image. On
 * failure the listener either restarts Bluetooth and relaunches this screen or returns to the
 * pairing instructions. In the initial-pairing mode a BLE scan watches the device's advertised
 * status flags to connect or reconnect at the right moment. Back asks for confirmation in
 * CancelConfirmActivity and, if confirmed, broadcasts a cancel, stops the scan and closes the GATT
 * link.
 */
package com.obvevio.android.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.activities.base.FeedbackBannerActivity;
import com.obvevio.android.activities.util.DeviceReceiverUtil;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.services.ble.InitialPairingCallback;
import com.obvevio.android.services.ble.OtaUpdater;
import com.obvevio.android.services.ble2.BlePacketParser;
import com.obvevio.android.services.progress.ProgressListener;

import java.util.HashMap;
import java.util.UUID;

public class PairingConfirmationActivity extends FeedbackBannerActivity {
    private ProgressBar progressBar;
    private ImageView fobView;


    private Handler handler;
    /**
     * Phase toggle shared by both blinkers; each run flips it, so switching blinkers continues
     * from the current phase instead of restarting.
     */
    private boolean bRedLoop;


    /**
     * Set by connectGatt in onCreate or, for a screen opened with FROM_OTA, by the scan once the
     * device advertises flag 28; the flag-44 branch reconnects this same link.
     */
    private BluetoothGatt gatt;
    private BluetoothAdapter.LeScanCallback scanCallback;
    private BluetoothDevice device;
    private User user;
    /**
     * 28 selects initial pairing with a scan and 44 the OTA updater; any other value connects
     * nothing.
     */
    private int pairingMode;
    private String keyName;
    /**
     * True while a screen opened after OTA waits for the device to advertise flag 28; cleared once
     * that connection starts, so it happens only once.
     */
    boolean fromOta;


    /**
     * Listener and scan callbacks may run off the UI thread, so the bar update is posted to it.
     */
    private void updateProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
            }
        });
    }

    /**
     * userId travels as a string and is turned back into a user with findByIdString; the
     * BluetoothDevice is Parcelable and passed whole.
     */
    public static void start(Context context, UUID userId, BluetoothDevice device, String keyName, int pairingMode) {
        Intent pairingIntent = new Intent(context, PairingConfirmationActivity.class);
        pairingIntent.putExtra("EXTRA_USER_ID", userId.toString());
        pairingIntent.putExtra("EXTRA_DEVICE", device);
        pairingIntent.putExtra("EXTRA_KEY_NAME", keyName);
        pairingIntent.putExtra("EXTRA_PAIRING_MODE", pairingMode);

        context.startActivity(pairingIntent);
    }

    /**
     * Alternates the red and blue images every 500 ms and reposts itself until removed from
     * handler, so one red-blue cycle takes a second.
     */
    private final Runnable redBlinker = new Runnable() {
        @Override
        public void run() {
            if (bRedLoop) {
                fobView.setImageDrawable(ContextCompat.getDrawable(PairingConfirmationActivity.this, R.drawable.key_static_red));
                bRedLoop = false;
            } else {
                fobView.setImageDrawable(ContextCompat.getDrawable(PairingConfirmationActivity.this, R.drawable.key_static_blue));
                bRedLoop = true;
            }
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Same pattern as redBlinker but alternating no image with blue every 250 ms, a faster blink
     * used during key generation and while waiting after OTA.
     */
    private final Runnable blueBlinker = new Runnable() {
        @Override
        public void run() {
            if (bRedLoop) {
                fobView.setImageDrawable(ContextCompat.getDrawable(PairingConfirmationActivity.this, R.drawable.key_static_none));
                bRedLoop = false;
            } else {
                fobView.setImageDrawable(ContextCompat.getDrawable(PairingConfirmationActivity.this, R.drawable.key_static_blue));
                bRedLoop = true;
            }
            handler.postDelayed(this, 250);
        }
    };

    /**
     * key_pairing clears both blinkers before starting red, so only red runs; key_gen clears only
     * red before posting blue, and any other flag changes nothing.
     */
    private void updateBlinking(String flag){
        if(flag.equals("key_pairing")){
            handler.removeCallbacks(blueBlinker);
            handler.removeCallbacks(redBlinker);
            handler.post(redBlinker);
        }else if(flag.equals("key_gen")){
            handler.removeCallbacks(redBlinker);
            handler.post(blueBlinker);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pairing_confirmation;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 is the request code used by onBackPressed; any result other than RESULT_CONFIRMED
        // leaves pairing running.
        if (requestCode == 111) {
            if (resultCode == CancelConfirmActivity.RESULT_CONFIRMED) {
                // go back: stop the scan and drop the link, so no later advert or step pairs the key
                LocalBroadcastManager.getInstance(PairingConfirmationActivity.this).sendBroadcast(Intents.createCancelIntent());
                if (scanCallback != null) {
                    android.bluetooth.BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
                }
                if (gatt != null) {
                    gatt.close();
                }
                // The key manager opens only after the scan and link are torn down.
                Intent intent = new Intent(this, KeyManagerActivity.class);
                this.startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly; the answer comes back through onActivityResult under
        // request code 111.
        Intent intent = new Intent(this, CancelConfirmActivity.class);
        startActivityForResult(intent, 111);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent pairingIntent = getIntent();
        String userId = pairingIntent.getStringExtra("EXTRA_USER_ID");
        device = pairingIntent.getParcelableExtra("EXTRA_DEVICE");
        keyName = pairingIntent.getStringExtra("EXTRA_KEY_NAME");
        // A missing mode defaults to 28, the initial-pairing path.
        pairingMode = pairingIntent.getIntExtra("EXTRA_PAIRING_MODE", 28);

        progressBar = findViewById(R.id.pairing_progress);

        fromOta = getIntent().getBooleanExtra("FROM_OTA", false);

        bRedLoop = true;
        fobView = findViewById(R.id.fob_view);
        handler = new Handler();

        // After an OTA update the fob blinks blue at once while the scan waits; otherwise red-blue
        // blinking starts after half a second while the connection is made.
        if (fromOta)
            handler.post(blueBlinker);
        else
            handler.postDelayed(redBlinker, 500);

        // Counts relaunches of this screen by the retry path in onError; a first launch has no
        // extra and reads 0.
        final int reconnectAttempts = pairingIntent.getIntExtra("EXTRA_RECONNECT_ATTEMPTS", 0);

        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(int state, int status) {
                // Maps pairing states to progress: -1 gives 10, -2 gives 20, and 0 through 6 give
                // 30 to 90 in steps of 10, so state 4 shows 70. Unknown states leave the bar
                // unchanged.
                switch (state) {
                    case -1:
                        updateProgress(10);
                        break;
                    case -2:
                        updateProgress(20);
                        break;
                    case 0:
                        updateProgress(30);
                        break;
                    case 1:
                        updateProgress(40);
                        break;
                    case 2:
                        updateProgress(50);
                        break;
                    case 3: // key generation: blink blue
                        updateBlinking("key_gen");
                        updateProgress(60);
                        break;
                    case 4:
                        updateProgress(70);
                        break;
                    case 5:
                        updateProgress(80);
                        break;
                    case 6:
                        updateProgress(90);
                        break;
                    default:
                        // Do nothing
                        break;
                }
            }

            // Status picks the banner and, after two seconds, the next screen: 1 to 6 mean GATT
            // failure, 7 pairing failure, 8 a key paired to a different account, and 9 retry. Any
            // other status shows no banner but still returns to the instructions.
            @Override
            public void onError(int state, int status) {
                // this attempt is over: its scan must not reconnect the key on a later advert
                android.bluetooth.BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
                // early failures are retried after restarting Bluetooth, up to three times
                if (state < 3 && status != 8 && reconnectAttempts < 3) {
                    // Example: a status 3 failure in state 1 on a first launch (0 attempts)
                    // becomes status 9. Once the screen has been relaunched with 3 attempts, the
                    // same failure goes to the instructions instead. Status 8 is never turned into
                    // a retry. Bluetooth is switched off here and back on in the delayed step.
                    status = 9;
                    android.bluetooth.BluetoothAdapter.getDefaultAdapter().disable();
                }
                // A final copy is needed for the inner runnables, since status was reassigned.
                final int finalStatus = status;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (finalStatus) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                showFeedbackRes(R.string.pairing_searching_gatt_failure, -1);
                                break;
                            case 8:
                                showFeedbackRes(R.string.error_pair_diff_acct, -1);
                                break;
                            case 7:
                                showFeedbackRes(R.string.pairing_searching_pairing_fail_error, -1);
                                break;
                            case 9:
                                showFeedbackRes(R.string.pairing_searching_pairing_retry, -1);
                                break;
                        }
                        // This local Handler shadows the field; its two-second delay leaves the
                        // banner on screen before the next screen starts.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.removeCallbacks(this);
                                // retry pairing, or go back to pairing instructions
                                if (finalStatus == 9) {
                                    android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
                                    // The launching intent is reused, so user, device, key name
                                    // and mode carry over with only the attempt count raised.
                                    pairingIntent.removeExtra("EXTRA_RECONNECT_ATTEMPTS");
                                    pairingIntent.putExtra("EXTRA_RECONNECT_ATTEMPTS", reconnectAttempts + 1);
                                    startActivity(pairingIntent);
                                } else {
                                    Intent instructionsIntent = new Intent(PairingConfirmationActivity.this, PairingInstructionsActivity.class);
                                    // All extras of this screen, such as the user id and device,
                                    // are copied to the instructions screen together with the
                                    // different-account flag.
                                    instructionsIntent.putExtras(getIntent());
                                    instructionsIntent.putExtra("EXTRA_PAIRED_DIFFERENT_ACCOUNT", finalStatus == 8);
                                    startActivity(instructionsIntent);
                                }
                            }
                        }, 2000);
                    }
                });
            }

            @Override
            public void onVerified() {
                // Entries are fetched for the paired user with an empty callback, so the password
                // change screen opens without waiting for them.
                EntryStore.getInstance(PairingConfirmationActivity.this).fetchEntries(user, success -> {
                });
                Intent intent = new Intent(PairingConfirmationActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
            }
        };

        UserStore userStore = UserStore.getInstance(this);
        KeyStore keyStore = KeyStore.getInstance(this);
        // Looked up once here and used by every GATT callback and by onVerified.
        user = userStore.findByIdString(userId);

        // Mode 28 pairs with InitialPairingCallback plus an advert scan; mode 44 connects only an
        // OtaUpdater and starts no scan.
        if (pairingMode == 28) {
            if (!fromOta) {
                // With fromOta set, the connection is left to the scan below, which waits for flag
                // 28.
                gatt = device.connectGatt(this, false, new InitialPairingCallback(this, user, LockManager.getInstance(this).getLockId(), keyStore, progressListener));
            }

            scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                    // Scan records are parsed into packets keyed by type, and only the packet
                    // under key -1 is read; its flags byte drives both branches. Adverts from
                    // other devices are ignored because both branches compare against device.
                    HashMap<Byte, BlePacketParser.Packet> packetHashMap = BlePacketParser.parse(scanRecord);
                    if (packetHashMap != null && packetHashMap.get((byte) -1) != null) {
                        byte statusFlags = packetHashMap.get((byte) -1).getFlags();
                        if (fromOta && bluetoothDevice.equals(device) && statusFlags == 28) {
                            updateBlinking("key_pairing");
                            gatt = bluetoothDevice.connectGatt(PairingConfirmationActivity.this, false, new InitialPairingCallback(PairingConfirmationActivity.this, user, LockManager.getInstance(PairingConfirmationActivity.this).getLockId(), keyStore, progressListener));
                            // Clearing fromOta stops a repeated flag-28 advert from opening a
                            // second connection.
                            fromOta = false;
                        }
                        if (bluetoothDevice.equals(device) && statusFlags == 44) {
                            updateProgress(70);
                            updateBlinking("key_pairing");

                            // Flag 44 reconnects the existing GATT link, so gatt must already be
                            // set by onCreate or by the flag-28 branch; the scan then stops, as it
                            // has nothing more to wait for.
                            gatt.connect();
                            android.bluetooth.BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
                        }
                    }
                }
            };
            // The scan runs in mode 28 whether or not the screen came from OTA.
            android.bluetooth.BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);


        } else if (pairingMode == 44) {
            // Use ota updater
            gatt = device.connectGatt(this, false, new OtaUpdater(this, user, LockManager.getInstance(this).getLockId(), keyStore, progressListener));
        }

        TextView keyNameLabel = findViewById(R.id.key_name_label);
        keyNameLabel.setText(keyName);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pairing_confirmation, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the scan of a pairing that never saw its flag-44 advert, and the blink, end with the screen
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
        // Removing all pending runnables stops both blinkers, which otherwise keep reposting
        // themselves after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the device receivers are registered here; unlike the login screens, this one has no
        // connection-error receiver.
        DeviceReceiverUtil.registerReceivers(this);
    }


    public static class Intents {
        /**
         * The cancel intent carries only its action string and is sent through
         * LocalBroadcastManager in onActivityResult.
         */
        protected static Intent createCancelIntent() {
            return new Intent("CANCEL_PAIRING_ACTION");
        }

    }
}
