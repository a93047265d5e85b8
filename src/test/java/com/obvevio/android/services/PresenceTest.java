package com.obvevio.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.obvevio.android.AppTest;
import com.obvevio.android.R;
import com.obvevio.android.activities.PermissionsActivity;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore2;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.messaging.PacketSender;
import com.obvevio.android.services.ble2.TimedValue;
import com.obvevio.android.services.unlock.UnlockController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubdevice.KeyStandIn;
import stubserver.ServerStandIn;

/** J17: job 5 scans; K1's adverts mark it in range, report its battery, resync its clock or ask for a re-pair. */
public class PresenceTest extends AppTest {

  private final List<Intent> events = new ArrayList<>();
  private KeyStandIn band;

  @Before
  public void pairedKeyNearby() {
    deviceReady();
    String annId = server.addUser("a@b.example", "password1", "Ann Lee", true);
    byte[] k = new byte[16];
    new SecureRandom().nextBytes(k);
    storeKey(K1_SERIAL, storeUser("a@b.example", "Ann Lee", UUID.fromString(annId)), k);
    LockManager.getInstance(app).setDevicePassword("1234");
    band = new KeyStandIn(K1_SERIAL, "D4:5E:00:AA:BB:CC", 0x0106, 0);
    band.setPaired(k);
    band.powerOn();
    IntentFilter filter = new IntentFilter(PacketSender.ACTION_REPAIR_NEEDED);
    filter.addAction(PacketSender.ACTION_RESYNCHRONIZATION_NEEDED);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        assertEquals(K1_SERIAL, intent.getStringExtra(PacketSender.EXTRA_EVERYKEY_SERIAL_NUMBER));
        events.add(intent);
      }
    }, filter);
  }

  private Key k1() {
    return KeyStore2.getInstance(app).findBySerialNumber(K1_SERIAL);
  }

  private String notice(int id) {
    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  @Test
  public void advertMarksKeyInRangeAndAbsenceLocks() {
    UnlockController.getInstance(app); // running since the app started, phone then woken with the keyguard up
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
    shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setInRestrictedInputMode(true);
    assertNull(ShadowPowerManager.getLatestWakeLock());

    EKJobService job = EKJobServiceTest.runJob(5);
    settle(2000, () -> EKJobServiceTest.finished(job));
    TimedValue entry = BleScanner.getInstance(app).getRangeEntry(k1());
    assertEquals(80, entry.value);
    assertEquals(80, k1().getBatteryLevel());
    assertEquals(0x0106, k1().getFirmwareVersion());
    assertEquals("D4:5E:00:AA:BB:CC", k1().getHardwareAddress());
    assertTrue(k1().isEnabled());
    assertEquals(app.getString(R.string.everykey_notification_manager_notif_in_range), notice(47));
    assertNotNull(ShadowPowerManager.getLatestWakeLock());
    assertTrue(EKJobServiceTest.finished(job));
    assertEquals(15_000L, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(5)
        .getMinLatencyMillis());
    assertTrue(server.outbox().isEmpty());

    // the band goes out of reach; its last advert was 46 s ago (the scanner ages entries by the wall clock)
    band.powerOff();
    entry.timestamp -= 46_000;
    EKJobServiceTest.runJob(5);
    idleFor(10_100);
    assertNull(BleScanner.getInstance(app).getRangeEntry(k1()));
    assertFalse(k1().isEnabled());
    assertEquals(app.getString(R.string.everykey_notification_manager_notif_out_of_range), notice(47));
  }

  @Test
  public void lowBatteryMailsTheOwnerOnce() {
    band.setBattery(20);
    for (int run = 0; run < 2; run++) {
      EKJobService job = EKJobServiceTest.runJob(5);
      settle(2000, () -> EKJobServiceTest.finished(job) && !server.outbox().isEmpty());
      assertTrue(EKJobServiceTest.finished(job));
    }
    settle();
    assertEquals(List.of(new ServerStandIn.Mail("a@b.example", "low-battery", K1_SERIAL, 20)), server.outbox());
  }

  @Test
  public void driftResyncsTheClockAndRepairModeAsksForRepairAndBluetoothOffWarns() {
    band.setClockSkew(-10_000);
    EKJobService job = EKJobServiceTest.runJob(5);
    idleFor(1000);
    assertEquals(PacketSender.ACTION_RESYNCHRONIZATION_NEEDED, events.get(0).getAction());
    assertNull(BleScanner.getInstance(app).getRangeEntry(k1()));
    // 3001 ms later the app syncs the band's clock over GATT; the next advert is then valid
    settle(6000, () -> EKJobServiceTest.finished(job));
    assertEquals(10_000, k1().getDateTimeOffset(), 1500);
    assertNotNull(BleScanner.getInstance(app).getRangeEntry(k1()));
    assertTrue(EKJobServiceTest.finished(job));

    events.clear();
    band.enterRepairMode();
    EKJobServiceTest.runJob(5);
    idleFor(1000);
    assertEquals(PacketSender.ACTION_REPAIR_NEEDED, events.get(0).getAction());

    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    EKJobServiceTest.runJob(5);
    assertNull(BleScanner.getInstance(app).getRangeEntry(k1()));
    Notification warning = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(37);
    assertEquals(app.getString(R.string.everykey_notification_manager_notif_ble_error),
        warning.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(PermissionsActivity.class.getName(),
        shadowOf(warning.contentIntent).getSavedIntent().getComponent().getClassName());
  }
}
