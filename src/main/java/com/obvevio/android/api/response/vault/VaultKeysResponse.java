/*
 * Holds the encrypted vault objects returned for a user. Once loadKeys is given the user's
 * VaultKey, it turns them into decrypted Vault entries that getKeys returns. Objects already
 * wrapped under the user's content key are decrypted with it directly. All others are opened with
 * the user's private crypto provider, treated as shares, and accepted by sending an
 * AcceptShareRequest. That request carries the object key re-encrypted under the content key.
 * getKeys returns null until loadKeys has run.
 */
package com.obvevio.android.api.response.vault;

import android.content.Context;

import com.obvevio.android.api.request.AcceptShareRequest;
import com.obvevio.android.api.response.ApiResponse;
import com.obvevio.android.keymanagement.crypto.VaultKey;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.keymanagement.vault.model.KeyMaterial;
import com.obvevio.android.keymanagement.vault.model.VaultObject;
import com.obvevio.android.services.RESTAPIService;
import com.obvevio.android.utils.json.JsonIgnore;
import com.obvevio.android.utils.json.JsonName;
import com.obvevio.android.utils.json.JsonOptional;

import java.util.HashSet;
import java.util.Set;

public class VaultKeysResponse extends ApiResponse {

    @SuppressWarnings("unused")
    @JsonName("vaultData")
    @JsonOptional
    private VaultObject[] vaultData;

    @JsonIgnore
    private Set<Vault> keys;

    public Set<Vault> getKeys(final Context context) {
        // Throws IllegalStateException when the status is negative. The keys come from the last
        // loadKeys call.
        checkSuccess();

        return keys;
    }

    /**
     * Throws if the response failed. Replaces any earlier result with a new set, left empty when
     * the response has no vault data. Null array entries are skipped.
     */
    public void loadKeys(final Context context, final VaultKey vaultKey) {
        checkSuccess();

        keys = new HashSet<>();
        if (vaultData == null) {
            return;
        }

        for (final VaultObject object : vaultData) {
            if (object != null) {
                Vault vault;

                if (object.isKeyWrapped()) {
                    // A null result from decryptWithKey is dropped by the null check at the end of
                    // the loop.
                    vault = object.decryptWithKey(vaultKey.getCek());
                } else {
                    vault = object.decryptWithProvider(vaultKey.getPrivateCrypto());
                    // An object that cannot be opened is skipped, and no accept request is sent
                    // for it.
                    if (vault == null) {
                        continue;
                    }
                    // accept the share by re-wrapping the object key with our own key
                    EncryptedPayload rewrappedKey = EncryptedPayload.encrypt(vault.getObjectKey(), vaultKey.getCek());
                    if (rewrappedKey == null) {
                        continue;
                    }
                    final KeyMaterial key = new KeyMaterial(rewrappedKey, null);
                    // The share is accepted for the VaultKey's owner, with the vault id as credId.
                    // A request is sent for each share found, every time loadKeys runs.
                    RESTAPIService.send(context, new AcceptShareRequest(vaultKey.getOwner(), vault.getVaultId().toString(), key));
                }

                // A share whose vault was opened but whose key could not be re-encrypted was
                // skipped by the continue above, so it is not added here.
                if (vault != null) {
                    keys.add(vault);
                }
            }
        }
    }
}
