/*
 * Pairs a vault ID with the shared-user list, a wrapped per-object key and the encrypted
 * credential JSON. Reading takes one of two routes. decryptWithProvider unwraps the RSA form of
 * the object key with a private-key provider, and decryptWithKey unwraps the AES form with a
 * symmetric key. Both then decrypt the payload into a Credential and give everything to the vault
 * builder. They return null if an exception is raised or the builder reports the data invalid. The
 * nested Builder goes the other way: it wraps the object key with a public-key provider or a
 * content-encryption key, and encrypts the JSON with the object key.
 */
package com.obvevio.android.keymanagement.vault.model;

import android.util.Base64;
import android.util.Log;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import com.obvevio.android.keymanagement.crypto.RsaPrivateCrypto;
import com.obvevio.android.keymanagement.crypto.RsaPublicCrypto;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;

/**
 * Encrypted, JSON-serializable form of a {@link Vault}.
 */
public class VaultObject implements JsonModel, Serializable {

    private static final String TAG = "VaultObject";

    private VaultObject() {
    }

    @JsonName(value = "credId")
    private String credId;
    /**
     * Holds either the AES or the RSA wrapped form of the object key, and isKeyWrapped tells
     * which.
     */
    @JsonName(value = "objKey")
    private KeyMaterial objKey;
    @JsonName(value = "users")
    private Collaborator[] users;
    @JsonName(value = "encryptedData")
    private EncryptedPayload encryptedData;

    private VaultObject(String credId, KeyMaterial objKey, Collaborator[] users, EncryptedPayload encryptedData) {
        this.credId = credId;
        this.objKey = objKey;
        this.users = users;
        this.encryptedData = encryptedData;
    }

    public Vault decryptWithProvider(RsaPrivateCrypto privateKeyCrypto) {
        try {
            // The RSA form is Base64 text. The decrypted bytes are the object key, which then
            // opens the payload and is handed on to the vault.
            byte[] decryptedKey = privateKeyCrypto.decrypt(Base64.decode(objKey.getRsa(), Base64.DEFAULT));
            Credential credential = encryptedData.decrypt(decryptedKey, Credential.class);
            Vault.VaultBuilder builder = new Vault.VaultBuilder()
                    .setVaultId(credId)
                    .setData(credential)
                    .setObjectKey(decryptedKey)
                    .setSharedUsers(users);
            // Invalid data is logged with the builder's error text, and null is returned instead
            // of throwing.
            if(builder.isValid()) {
                return builder.build();
            } else {
                Log.w(TAG, "Building vault entry failed: " + builder.getError());
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to decrypt vault object.", e);
            return null;
        }
    }

    public Vault decryptWithKey(byte[] symmetricKey) {
        try {
            // The AES form is itself an encrypted payload, so decryptRaw with the symmetric key
            // yields the raw object key bytes.
            byte[] aesKey = objKey.getAes().decryptRaw(symmetricKey);
            Credential credential = encryptedData.decrypt(aesKey, Credential.class);
            //Initialize the builder with the vault data
            Vault.VaultBuilder vaultBuilder = new Vault.VaultBuilder()
                    .setVaultId(credId)
                    .setData(credential)
                    .setObjectKey(aesKey)
                    .setSharedUsers(users);
            if(vaultBuilder.isValid()) {
                return vaultBuilder.build();
            } else {
                Log.w(TAG, "Building vault entry failed: " + vaultBuilder.getError());
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to decrypt vault object.", e);
            return null;
        }
    }

    /**
     * True selects the symmetric-key route through decryptWithKey. False means the key is in the
     * RSA form used by decryptWithProvider.
     */
    public boolean isKeyWrapped() {
        return objKey.getAes() != null;
    }

    public static class Builder {

        private UUID vaultId = null;
        private List<Collaborator> users = null;
        private byte[] objectKey = null;
        private RsaPublicCrypto publicCrypto = null;
        private JSONObject json = null;
        /**
         * Content-encryption key that wraps objectKey when no public-key provider is set.
         */
        private byte[] cek;

        public Builder() {
        }

        /**
         * Method used for internal validation before finalizing the builder.
         */
        private void validate() {
            // Checks run in this order, so the first missing piece decides the exception message.
            if (vaultId == null) {
                throw new IllegalStateException("Vault ID must be specified");
            }

            if (users == null) {
                throw new IllegalStateException("Share list must be specified");
            }

            if (publicCrypto == null && cek == null) {
                throw new IllegalStateException("Either crypto provider or CEK must be specified");
            }

            if (json == null) {
                throw new IllegalStateException("Json must be specified");
            }
        }

        public Builder setUsers(List<Collaborator> users) {
            this.users = users;
            return this;
        }

        public Builder setVaultId(UUID vaultId) {
            this.vaultId = vaultId;
            return this;
        }

        public Builder setJson(JSONObject jsonObject) {
            this.json = jsonObject;
            return this;
        }

        public Builder setObjectKey(byte[] objectKey) {
            this.objectKey = objectKey;
            return this;
        }

        /**
         * validate throws IllegalStateException on missing input, so callers can ask isValid
         * first.
         */
        public VaultObject build() {
            validate();
            // Stored as the UUID's canonical string form.
            String vaultId = this.vaultId.toString();
            Collaborator[] users = new Collaborator[this.users.size()];
            users = this.users.toArray(users);

            KeyMaterial objectKey;
            // Without a public-key provider, the object key is sealed with the CEK as an AES
            // payload. Otherwise the provider's output is stored as Base64 in the RSA slot. Only
            // one of the two KeyMaterial fields is filled.
            if (publicCrypto == null) {
                EncryptedPayload encrypted = EncryptedPayload.encrypt(this.objectKey, cek);
                objectKey = new KeyMaterial(encrypted, null);
            } else {
                byte[] wrapped = publicCrypto.encrypt(this.objectKey);
                objectKey = new KeyMaterial(null, Base64.encodeToString(wrapped, Base64.DEFAULT));
            }
            // The JSON text is encoded as UTF-16LE, the charset EncryptedPayload.decrypt uses to
            // read it back.
            byte[] jsonBytes = json.toString().getBytes(StandardCharsets.UTF_16LE);
            EncryptedPayload encryptedPayload = EncryptedPayload.encrypt(jsonBytes, this.objectKey);
            String encodedData = null;
            if (this.objectKey == null) {
                encodedData = Base64.encodeToString(publicCrypto.encrypt(jsonBytes), Base64.DEFAULT);
            } else {
                encryptedPayload = EncryptedPayload.encrypt(jsonBytes, this.objectKey);
            }

            if (encodedData != null || encryptedPayload != null) {
                return new VaultObject(vaultId, objectKey, users, encryptedPayload);
            }

            // Reached when encryption produced no output, for example when CryptoUtil.runCipher
            // returned null.
            return null;
        }

        public Builder setCek(byte[] cek) {
            this.cek = cek;
            return this;
        }

        /**
         * Runs the same checks as validate but reports failure as false, without keeping the
         * message.
         */
        public boolean isValid() {
            try {
                validate();
                return true;
            } catch (IllegalStateException e) {
                return false;
            }
        }
    }
}
