package com.obvevio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.obvevio.android.R;
import com.obvevio.android.api.PairRequest;
import com.obvevio.android.keymanagement.crypto.VaultKey;
import com.obvevio.android.keymanagement.crypto.VaultKeyManager;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.keys.RemovedKeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.services.RESTAPIService;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Pairing a new key and re-pairing it, from the app's own screens, with the key and server stand-ins. */
public class PairingTest extends KeyFlowTest {

  /**
   * Reads one of the server's private maps by field name.
   */
  private Map<String, ?> serverMap(String name) {
    return ReflectionHelpers.getField(server, name);
  }

  @Test
  public void pairsNewKeyFromSearch() {
    k1On();
    // K1's clock runs 120 000 ms ahead of the phone.
    k1.setClockSkew(120_000);
    String annId = pairK1();

    // A first pairing runs all control steps 0 to 6 in order.
    assertEquals(List.of(0, 1, 2, 3, 4, 5, 6), k1.getControlSteps());
    assertEquals(annId, server.key(K1_SERIAL).ownerId());
    // KEKs are keyed by owner id and serial joined with "|".
    assertNotNull(serverMap("keks").get(annId + "|" + K1_SERIAL));
    assertNotNull(serverMap("bundles").get(annId));
    Key key = KeyStore.getInstance(app).findBySerialNumber(K1_SERIAL);
    assertTrue(key.isEnabled());
    assertArrayEquals(k1.getSessionKey(), key.getAesKey());
    assertEquals(K1_ADDRESS, key.getHardwareAddress());
    // the key's clock runs 2 min ahead: the offset phone - key keeps its sign
    assertEquals(-120_000, key.getDateTimeOffset(), 2000);

    ChangePasswordActivity pin = show(ChangePasswordActivity.class, new Intent(app, ChangePasswordActivity.class));
    type(pin, R.id.change_password_pin, "1234");
    tap(pin, R.id.change_password_save_button);
    assertEquals("1234", LockManager.getInstance(app).getDevicePassword());
    // Waits 0 ms: saving the PIN must already have started the key manager.
    opened(KeyManagerActivity.class, 0);
  }

