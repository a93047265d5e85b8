package com.obvevio.android.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.obvevio.android.AppTest;
import com.obvevio.android.R;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubdevice.KeyStandIn;

/** Shared steps of pairing, re-pairing and the firmware update: the user's taps, the screens the app opens, the key K1. */
public abstract class KeyFlowTest extends AppTest {

  /**
   * Intents drained from Robolectric's queue are kept here, so a screen started before the test
   * asks for it can still be found later.
   */
  protected final List<Intent> started = new ArrayList<>();
  protected KeyStandIn k1;

  /** Bluetooth ready and K1 powered on (FRESH, advertising flags 28 every second). */
  protected void k1On() {
    deviceReady();
    k1 = new KeyStandIn(K1_SERIAL, K1_ADDRESS, 0x0105, 0);
    k1.powerOn();
  }

  /** Lets the app run until it opened a screen of this class; takes that screen's intent. */
  protected Intent opened(Class<? extends Activity> cls, long maxMillis) {
    // Polls without taking, so waiting does not use up the intent; it is taken only once it is
    // there.
    settle(maxMillis, () -> find(cls, false) != null);
    Intent intent = find(cls, true);
    assertNotNull(cls.getSimpleName() + " not opened", intent);
    return intent;
  }

  protected boolean wasOpened(Class<? extends Activity> cls) {
    return find(cls, false) != null;
  }

  /**
   * Drains every queued start into started first, so looking for one class never loses the others;
   * returns the earliest matching start.
   */
  private Intent find(Class<? extends Activity> cls, boolean take) {
    Intent next;
    while ((next = shadowOf(app).getNextStartedActivity()) != null) {
      started.add(next);
    }
    for (Intent intent : started) {
      if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
        if (take) {
          // The loop returns right after this removal, so the list is never iterated again once
          // changed.
          started.remove(intent);
        }
        return intent;
      }
    }
    return null;
  }

  protected <T extends Activity> T show(Class<T> cls, Intent intent) {
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  protected <T extends Activity> T show(Class<T> cls, long maxMillis) {
    return show(cls, opened(cls, maxMillis));
  }

  protected static void tap(Activity screen, int id) {
    screen.findViewById(id).performClick();
  }

  /** Signs in as A through the app's own password screen; the instructions screen opens. */
  protected PairingInstructionsActivity signInAsA(String annId) {
    LoginPasswordActivity login = show(LoginPasswordActivity.class, new Intent(app, LoginPasswordActivity.class)
        .putExtra("EXTRA_USER_ID", annId).putExtra("EXTRA_EMAIL", A));
    type(login, R.id.login_password, PASSWORD);
    tap(login, R.id.submit_button);
    return show(PairingInstructionsActivity.class, 3000);
  }

  /** Pairing up to its PIN screen: signs in as A, searches, pairs K1 (FRESH); returns A's id. */
  protected String pairK1() {
    String annId = server.addUser(A, PASSWORD, "Ann Lee", true);
    searchAndPair(signInAsA(annId));
    show(PairingConfirmationActivity.class, 1000);
    opened(ChangePasswordActivity.class, 15000);
    return annId;
  }

  /** As after a restart of the app: singletons (login ids, keys in memory, vault keys and sessions) are rebuilt. */
  protected void freshProcess() {
    // Nulling each holder's static field makes the next getInstance build it anew; the entry
    // holder names its field INSTANCE, the others instance.
    for (String holder : new String[] {"keys.KeyStore", "keys.RemovedKeyStore", "server.UserStore",
        "crypto.VaultKeyManager", "session.SessionTokenCache", "entry.EntryStore"}) {
      Class<?> c = ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.obvevio.android.keymanagement." + holder);
      ReflectionHelpers.setStaticField(c, holder.startsWith("entry") ? "INSTANCE" : "instance", null);
    }
    // Screens started before the restart must not match screens asked for after it.
    started.clear();
  }

  /** From the instructions: search, wait for K1's row and tap its Pair button. */
  protected PairingSearchingActivity searchAndPair(PairingInstructionsActivity instructions) {
    tap(instructions, R.id.search_button);
    PairingSearchingActivity search = show(PairingSearchingActivity.class, 1000);
    ListView list = search.findViewById(R.id.list_view);
    settle(5000, () -> list.getAdapter().getCount() > 0);
    // Builds row 0 outside the list's own layout; only the first key found is paired.
    View row = list.getAdapter().getView(0, null, list);
    row.findViewById(R.id.pair_button).performClick();
    return search;
  }

  /** The intent of a screen the app has just started, without letting any other work run. */
  protected Intent asked(Class<? extends Activity> cls) {
    // Runs nothing: the start must already be queued, or this returns null.
    return find(cls, true);
  }

  /** Confirms a cancel on a screen that asked CancelConfirmActivity (request 111), tapping yes there. */
  protected void confirmCancel(Activity screen) {
    Intent ask = asked(CancelConfirmActivity.class);
    CancelConfirmActivity confirm = show(CancelConfirmActivity.class, ask);
    tap(confirm, R.id.cancel_confirm_yes_button);
    // The confirm screen's result code is delivered by hand to the asking screen.
    shadowOf(screen).receiveResult(ask, shadowOf(confirm).getResultCode(), null);
  }

  /** Answers the settings' sign-in (request 69) with A's password, as the user does on that screen. */
  protected void signInFromSettings(EverykeySettings settings) {
    answerSignIn(settings, opened(SettingsAuthenticateActivity.class, 3000), PASSWORD, null);
  }
}
