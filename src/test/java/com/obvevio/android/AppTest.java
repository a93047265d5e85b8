package com.obvevio.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvevio.android.activities.SettingsAuthenticateActivity;
import com.obvevio.android.api.LoginRequest;
import com.obvevio.android.api.PairRequest;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.services.AdminReceiver;
import com.obvevio.android.services.EKJobService;
import com.obvevio.android.services.RESTAPIService;
import com.obvevio.android.services.ServiceAccess;
import com.obvevio.android.utils.securestorage.KeystoreManager;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubdevice.KeyStandIn;
import stubserver.ServerStandIn;

/** Base of the app's tests: the device, stored accounts and keys, following screens, and the app's statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  /**
   * login() signs in with PASSWORD for any email, so server users must be added with it.
   */
  public static final String A = "a@b.example", PASSWORD = "password1";
  /**
   * K1_SERIAL has the XX:XX:XX:XX:XX:XX form that SerialNumber.isValid accepts.
   */
  public static final String K1_SERIAL = "C0:FF:EE:00:12:34", K1_ADDRESS = "D4:5E:00:AA:BB:CC";

  /** The app's and the support library's statics that outlive a test (harness.md §10): class#fields. */
  private static final String[] STATICS = {
      "com.obvevio.android.services.BleScanner#instance",
      "com.obvevio.android.services.unlock.UnlockController#instance",
      "com.obvevio.android.services.unlock.PolicyProvider#policy,devicePolicyManager,adminComponent",
      "com.obvevio.android.services.NotificationHelper#channel,channelCreated,largeIcon,pendingFlag",
      "com.obvevio.android.services.RESTAPIService#notificationIcon",
      "com.obvevio.android.keymanagement.keys.KeyStore#instance",
      "com.obvevio.android.keymanagement.keys.RemovedKeyStore#instance",
      "com.obvevio.android.keymanagement.server.UserStore#instance",
      "com.obvevio.android.keymanagement.entry.EntryStore#INSTANCE",
      "com.obvevio.android.keymanagement.crypto.VaultKeyManager#instance",
      "com.obvevio.android.keymanagement.session.SessionTokenCache#instance",
      "com.obvevio.android.keymanagement.lock.LockManager#singleton",
      "com.obvevio.android.utils.hash.HashDatabase#instance",
      "com.obvevio.android.utils.migration.MigrationManager#instance",
      "com.obvevio.android.services.autofill.accessibility.EKAccessibilityFillService"
          + "#lastPackageName,unlockAttempts,attemptingUnlock,unlockEnabled",
      "com.obvevio.android.activities.util.DeviceReceiverUtil"
          + "#activity,registeredReceiver,adminReceiver,noopReceiver,bluetoothReceiver",
      "com.obvevio.android.utils.StringResolver#contextRef",
      "com.obvevio.android.utils.securestorage.KeystoreManager#instance",
      "com.obvevio.android.utils.securestorage.LocalFileManager#instance",
      "android.support.v4.content.LocalBroadcastManager#mInstance",
  };


  protected final Application app = RuntimeEnvironment.getApplication();
  /**
   * A new one per test on AppConfig.API_PORT; started in startServer and stopped in resetStatics.
   */
  protected final ServerStandIn server = new ServerStandIn(AppConfig.API_PORT);
  private RESTAPIService restService;

  @Before
  public void startServer() throws Exception {
    server.start();
    // This is a JVM-wide default: every later HttpsURLConnection trusts the ServerStandIn's
    // certificate, and each test sets it again.
    HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
  }

  /** Runs the started RESTAPIService work and lets time pass until done holds or maxMillis of looper time went by. */
  protected void settle(long maxMillis, BooleanSupplier done) {
    // waited counts main-looper time in 100 ms steps, not wall time, so settle(3000, ...) idles at
    // most 30 steps. With maxMillis 0 it drains the started services once and returns.
    for (long waited = 0; ; waited += 100) {
      Intent next;
      while ((next = shadowOf(app).getNextStartedService()) != null) {
        // Other started services are taken off the queue without being run.
        if (next.getComponent().getClassName().equals(RESTAPIService.class.getName())) {
          // One RESTAPIService is created on first use and handles every later intent of the test.
          if (restService == null) {
            restService = Robolectric.buildService(RESTAPIService.class).create().get();
          }
          ServiceAccess.handle(restService, next);
        }
        // Idling after each intent lets its posted work start more services, which this same loop
        // then picks up.
        shadowOf(Looper.getMainLooper()).idle();
      }
      // done is checked only after the queue is drained, so settle() with its always-false check
      // runs the full 1000 ms.
      if (done.getAsBoolean() || waited >= maxMillis) {
        return;
      }
      idleFor(100);
    }
  }

  protected void settle() {
    settle(1000, () -> false);
  }

  /** Waits for work on the app's own threads (sendRequestAsync), running the started RESTAPIService work meanwhile. */
  protected void await(BooleanSupplier done) throws InterruptedException {
    // At most 300 rounds of 20 ms sleep, 6 s of wall time plus the work; it returns silently when
    // done never holds, so callers must assert afterwards.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      // maxMillis 0 runs the queued services without advancing looper time.
      settle(0, () -> true);
      Thread.sleep(20);
    }
  }

  /** Bluetooth on, the BLE feature, the scan permission and the device admin: nothing left to set up. */
  protected void deviceReady() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
  }

  protected User storeUser(String email, String name, UUID id) {
    User user = new User.UserBuilder().setName(name).setEmail(email).setId(id.toString()).build();
    UserStore.getInstance(app).add(user);
    return user;
  }

  protected Key storeKey(String serial, User owner, byte[] aesKey) {
    // Firmware 261 is 0x0105, the same value pairedK1 passes to KeyStandIn.
    Key key = new Key.KeyBuilder().setKeystore(KeystoreManager.getInstance(app)).setSerialNumber(serial)
        .setName(owner.getName()).setFirmwareVersion((short) 261).setAesKey(aesKey).setDateTimeOffset(0)
        .setOwner(owner).build();
    KeyStore.getInstance(app).add(key);
    return key;
  }

  /**
   * A on the server with K1 paired under keyName (the app's own login and pair requests), K1 stored here
   * for A ("Ann Lee") with a session key, and the key stand-in powered and paired with it.
   */
  protected KeyStandIn pairedK1(String keyName) throws JSONException {
    String annId = server.addUser(A, PASSWORD, "Ann Lee", true);
    RESTAPIService.sendRequest(new PairRequest(login(A), K1_SERIAL, 261, keyName,
        LockManager.getInstance(app).getLockId(), true, null, null));
    // One fresh 16-byte AES key per call, given to both the stored Key and KeyStandIn so both
    // sides use the same key.
    byte[] aes = new byte[16];
    new SecureRandom().nextBytes(aes);
    // The local user takes the server's id, so both refer to the same account.
    storeKey(K1_SERIAL, storeUser(A, "Ann Lee", UUID.fromString(annId)), aes);
    KeyStandIn k1 = new KeyStandIn(K1_SERIAL, K1_ADDRESS, 0x0105, 0);
    k1.setPaired(aes);
    k1.powerOn();
    return k1;
  }

  /** The user signs in on the server through the app's own login request; returns the login id. */
  protected static String login(String email) throws JSONException {
    // A synchronous request; getString throws JSONException when the reply has no loginId.
    return RESTAPIService.sendRequest(new LoginRequest(email, PASSWORD)).getString("loginId");
  }

  /** The user fills the settings' sign-in screen of this request, and its result goes back to the settings. */
  protected void answerSignIn(Activity settings, Intent request, String password, String newName) {
    // Built with the request intent, so the sign-in screen gets the settings' extras.
    SettingsAuthenticateActivity auth = Robolectric.buildActivity(SettingsAuthenticateActivity.class, request).setup().get();
    // A null argument leaves that field untouched.
    if (newName != null) {
      type(auth, R.id.key_name_edittext, newName);
    }
    if (password != null) {
      type(auth, R.id.auth_pass_password_edit, password);
    }
    auth.findViewById(R.id.auth_pass_login_button).performClick();
    settle(3000, auth::isFinishing);
    // Hands the sign-in result to the settings screen as onActivityResult would.
    shadowOf(settings).receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
  }

  /** Starts one EKJobService job as JobScheduler would. */
  protected static EKJobService runJob(int id) {
    EKJobService service = Robolectric.buildService(EKJobService.class).create().get();
    // Only the job id and an empty extras bundle carry values; the other arguments are null, 0 or
    // false.
    service.onStartJob(new JobParameters(null, null, id, new PersistableBundle(), null, null, 0, false, false, false,
        null, null, null));
    return service;
  }

  protected static boolean finished(EKJobService service) {
    return ((ShadowJobService) Shadow.extract(service)).getIsJobFinished();
  }

  protected JobScheduler jobs() {
    return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
  }

  /** The local broadcasts of these actions from now on. */
  protected List<Intent> localBroadcasts(String... actions) {
    List<Intent> seen = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // Never unregistered: it keeps collecting until resetStatics drops the LocalBroadcastManager
    // instance. Sends are queued, so entries appear only after the main looper runs.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        seen.add(intent);
      }
    }, filter);
    return seen;
  }

  protected Notification notification(int id) {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

  /** The text of notification id, null when none is shown. */
  protected String notice(int id) {
    Notification n = notification(id);
    return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  /** The screen a tap on notification id opens. */
  protected String noticeTarget(int id) {
    return shadowOf(notification(id).contentIntent).getSavedIntent().getComponent().getClassName();
  }

  protected static void type(Activity screen, int id, String text) {
    ((EditText) screen.findViewById(id)).setText(text);
  }

  protected static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** The feedback banner's text, "" while it is hidden. */
  protected static String banner(Activity screen) {
    TextView banner = screen.findViewById(R.id.feedback_banner);
    return banner.getVisibility() == View.VISIBLE ? banner.getText().toString() : "";
  }

  /** The callbacks that the inner classes of owner, such as a screen's poll, have waiting on the main looper. */
  protected static int polls(Class<?> owner) {
    int polls = 0;
    Object queue = Looper.getMainLooper().getQueue();
    // Walks the main looper's private message list by reflection; only posted Runnables whose
    // class is declared inside owner count.
    for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
      polls += m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == owner ? 1 : 0;
    }
    return polls;
  }

  protected static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Takes the next screen the app started, checks its class and starts it as Android would. */
  protected <T extends Activity> T follow(Class<T> expected) {
    Intent intent = nextStarted(expected);
    // Built with the started intent, so the screen gets its extras.
    return Robolectric.buildActivity(expected, intent).setup().get();
  }

  protected Intent nextStarted(Class<? extends Activity> expected) {
    // Takes the intent off the started queue; when none was started, the assertion fails with null
    // as the actual class.
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
    return intent;
  }

  @After
  public void resetStatics() throws Exception {
    server.stop();
    for (String entry : STATICS) {
      Class<?> owner = Class.forName(entry.substring(0, entry.indexOf('#')));
      // Entries are "class#field,field"; a renamed field fails every test here with
      // NoSuchFieldException.
      for (String name : entry.substring(entry.indexOf('#') + 1).split(",")) {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        Class<?> t = f.getType();
        // Booleans go to false except unlockEnabled, which goes to true; ints go to 0; everything
        // else goes to null. A long or any other primitive field cannot be listed, since null
        // cannot be set on it.
        f.set(null, t == boolean.class ? Boolean.valueOf(name.equals("unlockEnabled")) : t == int.class ? Integer.valueOf(0) : null);
      }
    }
    // JobIntentService keeps its work enqueuers in a static map; clearing it keeps one made in
    // this test out of the next.
    Field works = Class.forName("android.support.v4.app.JobIntentService").getDeclaredField("sClassWorkEnqueuer");
    works.setAccessible(true);
    ((Map<?, ?>) works.get(null)).clear();
  }
}