  @Test
  public void repairsKeyFromSettingsInFreshProcess() {
    k1On();
    String annId = pairK1();
    byte[] firstAesKey = KeyStore.getInstance(app).findBySerialNumber(K1_SERIAL).getAesKey();
    Object bundle = serverMap("bundles").get(annId);
    freshProcess(); // no login id held
    k1.enterRepairMode();

    EverykeySettings settings = show(EverykeySettings.class, new Intent(app, EverykeySettings.class)
        .putExtra("EXTRA_EVERYKEY_SERIAL_NUMBER", K1_SERIAL).putExtra("RE_PAIR_NEEDED", true));
    tap(settings, R.id.repair_header);
    signInFromSettings(settings);
    searchAndPair(show(PairingInstructionsActivity.class, 100));
    Intent pairing = opened(PairingConfirmationActivity.class, 1000);
    // A re-pair opens the confirmation in mode 44.
    assertEquals(44, pairing.getIntExtra("EXTRA_PAIRING_MODE", 0));
    show(PairingConfirmationActivity.class, pairing);
    opened(ChangePasswordActivity.class, 15000);

    // The re-pair adds steps 0, 2, 4, 5 and 6; steps 1 and 3 are not repeated.
    assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 0, 2, 4, 5, 6), k1.getControlSteps());
    assertEquals(1, ((org.json.JSONArray) serverMap("secondPair").get(K1_SERIAL)).length());
    // The vault bundle on the server is kept, not replaced.
    assertSame(bundle, serverMap("bundles").get(annId));
    List<Key> keys = KeyStore.getInstance(app).getAll();
    assertEquals(1, keys.size());
    assertTrue(keys.get(0).isEnabled());
    assertArrayEquals(k1.getSessionKey(), keys.get(0).getAesKey());
    // The first session key moves to the removed keys under the same serial.
    assertArrayEquals(firstAesKey, RemovedKeyStore.getInstance(app).findBySerialNumber(K1_SERIAL).getAesKey());

    // after another restart the owner's vault key is read through the new session key
    freshProcess();
    AtomicReference<VaultKey> vaultKey = new AtomicReference<>();
    // Reads the vault key through the new session key after the restart.
    VaultKeyManager.getInstance(app).getVaultKey(keys.get(0).getOwner(), vaultKey::set);
    settle(1000, () -> vaultKey.get() != null);
    assertNotNull(vaultKey.get());
  }

  @Test
  public void keyOfAnotherAccountIsRefused() throws Exception {
    k1On();
    String bobId = server.addUser("b@b.example", PASSWORD, "Bo Ray", true);
    // B pairs K1 through the API first, so the server already lists B as its owner.
    RESTAPIService.sendRequest(new PairRequest(login("b@b.example"), K1_SERIAL, 261, "Bo Ray", "other-phone", true, null, null));
    String annId = server.addUser(A, PASSWORD, "Ann Lee", true);

    // the server refuses initiate-pair with -42: the other-account message, then the instructions for A again
    searchAndPair(signInAsA(annId));
    PairingConfirmationActivity pairing = show(PairingConfirmationActivity.class, 1000);
    settle(1000, () -> !banner(pairing).isEmpty());
    assertEquals(app.getString(R.string.error_pair_diff_acct), banner(pairing));
    Intent retry = opened(PairingInstructionsActivity.class, 3000);
    assertEquals(annId, retry.getStringExtra("EXTRA_USER_ID"));
    assertEquals(bobId, server.key(K1_SERIAL).ownerId());
    // The search's scan callbacks are all gone once the retry opens.
    assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty()); // its scan ended

    // K1 stored on this phone for B: Pair on the retry's search is refused before any link
    storeKey(K1_SERIAL, storeUser("b@b.example", "Bo Ray", UUID.fromString(bobId)), new byte[16]);
    PairingSearchingActivity search = searchAndPair(show(PairingInstructionsActivity.class, retry));
    assertEquals(app.getString(R.string.error_pairing_with_other_users_key_note), banner(search));
    assertFalse(wasOpened(PairingConfirmationActivity.class));
    // No control step ran: the refusal comes before any link.
    assertEquals(List.of(), k1.getControlSteps());
  }

  @Test
  public void failedVerdictAtStep4EndsPairing() {
    k1On();
    String annId = server.addUser(A, PASSWORD, "Ann Lee", true);
    searchAndPair(signInAsA(annId));
    show(PairingConfirmationActivity.class, 1000);
    // Step 3 is reached before the key's session key changes, so the verdict at step 4 fails.
    settle(3000, () -> k1.getControlSteps().contains(3));
    k1.setPaired(new byte[16]); // the key comes back from key generation with another session key
    k1.enterRepairMode();

    Intent retry = opened(PairingInstructionsActivity.class, 5000);
    assertEquals(annId, retry.getStringExtra("EXTRA_USER_ID"));
    assertEquals("", banner(show(PairingInstructionsActivity.class, retry))); // not "another account"
    assertEquals(List.of(0, 1, 2, 3, 4), k1.getControlSteps());
    assertFalse(wasOpened(ChangePasswordActivity.class));
    // The server records no owner for K1 after the failed verdict.
    assertNull(server.key(K1_SERIAL));
    assertTrue(KeyStore.getInstance(app).getAll().isEmpty());
  }

  @Test
  public void confirmedCancelStopsPairing() {
    k1On();
    searchAndPair(signInAsA(server.addUser(A, PASSWORD, "Ann Lee", true)));
    PairingConfirmationActivity pairing = show(PairingConfirmationActivity.class, 1000);
    settle(3000, () -> k1.getControlSteps().contains(3));

    pairing.onBackPressed();
    confirmCancel(pairing);
    opened(KeyManagerActivity.class, 0);
    // A predicate that is never true lets the full 5 s run.
    settle(5000, () -> false); // the key advertises 44 meanwhile
    assertEquals(List.of(0, 1, 2, 3), k1.getControlSteps());
    assertFalse(k1.link().isConnected());
    assertFalse(wasOpened(ChangePasswordActivity.class));
    assertTrue(KeyStore.getInstance(app).getAll().isEmpty());
  }

  @Test
  public void changedSeedAtStep6EndsPairingAndDropsTheLink() {
    k1On();
    searchAndPair(signInAsA(server.addUser(A, PASSWORD, "Ann Lee", true)));
    show(PairingConfirmationActivity.class, 1000);
    settle(3000, () -> k1.getControlSteps().contains(3));
    // Runs one task at a time, at most 1000, so it stops as soon as step 6 is reached, before its
    // answer is handled; settle would run past it.
    for (int i = 0; i < 1000 && !k1.getControlSteps().contains(6); i++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    k1.setPaired(new byte[16]); // the key answers step 6 under another session key: the seed comes back changed

    opened(PairingInstructionsActivity.class, 5000);
    assertEquals(List.of(0, 1, 2, 3, 4, 5, 6), k1.getControlSteps());
    assertFalse(k1.link().isConnected());
    assertTrue(KeyStore.getInstance(app).getAll().isEmpty());
  }

  @Test
  public void firstPairingWithoutAccessToTheVaultKekEndsAndDropsTheLink() throws Exception {
    k1On();
    String annId = server.addUser(A, PASSWORD, "Ann Lee", true);
    // A's vault was made with another key on another phone: this phone can't read its KEK
    RESTAPIService.sendRequest(new PairRequest(login(A), "C0:FF:EE:00:56:78", 261, "Ann's old key", "other-phone",
        true, null, VaultKeyManager.createKeyBundle(VaultKeyManager.generateAesKey())));
    searchAndPair(signInAsA(annId));
    show(PairingConfirmationActivity.class, 1000);

    // Up to 15 s for the KEK request to fail and the instructions to reopen.
    opened(PairingInstructionsActivity.class, 15000);
    assertEquals(List.of(0, 1, 2, 3, 4, 5, 6), k1.getControlSteps());
    assertFalse(k1.link().isConnected());
    // K1 stays without an owner on the server.
    assertNull(server.key(K1_SERIAL));
  }

  @Test
  public void pairForAnOwnerNotStoredHereAsksToSignInAgain() {
    k1On();
    // An owner id not stored on this phone: Pair is refused with the not-logged-in message and no
    // confirmation opens.
    PairingSearchingActivity search = searchAndPair(show(PairingInstructionsActivity.class,
        new Intent(app, PairingInstructionsActivity.class).putExtra("EXTRA_USER_ID", UUID.randomUUID().toString())));
    assertEquals(app.getString(R.string.error_user_not_logged_in), banner(search));
    assertFalse(wasOpened(PairingConfirmationActivity.class));
  }
}
