package com.obvevio.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.PersistableBundle;

import com.obvevio.android.AppTest;
import com.obvevio.android.api.DisableKeyRequest;
import com.obvevio.android.api.PairRequest;
import com.obvevio.android.keymanagement.crypto.VaultKeyManager;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.Collaborator;
import com.obvevio.android.keymanagement.vault.model.Credential;
import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.keymanagement.vault.model.UrlCredential;
import com.obvevio.android.messaging.PacketSender;
import com.obvevio.android.services.specialreceivers.BootReceiver;
import com.obvevio.android.utils.hash.HashDatabase;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Boot schedules the background jobs, and EKJobService runs them. */
public class EKJobServiceTest extends AppTest {

  @Test
  public void bootSchedulesTheJobsAndTheyRun() throws Exception {
    // Boot schedules every job as persisted, so each survives a reboot.
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    JobScheduler scheduler = jobs();
    Set<Integer> ids = new TreeSet<>();
    for (JobInfo job : scheduler.getAllPendingJobs()) {
      ids.add(job.getId());
      assertTrue(job.isPersisted());
    }
    // Ids 0 and 2 to 6 are scheduled; no job 1 is.
    assertEquals(Set.of(0, 2, 3, 4, 5, 6), ids);
    // Job 0 repeats every 86,400,000 ms, which is 24 h.
    assertEquals(86_400_000L, scheduler.getPendingJob(0).getIntervalMillis());
    assertEquals(JobInfo.NETWORK_TYPE_ANY, scheduler.getPendingJob(4).getNetworkType());

    // jobs 0, 2 and 3 ask the server (firmware per key, email preferences per user, app update)
    assertTrue(finished(runJob(0)) && finished(runJob(2))); // no key, no user: nothing to ask
    String annId = server.addUser("a@b.example", "password1", "Ann Lee", true);
    storeKey(K1_SERIAL, storeUser("a@b.example", "Ann Lee", UUID.fromString(annId)), new byte[16]);
    // With Integer.MAX_VALUE as the latest version, the installed app is never the newest.
    server.setLatestAppVersion(Integer.MAX_VALUE);
    List<Intent> connectionErrors = localBroadcasts(RESTAPIService.ResponseIntents.CONNECTION_ERROR);
    for (int id : new int[] {0, 2, 3}) {
      EKJobService job = Robolectric.buildService(EKJobService.class).create().get();
      // A true return from onStartJob means the work goes on after the call, and the job reports
      // finished only once the server has replied.
      assertTrue("job " + id + " runs on until the reply", job.onStartJob(params(id)));
      await(() -> finished(job));
      assertTrue("job " + id, finished(job));
    }
    shadowOf(Looper.getMainLooper()).idle();
    // No connection-error broadcast, so every request reached the server.
    assertEquals(List.of(), connectionErrors);

    // job 6 records the certificate hash of each Play-installed package
    PackageInfo bank = new PackageInfo();
    bank.packageName = "com.example.bank";
    bank.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
    bank.applicationInfo = new ApplicationInfo();
    bank.applicationInfo.packageName = bank.packageName;
    bank.applicationInfo.nonLocalizedLabel = "Bank";
    PackageManager pm = app.getPackageManager();
    shadowOf(pm).installPackage(bank);
    // Marks bank as installed by the Play Store, which job 6 requires before it records a package.
    pm.setInstallerPackageName(bank.packageName, "com.android.vending");
    List<Thread> scanners = new CopyOnWriteArrayList<>();
    // Swaps the hashes field for a JSONObject that records each calling thread, to show where the
    // lookup runs.
    ReflectionHelpers.setField(HashDatabase.getInstance(app), "hashes", new JSONObject() {
      @Override
      public Object get(String name) throws JSONException {
        scanners.add(Thread.currentThread());
        return super.get(name);
      }
    });
    EKJobService hashJob = runJob(6);
    await(() -> finished(hashJob));
    assertTrue(finished(hashJob));
    assertTrue(scanners.size() > 0 && !scanners.contains(Thread.currentThread())); // off the main thread
    String db = new String(Files.readAllBytes(new File(app.getFilesDir(), "hash_db.js").toPath()));
    // The stored hash is the lowercase hex SHA-256 of the signature's raw bytes {1, 2, 3, 4}.
    String hash = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, 3, 4}));
    assertTrue(db, new JSONObject(db).getJSONObject(bank.packageName).toString().contains(hash));
    assertEquals(hash, HashDatabase.getInstance(app).getEntries(bank.packageName).get(0).getHash());
  }

  private static JobParameters params(int id) {
    // Builds parameters carrying only a job id and an empty extras bundle.
    return new JobParameters(null, null, id, new PersistableBundle(), null, null, 0, false, false, false, null, null, null);
  }

  private static Vault bankLogin(User owner, String password) {
    Credential data = new Credential.Builder().setUsages(new UrlCredential("https://bank.com"))
        .setUsername("ann").setPassword(password).build();
    // Integer.MAX_VALUE gives the owner every bit of a positive int as permissions.
    return new Vault.VaultBuilder().setData(data).randomObjectKey().randomVaultId()
        .setSharedUsers(new Collaborator(owner, Integer.MAX_VALUE)).build();
  }

  @Test
  public void vaultStatusJobAppliesKeyStatesAndRefetchesChangedCredentials() throws Exception {
    String annId = server.addUser("a@b.example", "password1", "Ann Lee", true);
    User ann = storeUser("a@b.example", "Ann Lee", UUID.fromString(annId));
    byte[] aes = new byte[16];
    // A random 16-byte (128-bit) AES key.
    new SecureRandom().nextBytes(aes);
    storeKey(K1_SERIAL, ann, aes);
    // the server holds K1 as Ann's key with her vault key, as pairing leaves it; then K1 is frozen
    String loginId = login(A);
    byte[] kek = VaultKeyManager.generateAesKey();
    RESTAPIService.sendRequest(new PairRequest(loginId, K1_SERIAL, 261, "Ann's key", LockManager.getInstance(app).getLockId(), true,
        EncryptedPayload.encrypt(kek, aes), VaultKeyManager.createKeyBundle(kek)));
    // Job 4 later applies this server-side disable: the local K1 gets status -1 and its server
    // name.
    RESTAPIService.sendRequest(new DisableKeyRequest(K1_SERIAL, loginId));
    // Ann saves a login for bank.com
    Vault bank = bankLogin(ann, "pw1");
    EntryStore.getInstance(app).createEntry(bank, ann);
    // createEntry uploads in the background; waits until the server holds the object.
    settle(10_000, () -> server.objectsOf("a@b.example").size() == 1);
    assertEquals(1, server.objectsOf("a@b.example").size());

    List<Intent> changed = localBroadcasts(PacketSender.ACTION_CREDS_CHANGED);
    EKJobService job = runJob(4);
    // After running, job 4 is pending again with a minimum latency of 15,000 ms.
    assertEquals(15_000L, jobs().getPendingJob(4).getMinLatencyMillis());
    await(() -> finished(job) && !changed.isEmpty());
    assertTrue(finished(job));
    Key k1 = KeyStore.getInstance(app).findBySerialNumber(K1_SERIAL);
    assertEquals(-1, k1.getStatus());
    assertEquals("Ann's key", k1.getName());
    assertEquals(1, changed.size());
    // One creds-changed broadcast, naming Ann's server user id.
    assertEquals(annId, changed.get(0).getStringExtra(PacketSender.EXTRA_USER_ID));

    // nothing changed since: no refetch; a newer bank.com on the server: refetch
    EKJobService again = runJob(4);
    await(() -> finished(again));
    settle();
    assertEquals(1, changed.size());
    EntryStore.getInstance(app).updateEntry(
        new Vault.VaultBuilder().copyFrom(bankLogin(ann, "pw2")).setVaultId(bank.getVaultId().toString())
            .setObjectKey(bank.getObjectKey()).build(), ann);
    long before = server.objectsOf("a@b.example").get(0).changedAt();
    // Waits until the server's changedAt advances, so job 4 finds a newer version than the one it
    // fetched.
    settle(5_000, () -> server.objectsOf("a@b.example").get(0).changedAt() > before);
    EKJobService third = runJob(4);
    await(() -> finished(third) && changed.size() == 2);
    assertEquals(2, changed.size());
  }
}
