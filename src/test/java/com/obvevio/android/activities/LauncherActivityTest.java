package com.obvevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.obvevio.android.AppTest;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** The launcher migrates, schedules the jobs and routes to the first screen that fits. */
public class LauncherActivityTest extends AppTest {

  private void launch() {
    Robolectric.buildActivity(LauncherActivity.class).setup();
    // 600 ms lets the launcher's posted work run before its started screen is read.
    idleFor(600);
  }

  @Test
  public void freshReadyDeviceOpensLoginAndSchedulesJobs() {
    deviceReady();
    launch();
    nextStarted(LoginActivity.class);

    Set<Integer> ids = new TreeSet<>();
    for (JobInfo job : jobs().getAllPendingJobs()) {
      ids.add(job.getId());
    }
    // Job 1 is not among those scheduled on a fresh ready device.
    assertEquals(Set.of(0, 2, 3, 4, 5, 6), ids);

    String lockId = LockManager.getInstance(app).getLockId();
    // After the singleton is rebuilt the lock id must come back the same, so it cannot be made per
    // instance.
    ReflectionHelpers.setStaticField(LockManager.class, "singleton", null);
    assertEquals(lockId, LockManager.getInstance(app).getLockId());
  }

  @Test
  public void storedKeyOpensKeyManagerWithPinAndPinSetupWithout() {
    deviceReady();
    User ann = storeUser("a@b.example", "Ann Lee", UUID.randomUUID());
    storeKey(K1_SERIAL, ann, new byte[16]);
    launch();
    // A stored key without a device PIN leads to the PIN screen; once a PIN is set and the
    // singleton rebuilt, to the key manager.
    nextStarted(ChangePasswordActivity.class);

    LockManager.getInstance(app).setDevicePassword("1234");
    ReflectionHelpers.setStaticField(LockManager.class, "singleton", null);
    launch();
    nextStarted(KeyManagerActivity.class);
  }

  @Test
  public void missingBluetoothOrBleOpensPermissions() {
    deviceReady();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    launch();
    // Bluetooth off with BLE present: the permissions screen gets no BLE extra.
    assertFalse(nextStarted(PermissionsActivity.class).hasExtra("IS_BLE_SUPPORT_EXTRA"));

    shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
    launch();
    Intent intent = nextStarted(PermissionsActivity.class);
    assertTrue(intent.getBooleanExtra("IS_BLUETOOTH_SUPPORT_EXTRA", false));
    assertFalse(intent.getBooleanExtra("IS_BLE_SUPPORT_EXTRA", true));
    // Each launch starts just one screen.
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
