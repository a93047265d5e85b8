/*
 * Runs an over-the-air firmware transfer to one fob while showing its progress. onCreate reads the
 * device, firmware, checksum and encryption flag from the launching intent and starts a low-energy
 * scan. On an advert from that device whose parsed packet map holds an entry under key -1, it
 * opens a GATT link, handing an OtaGattCallback the firmware and a progress listener. The
 * listener's callbacks move onto the UI thread to advance the bar, or to show a success or failure
 * banner and, two seconds later, open pairing confirmation or the key manager. A blink task flips
 * the fob image every 500 ms until onDestroy removes it, and cancelling goes through a
 * confirmation screen.
 */
package com.obvevio.android.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.activities.base.FeedbackBannerActivity;
import com.obvevio.android.services.ble.OtaGattCallback;
import com.obvevio.android.services.progress.ProgressListener;
import com.obvevio.android.services.ble2.BlePacketParser;

import java.util.HashMap;

public class FirmwareUpdateActivity extends FeedbackBannerActivity {
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver eventReceiver;

    private Handler handler;
    private boolean fobRedState; // true when the next blink shows the red fob

    private Button nextButton;
    private Button cancelButton;

    private ImageView fobView;
    ProgressBar progressBar;

    /**
     * Kept in a field so the cancel path and onDestroy can stop the same scan that onCreate
     * started.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * Null until the scan sees the target device; the cancel path closes it only when it was set.
     */
    private BluetoothGatt gatt;

    /**
     * Packs the device, key name, firmware bytes, checksum, encryption flag and user id under the
     * extra names onCreate and the pairing hand-off read back, and starts the screen.
     */
    public static void start(Context context, BluetoothDevice device, String keyName, byte[] firmwareData, byte[] firmwareChecksum, boolean isEncrypted, String userId) {
        Intent intent = new Intent(context, FirmwareUpdateActivity.class);
        intent.putExtra("EXTRA_DEVICE", device);
        intent.putExtra("EXTRA_KEY_NAME", keyName);
        intent.putExtra("EXTRA_FIRMWARE", firmwareData);
        intent.putExtra("EXTRA_CHECKSUM", firmwareChecksum);
        intent.putExtra("EXTRA_IS_ENCRYPTED", isEncrypted);
        intent.putExtra("EXTRA_USER_ID", userId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_firmware_update;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 is the request code the cancel button uses for CancelConfirmActivity; any other
        // request code or result leaves the transfer running.
        if (requestCode == 111) {
            if (resultCode == CancelConfirmActivity.RESULT_CONFIRMED) {
                // The scan is stopped and the link closed before leaving, so the transfer ends
                // while this screen is being replaced.
                LocalBroadcastManager.getInstance(this).sendBroadcast(OtaCancel.createCancelIntent());
                if (scanCallback != null) {
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
                }
                if (gatt != null) {
                    gatt.close();
                }
                // The key manager is started on top, and this screen is not finished here.
                Intent keyManagerIntent = new Intent(this, KeyManagerActivity.class);
                startActivity(keyManagerIntent);
            }
        }
    }

    /**
     * Builds the CANCEL_OTA_ACTION intent; onActivityResult sends it through
     * LocalBroadcastManager, so it reaches only receivers registered inside this app.
     */
    public static class OtaCancel {
        protected static Intent createCancelIntent() {
            return new Intent("CANCEL_OTA_ACTION");
        }
    }

    /**
     * Alternates the fob between red and blue and reposts itself every 500 ms until onDestroy
     * removes it; with fobRedState starting true, the run at 500 ms shows red, the one at 1000 ms
     * blue, and so on.
     */
    private final Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            if (fobRedState) {
                fobView.setImageDrawable(ContextCompat.getDrawable(FirmwareUpdateActivity.this, R.drawable.key_static_red));
                fobRedState = false;
            } else {
                fobView.setImageDrawable(ContextCompat.getDrawable(FirmwareUpdateActivity.this, R.drawable.key_static_blue));
                fobRedState = true;
            }
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Typeface openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        Intent intent = getIntent();
        final BluetoothDevice device = intent.getParcelableExtra("EXTRA_DEVICE");
        String name = intent.getStringExtra("EXTRA_KEY_NAME");
        final byte[] firmware = intent.getByteArrayExtra("EXTRA_FIRMWARE");
        final byte[] checksum = intent.getByteArrayExtra("EXTRA_CHECKSUM");
        final boolean isEncrypted = intent.getBooleanExtra("EXTRA_IS_ENCRYPTED", false);

        // Receives transfer events from OtaGattCallback; each callback posts its work to the UI
        // thread because views may only be touched there.
        final ProgressListener progressListener = new ProgressListener() {
            // Created while onCreate runs on the main thread, so the delayed navigation posted
            // through it also runs there.
            android.os.Handler mainHandler = new android.os.Handler();

            @Override
            public void onProgress(int type, final int progress) {
                // Only type 0 moves the bar; other progress types are ignored, and setProgress
                // keeps the value within the bar's range.
                if (type == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });
                }
            }

