package com.obvevio.android.utils.migration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.crypto.aes.util.CryptoUtil;
import com.obvevio.android.AppTest;
import com.obvevio.android.activities.KeyManagerActivity;
import com.obvevio.android.activities.LauncherActivity;
import com.obvevio.android.activities.LoginActivity;
import com.obvevio.android.keymanagement.crypto.VaultKeyManager;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.entry.VaultQuery;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.keymanagement.vault.model.UrlCredential;
import com.obvevio.android.utils.json.JsonMapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** The launcher moves the old app's lock id and keys into the stores; the first vault request moves its credentials. */
public class StorageMigrationTest extends AppTest {

  private File installation;

  @Before
  public void oldInstallation() throws Exception {
    deviceReady();
    // The old app's lock id lives in this file; launching must move it and delete the file.
    installation = new File(app.getFilesDir(), "INSTALLATION");
    Files.write(installation.toPath(), "inst-1".getBytes(StandardCharsets.UTF_8));
  }

  private void launch() {
    Robolectric.buildActivity(LauncherActivity.class).setup();
    idleFor(600);
    // The condition is never true, so this idles the full 2000 ms and lets the migration's
    // background work finish.
    settle(2000, () -> false);
  }

  private static String b64(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.DEFAULT);
  }

  @Test
  public void oldKeysLockIdAndCredentialsMoveOver() throws Exception {
    String annId = server.addUser("a@b.example", "password1", "Ann Lee", true);
    byte[] secret = new byte[16];
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(secret);
    new SecureRandom().nextBytes(iv);
    // The PIN is stored as the old app kept it: UTF-16LE, encrypted under the key secret with this
    // IV. The migration must give back "1234".
    byte[] pin = CryptoUtil.runCipher(secret, 1, "1234".getBytes(StandardCharsets.UTF_16LE), iv, null);
    // In the old layout UID_SET lists the ids, and every key and user field is prefixed with its
    // id.
    app.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).edit()
        .putStringSet("UID_SET", Set.of("u1"))
        .putString("u1KEY_SERIAL_NUMBER", K1_SERIAL).putString("u1KEY_NAME", "Ann's key")
        .putString("u1KEY_SECRET", b64(secret)).putString("u1KEY_DEVICE_SECRET", b64(pin)).putString("u1KEY_IV", b64(iv))
        .putInt("u1KEY_FIRMWARE_VERSION", 261).putLong("u1KEY_OFFSET", 0).putInt("u1KEY_BATTERY_LEVEL", 80)
        .putString("u1USER_EMAIL", "a@b.example").putString("u1USER_NAME", "Ann Lee").commit();

    launch();
    nextStarted(KeyManagerActivity.class);
    List<User> users = UserStore.getInstance(app).getAll();
    assertEquals(1, users.size());
    assertEquals(annId, users.get(0).getId().toString());
    Key key = KeyStore.getInstance(app).findBySerialNumber(K1_SERIAL);
    assertEquals("a@b.example", key.getOwner().getEmail());
    assertArrayEquals(secret, key.getAesKey());
    assertEquals("inst-1", LockManager.getInstance(app).getLockId());
    // Clearing the singleton makes the lock id come from storage, not from memory.
    ReflectionHelpers.setStaticField(LockManager.class, "singleton", null);
    assertEquals("inst-1", LockManager.getInstance(app).getLockId());
    assertEquals("1234", LockManager.getInstance(app).getDevicePassword());
    assertFalse(installation.exists());
    // The old key fields are removed once they have moved.
    assertNull(app.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).getString("u1KEY_SECRET", null));

    // the old server keeps one web login of Ann's under that key; Ann has no vault key yet
    JSONObject old = new JSONObject().put("url", "https://bank.com").put("username", "ann").put("password", "pw1");
    // The old payload is UTF-16LE JSON encrypted with K1's secret, so only the migrated key can
    // read it.
    EncryptedPayload data = EncryptedPayload.encrypt(old.toString().getBytes(StandardCharsets.UTF_16LE), secret);
    server.seedLegacyCredential("a@b.example", K1_SERIAL,
        new JSONObject().put("keyId", K1_SERIAL).put("data", JsonMapper.toJson(data)));
    // Per the comment, getting the store is Ann's first vault request. The long wait covers
    // creating her vault key before the upload.
    EntryStore entries = EntryStore.getInstance(app); // Ann's first vault request
    settle(60_000, () -> server.objectsOf("a@b.example").size() == 1);
    assertEquals(annId, server.objectsOf("a@b.example").get(0).ownerId());

    entries.fetchEntries(users.get(0), ok -> { });
    settle(5_000, () -> !entries.getEntriesMatching(new VaultQuery()).isEmpty());
    Vault bank = entries.getEntriesMatching(new VaultQuery()).iterator().next();
    assertEquals("https://bank.com", ((UrlCredential) bank.getItems().get(0)).getUrl());
    assertEquals("ann", bank.getData().getUsername());
    assertEquals("pw1", bank.getData().getPassword());
    assertEquals(annId, bank.getOwnerId());
  }

  @Test
  public void missingVaultKeyAnswersAndAFailedUploadLeavesTheNextBuildFree() throws Exception {
    User gone = storeUser("gone@b.example", "Gus Old", UUID.randomUUID()); // unknown to the server
    storeKey("C0:FF:EE:00:56:78", gone, new byte[16]);
    AtomicInteger answers = new AtomicInteger();
    VaultKeyManager.getInstance(app).getVaultKey(gone, key -> answers.incrementAndGet());
    settle(); // get-vault-key -62, no public key, a new bundle, set-vault-key -21
    // The callback fires exactly once, even though the upload of the new bundle fails.
    assertEquals(1, answers.get());

    pairedK1("Ann's key");
    User ann = KeyStore.getInstance(app).findBySerialNumber(K1_SERIAL).getOwner();
    VaultKeyManager.getInstance(app).getVaultKey(ann, key -> answers.incrementAndGet());
    // The fake server's bundles map, read to see whether Ann's bundle arrived.
    Map<String, ?> bundles = ReflectionHelpers.getField(server, "bundles");
    // Gus's failed upload must not block building and uploading Ann's bundle.
    settle(30_000, () -> bundles.containsKey(ann.getId().toString()));
    assertEquals(2, answers.get());
    assertTrue(bundles.containsKey(ann.getId().toString()));
  }

  @Test
  public void oldKeyWithoutSerialReportsFailure() {
    server.addUser("a@b.example", "password1", "Ann Lee", true);
    // The old key has a secret and an email but no serial number.
    app.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).edit().putStringSet("UID_SET", Set.of("u1"))
        .putString("u1KEY_SECRET", b64(new byte[16])).putString("u1USER_EMAIL", "a@b.example").commit();
    List<Boolean> results = new ArrayList<>();
    MigrationManager.getInstance(app).runStorageMigration(results::add);
    settle(2000, () -> !results.isEmpty());
    // The migration reports one failure, not an exception or silence.
    assertEquals(List.of(false), results);
  }

  @Test
  public void credentialsOfAKeyNotOnThePhoneOrWithoutAVaultKeyReportFailure() throws Exception {
    server.addUser("a@b.example", "password1", "Ann Lee", true);
    User ann = storeUser("a@b.example", "Ann Lee", UUID.randomUUID());
    Key k1 = storeKey(K1_SERIAL, ann, new byte[16]);
    EncryptedPayload data = EncryptedPayload.encrypt(new byte[16], new byte[16]);
    server.seedLegacyCredential("a@b.example", K1_SERIAL,
        new JSONObject().put("keyId", "C0:FF:EE:00:56:78").put("data", JsonMapper.toJson(data)));
    List<Boolean> results = new ArrayList<>();
    // The migration must be prepared for the user and key before it is performed.
    MigrationManager.getInstance(app).prepareMigration(ann, k1);
    MigrationManager.getInstance(app).performMigration(results::add);
    settle(5000, () -> !results.isEmpty());
    assertEquals(List.of(false), results);

    // K1's credentials, for an account whose id the server doesn't know: no vault key comes back
    server.seedLegacyCredential("a@b.example", K1_SERIAL,
        new JSONObject().put("keyId", K1_SERIAL).put("data", JsonMapper.toJson(data)));
    results.clear();
    MigrationManager.getInstance(app).prepareMigration(ann, k1);
    MigrationManager.getInstance(app).performMigration(results::add);
    settle(5000, () -> !results.isEmpty());
    assertEquals(List.of(false), results);
  }

  @Test
  public void upgradeWithoutOldKeysKeepsTheLockIdAndRoutes() {
    // With no UID_SET the launcher routes to login, yet the lock id still moves and its file is
    // deleted.
    launch();
    nextStarted(LoginActivity.class);
    assertEquals("inst-1", LockManager.getInstance(app).getLockId());
    assertFalse(installation.exists());
  }
}
