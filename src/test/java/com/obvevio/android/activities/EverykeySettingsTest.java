package com.obvevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.obvevio.android.AppTest;
import com.obvevio.android.R;
import com.obvevio.android.activities.customviews.GraphicalSwitch;
import com.obvevio.android.api.RemoveKeyFromLockRequest;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.keys.RemovedKeyStore;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.services.RESTAPIService;
import com.obvevio.android.services.unlock.UnlockController;
import com.secure.prefs.store.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import stubdevice.KeyStandIn;

/** A key's settings (rename, freeze, remove, switches, clock resync) with the settings sign-in. */
public class EverykeySettingsTest extends AppTest {

  /**
   * Looks the key up through the store each time, so every call sees the current state.
   */
  private Key k1() {
    return KeyStore.getInstance(app).findBySerialNumber(K1_SERIAL);
  }

  /**
   * Opens the settings for K1 directly by serial number, without the key page.
   */
  private ActivityController<EverykeySettings> open() {
    return Robolectric.buildActivity(EverykeySettings.class,
        new Intent(app, EverykeySettings.class).putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", K1_SERIAL)).setup();
  }

  /** The settings screen asked for sign-in with op: the user fills the sign-in screen and its result comes back. */
  private void signIn(ActivityController<EverykeySettings> settings, int op, String password, String newName) {
    // Pausing first makes the result arrive between pause and resume, as when coming back from the
    // sign-in screen.
    settings.pause();
    Intent request = nextStarted(SettingsAuthenticateActivity.class);
    // The sign-in request must carry the operation that asked for it, since the result is routed
    // by it.
    assertEquals(op, request.getIntExtra("EXTRA_SETTINGS_AUTH_OPERATION", -1));
    answerSignIn(settings.get(), request, password, newName);
    settings.resume();
  }

  /** The sign-in for op returns a login id the server does not know (an expired one). */
  private void signInStale(ActivityController<EverykeySettings> settings, int op) {
    settings.pause();
    Intent request = nextStarted(SettingsAuthenticateActivity.class);
    // A random login id, which the server has never issued.
    shadowOf(settings.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
        .putExtra("EXTRA_SETTINGS_AUTH_OPERATION", op).putExtra("EXTRA_LOGIN_ID", UUID.randomUUID().toString()));
    settings.resume();
  }

  @Test
  public void renameFromTheKeyPageThroughSignInReachesServerKeyAndPage() throws Exception {
    deviceReady();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eulaFlag", true).apply();
    pairedK1("Ann's key");
    ActivityController<KeyManagerActivity> manager = Robolectric.buildActivity(KeyManagerActivity.class).setup();
    settle(2000, () -> text(manager.get(), R.id.key_name).equals("Ann's key"));
    manager.get().findViewById(R.id.key_settings_button).performClick();
    manager.pause();
    ActivityController<EverykeySettings> settings =
        Robolectric.buildActivity(EverykeySettings.class, nextStarted(EverykeySettings.class)).setup();
    assertEquals(A, text(settings.get(), R.id.account_header_name_textview));
    // The serial header shows the serial number with the "EK:01:" prefix.
    assertEquals("EK:01:" + K1_SERIAL, text(settings.get(), R.id.serial_number_header_name_textview));

    settings.get().findViewById(R.id.rename_header).performClick();
    signIn(settings, 10, PASSWORD, "Work");
    settle(3000, () -> "Work".equals(server.key(K1_SERIAL).name()) && "Work".equals(k1().getName()));
    assertEquals("Work", server.key(K1_SERIAL).name());
    assertEquals("Work", k1().getName());
    assertEquals("Work", text(settings.get(), R.id.rename_header_name_textview));
    assertEquals("The key was renamed.", banner(settings.get()));

    settings.pause();
    manager.resume();
    // The condition is never true, so this runs the full 2000 ms and lets the key page finish its
    // work after resuming.
    settle(2000, () -> false);
    assertEquals("Work", text(manager.get(), R.id.key_name));
  }

  @Test
  public void freezeAndThawFollowTheServerAndAnExpiredSignInIsAskedAgain() throws Exception {
    pairedK1("Ann's key");
    ActivityController<EverykeySettings> settings = open();
    GraphicalSwitch freeze = settings.get().findViewById(R.id.freeze_switch);

    settings.get().findViewById(R.id.freeze_header).performClick();
    signInStale(settings, 13);
    // The server refuses the stale login id and the screen starts the sign-in screen again; wait
    // for that start.
    settle(3000, () -> shadowOf(app).peekNextStartedActivity() != null); // -24: sign in again
    signIn(settings, 13, PASSWORD, null);
    settle(3000, () -> !server.key(K1_SERIAL).active() && freeze.isSwitched());
    // Extra idle time after the switch flips, so a late callback that would flip it back shows up
    // in the checks below.
    idleFor(500);
    assertFalse(server.key(K1_SERIAL).active());
    assertEquals(-1, k1().getStatus());
    assertTrue(freeze.isSwitched());
    assertEquals("The key is frozen.", banner(settings.get()));
    // Clearing the store's singleton makes the next lookup read from storage, which shows the
    // frozen status was saved.
    Object live = ReflectionHelpers.getStaticField(KeyStore.class, "instance");
    ReflectionHelpers.setStaticField(KeyStore.class, "instance", null);
    assertEquals(-1, k1().getStatus()); // as stored
    // The live instance goes back so later lookups share state with the screen.
    ReflectionHelpers.setStaticField(KeyStore.class, "instance", live);

    freeze.performClick(); // the login id is held now: no sign-in
    settle(3000, () -> server.key(K1_SERIAL).active() && !freeze.isSwitched());
    idleFor(500);
    assertTrue(server.key(K1_SERIAL).active());
    assertEquals(1, k1().getStatus());
    assertFalse(freeze.isSwitched());
    assertEquals("The key is unfrozen.", banner(settings.get()));
  }

  @Test
  public void settingsSignInWithoutTheServerSaysSoAndStays() {
    storeKey(K1_SERIAL, storeUser(A, "Ann Lee", UUID.randomUUID()), new byte[16]);
    open().get().findViewById(R.id.freeze_header).performClick();
    SettingsAuthenticateActivity auth = Robolectric.buildActivity(SettingsAuthenticateActivity.class,
        nextStarted(SettingsAuthenticateActivity.class)).setup().get();
    // The server stops only after the sign-in screen is built, so the failure comes from the login
    // request itself.
    server.stop();
    type(auth, R.id.auth_pass_password_edit, PASSWORD);
    auth.findViewById(R.id.auth_pass_login_button).performClick();
    settle(3000, () -> auth.findViewById(R.id.settings_auth_feedback_banner).getVisibility() == View.VISIBLE);
    assertEquals(View.VISIBLE, auth.findViewById(R.id.settings_auth_feedback_banner).getVisibility());
    assertEquals(app.getString(R.string.error_feedback_connection_error), text(auth, R.id.settings_auth_feedback_banner));
    assertFalse(auth.isFinishing());
  }

  @Test
  public void removeAfterSignInAndConfirmationLeavesNoKeyAndOpensSignIn() throws Exception {
    pairedK1("Ann's key");
    ActivityController<EverykeySettings> settings = open();
    settings.get().findViewById(R.id.remove_key_header).performClick();
    signIn(settings, 14, PASSWORD, null);
    // The second step is the removal confirmation, which needs no password.
    signIn(settings, 15, null, null);
    settle(3000, () -> KeyStore.getInstance(app).getAll().isEmpty());

    assertNull(server.key(K1_SERIAL));
    assertTrue(KeyStore.getInstance(app).getAll().isEmpty());
    assertNotNull(RemovedKeyStore.getInstance(app).findBySerialNumber(K1_SERIAL));
    nextStarted(KeyManagerActivity.class); // the response broadcast's hand-on (latest first) ...
    nextStarted(LoginActivity.class); // ... after the callback's: no key left, so sign-in
  }

  @Test
  public void removeOfAKeyTheServerNoLongerKnowsCountsAsRemoved() throws Exception {
    pairedK1("Ann's key");
    // another phone removed K1 on the server
    RESTAPIService.sendRequest(new RemoveKeyFromLockRequest(K1_SERIAL, login(A), UUID.randomUUID().toString()));
    ActivityController<EverykeySettings> settings = open();
    settings.get().findViewById(R.id.remove_key_header).performClick();
    signIn(settings, 14, PASSWORD, null);
    signIn(settings, 15, null, null);
    settle(3000, () -> settings.get().isFinishing());

    // The settings screen only hands the removal on: the key stays stored until the key page
    // handles the extra.
    Intent next = nextStarted(KeyManagerActivity.class);
    assertEquals(K1_SERIAL, next.getStringExtra("EXTRA_EVERYKEY_TO_REMOVE"));
    assertNotNull(k1());
    // Building the key page with that intent removes the key and records it as removed.
    Robolectric.buildActivity(KeyManagerActivity.class, next).setup();
    assertTrue(KeyStore.getInstance(app).getAll().isEmpty());
    assertNotNull(RemovedKeyStore.getInstance(app).findBySerialNumber(K1_SERIAL));
  }

  @Test
  public void lowBatteryEmailChoiceIsStoredOnlyWhenTheServerAnswers0() {
    User ann = storeUser(A, "Ann Lee", UUID.randomUUID());
    storeKey(K1_SERIAL, ann, new byte[16]);
    PreferenceStore store = new PreferenceStore(app);
    String pref = "LOW_BATTERY_EMAIL_" + A;
    ActivityController<EverykeySettings> settings = open();
    View emailSwitch = settings.get().findViewById(R.id.email_switch);

    emailSwitch.performClick(); // off, but the server does not know A: -21
    settle();
    // The default true means an unset choice also reads as on, so this fails only if false was
    // stored.
    assertTrue(store.getBoolean(pref, true));

    // Now the server knows A, so the off tap below is answered 0 and stored.
    server.addUser(A, PASSWORD, "Ann Lee", true);
    emailSwitch.performClick(); // on
    settle();
    emailSwitch.performClick(); // off
    settle(2000, () -> !store.getBoolean(pref, true));
    assertFalse(store.getBoolean(pref, true));
    assertFalse(server.user(A).canSendEmails());
    // A freshly opened screen reads the stored choice, not the previous screen's switch state.
    assertFalse(((GraphicalSwitch) open().get().findViewById(R.id.email_switch)).isSwitched());
  }

  @Test
  public void switchTogglesBeforeItsFirstLayout() {
    GraphicalSwitch fresh = new GraphicalSwitch(app, null);
    fresh.toggle(); // as a screen's setup may, before any layout
    assertTrue(fresh.isSwitched());
  }

  @Test
  public void switchWhoseListenerWasClearedStillTogglesOnATap() {
    storeKey(K1_SERIAL, storeUser(A, "Ann Lee", UUID.randomUUID()), new byte[16]);
    GraphicalSwitch walk = open().get().findViewById(R.id.lock_on_walk_switch);
    boolean before = walk.isSwitched();
    // Clearing the click listener must not stop the switch from toggling on a tap.
    walk.setOnClickListener(null);
    walk.performClick();
    assertEquals(!before, walk.isSwitched());
  }

  @Test
  public void deviceUnlockSwitchHidesThePinRowAndWalkAwayLockIsStored() {
    deviceReady();
    User ann = storeUser(A, "Ann Lee", UUID.randomUUID());
    storeKey(K1_SERIAL, ann, new byte[16]);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    EverykeySettings settings = open().get();
    View pinRow = settings.findViewById(R.id.device_password_layout);

    settings.findViewById(R.id.device_unlock_switch).performClick();
    // The default is the opposite of the expected value, so a missing preference fails the check.
    assertFalse(prefs.getBoolean("DEVICE_UNLOCK", true));
    assertFalse(UnlockController.getInstance(app).getDeviceUnlockEnabled());
    assertEquals(View.GONE, pinRow.getVisibility());
    settings.findViewById(R.id.device_unlock_switch).performClick();
    assertTrue(prefs.getBoolean("DEVICE_UNLOCK", false));
    assertTrue(UnlockController.getInstance(app).getDeviceUnlockEnabled());
    assertEquals(View.VISIBLE, pinRow.getVisibility());
    settings.findViewById(R.id.device_password_header).performClick();
    nextStarted(ChangePasswordActivity.class);

    assertEquals(View.VISIBLE, settings.findViewById(R.id.lock_on_walk_layout).getVisibility());
    settings.findViewById(R.id.lock_on_walk_switch).performClick();
    assertTrue(prefs.getBoolean("LOCK_ON_WALK_AWAY", false));
    // Clearing the user store's singleton forces a reload, which shows the walk-away choice was
    // saved with the user.
    ReflectionHelpers.setStaticField(UserStore.class, "instance", null);
    Object options = ReflectionHelpers.getField(UserStore.getInstance(app).findById(ann.getId()), "options");
    assertTrue(ReflectionHelpers.<Boolean>getField(options, "enabled"));
  }

  @Test
  public void clockResyncFromTheKeyPageSyncsTheKeysClock() throws Exception {
    deviceReady();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eulaFlag", true).apply();
    KeyStandIn k1 = pairedK1("Ann's key");
    // The key's clock runs 10 000 ms off; after the resync the stored offset cancels it: about -10
    // 000, within 1000.
    k1.setClockSkew(10_000);
    ActivityController<KeyManagerActivity> manager = Robolectric.buildActivity(KeyManagerActivity.class).setup();
    runJob(5);
    settle(3000, () -> text(manager.get(), R.id.key_range_label).equals("Time sync needed"));
    manager.get().findViewById(R.id.key_settings_button).performClick();
    Intent intent = nextStarted(EverykeySettings.class);
    assertTrue(intent.getBooleanExtra("RESYNC_NEEDED", false));
    EverykeySettings settings = Robolectric.buildActivity(EverykeySettings.class, intent).setup().get();

    // stored without an address (as moved from the old app), the sync fails on the page
    settings.findViewById(R.id.date_time_header).performClick();
    settle(1000, () -> !banner(settings).isEmpty());
    assertEquals(app.getString(R.string.everykey_settings_feedback_date_time_offset_error), banner(settings));

    k1().setHardwareAddress(K1_ADDRESS); // as pairing stored it: the time sync connects to it
    settings.findViewById(R.id.date_time_header).performClick();
    settle(1000, () -> banner(settings).equals("Date and time are synchronised."));
    assertEquals("Date and time are synchronised.", banner(settings));
    assertEquals(-10_000, k1().getDateTimeOffset(), 1000);
  }
}
