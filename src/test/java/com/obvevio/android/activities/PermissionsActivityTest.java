package com.obvevio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.obvevio.android.AppTest;
import com.obvevio.android.R;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.services.AdminReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.UUID;

/** The setup screen lets the user fix Bluetooth, the scan permission and the device admin, then moves on. */
public class PermissionsActivityTest extends AppTest {

  /**
   * The three fix buttons. Each is visible while its item is missing and gone once that item is
   * fixed.
   */
  private static final int[] BUTTONS = {R.id.permissions_bluetooth_button, R.id.permissions_location_button,
      R.id.permissions_admin_button};

  private PermissionsActivity open(Intent intent) {
    return Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
  }

  private static int visibility(Activity activity, int id) {
    return activity.findViewById(id).getVisibility();
  }

  @Test
  public void userFixesEachMissingItemThenLoginOpens() {
    // Kept as a controller so the same activity can be paused and resumed after the shadowed state
    // changes. The screen rechecks on resume.
    ActivityController<PermissionsActivity> screen = Robolectric.buildActivity(PermissionsActivity.class).setup();
    PermissionsActivity activity = screen.get();
    for (int id : BUTTONS) {
      assertEquals(View.VISIBLE, visibility(activity, id));
    }

    activity.findViewById(R.id.permissions_bluetooth_button).performClick();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
    // Enabling the adapter is not enough on its own here. The pause and resume below are what make
    // the screen look again.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    screen.pause().resume();
    assertEquals(View.GONE, visibility(activity, R.id.permissions_bluetooth_button));

    activity.findViewById(R.id.permissions_location_button).performClick();
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    // Granted in the shadow before the result callback, so a permission check made inside that
    // callback sees the grant.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(View.GONE, visibility(activity, R.id.permissions_location_button));
    // Bluetooth and location are both fixed, but setup is still needed while the device admin is
    // inactive.
    assertTrue(PermissionsActivity.needsSetup(app));

    activity.findViewById(R.id.permissions_admin_button).performClick();
    Intent adminRequest = shadowOf(app).getNextStartedActivity();
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminRequest.getAction());
    ComponentName admin = adminRequest.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
    assertEquals(new ComponentName(app, AdminReceiver.class), admin);
    shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
    screen.pause().resume();

    // With all three items fixed, the resume above moves on to login and finishes this screen.
    assertFalse(PermissionsActivity.needsSetup(app));
    nextStarted(LoginActivity.class);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void unsupportedDeviceStaysWatcherFinishesAndKeysRouteAsTheLauncher() {
    deviceReady();
    // Both support extras are false, so the screen shows only its message. It has no buttons, does
    // not finish and starts nothing.
    PermissionsActivity unsupported = open(new Intent(app, PermissionsActivity.class)
        .putExtra("IS_BLUETOOTH_SUPPORT_EXTRA", false).putExtra("IS_BLE_SUPPORT_EXTRA", false));
    assertEquals(app.getString(R.string.permissions_not_supported),
        text(unsupported, R.id.permissions_message));
    for (int id : BUTTONS) {
      assertEquals(View.GONE, visibility(unsupported, id));
    }
    assertFalse(unsupported.isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());

    // Nothing is missing after deviceReady, so with FINISH_WHEN_DONE the screen just finishes and
    // starts nothing.
    PermissionsActivity watcher = open(new Intent(app, PermissionsActivity.class).putExtra("FINISH_WHEN_DONE", true));
    assertTrue(watcher.isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());

    // A stored key without a device password routes to ChangePasswordActivity. Once a password is
    // set, the same start routes to KeyManagerActivity.
    storeKey(K1_SERIAL, storeUser("a@b.example", "Ann Lee", UUID.randomUUID()), new byte[16]);
    open(new Intent(app, PermissionsActivity.class));
    nextStarted(ChangePasswordActivity.class);
    LockManager.getInstance(app).setDevicePassword("1234");
    open(new Intent(app, PermissionsActivity.class));
    nextStarted(KeyManagerActivity.class);
  }
}
