package com.obvevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.obvevio.android.AppTest;
import com.obvevio.android.R;
import com.obvevio.android.activities.fragments.KeyHomepageFragment;
import com.obvevio.android.api.DisableKeyRequest;
import com.obvevio.android.api.EnableKeyRequest;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.services.BleScanner;
import com.obvevio.android.services.RESTAPIService;
import com.obvevio.android.services.ble2.TimedValue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import pl.droidsonroids.gif.GifDrawable;
import stubdevice.KeyStandIn;

/** The key manager pages through the stored keys with their server name, range, battery and frozen state. */
public class KeyManagerActivityTest extends AppTest {

  /**
   * The resource id the battery drawable was created from, so it can be compared with R.drawable
   * ids.
   */
  private static int iconRes(Activity screen) {
    return shadowOf(((ImageView) screen.findViewById(R.id.key_battery_icon)).getDrawable()).getCreatedFromResId();
  }

  /**
   * Wall-clock time passes for the range timers, which read new Date() (Robolectric's clock does not move
   * it): the scanner's sighting of K1 and the key page's last sighting become millis older.
   */
  private void ageSightings(long millis) {
    TimedValue entry = BleScanner.getInstance(app).getRangeEntry(KeyStore.getInstance(app).findBySerialNumber(K1_SERIAL));
    // Null while the scanner holds no sighting of K1; then only the page's pending callbacks are
    // aged.
    if (entry != null) {
      entry.timestamp -= millis;
    }
    // Walks the main looper's pending messages through their private fields; only callbacks still
    // queued are shifted, and each reads the older time when it runs.
    Object queue = Looper.getMainLooper().getQueue();
    for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
      if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == KeyHomepageFragment.class) {
        long seen = ReflectionHelpers.getField(m.getCallback(), "lastSeenTime");
        ReflectionHelpers.setField(m.getCallback(), "lastSeenTime", seen - millis);
      }
    }
  }

  @Test
  public void acceptedEulaShowsThePairedKeyInRangeWithItsServerName() throws Exception {
    deviceReady();
    pairedK1("Ann's key");
    KeyManagerActivity screen = Robolectric.buildActivity(KeyManagerActivity.class).setup().get();
    // With eulaFlag unset the EULA dialog opens; accepting it stores the flag as true.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idleFor(10);
    assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eulaFlag", false));

    runJob(5);
    settle(5000, () -> text(screen, R.id.key_range_label).equals("In range"));
    assertEquals("In range", text(screen, R.id.key_range_label));
    assertEquals("Ann's key", text(screen, R.id.key_name));
    assertEquals("80%", text(screen, R.id.key_battery_pct_label));
    // 80% falls in the 76–100 icon.
    assertEquals(R.drawable.battery_76_100, iconRes(screen));

    screen.findViewById(R.id.add_new_key_layout_clickable).performClick();
    assertTrue(nextStarted(LoginActivity.class).hasExtra("FEEDBACK_BANNER_MSG"));
    screen.findViewById(R.id.password_manager_button).performClick();
    assertEquals(UserStore.getInstance(app).getAll().get(0).getId(),
        nextStarted(VaultTopSelectActivity.class).getSerializableExtra("EXTRA_USER_ID"));
  }

  @Test
  public void chargingKeyShowsTheGifAndGoesOutOfRangeWithItsStoredBattery30sAfterItIsLost() throws Exception {
    deviceReady();
    // The flag is set ahead, so no EULA dialog opens.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eulaFlag", true).apply();
    KeyStandIn k1 = pairedK1("Ann's key");
    k1.setUnlockFlag(true);
    KeyManagerActivity screen = Robolectric.buildActivity(KeyManagerActivity.class).setup().get();
    // Before any scan the page shows the key out of range.
    assertEquals("Out of range", text(screen, R.id.key_range_label));

    runJob(5);
    settle(5000, () -> text(screen, R.id.key_range_label).equals("In range"));
    assertTrue(((ImageView) screen.findViewById(R.id.key_battery_icon)).getDrawable() instanceof GifDrawable);

    k1.powerOff();
    // 46 s puts the scanner's sighting past its 45 s limit, yet the page keeps In range until its
    // own 30 s run out.
    ageSightings(46_000);
    idleFor(10_000); // the scan window ends: the scanner drops K1, unseen for 45 s
    assertEquals("In range", text(screen, R.id.key_range_label));
    // 30 001 ms more puts the page's last sighting just over 30 s back; it then shows the stored
    // 80% with the out-of-range icon.
    ageSightings(30_001);
    idleFor(300);
    assertEquals("Out of range", text(screen, R.id.key_range_label));
    assertEquals("80%", text(screen, R.id.key_battery_pct_label));
    assertEquals(R.drawable.battery_76_100_out_of_range, iconRes(screen));
  }

  @Test
  public void frozenPanelFollowsTheKeyStatusAndTheFreezeAnswers() throws Exception {
    deviceReady();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eulaFlag", true).apply();
    pairedK1("Ann's key");
    // Status -1 opens the page with the frozen panel shown.
    KeyStore.getInstance(app).findBySerialNumber(K1_SERIAL).setStatus(-1);
    KeyManagerActivity screen = Robolectric.buildActivity(KeyManagerActivity.class).setup().get();
    settle();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.frozen_info).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.unfrozen_info).getVisibility());

    // a thaw, then a freeze, answered while the page is in front
    RESTAPIService.send(app, new EnableKeyRequest(K1_SERIAL, login(A)));
    settle(3000, () -> screen.findViewById(R.id.frozen_info).getVisibility() == View.GONE);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.unfrozen_info).getVisibility());
    RESTAPIService.send(app, new DisableKeyRequest(K1_SERIAL, login(A)));
    settle(3000, () -> screen.findViewById(R.id.frozen_info).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, screen.findViewById(R.id.unfrozen_info).getVisibility());
  }

  @Test
  public void rePairAskedWhileInRangeStaysOnThePageAndGoesToTheSettings() throws Exception {
    deviceReady();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eulaFlag", true).apply();
    KeyStandIn k1 = pairedK1("Ann's key");
    KeyManagerActivity screen = Robolectric.buildActivity(KeyManagerActivity.class).setup().get();
    runJob(5);
    settle(5000, () -> text(screen, R.id.key_range_label).equals("In range"));

    // In repair mode the label reads Pairing needed and the settings are opened with
    // RE_PAIR_NEEDED.
    k1.enterRepairMode();
    runJob(5);
    idleFor(1000);
    assertEquals("Pairing needed", text(screen, R.id.key_range_label));
    screen.findViewById(R.id.key_settings_button).performClick();
    assertTrue(nextStarted(EverykeySettings.class).getBooleanExtra("RE_PAIR_NEEDED", false));
  }

  @Test
  public void rangePollEndsWithTheScreenAndARemovedKeysPageComesBackEmpty() {
    deviceReady();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eulaFlag", true).apply();
    storeKey(K1_SERIAL, storeUser(A, "Ann Lee", UUID.randomUUID()), new byte[16]);
    ActivityController<KeyManagerActivity> manager = Robolectric.buildActivity(KeyManagerActivity.class).setup();
    // One stored key gives one page and so one pending range poll.
    assertEquals(1, polls(KeyHomepageFragment.class));

    // K1 is removed while the screen is open; a rotation brings its page back from the saved state
    KeyStore.getInstance(app).remove(KeyStore.getInstance(app).findBySerialNumber(K1_SERIAL));
    // The page rebuilt from saved state for the removed key has no range label and leaves no poll.
    manager.recreate();
    assertNull(manager.get().findViewById(R.id.key_range_label));
    assertEquals(0, polls(KeyHomepageFragment.class));
  }

  @Test
  public void noKeysHandsOverToSignInAndADeclinedEulaClosesTheApp() {
    deviceReady();
    KeyManagerActivity screen = Robolectric.buildActivity(KeyManagerActivity.class).setup().get();
    // With no stored key the screen hands over to sign-in with KEY_MANAGER_REGISTER set.
    Intent login = nextStarted(LoginActivity.class);
    assertTrue(login.getBooleanExtra("KEY_MANAGER_REGISTER", false));

    // Declining the EULA finishes the screen and leaves the flag false.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idleFor(10);
    assertTrue(screen.isFinishing());
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eulaFlag", false));
  }
}
