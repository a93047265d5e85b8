package com.obvevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvevio.android.AppTest;
import com.obvevio.android.R;
import com.obvevio.android.activities.fragments.KeyHomepageFragment;
import com.obvevio.android.api.DisableKeyRequest;
import com.obvevio.android.api.EnableKeyRequest;
import com.obvevio.android.api.LoginRequest;
import com.obvevio.android.api.PairRequest;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore2;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.services.BleScanner;
import com.obvevio.android.services.EKJobService;
import com.obvevio.android.services.RESTAPIService;
import com.obvevio.android.services.ble2.TimedValue;
import com.obvevio.android.utils.securestorage.KeystoreManager;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.SecureRandom;

import pl.droidsonroids.gif.GifDrawable;
import stubdevice.KeyStandIn;
import stubserver.ServerStandIn;

/** J7: the key manager pages through the stored keys with their server name, range, battery and frozen state. */
public class KeyManagerActivityTest extends AppTest {

  static final String A = "a@b.example", X = "password1", K1_ADDRESS = "D4:5E:00:AA:BB:CC";

  /** A signs in on the server through the app's own login request; returns the login id. */
  static String login() throws JSONException {
    return RESTAPIService.sendRequest(new LoginRequest(A, X)).getString("loginId");
  }

  /**
   * A on the server with K1 paired under keyName (the app's own login and pair requests), K1 stored here
   * for A ("Ann Lee") with its address and a session key, and the key stand-in powered and paired with it.
   */
  static KeyStandIn pairK1(Context app, ServerStandIn server, String keyName) throws Exception {
    String userId = server.addUser(A, X, "Ann Lee", true);
    RESTAPIService.sendRequest(new PairRequest(login(), K1_SERIAL, 261, keyName,
        LockManager.getInstance(app).getLockId(), true, null, null));
    User ann = new User.UserBuilder().setName("Ann Lee").setEmail(A).setId(userId).build();
    UserStore.getInstance(app).add(ann);
    byte[] aes = new byte[16];
    new SecureRandom().nextBytes(aes);
    KeyStore2.getInstance(app).add(new Key.KeyBuilder().setKeystore(KeystoreManager.getInstance(app))
        .setSerialNumber(K1_SERIAL).setHardwareAddress(K1_ADDRESS).setName("Ann Lee")
        .setFirmwareVersion((short) 261).setAesKey(aes).setDateTimeOffset(0).setOwner(ann).build());
    KeyStandIn k1 = new KeyStandIn(K1_SERIAL, K1_ADDRESS, 0x0105, 0);
    k1.setPaired(aes);
    k1.powerOn();
    return k1;
  }

  /** Android runs the BLE scan job (EKJobService job 5). */
  static void runScanJob() {
    Robolectric.buildService(EKJobService.class).create().get().onStartJob(new JobParameters(null, null, 5,
        new PersistableBundle(), null, null, 0, false, false, false, null, null, null));
  }

  static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static int iconRes(Activity screen) {
    return shadowOf(((ImageView) screen.findViewById(R.id.key_battery_icon)).getDrawable()).getCreatedFromResId();
  }

  /**
   * Wall-clock time passes for the range timers, which read new Date() (Robolectric's clock does not move
   * it): the scanner's sighting of K1 and the key page's last sighting become millis older.
   */
  private void ageSightings(long millis) {
    TimedValue entry = BleScanner.getInstance(app).getRangeEntry(KeyStore2.getInstance(app).findBySerialNumber(K1_SERIAL));
    if (entry != null) {
      entry.timestamp -= millis;
    }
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
    pairK1(app, server, "Ann's key");
    KeyManagerActivity screen = Robolectric.buildActivity(KeyManagerActivity.class).setup().get();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idleFor(10);
    assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eulaFlag", false));

    runScanJob();
    settle(5000, () -> text(screen, R.id.key_range_label).equals("In range"));
    assertEquals("In range", text(screen, R.id.key_range_label));
    assertEquals("Ann's key", text(screen, R.id.key_name));
    assertEquals("80%", text(screen, R.id.key_battery_pct_label));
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
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eulaFlag", true).apply();
    KeyStandIn k1 = pairK1(app, server, "Ann's key");
    k1.setUnlockFlag(true);
    KeyManagerActivity screen = Robolectric.buildActivity(KeyManagerActivity.class).setup().get();
    assertEquals("Out of range", text(screen, R.id.key_range_label));

    runScanJob();
    settle(5000, () -> text(screen, R.id.key_range_label).equals("In range"));
    assertTrue(((ImageView) screen.findViewById(R.id.key_battery_icon)).getDrawable() instanceof GifDrawable);

    k1.powerOff();
    ageSightings(46_000);
    idleFor(10_000); // the scan window ends: the scanner drops K1, unseen for 45 s
    assertEquals("In range", text(screen, R.id.key_range_label));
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
    pairK1(app, server, "Ann's key");
    KeyStore2.getInstance(app).findBySerialNumber(K1_SERIAL).setStatus(-1);
    KeyManagerActivity screen = Robolectric.buildActivity(KeyManagerActivity.class).setup().get();
    settle();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.frozen_info).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.unfrozen_info).getVisibility());

    // a thaw, then a freeze, answered while the page is in front
    RESTAPIService.send(app, new EnableKeyRequest(K1_SERIAL, login()));
    settle(3000, () -> screen.findViewById(R.id.frozen_info).getVisibility() == View.GONE);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.unfrozen_info).getVisibility());
    RESTAPIService.send(app, new DisableKeyRequest(K1_SERIAL, login()));
    settle(3000, () -> screen.findViewById(R.id.frozen_info).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, screen.findViewById(R.id.unfrozen_info).getVisibility());
  }

  @Test
  public void noKeysHandsOverToSignInAndADeclinedEulaClosesTheApp() {
    deviceReady();
    KeyManagerActivity screen = Robolectric.buildActivity(KeyManagerActivity.class).setup().get();
    Intent login = nextStarted(LoginActivity.class);
    assertTrue(login.getBooleanExtra("KEY_MANAGER_REGISTER", false));

    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idleFor(10);
    assertTrue(screen.isFinishing());
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eulaFlag", false));
  }
}
