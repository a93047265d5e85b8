package com.obvevio.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.obvevio.android.AppTest;
import com.obvevio.android.R;
import com.obvevio.android.activities.ChangePasswordActivity;
import com.obvevio.android.activities.LoginActivity;
import com.obvevio.android.activities.PermissionsActivity;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.services.unlock.UnlockController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The system's device-admin events, and the watchers that send an open screen back to the permissions. */
public class AdminReceiverTest extends AppTest {

  @Test
  public void devicePasswordChangeForgetsThePinAndTurnsUnlockOff() {
    // Stores a PIN so the test can see it forgotten.
    LockManager.getInstance(app).setDevicePassword("1234");
    List<Intent> changes = localBroadcasts(AdminReceiver.AdminIntents.PASSWORD_CHANGED_ACTION);

    new AdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
    idleFor(0);
    assertEquals(1, changes.size());
    assertFalse(UnlockController.getInstance(app).getDeviceUnlockEnabled());
    // Clearing the singleton makes getInstance build a new LockManager, so the check sees what a
    // fresh instance loads rather than the old object's state.
    ReflectionHelpers.setStaticField(LockManager.class, "singleton", null);
    assertEquals("", LockManager.getInstance(app).getDevicePassword());
    // The notification under id 37 carries the password error and opens ChangePasswordActivity.
    assertEquals(app.getString(R.string.everykey_notification_manager_notif_pass_error), notice(37));
    assertEquals(ChangePasswordActivity.class.getName(), noticeTarget(37));
  }

  @Test
  public void passwordAttemptsTellWhetherTheEntrySucceeded() {
    List<Intent> attempts = localBroadcasts(AdminReceiver.AdminIntents.PASSWORD_ENTRY_ATTEMPT_ACTION);
    AdminReceiver receiver = new AdminReceiver();
    receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
    receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED));
    receiver.onPasswordSucceeded(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED)); // older platforms
    idleFor(0);
    // Each of the three calls sends one attempt broadcast. Only the first, the failure, carries
    // false.
    assertEquals(3, attempts.size());
    for (int i = 0; i < 3; i++) {
      assertEquals(i > 0, attempts.get(i).getBooleanExtra(AdminReceiver.AdminIntents.EXTRA_ENTRY_SUCCEEDED, false));
    }
  }

  @Test
  public void revokedAdminOrBluetoothOffSendsTheOpenScreenToPermissions() {
    deviceReady();
    Robolectric.buildActivity(LoginActivity.class).setup();
    while (shadowOf(app).getNextStartedActivity() != null) {
      // screens the login screen itself opened are not under test here
    }

    // Losing device admin sends the open screen to PermissionsActivity with FINISH_WHEN_DONE set.
    new AdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
    idleFor(0);
    assertTrue(nextStarted(PermissionsActivity.class).getBooleanExtra("FINISH_WHEN_DONE", false));

    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
    idleFor(0);
    // TURNING_OFF alone starts nothing; only STATE_OFF does.
    assertEquals(null, shadowOf(app).getNextStartedActivity());
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    idleFor(0);
    assertTrue(nextStarted(PermissionsActivity.class).getBooleanExtra("FINISH_WHEN_DONE", false));
  }
}
