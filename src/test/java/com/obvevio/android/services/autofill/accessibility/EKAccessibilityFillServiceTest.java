package com.obvevio.android.services.autofill.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.obvevio.android.AppTest;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.services.AdminReceiver;
import com.obvevio.android.services.unlock.UnlockController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** On the lock screen's PIN pad the accessibility service types the stored PIN while a key is in range. */
@Config(shadows = EKAccessibilityFillServiceTest.FailedAttemptsShadow.class)
public class EKAccessibilityFillServiceTest extends AppTest {

  private static final String PAD = "com.android.systemui:id/";

  /** The platform's DevicePolicyManager with a count of failed unlock attempts set by the test. */
  @Implements(DevicePolicyManager.class)
  public static class FailedAttemptsShadow extends ShadowDevicePolicyManager {
    /**
     * This count is static, so lockScreen resets it before each test.
     */
    static int failed;

    @Implementation
    protected int getCurrentFailedPasswordAttempts() {
      return failed;
    }
  }

  private final List<String> clicked = new ArrayList<>();
  private AccessibilityNodeInfo sourceKey;
  private EKAccessibilityFillService service;
  private Key key;

  @Before
  public void lockScreen() {
    FailedAttemptsShadow.failed = 0;

    // The PIN pad: rows of keys under one pad node; any key is the event's source.
    AccessibilityNodeInfo pad = AccessibilityNodeInfo.obtain();
    // "_enter" is the resource id suffix of the pad's enter key.
    String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"0", "_enter"}};
    for (String[] keys : rows) {
      AccessibilityNodeInfo row = AccessibilityNodeInfo.obtain();
      for (String k : keys) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setViewIdResourceName(PAD + "key" + k);
        // Every action on a key records its label, so clicked holds the taps in order.
        shadowOf(node).setOnPerformActionListener((action, args) -> clicked.add(k));
        shadowOf(row).addChild(node);
        // This ends as the last key, enter; per the comment above, any key can serve as the
        // source.
        sourceKey = node;
      }
      shadowOf(pad).addChild(row);
    }

    User ann = storeUser("a@b.example", "Ann Lee", UUID.randomUUID());
    key = storeKey(K1_SERIAL, ann, new byte[16]);
    key.setEnabled(true);
    deviceReady();
    service = Robolectric.setupService(EKAccessibilityFillService.class);
    service.onServiceConnected();
  }

  private void padShown() {
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    // The event comes from the system UI package, as it does on the lock screen.
    event.setPackageName("com.android.systemui");
    ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(sourceKey);
    service.onAccessibilityEvent(event);
  }

  @Test
  public void pinIsTypedKeyByKeyOnThePad() {
    LockManager.getInstance(app).setDevicePassword("1234");
    padShown();
    // Each digit of the PIN is tapped, then enter.
    assertEquals(List.of("1", "2", "3", "4", "_enter"), clicked);
  }

  @Test
  public void nothingIsTypedWithoutPinKeyInRangeOrAdmin() {
    // No device password is stored yet.
    padShown();
    LockManager.getInstance(app).setDevicePassword("12#4"); // not a PIN
    padShown();
    LockManager.getInstance(app).setDevicePassword("1234");
    key.setEnabled(false);
    padShown();
    key.setEnabled(true);
    DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // The last case has a PIN and a key in range, but the app is no longer an active device admin.
    dpm.removeActiveAdmin(new ComponentName(app, AdminReceiver.class));
    padShown();
    // None of the four cases typed anything.
    assertEquals(List.of(), clicked);
  }

  @Test
  public void failedAttemptsStopTheTypingAndTurnAutoUnlockOff() {
    LockManager.getInstance(app).setDevicePassword("1234");
    // At 3 failed attempts nothing is typed.
    FailedAttemptsShadow.failed = 3;
    padShown();
    assertEquals(List.of(), clicked);

    // At 2 the PIN is still typed, but auto unlock is switched off, in memory and in preferences,
    // and notification 37 is posted.
    FailedAttemptsShadow.failed = 2;
    padShown();
    assertEquals(List.of("1", "2", "3", "4", "_enter"), clicked);
    assertFalse(UnlockController.getInstance(app).getDeviceUnlockEnabled());
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DEVICE_UNLOCK", true));
    assertNotNull(notification(37));

    clicked.clear();
    FailedAttemptsShadow.failed = 0;
    // Auto unlock stays off even with no failed attempts, so nothing is typed.
    padShown();
    assertEquals(List.of(), clicked);
  }
}
