package com.obvevio.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.obvevio.android.AppTest;
import com.obvevio.android.R;
import com.obvevio.android.activities.PermissionsActivity;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.messaging.PacketSender;
import com.obvevio.android.services.ble.TimeSyncGattCallback;
import com.obvevio.android.services.ble2.TimedValue;
import com.obvevio.android.services.unlock.UnlockController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import stubdevice.KeyStandIn;
import stubdevice.PostingGattShadow;
import stubserver.ServerStandIn;

/** Job 5 scans; K1's adverts mark it in range, report its battery, resync its clock or ask for a re-pair. */
public class PresenceTest extends AppTest {

  private List<Intent> events;
  private KeyStandIn band;

  @Before
  public void pairedKeyNearby() throws Exception {
    deviceReady();
    band = pairedK1("Ann's key");
    band.setFirmwareVersion(0x0106);
    LockManager.getInstance(app).setDevicePassword("1234");
    events = localBroadcasts(PacketSender.ACTION_REPAIR_NEEDED, PacketSender.ACTION_RESYNCHRONIZATION_NEEDED);
  }

  /** The first re-pair or resync request since the last clear: its action, K1's serial checked. */
  private String firstEvent() {
    assertEquals(K1_SERIAL, events.get(0).getStringExtra(PacketSender.EXTRA_EVERYKEY_SERIAL_NUMBER));
    return events.get(0).getAction();
  }

  private Key k1() {
    return KeyStore.getInstance(app).findBySerialNumber(K1_SERIAL);
  }

  @Test
  public void advertMarksKeyInRangeAndAbsenceLocks() {
    UnlockController.getInstance(app); // running since the app started, phone then woken with the keyguard up
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
    shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setInRestrictedInputMode(true);
    // No wake lock is held before the scan; handling the in-range advert takes one.
    assertNull(ShadowPowerManager.getLatestWakeLock());

    EKJobService job = runJob(5);
    settle(2000, () -> finished(job));
    TimedValue entry = BleScanner.getInstance(app).getRangeEntry(k1());
    // The range entry's value and the key's battery level both come from the advert: 80.
    assertEquals(80, entry.value);
    assertEquals(80, k1().getBatteryLevel());
    assertEquals(0x0106, k1().getFirmwareVersion());
    assertEquals(K1_ADDRESS, k1().getHardwareAddress());
    assertTrue(k1().isEnabled());
    assertEquals(app.getString(R.string.everykey_notification_manager_notif_in_range), notice(47));
    assertNotNull(ShadowPowerManager.getLatestWakeLock());
    assertTrue(finished(job));
    assertEquals(15_000L, jobs().getPendingJob(5).getMinLatencyMillis());
    // Nothing is mailed at this battery level.
    assertTrue(server.outbox().isEmpty());

    // the band goes out of reach; its last advert was 46 s ago (the scanner ages entries by the wall clock)
    band.powerOff();
    entry.timestamp -= 46_000;
    runJob(5);
    // Idling 10,100 ms lets the scanner age out the backdated entry, which disables the key.
    idleFor(10_100);
    assertNull(BleScanner.getInstance(app).getRangeEntry(k1()));
    assertFalse(k1().isEnabled());
    assertEquals(app.getString(R.string.everykey_notification_manager_notif_out_of_range), notice(47));
  }

  @Test
  public void lowBatteryMailsTheOwnerOnce() {
    band.setBattery(20);
    // Two runs at battery 20 still leave exactly one mail in the outbox.
    for (int run = 0; run < 2; run++) {
      EKJobService job = runJob(5);
      settle(2000, () -> finished(job) && !server.outbox().isEmpty());
      assertTrue(finished(job));
    }
    settle();
    assertEquals(List.of(new ServerStandIn.Mail("a@b.example", "low-battery", K1_SERIAL, 20)), server.outbox());
  }

  @Test
  public void driftResyncsTheClockAndRepairModeAsksForRepairAndBluetoothOffWarns() {
    // With the band's clock 10 s off, its advert is rejected, so there is no range entry, and a
    // resync is requested.
    band.setClockSkew(-10_000);
    EKJobService job = runJob(5);
    idleFor(1000);
    assertEquals(PacketSender.ACTION_RESYNCHRONIZATION_NEEDED, firstEvent());
    assertNull(BleScanner.getInstance(app).getRangeEntry(k1()));
    // 3001 ms later the app syncs the band's clock over GATT; the next advert is then valid
    settle(6000, () -> finished(job));
    // The stored offset must be within 1500 ms of 10,000.
    assertEquals(10_000, k1().getDateTimeOffset(), 1500);
    assertNotNull(BleScanner.getInstance(app).getRangeEntry(k1()));
    assertTrue(finished(job));

    events.clear();
    // A band in repair mode makes the next scan ask for a re-pair.
    band.enterRepairMode();
    runJob(5);
    idleFor(1000);
    assertEquals(PacketSender.ACTION_REPAIR_NEEDED, firstEvent());

    assertTrue(k1().isEnabled());
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    // With Bluetooth off, a scan clears the range entry and disables the key without any idling.
    runJob(5);
    assertNull(BleScanner.getInstance(app).getRangeEntry(k1()));
    assertFalse(k1().isEnabled());
    assertEquals(app.getString(R.string.everykey_notification_manager_notif_ble_error), notice(37));
    assertEquals(PermissionsActivity.class.getName(), noticeTarget(37));
  }

  @Test
  public void clockResyncOfAKeyWithoutTheTimeCharacteristicFails() {
    // the band's pairing service comes without its data characteristic
    shadowOf(band.getDevice()).setGattConnectionInterceptor(g -> {
      ((PostingGattShadow) Shadow.extract(g)).addDiscoverableService(
          new BluetoothGattService(TimeSyncGattCallback.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY));
      // The connection still goes ahead, so the failure comes from the missing characteristic, not
      // from a failed connect.
      g.connect();
    });
    // The resync reaches the band through this hardware address.
    k1().setHardwareAddress(K1_ADDRESS);
    List<Intent> outcome = localBroadcasts("ACTION_SYNCHRONIZATION_FAILURE", "ACTION_FINISHED_RESYNCHRONIZATION");
    // Creates the scanner, which receives the resync broadcast.
    BleScanner.getInstance(app);
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_RESYNCHRONIZATION") // as the key's settings do
        .putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", K1_SERIAL));
    settle();
    // The first outcome reported is the failure, not a finished resync.
    assertEquals("ACTION_SYNCHRONIZATION_FAILURE", outcome.get(0).getAction());
  }
}
