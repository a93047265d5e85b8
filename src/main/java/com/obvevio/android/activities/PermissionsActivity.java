package com.obvevio.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.AdminReceiver;

/**
 * Lets the user turn on what the app needs: Bluetooth, the location permission that BLE scans
 * need, and the device admin. With a support extra false it only says that the device is not
 * supported. Every resume checks again; once nothing is missing it finishes (FINISH_WHEN_DONE) or
 * opens the first screen as LauncherActivity does.
 */
public class PermissionsActivity extends Activity {

    private static final String TAG = PermissionsActivity.class.getSimpleName();

    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private static final int REQUEST_LOCATION_PERMISSION = 2;
    private static final int REQUEST_DEVICE_ADMIN = 3;

    private TextView messageText;
    private Button bluetoothButton;
    private Button locationButton;
    private Button adminButton;

    private boolean supported;
    private boolean finishWhenDone;

    public static boolean needsSetup(Context context) {
        // True while any of the three is missing. A device without a Bluetooth adapter always
        // needs setup.
        return !isBluetoothEnabled() || !hasLocationPermission(context) || !isAdminActive(context);
    }

    private static boolean isBluetoothEnabled() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device that has no Bluetooth.
        return adapter != null && adapter.isEnabled();
    }

    private static boolean hasLocationPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isAdminActive(Context context) {
        final DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Checks the same AdminReceiver component that requestDeviceAdmin asks the user to
        // activate.
        return dpm != null && dpm.isAdminActive(new ComponentName(context, AdminReceiver.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        final Intent intent = getIntent();
        // Both extras default to true, so an intent without them counts as supported.
        supported = intent.getBooleanExtra("IS_BLUETOOTH_SUPPORT_EXTRA", true)
                && intent.getBooleanExtra("IS_BLE_SUPPORT_EXTRA", true);
        finishWhenDone = intent.getBooleanExtra("FINISH_WHEN_DONE", false);

        messageText = findViewById(R.id.permissions_message);
        bluetoothButton = findViewById(R.id.permissions_bluetooth_button);
        locationButton = findViewById(R.id.permissions_location_button);
        adminButton = findViewById(R.id.permissions_admin_button);

        bluetoothButton.setOnClickListener(view -> requestBluetooth());
        locationButton.setOnClickListener(view -> requestLocationPermission());
        adminButton.setOnClickListener(view -> requestDeviceAdmin());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results of the Bluetooth and device admin requests are picked up here, because this runs
        // again when those screens close.
        checkSetup();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Checks again at once for the location result instead of waiting for the next resume.
            checkSetup();
        }
    }

    private void requestBluetooth() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }

    private void requestLocationPermission() {
        requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }

    private void requestDeviceAdmin() {
        final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AdminReceiver.class));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.permissions_admin_explanation));
        startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
    }

    /**
     * Shows what is still missing, or moves on once nothing is.
     */
    private void checkSetup() {
        // onSetupComplete calls finish. A resume or permission result that arrives after that must
        // not start the next screen a second time.
        if (isFinishing()) {
            return;
        }

        // An unsupported device stops here with every button hidden, whatever is missing.
        if (!supported) {
            messageText.setText(R.string.permissions_not_supported);
            bluetoothButton.setVisibility(View.GONE);
            locationButton.setVisibility(View.GONE);
            adminButton.setVisibility(View.GONE);
            return;
        }

        if (!needsSetup(this)) {
            onSetupComplete();
            return;
        }

        messageText.setText(R.string.permissions_missing);
        // Only the items that are still missing keep a visible button.
        bluetoothButton.setVisibility(isBluetoothEnabled() ? View.GONE : View.VISIBLE);
        locationButton.setVisibility(hasLocationPermission(this) ? View.GONE : View.VISIBLE);
        adminButton.setVisibility(isAdminActive(this) ? View.GONE : View.VISIBLE);
    }

    private void onSetupComplete() {
        Logger.debug(TAG, "setup complete, finishWhenDone: " + finishWhenDone);
        if (!finishWhenDone) {
            final String savedPassword = LockManager.getInstance(this).getDevicePassword();
            // Same route as LauncherActivity: no keys open login, keys without a device password
            // ask for one, keys with one open the key manager.
            final Class<?> next;
            if (KeyStore.getInstance(this).size() == 0) {
                next = LoginActivity.class;
            } else if (savedPassword == null || savedPassword.isEmpty()) {
                next = ChangePasswordActivity.class;
            } else {
                next = KeyManagerActivity.class;
            }
            startActivity(new Intent(this, next));
        }
        // Finishes in both cases, so back from the next screen does not land here.
        finish();
    }
}
