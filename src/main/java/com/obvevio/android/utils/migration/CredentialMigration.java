/*
 * Moves web credentials from an older per-key server format into vault objects. It fetches the
 * user's encrypted credentials, decrypts each with the AES key of the stored key matching its key
 * id, and rebuilds them as vault entries. It then makes a fresh RSA key pair and content key and
 * registers that bundle once per matched key. Only after those responses does it encrypt and
 * upload the entries. Control passes from one REST callback to the next in that order, and each
 * step reports through the callback field, so doSpecificMigration must set it before anything else
 * runs.
 */
package com.obvevio.android.utils.migration;

import android.content.Context;
import android.util.Base64;

import com.obvevio.android.api.GetAllWeblockCredentialsAltRequest;
import com.obvevio.android.api.request.CreateVaultObjectRequest;
import com.obvevio.android.api.request.SetVaultKeyRequest;
import com.obvevio.android.keymanagement.crypto.RsaPrivateCrypto;
import com.obvevio.android.keymanagement.crypto.RsaPublicCrypto;
import com.obvevio.android.keymanagement.crypto.VaultKey;
import com.obvevio.android.keymanagement.crypto.VaultKeyManager;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.Collaborator;
import com.obvevio.android.keymanagement.vault.model.Credential;
import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.keymanagement.vault.model.KeyBundle;
import com.obvevio.android.keymanagement.vault.model.UrlCredential;
import com.obvevio.android.keymanagement.vault.model.VaultObject;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.RESTAPIService;
import com.obvevio.android.utils.CountTrigger;
import com.obvevio.android.utils.json.JsonMapper;
import com.obvevio.android.utils.migration.oldcredformats.OldWebCred;
import com.obvevio.android.utils.migration.oldcredformats.OldWebCredEncrypted;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.KeyGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CredentialMigration extends BaseMigration {

    private static final String TAG = CredentialMigration.class.getSimpleName();

    /**
     * Set by doSpecificMigration and read by every later step; it is null until then.
     */
    private MigrationCallback callback;
    private User user;
    /**
     * Its serial number selects which credentials the fetch returns; the keys used for decryption
     * are looked up separately in the KeyStore.
     */
    private Key keyEntry;

    protected CredentialMigration(Context context, User user, Key keyEntry) {
        // The marker name comes from the low 64 bits of this fixed UUID, so changing the string
        // would make a finished migration look unrun.
        super(context, UUID.fromString("dca47238-28d8-4b3b-9d8d-ef488cbccd0f").getLeastSignificantBits());
        this.user = user;
        this.keyEntry = keyEntry;
    }

    private interface CredentialsCallback {
        void onComplete(List<OldWebCredEncrypted> credentials);
    }

    /**
     * Returns before any response arrives; parseCredentials appends into the given list and passes
     * it, or null, to the callback.
     */
    private void fetchEncryptedCredentials(Key keyEntry, final List<OldWebCredEncrypted> credentials, final CredentialsCallback callback) {
        GetAllWeblockCredentialsAltRequest req = new GetAllWeblockCredentialsAltRequest(user.getEmail(), keyEntry.getSerialNumber(), LockManager.getInstance(ctx).getLockId());
        RESTAPIService.sendWithCallback(ctx, req, object -> parseCredentials(credentials, callback, object));
    }

    /**
     * Runs once per key-registration response without inspecting the body; only the call that
     * completes the trigger goes on to fetch the vault key and submit the entries.
     */
    private void submitCredentialsWithKey(CountTrigger trigger, VaultKeyManager vaultKeyManager, List<Vault> vaultEntries, JSONObject object) {
        if (trigger.advance()) {
            vaultKeyManager.getVaultKey(user, vaultKey -> submitVaultEntries(vaultEntries, vaultKey));
        }

    }

    private void migrateCredentials(List<OldWebCredEncrypted> encryptedCredentialList) {
        // A null list means the fetch failed, which is reported as failure; an empty one has
        // nothing to migrate.
        if (encryptedCredentialList == null) {
            callback.onMigrationComplete(false);
            return;
        }
        if (encryptedCredentialList.size() < 1) {
            callback.onMigrationComplete(true);
            return;
        }

        KeyStore keyStore = KeyStore.getInstance(ctx);

        // A set, so credentials that are equal by OldWebCred's equals and hashCode are migrated
        // once.
        Set<OldWebCred> credentials = new HashSet<>();
        // Gets one entry per credential whose key id is found, even when decryption then fails, so
        // a key shared by several credentials appears once for each and gets its own registration
        // request.
        List<Key> keys = new ArrayList<>();

        for (OldWebCredEncrypted encrypted : encryptedCredentialList) {
            Key keyEntry = keyStore.findBySerialNumber(encrypted.getKeyId());
            if (keyEntry != null) {
                keys.add(keyEntry);
                byte[] aesKey = keyEntry.getAesKey();
                // A decryption error is logged and only that credential is skipped.
                try {
                    OldWebCred credential = encrypted.getEncryptedCredential().decrypt(aesKey, OldWebCred.class);
                    if (credential != null) {
                        credential.setKey(keyEntry);
                        credentials.add(credential);
                    }
                } catch (JSONException e) {
                    Logger.errorWithThrowable(TAG, "Failed to decrypt cred.", e);
                }
            }
        }
        // With no stored key for any credential, nothing can be migrated and no request is sent.
        if (keys.isEmpty()) {
            callback.onMigrationComplete(false);
            return;
        }

        List<Vault> vaultEntries = new ArrayList<>();

        for (OldWebCred credential : credentials) {
            UrlCredential urlCredential = new UrlCredential(credential.getUrl());
            Credential.Builder baseCredentialBuilder = new Credential.Builder();
            baseCredentialBuilder.setUsages(urlCredential)
                    .setUsername(credential.getUsername())
                    .setPassword(credential.getPassword());
            // Invalid builds are logged and skipped, so vaultEntries can end up shorter than
            // credentials, or empty while key requests are still sent.
            if (!baseCredentialBuilder.isValid()) {
                Logger.error(TAG, "Failed to build new base cred.");
                Logger.error(TAG, baseCredentialBuilder.getError());
                continue;
            }
            Credential baseCredential = baseCredentialBuilder.build();

            Collaborator collaborator = new Collaborator(user, Integer.MAX_VALUE);

            Vault.VaultBuilder vaultBuilder = new Vault.VaultBuilder();
            // Each entry gets its own random object key and vault id.
            vaultBuilder.setData(baseCredential)
                    .randomObjectKey()
                    .randomVaultId()
                    .setSharedUsers(collaborator);
            if (!vaultBuilder.isValid()) {
                Logger.error(TAG, "Failed to build new vault entry.");
                Logger.error(TAG, vaultBuilder.getError());
                continue;
            }
            vaultEntries.add(vaultBuilder.build());
        }

        final VaultKeyManager vaultKeyManager = VaultKeyManager.getInstance(ctx);

        KeyPairGenerator keyPairGenerator;
        KeyGenerator keyGenerator;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyGenerator = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            // RSA and AES are standard JCA algorithm names, so a missing provider is turned into
            // an unchecked exception instead of a reported failure.
            throw new RuntimeException(e);
        }
        // A 4096-bit pair; generation at this size is slow and happens synchronously in this call.
        keyPairGenerator.initialize(4096);
        KeyPair keyPair = keyPairGenerator.genKeyPair();
        RsaPrivateCrypto crypto = (RsaPrivateCrypto) RsaPublicCrypto.createWithPrivate(
                (RSAPublicKey) keyPair.getPublic(),
                (RSAPrivateKey) keyPair.getPrivate());
        final String publicKey = VaultKeyManager.toPublicPem(
                (RSAPublicKey) keyPair.getPublic());
        final String privateKey = VaultKeyManager.toPrivatePem(
                (RSAPublicKey) keyPair.getPublic(),
                (RSAPrivateKey) keyPair.getPrivate());

        // Two 256-bit AES keys: pek encrypts the PEM private key as UTF-16LE bytes, and cek is
        // encrypted through the new RSA crypto object; only pek is then wrapped once per lock key
        // below.
        keyGenerator.init(256);
        byte[] cek = keyGenerator.generateKey().getEncoded();
        byte[] pek = keyGenerator.generateKey().getEncoded();
        EncryptedPayload encryptedPrivateKey = EncryptedPayload.encrypt(
                privateKey.getBytes(StandardCharsets.UTF_16LE),
                pek
        );
        String encryptedCek = Base64.encodeToString(
                crypto.encrypt(cek),
                Base64.DEFAULT
        );
        KeyBundle keyBundle = new KeyBundle(publicKey,
                encryptedPrivateKey, encryptedCek);

        // Sized to the number of requests sent in the loop below, so the vault key is fetched
        // after the last response.
        CountTrigger trigger = new CountTrigger(keys.size());
        for (Key key : keys) {
            // Every request carries the same key bundle, with pek encrypted under that key's own
            // AES key.
            SetVaultKeyRequest keyRequest = new SetVaultKeyRequest(
                    LockManager.getInstance(ctx).getLockId(),
                    user.getEmail(),
                    EncryptedPayload.encrypt(pek, key.getAesKey()),
                    keyBundle,
                    key.getSerialNumber()
            );
            RESTAPIService.sendWithCallback(ctx, keyRequest, object -> submitCredentialsWithKey(trigger, vaultKeyManager, vaultEntries, object));

        }
    }

    /**
     * Entries that fail to encrypt with the vault key's cek are dropped, and the request is still
     * sent if none remain.
     */
    private void submitVaultEntries(List<Vault> vaultEntries, VaultKey vaultKey) {
        // A null vault key is reported as failure.
        if (vaultKey != null) {
            List<VaultObject> vaultObjects = new ArrayList<>();
            for (Vault vault : vaultEntries) {
                VaultObject object = vault.encrypt(vaultKey.getCek());
                if (object != null) {
                    vaultObjects.add(object);
                }
            }
            CreateVaultObjectRequest request =
                    new CreateVaultObjectRequest(user, vaultObjects);
            // Success is reported only once the server confirms the vault objects.
            RESTAPIService.sendWithCallback(ctx, request,
                    object -> callback.onMigrationComplete(object.optInt("status", -1) >= 0));
        } else {
            callback.onMigrationComplete(false);
        }
    }

    /**
     * A negative status or an unreadable list calls onComplete with null; a credential that fails
     * to parse is logged and skipped.
     */
    private static void parseCredentials(List credentials, CredentialsCallback callback, JSONObject object) {
        try {
            // getInt throws when status is absent, so such a response ends in the outer catch and
            // is treated like a negative status.
            if (object.getInt("status") >= 0) {
                JSONArray jsonArray = object.getJSONArray("credentials");
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        credentials.add(JsonMapper.fromJson(
                                jsonArray.getJSONObject(i), OldWebCredEncrypted.class));
                    } catch (JSONException e) {
                        Logger.errorWithThrowable(TAG, "Couldn't parse cred.", e);
                    }
                }
            } else {
                credentials = null;
            }
        } catch (JSONException e) {
            Logger.errorWithThrowable(TAG, "Couldn't even do the easy part.", e);
            credentials = null;
        }
        callback.onComplete(credentials);
    }

    @Override
    protected boolean checkSpecificConditions(Context context) {
        // No precondition besides the stored marker; whether anything is migrated depends on what
        // the fetch returns.
        return true;
    }

    @Override
    protected void doSpecificMigration(MigrationCallback callback) {
        this.callback = callback;
        // A fresh list per run, filled by parseCredentials before migrateCredentials receives it.
        fetchEncryptedCredentials(keyEntry, new ArrayList<OldWebCredEncrypted>(), list -> migrateCredentials(list));
    }
}
