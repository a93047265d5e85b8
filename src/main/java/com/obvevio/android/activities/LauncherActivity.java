/*
 * Splash screen that sets up app services and then picks the first real screen. onCreate registers
 * a security provider and creates the keystore manager, logging rather than failing if that
 * throws. Each onResume starts file logging, scans installed packages and, after 500 ms, runs the
 * storage migration. The migration's callback schedules jobs and chooses the next activity from
 * Bluetooth support, permission setup, the saved device password and whether any key is stored.
 */
package com.obvevio.android.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.obvevio.android.R;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.specialreceivers.BootReceiver;
import com.obvevio.android.utils.hash.HashDatabase;
import com.obvevio.android.utils.migration.MigrationManager;
import com.obvevio.android.utils.securestorage.KeystoreManager;

public class LauncherActivity extends Activity {

  private static final String TAG = LauncherActivity.class.getSimpleName();

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_launch_splash);

    // Register the bundled security provider.
    java.security.Security.addProvider(
      new org.bouncycastle.jce.provider.BouncyCastleProvider()
    );

    try {
      KeystoreManager.getInstance(this);
    } catch (final Exception e) {
      Logger.errorWithThrowable(TAG, "Error creating key manager.", e);
    }
  }

  /**
   * Runs the storage migration and continues in onMigrationComplete.
   */
  private void runMigrations() {
    final MigrationManager mm = MigrationManager.getInstance(this);
    waitForMigration(mm);
  }

  private void waitForMigration(final MigrationManager mm) {
    // onMigrationComplete runs whatever the result; success is only logged.
    mm.runStorageMigration(result -> onMigrationComplete(result));
  }

  /**
   * Called after the migration completes and performs final
   * initialization.
   */
  private void onMigrationComplete(final boolean success) {
    Logger.debug(TAG, "storage migration manager complete: " + success);
    BootReceiver.scheduleJobs(this);
    Intent intent;
    final boolean isBtSupported = BluetoothAdapter.getDefaultAdapter() != null;
    final PackageManager pm = getPackageManager();
    final boolean isBLESupported = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    // Without Bluetooth, or without low-energy support, the permissions screen opens with flags
    // saying which is missing.
    if (isBtSupported) {
      if (isBLESupported) {
        if (PermissionsActivity.needsSetup(this)) {
          intent = new Intent(this, PermissionsActivity.class);
        } else {
          final String savedPassword = LockManager.getInstance(this).getDevicePassword();
          // && binds tighter than ||, so this branch runs when a nonempty password is saved or no
          // keys are stored: keys lead to the key manager, no keys to login. Keys without a saved
          // password lead to ChangePasswordActivity.
          if (savedPassword != null && !"".equals(savedPassword) || KeyStore.getInstance(this).getAll().size() <= 0) {
            if (KeyStore.getInstance(this).getAll().size() > 0) {
              intent = new Intent(this, KeyManagerActivity.class);
            } else {
              intent = new Intent(this, LoginActivity.class);
            }
          } else {
            intent = new Intent(this, ChangePasswordActivity.class);
          }
        }
      } else {
        intent = new Intent(this, PermissionsActivity.class);
        intent.putExtra("IS_BLUETOOTH_SUPPORT_EXTRA", true);
        intent.putExtra("IS_BLE_SUPPORT_EXTRA", false);
      }
    } else {
      intent = new Intent(this, PermissionsActivity.class);
      intent.putExtra("IS_BLUETOOTH_SUPPORT_EXTRA", false);
      intent.putExtra("IS_BLE_SUPPORT_EXTRA", false);
    }
    startActivity(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger.startFileLogging();
    Logger.debug(TAG, "lockId: " + LockManager.getInstance(this).getLockId());

    HashDatabase.getInstance(this).scanInstalledPackages();

    // The handler is made on the main thread, so the migration starts there 500 ms later; each
    // resume schedules another run.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        runMigrations();
      }
    }, 500);
  }
}
