package com.obvevio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import com.obvevio.android.R;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.services.BleScanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import stubdevice.KeyStandIn;

/** Updating a key's firmware: from the key's settings, and from the search screen (with its error paths). */
public class FirmwareUpdateTest extends KeyFlowTest {

  private static final int NEW_FIRMWARE = 0x0106;
  private final byte[] image = new byte[64];

  /**
   * A fixed pattern (3, 10, 17, ...) so any reordered or missing byte changes the image.
   */
  private void seedNewFirmware() throws Exception {
    for (int i = 0; i < image.length; i++) {
      image[i] = (byte) (i * 7 + 3);
    }
    server.seedFirmware(NEW_FIRMWARE, "fixes", image, false);
  }

  @Test
  public void updatesFirmwareFromSettingsThenPairsAgain() throws Exception {
    k1On();
    pairK1();
    seedNewFirmware();
    freshProcess();

    EverykeySettings settings = show(EverykeySettings.class, new Intent(app, EverykeySettings.class)
        .putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", K1_SERIAL));
    tap(settings, R.id.firmware_update_header);
    settle(1000, () -> !banner(settings).isEmpty());
    assertEquals(app.getString(R.string.everykey_settings_firmware_available_text, NEW_FIRMWARE), banner(settings));
    signInFromSettings(settings);

    FirmwareUpdateInstructionsActivity instructions = show(FirmwareUpdateInstructionsActivity.class, 1000);
    assertEquals(app.getString(R.string.firmware_update_instructions_firmware_version_title_format, NEW_FIRMWARE),
        text(instructions, R.id.firmware_version_title));
    Button updateNow = instructions.findViewById(R.id.update_now_button);
    // Update stays disabled until a presence scan has seen K1.
    assertFalse(updateNow.isEnabled());
    BleScanner.getInstance(app).startScan(found -> { }); // the background presence scan sees K1's advert
    settle(3000, updateNow::isEnabled);
    updateNow.performClick();

    show(FirmwareUpdateActivity.class, 2000);
    settle(3000, () -> k1.getOtaCommands().contains(3));
    assertEquals(List.of(5, 3), k1.getOtaCommands());
    assertArrayEquals(image, k1.getLastImage());
    k1.setFirmwareVersion(NEW_FIRMWARE); // rebooted into the new image, FRESH

    Intent pairing = opened(PairingConfirmationActivity.class, 3000);
    assertTrue(pairing.getBooleanExtra("FROM_OTA", false));
    show(PairingConfirmationActivity.class, pairing);
    opened(ChangePasswordActivity.class, 15000);
    Key key = KeyStore.getInstance(app).findBySerialNumber(K1_SERIAL);
    assertEquals(NEW_FIRMWARE, key.getFirmwareVersion());
    assertArrayEquals(k1.getSessionKey(), key.getAesKey());
    assertEquals(NEW_FIRMWARE, server.key(K1_SERIAL).firmwareVersion());
    assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 3, 4, 5, 6), k1.getControlSteps()); // pairing, then after the update
  }

  @Test
  public void searchOpensUpdateWhichStopsOnCancelAndOnChecksumMismatch() throws Exception {
    k1On();
    seedNewFirmware();
    String annId = server.addUser(A, PASSWORD, "Ann Lee", true);
    searchAndPair(signInAsA(annId));
    Intent update = opened(FirmwareUpdateActivity.class, 2000);
    assertEquals(annId, update.getStringExtra("EXTRA_USER_ID"));
    assertArrayEquals(image, update.getByteArrayExtra("EXTRA_FIRMWARE"));

    // a confirmed cancel right after START: the link is closed and no chunk follows
    FirmwareUpdateActivity ota = show(FirmwareUpdateActivity.class, update);
    // Steps the main looper one task at a time, up to 1000 tasks, so the cancel lands right after
    // command 5 and before any chunk.
    for (int i = 0; i < 1000 && !k1.getOtaCommands().contains(5); i++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    tap(ota, R.id.cancel_button);
    shadowOf(ota).receiveResult(asked(CancelConfirmActivity.class), 121, null); // "yes", while chunks are due
    opened(KeyManagerActivity.class, 0);
    // Never true, so this waits the full 3000 ms; any chunk still sent would show up below.
    settle(3000, () -> false);
    assertEquals(List.of(5), k1.getOtaCommands());
    assertFalse(k1.link().isConnected());
    assertNull(k1.getLastImage());

    // a checksum the received image does not match: ABORT instead of BOOT, then the key manager
    update.putExtra("EXTRA_CHECKSUM", new byte[32]);
    ota = show(FirmwareUpdateActivity.class, update);
    settle(3000, () -> k1.getOtaCommands().size() > 2);
    // The list keeps the cancelled run's 5, so this run added 5 then 6.
    assertEquals(List.of(5, 5, 6), k1.getOtaCommands());
    assertEquals(app.getString(R.string.firmware_update_fail_msg), banner(ota));
    opened(KeyManagerActivity.class, 3000);
    assertNull(k1.getLastImage());
    assertFalse(wasOpened(PairingConfirmationActivity.class));
  }

  @Test
  public void oddAdvertIsSkippedFailedChecksumReadFailsAndOddSizedImageIsSentWhole() throws Exception {
    k1On();
    seedNewFirmware();
    searchAndPair(signInAsA(server.addUser(A, PASSWORD, "Ann Lee", true)));
    Intent update = opened(FirmwareUpdateActivity.class, 2000);
    FirmwareUpdateActivity ota = show(FirmwareUpdateActivity.class, update);

    // another advertiser's record opens with the length byte 0xFF; the scan callback (a binder thread) returns
    BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D4:5E:00:11:22:33");
    // The callback runs on its own daemon thread, so if it never returns the test fails after 5 s
    // instead of hanging.
    Thread scan = new Thread(() -> shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()
        .forEach(cb -> cb.onLeScan(other, -60, new byte[] {(byte) 0xFF, (byte) 0xFF, 0x74, 0x01})));
    scan.setDaemon(true);
    scan.start();
    scan.join(5000);
    assertFalse(scan.isAlive());

    // the checksum read fails: ABORT, the failure message, then the key manager
    for (int i = 0; i < 1000 && !k1.getOtaCommands().contains(5); i++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    // Fails the next read on the link, which here is the checksum read.
    k1.link().failNextRead(BluetoothGatt.GATT_FAILURE);
    settle(3000, () -> k1.getOtaCommands().size() > 1);
    assertEquals(List.of(5, 6), k1.getOtaCommands());
    assertEquals(app.getString(R.string.firmware_update_fail_msg), banner(ota));
    opened(KeyManagerActivity.class, 3000);

    // a 56-byte image: its last chunk goes out padded, then the checksum of those 64 bytes and BOOT
    byte[] sent = Arrays.copyOf(Arrays.copyOf(image, 56), 64);
    // Arrays.copyOf pads with zeros, so sent is the 56 image bytes followed by 8 zero bytes.
    update.putExtra("EXTRA_FIRMWARE", Arrays.copyOf(image, 56))
        .putExtra("EXTRA_CHECKSUM", MessageDigest.getInstance("SHA-256").digest(sent));
    show(FirmwareUpdateActivity.class, update);
    settle(3000, () -> k1.getOtaCommands().contains(3));
    // The first 5 and 6 are left from the failed run above.
    assertEquals(List.of(5, 6, 5, 3), k1.getOtaCommands());
    assertArrayEquals(sent, k1.getLastImage());
  }

  @Test
  public void updateLeftBeforeTheKeyIsSeenStopsScanAndBlink() {
    deviceReady();
    k1 = new KeyStandIn(K1_SERIAL, K1_ADDRESS, 0x0105, 0);
    ActivityController<FirmwareUpdateActivity> ota = Robolectric.buildActivity(FirmwareUpdateActivity.class,
        new Intent(app, FirmwareUpdateActivity.class).putExtra("EXTRA_DEVICE", k1.getDevice())
            .putExtra("EXTRA_FIRMWARE", image).putExtra("EXTRA_CHECKSUM", new byte[32])).setup();
    ImageView fob = ota.get().findViewById(R.id.fob_view);
    // Long enough for the scan and the blinking key picture to be running before the screen is
    // torn down.
    idleFor(1200);
    ota.pause().stop().destroy();
    Drawable shown = fob.getDrawable();
    k1.powerOn(); // the key shows up after the screen is gone
    settle(3000, () -> false);
    // The same drawable means the blink stopped with the screen, and no command shows the scan
    // stopped too.
    assertSame(shown, fob.getDrawable());
    assertEquals(List.of(), k1.getOtaCommands());
  }
}
