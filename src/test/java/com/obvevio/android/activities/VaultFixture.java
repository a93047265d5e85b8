package com.obvevio.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvevio.android.AppTest;
import com.obvevio.android.R;
import com.obvevio.android.api.request.CreateVaultObjectRequest;
import com.obvevio.android.api.request.SetVaultKeyRequest;
import com.obvevio.android.keymanagement.crypto.VaultKey;
import com.obvevio.android.keymanagement.crypto.VaultKeyManager;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.Collaborator;
import com.obvevio.android.keymanagement.vault.model.Credential;
import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.keymanagement.vault.model.KeyBundle;
import com.obvevio.android.keymanagement.vault.model.UrlCredential;
import com.obvevio.android.keymanagement.vault.model.Usage;
import com.obvevio.android.keymanagement.vault.model.VaultObject;
import com.obvevio.android.services.RESTAPIService;
import com.obvevio.android.utils.json.JsonMapper;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.ServerStandIn;

/** Accounts with a key on this phone and a vault on the server, and the vault list, for the vault, credential, share and delete tests. */
public abstract class VaultFixture extends AppTest {

  /**
   * A second account and key serial, for tests that also use A and K1_SERIAL.
   */
  protected static final String B = "b@b.example", K2_SERIAL = "C0:FF:EE:00:56:78";

  /** Per email: the key's AES key, the KEK and the vault bundle; RSA-4096 is slow to make, so once a run. */
  private static final Map<String, Object[]> BUNDLES = new HashMap<>();

  /** A confirmed account stored on this phone with its key, and its vault bundle on the server (set-vault-key). */
  protected User vaultUser(String email, String name, String serial) {
    User user = storeUser(email, name, UUID.fromString(server.addUser(email, PASSWORD, name, true)));
    // Made only on the first call for an email and reused by later tests, always ordered as AES
    // key, KEK, bundle. Only the server upload below repeats on every call.
    Object[] b = BUNDLES.computeIfAbsent(email, e -> {
      byte[] aesKey = new byte[16];
      new SecureRandom().nextBytes(aesKey);
      byte[] kek = VaultKeyManager.generateAesKey();
      return new Object[] {aesKey, kek, VaultKeyManager.createKeyBundle(kek)};
    });
    // The phone's key gets the random AES key, and the KEK goes to the server encrypted under that
    // same key.
    storeKey(serial, user, (byte[]) b[0]);
    RESTAPIService.send(app, new SetVaultKeyRequest(LockManager.getInstance(app).getLockId(), email,
        EncryptedPayload.encrypt((byte[]) b[1], (byte[]) b[0]), (KeyBundle) b[2], serial));
    // The request runs asynchronously, so it is settled before the user is returned for later
    // requests to rely on.
    settle();
    return user;
  }

  protected static byte[] aesKeyOf(String email) {
    return (byte[]) BUNDLES.get(email)[0];
  }

  protected VaultKey vaultKey(User user) {
    AtomicReference<VaultKey> key = new AtomicReference<>();
    // The vault key arrives by callback. If none came within the 1000 wait, this returns null.
    VaultKeyManager.getInstance(app).getVaultKey(user, key::set);
    settle(1000, () -> key.get() != null);
    return key.get();
  }

  /** An object owned by the user, put on the server by the app's own create request. */
  protected Vault seed(User user, String username, String password, Usage... usages) {
    // The owner is listed as a collaborator at Integer.MAX_VALUE, and the data is encrypted with
    // the user's CEK before it is sent.
    Vault vault = new Vault.VaultBuilder()
        .setData(new Credential.Builder().setUsages(usages).setUsername(username).setPassword(password).build())
        .randomVaultId().randomObjectKey().setSharedUsers(new Collaborator(user, Integer.MAX_VALUE)).build();
    RESTAPIService.send(app, new CreateVaultObjectRequest(user,
        Collections.singletonList(vault.encrypt(vaultKey(user).getCek()))));
    // Returns only once the server holds the object, so callers can read it at once.
    settle(2000, () -> serverObject(user.getEmail(), vault.getVaultId()) != null);
    return vault;
  }

  protected Vault seed(User user, String url, String username, String password) {
    return seed(user, username, password, new UrlCredential(url));
  }

  /** The owner shares through the app's EntryStore, then the recipient's objects are fetched. */
  protected void share(User owner, Vault vault, User recipient, int level) {
    AtomicBoolean done = new AtomicBoolean();
    // The recipient's own level in the Collaborator is 0. The level argument carries the share
    // level.
    EntryStore.getInstance(app).shareEntry(vault, owner, new Collaborator(recipient, 0), level, done::set);
    settle(2000, done::get);
    // Reset so the second wait cannot pass on the share callback.
    done.set(false);
    EntryStore.getInstance(app).fetchEntries(recipient, done::set);
    settle(2000, done::get);
  }

  protected ServerStandIn.ObjectView serverObject(String email, UUID credId) {
    for (ServerStandIn.ObjectView o : server.objectsOf(email)) {
      // Matches the credId as a string. The method returns null when this user holds no copy.
      if (o.credId().equals(credId.toString())) {
        return o;
      }
    }
    return null;
  }

  /** The user's copy of an object on the server, opened with the user's own vault key. */
  protected Vault serverVault(User user, UUID credId) throws Exception {
    ServerStandIn.ObjectView o = serverObject(user.getEmail(), credId);
    // Rebuilds the JSON shape that VaultObject reads, taking objKey from the server's access
    // field.
    VaultObject object = JsonMapper.fromJson(new JSONObject().put("credId", o.credId()).put("objKey", o.access())
        .put("users", o.users()).put("encryptedData", o.encryptedData()), VaultObject.class);
    return object.decryptWithKey(vaultKey(user).getCek());
  }

  /** The user's vault list, started as the password-manager button starts it, once its fetch is in. */
  protected VaultTopSelectActivity openList(User user) {
    VaultTopSelectActivity list = Robolectric.buildActivity(VaultTopSelectActivity.class,
        new Intent(app, VaultTopSelectActivity.class).putExtra("EXTRA_USER_ID", user.getId())).setup().get();
    // Waits for at least one row. An empty vault uses up the full 2000 wait and is returned
    // anyway.
    settle(2000, () -> !rows(list).isEmpty());
    return list;
  }

  protected static List<String> rows(Activity activity) {
    ListAdapter adapter = ((ListView) activity.findViewById(R.id.vault_top_list)).getAdapter();
    List<String> rows = new ArrayList<>();
    // Before an adapter is set, the list counts as empty.
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      rows.add(String.valueOf(adapter.getItem(i)));
    }
    return rows;
  }

  protected static void tapRow(Activity activity, String text) {
    ListView list = activity.findViewById(R.id.vault_top_list);
    shadowOf(list).populateItems();
    for (int i = 0; i < list.getChildCount(); i++) {
      if (text.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText())) {
        list.getChildAt(i).performClick();
        return;
      }
    }
    // The failure names the rows that were present.
    throw new AssertionError("no row " + text + " in " + rows(activity));
  }

  protected static boolean visible(Activity activity, int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }
}
