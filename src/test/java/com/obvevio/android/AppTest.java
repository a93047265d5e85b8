package com.obvevio.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore2;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.services.AdminReceiver;
import com.obvevio.android.services.RESTAPIService;
import com.obvevio.android.services.ServiceAccess;
import com.obvevio.android.utils.securestorage.KeystoreManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubserver.ServerStandIn;

/** Base of the app's tests: the device, stored accounts and keys, following screens, and the app's statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  public static final String K1_SERIAL = "C0:FF:EE:00:12:34";

  /** The app's and the support library's statics that outlive a test (harness.md §10): class#fields. */
  private static final String[] STATICS = {
      "com.obvevio.android.services.BleScanner#instance",
      "com.obvevio.android.services.unlock.UnlockController#instance",
      "com.obvevio.android.services.unlock.PolicyProvider#policy,devicePolicyManager,adminComponent",
      "com.obvevio.android.services.NotificationHelper#channel,channelCreated,largeIcon,pendingFlag",
      "com.obvevio.android.services.RESTAPIService#notificationIcon",
      "com.obvevio.android.keymanagement.keys.KeyStore2#instance",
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
  protected final ServerStandIn server = new ServerStandIn(AppConfig.API_PORT);
  private RESTAPIService restService;

  @Before
  public void startServer() throws Exception {
    server.start();
    HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
  }

  /** Runs the started RESTAPIService work and lets time pass until done holds or maxMillis of looper time went by. */
  protected void settle(long maxMillis, BooleanSupplier done) {
    for (long waited = 0; ; waited += 100) {
      Intent next;
      while ((next = shadowOf(app).getNextStartedService()) != null) {
        if (next.getComponent().getClassName().equals(RESTAPIService.class.getName())) {
          if (restService == null) {
            restService = Robolectric.buildService(RESTAPIService.class).create().get();
          }
          ServiceAccess.handle(restService, next);
        }
        shadowOf(Looper.getMainLooper()).idle();
      }
      if (done.getAsBoolean() || waited >= maxMillis) {
        return;
      }
      idleFor(100);
    }
  }

  protected void settle() {
    settle(1000, () -> false);
  }

  /** Waits for work on the app's own threads (sendRequestAsync), idling the main looper meanwhile. */
  protected static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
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
    Key key = new Key.KeyBuilder().setKeystore(KeystoreManager.getInstance(app)).setSerialNumber(serial)
        .setName(owner.getName()).setFirmwareVersion((short) 261).setAesKey(aesKey).setDateTimeOffset(0)
        .setOwner(owner).build();
    KeyStore2.getInstance(app).add(key);
    return key;
  }

  protected static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Takes the next screen the app started, checks its class and starts it as Android would. */
  protected <T extends Activity> T follow(Class<T> expected) {
    Intent intent = nextStarted(expected);
    return Robolectric.buildActivity(expected, intent).setup().get();
  }

  protected Intent nextStarted(Class<? extends Activity> expected) {
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
    return intent;
  }

  @After
  public void resetStatics() throws Exception {
    server.stop();
    for (String entry : STATICS) {
      Class<?> owner = Class.forName(entry.substring(0, entry.indexOf('#')));
      for (String name : entry.substring(entry.indexOf('#') + 1).split(",")) {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        Class<?> t = f.getType();
        f.set(null, t == boolean.class ? Boolean.valueOf(name.equals("unlockEnabled")) : t == int.class ? Integer.valueOf(0) : null);
      }
    }
    Field works = Class.forName("android.support.v4.app.JobIntentService").getDeclaredField("sClassWorkEnqueuer");
    works.setAccessible(true);
    ((Map<?, ?>) works.get(null)).clear();
  }
}
