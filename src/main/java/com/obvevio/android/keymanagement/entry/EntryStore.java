/*
 * Keeps an in-memory cache of vaults keyed by vault id and keeps it in step with the server for
 * each user. The first getInstance call starts a fetch for every user known to UserStore. Each
 * fetch response puts its vaults into the cache, re-uploads vaults whose Android app usage has a
 * custom label, and then sends a per-user packet. Uploads first wait for the user's vault key,
 * encrypt the vault with it, and cache the vault only on success; delete and drop requests remove
 * the cached vault once the server answers with a non-negative status. Sharing waits for the
 * collaborator's public key, wraps the vault's object key with it, and reports the result through
 * ShareCallback.
 */
package com.obvevio.android.keymanagement.entry;

import android.content.Context;
import android.util.Base64;

import com.obvevio.android.messaging.PacketSender;
import com.obvevio.android.api.request.BaseRequest;
import com.obvevio.android.api.request.CreateVaultObjectRequest;
import com.obvevio.android.api.request.DeleteVaultObjectRequest;
import com.obvevio.android.api.request.DropVaultObjectRequest;
import com.obvevio.android.api.request.GetAllVaultObjectsRequest;
import com.obvevio.android.api.request.ShareVaultObjectRequest;
import com.obvevio.android.api.request.UpdateVaultObjectRequest;
import com.obvevio.android.api.response.ApiResponse;
import com.obvevio.android.api.response.vault.VaultKeysResponse;
import com.obvevio.android.keymanagement.apps.AppOrigin;
import com.obvevio.android.keymanagement.crypto.RsaPublicCrypto;
import com.obvevio.android.keymanagement.crypto.VaultKey;
import com.obvevio.android.keymanagement.crypto.VaultKeyManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.AppUsage;
import com.obvevio.android.keymanagement.vault.model.Collaborator;
import com.obvevio.android.keymanagement.vault.model.Credential;
import com.obvevio.android.keymanagement.vault.model.CredentialRecord;
import com.obvevio.android.keymanagement.vault.model.KeyMaterial;
import com.obvevio.android.keymanagement.vault.model.Usage;
import com.obvevio.android.keymanagement.vault.model.VaultObject;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.RESTAPIService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryStore {

    private static final String TAG = "EntryStore";
    /**
     * Created lazily inside the synchronized getInstance, so there is one store per process.
     */
    private static volatile EntryStore INSTANCE;
    private Context context;
    /**
     * Vault id to vault. Filled by fetch responses and successful uploads and cleared one id at a
     * time by removeEntry; a later put for the same id replaces the earlier vault.
     */
    private volatile Map<UUID, Vault> entries;
    private VaultKeyManager vaultKeyManager;
    /**
     * User id to (credential id to newest CredentialRecord seen). Only mergeFetchedEntries reads
     * or writes it, to decide whether a refetch is needed.
     */
    private Map<UUID, Map<UUID, CredentialRecord>> fetchedByUser;

    private EntryStore(Context context_) {
        // Keeps the application context, so this long-lived singleton does not hold on to the
        // shorter-lived context the caller passed.
        context = context_.getApplicationContext();
        vaultKeyManager = VaultKeyManager.getInstance(context_);
        entries = new HashMap<>();
        fetchedByUser = new HashMap<>();
        // One asynchronous fetch per known user. The results are only logged, so callers of
        // getInstance cannot tell when the cache is filled.
        for (User user : UserStore.getInstance(context).getAll()) {
            fetchEntries(user, (b) -> logCredentialFetch(user, b));
        }
    }

    private static void logCredentialFetch(User user, boolean b) {
        if (b) {
            Logger.debug(TAG, "Got cred for user: " + user.getEmail());
        } else {
            Logger.debug(TAG, "Could not get creds for user: " + user.getEmail());
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context passed on
     * any later call is ignored.
     */
    public synchronized static EntryStore getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new EntryStore(context);
        }

        return INSTANCE;
    }

    private void removeOnResultCode(Vault entry, ApiResponse rsp) {
        if (rsp.getStatus() >= 0) {
            removeEntry(entry.getVaultId());
        }
    }

    /**
     * Asynchronous: nothing is sent until the vault key manager returns the user's key through the
     * callback.
     */
    private void uploadEntry(Vault entry, User user, boolean createIfAbsent) {
        vaultKeyManager.getVaultKey(user, (vaultKey) -> uploadEntryCredential(entry, createIfAbsent, user, vaultKey));
    }

    private void uploadEntryCredential(Vault entry, boolean createIfAbsent,
            User user, VaultKey vaultKey) {

        // With a null key no request is sent and no callback runs, so the cache keeps its old copy
        // of the vault.
        if (vaultKey != null) {
            // The vault is encrypted with the vault key's CEK before it is wrapped in a
            // single-element create or update request.
            VaultObject obj = entry.encrypt(vaultKey.getCek());
            BaseRequest req;
            if (createIfAbsent) {
                req = new CreateVaultObjectRequest(user,
                        Collections.singletonList(obj));
            } else {
                req = new UpdateVaultObjectRequest(user,
                        Collections.singletonList(obj));
            }

            // The plain vault is cached only when the response reports success; a failed upload
            // leaves the cache unchanged.
            RESTAPIService.sendWithTypedCallback(context, req,
                    (ApiResponse rsp) -> cacheIfSucceeded(entry, rsp));
        }
    }

    /**
     * A null response gives success false and touches nothing else. Otherwise each returned vault
     * is cached. A "credAndroid" item must be an AppUsage whose descriptor is an AppOrigin, or the
     * casts throw. The callback runs in both cases.
     */
    private void handleEntriesResponse(DataCallback cb, User user, VaultKeysResponse rsp) {
        boolean success = true;
        if (rsp == null) {
            success = false;
            Logger.debug(TAG, "null response!?");
        } else {
            for (Vault e : rsp.getKeys(context)) {
                AppUsage appUsage = (AppUsage) e.getItem("credAndroid");
                if (appUsage != null && ((AppOrigin) appUsage.getDescriptor()).hasCustomLabel()) {
                    updateAndroidName(e, user);
                }

                entries.put(e.getVaultId(), e);
            }
            // Sent once per non-null response, after all of its vaults have been cached.
            PacketSender.send(context, PacketSender.Packet.forUser(user));
        }

        cb.onDataReceived(success);
    }

    private void sendShare(ShareCallback cb, Vault entry, User user, Collaborator collab,
            int level, RsaPublicCrypto publicCrypto) {

        // Without the collaborator's public key the share fails at once and no request is sent.
        if (publicCrypto == null) {
            cb.onShareComplete(false);
            return;
        }

        // The vault's object key is encrypted with the collaborator's RSA public key and sent
        // Base64-encoded, together with the requested access level.
        byte[] keyBytes = publicCrypto.encrypt(entry.getObjectKey());

        KeyMaterial material = new KeyMaterial(null,
                Base64.encodeToString(keyBytes, Base64.DEFAULT));

        ShareVaultObjectRequest shareRequest = new ShareVaultObjectRequest(user,
                collab.getUserId().toString(), entry.getVaultId().toString(), material, level);

        RESTAPIService.sendWithCallback(context, shareRequest, (json) -> notifyShareStatus(cb, json));
    }

    /**
     * A status of 0 or more means success. A missing or non-integer "status" raises JSONException,
     * which is reported as failure.
     */
    private static void notifyShareStatus(ShareCallback cb, JSONObject rsp) {
        try {
            cb.onShareComplete(rsp.getInt("status") >= 0);
        } catch (JSONException ex) {
            cb.onShareComplete(false);
        }
    }

    /**
     * Only writes a debug log line; this is the callback that mergeFetchedEntries passes to its
     * refetch.
     */
    private static void broadcastUpdate(boolean success) {
        Logger.debug(TAG, "broadcasting");
    }

    private void removeAfterResponse(Vault vault, ApiResponse rsp) {
        if (rsp.getStatus() >= 0) {
            removeEntry(vault.getVaultId());
        }
    }

    private void cacheIfSucceeded(Vault vault, ApiResponse rsp) {
        if (rsp.isSuccess()) {
            entries.put(vault.getVaultId(), vault);
        }
    }

    /**
     * Rebuilds the vault so that each AppUsage is recreated from only its package name, pretty
     * name and signature, while other usages are reused as they are. If either builder is invalid,
     * the error is logged and nothing is uploaded. Otherwise the rebuilt vault goes through
     * updateEntry, so the server gets an update request, not a create.
     */
    private void updateAndroidName(Vault entry, User user) {
        Logger.debug(TAG, "updating android name for entry: " + entry.getDisplayName());
        Vault.VaultBuilder veb = new Vault.VaultBuilder();
        Credential.Builder rcb = new Credential.Builder();

        veb.copyFrom(entry);
        rcb.copyFrom(entry.getData());
        List<Usage> usages = new ArrayList<>();
        for (Usage obj : entry.getItems()) {
            if (obj instanceof AppUsage) {
                AppUsage ao = (AppUsage) obj;
                usages.add(new AppUsage(ao.getPackageName(),
                        ao.getPrettyName(), ao.getSignature()));
            } else {
                usages.add(obj);
            }
        }
        rcb.setUsages(usages.toArray(new Usage[usages.size()]));

        if (!rcb.isValid()) {
            Logger.debug(TAG, "rc error: " + rcb.getError());
            return;
        }

        veb.setData(rcb.build());

        if (!veb.isValid()) {
            Logger.debug(TAG, "ve error: " + veb.getError());
            return;
        }

        Logger.debug(TAG, "success");

        updateEntry(veb.build(), user);
    }

    /**
     * Scans every cached vault and returns a new set each time. The set is empty when nothing
     * matches, and a query with no filters returns all cached vaults.
     */
    public Set<Vault> getEntriesMatching(VaultQuery query) {
        Set subset = new HashSet<>();

        for (Vault e : entries.values()) {
            Logger.debug(TAG, "entry: " + e.getDisplayName());
            if (query.matchesAll(e)) {
                subset.add(e);
            }
        }

        Logger.debug(TAG, "subset size: " + subset.size());
        return subset;
    }

    public void dropEntry(User u, Vault e) {
        DropVaultObjectRequest request = new DropVaultObjectRequest(u,
                e.getVaultId().toString());
        // The vault leaves the local cache only after the server answers with a status of 0 or
        // more.
        RESTAPIService.sendWithTypedCallback(context, request, (ApiResponse rsp) -> removeAfterResponse(e, rsp));
    }

    /**
     * The lock covers only building and sending the request; the response is handled later in
     * handleEntriesResponse.
     */
    public synchronized void fetchEntries(User user, DataCallback cb) {
        GetAllVaultObjectsRequest req = new GetAllVaultObjectsRequest(vaultKeyManager, user);
        RESTAPIService.sendWithTypedCallback(context, req, (VaultKeysResponse rsp) -> handleEntriesResponse(cb, user, rsp));
    }

    /**
     * Records each credential that is new or has a strictly newer changedAt. Example: stored
     * changedAt 100 and incoming 150 replaces it and triggers a refetch, while an incoming 100
     * does neither. Any number of changes leads to at most one fetch per call, and an empty list
     * leads to none. A credId that is not a UUID string makes UUID.fromString throw.
     */
    public synchronized void mergeFetchedEntries(User u, List<CredentialRecord> credentials) {

        if (!fetchedByUser.containsKey(u.getId())) {
            fetchedByUser.put(u.getId(), new HashMap<>());
        }

        Map<UUID, CredentialRecord> currentState = fetchedByUser.get(u.getId());
        boolean needFetch = false;
        for (CredentialRecord rec : credentials) {
            UUID credId = UUID.fromString(rec.getCredId());
            if (!currentState.containsKey(credId)) {
                currentState.put(credId, rec);
                needFetch = true;
            } else {
                CredentialRecord other = currentState.get(credId);
                if (other.getChangedAt() < rec.getChangedAt()) {
                    currentState.put(credId, rec);
                    needFetch = true;
                }
            }
        }

        if (needFetch) {
            Logger.debug(TAG, "needs fetch sending to UI");
            fetchEntries(u, (b) -> broadcastUpdate(b));
        }
    }

    /**
     * Sends an update request for a vault the server already holds; see uploadEntry for when the
     * cache is refreshed.
     */
    public void updateEntry(Vault entry, User user) {
        uploadEntry(entry, user, false);
    }

    /**
     * Same upload path as updateEntry but sends a create request instead of an update.
     */
    public void createEntry(Vault entry, User user) {
        uploadEntry(entry, user, true);
    }

    /**
     * Asynchronous: the share request is built only after the collaborator's public key has been
     * fetched.
     */
    public void shareEntry(Vault e, User u, Collaborator c, int level, ShareCallback cb) {
        vaultKeyManager.fetchPublicKey(c.getUserId(), (publicCrypto) -> sendShare(cb, e, u, c, level, publicCrypto));
    }

    /**
     * Changes only the local cache; no server request is made.
     */
    public void removeEntry(UUID id) {
        entries.remove(id);
    }

    /**
     * Returns null when the id is not cached.
     */
    public Vault getEntry(UUID id) {
        return entries.get(id);
    }

    /**
     * ok is false when no public key was found or the response status was negative or could not be
     * read.
     */
    public interface ShareCallback {
        void onShareComplete(boolean ok);
    }

    public void requestEntryDeletion(User u, Vault e) {
        // The delete request takes an array of vault ids; here it holds just this one.
        DeleteVaultObjectRequest request = new DeleteVaultObjectRequest(u,
                new String[]{e.getVaultId().toString()});
        RESTAPIService.sendWithTypedCallback(context, request,
                (ApiResponse rsp) -> removeOnResultCode(e, rsp));
    }

    /**
     * ok is false only when the fetch response was null.
     */
    public interface DataCallback {
        void onDataReceived(boolean ok);
    }
}