            @Override
            public void onVerified() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFeedbackRes(R.string.firmware_update_success_msg, 1);

                        // The two-second delay leaves the success banner visible before the next
                        // screen opens.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(FirmwareUpdateActivity.this, PairingConfirmationActivity.class);
                                // Copies every extra of the launching intent, firmware bytes and
                                // user id included, so the pairing screen gets the same device and
                                // key name, with FROM_OTA marking the source.
                                intent.putExtras(getIntent());
                                intent.putExtra("FROM_OTA", true);
                                startActivity(intent);
                            }
                        }, 2000);
                    }
                });
            }

            @Override
            public void onError(int type, int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every error type and code lead to the same failure banner and, two
                        // seconds later, to the key manager.
                        showFeedbackRes(R.string.firmware_update_fail_msg, -1);

                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(FirmwareUpdateActivity.this, KeyManagerActivity.class);
                                startActivity(i);
                            }
                        }, 2000);
                    }
                });
            }
        };

        // set specific key name for this fob
        TextView keyName = findViewById(R.id.key_name_label);
        keyName.setText(name);

        // setup blinking blue/red fob
        fobRedState = true;
        fobView = findViewById(R.id.fob_view);
        handler = new Handler();
        // The first blink fires 500 ms after creation.
        handler.postDelayed(blinkTask, 500);

        nextButton = findViewById(R.id.firmware_update_continue_button);
        nextButton.setTypeface(openSansRegular);

        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setTypeface(openSansRegular);

        progressBar = findViewById(R.id.update_progressBar);

        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                // Adverts that fail to parse, lack the packet under key -1 or come from another
                // device are skipped.
                HashMap<Byte, BlePacketParser.Packet> packetMap = BlePacketParser.parse(scanRecord);
                if (packetMap != null) {
                    BlePacketParser.Packet packet = packetMap.get((byte) -1);
                    if (packet != null) {
                        // BluetoothDevice equality compares hardware addresses, so the scan's
                        // object matches the one passed in the intent.
                        if (bluetoothDevice.equals(device)) {
                            // autoConnect false asks for a direct connection now; stopping the
                            // scan right after keeps further adverts from opening another link.
                            gatt = bluetoothDevice.connectGatt(FirmwareUpdateActivity.this, false, new OtaGattCallback(
                                                        firmware, checksum, isEncrypted,
                                                        progressListener));
                            BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
                        }
                    }
                }
            }
        };
        // The scan starts as soon as the screen is created; the transfer begins only from this
        // callback.
        BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cancelConfirmIntent = new Intent(FirmwareUpdateActivity.this, CancelConfirmActivity.class);
                // The confirmation screen's answer comes back to onActivityResult under request
                // code 111.
                startActivityForResult(cancelConfirmIntent, 111);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_firmware_upadte, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A screen gone before its fob was seen stops the scan, so no later advert starts a
        // transfer, and the blink stops reposting.
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
        handler.removeCallbacks(blinkTask);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
