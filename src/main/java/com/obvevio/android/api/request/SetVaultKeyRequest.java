/*
 * Request body for /api/set-vault-key. It holds a lock id, an email, an encrypted KEK payload, a
 * key bundle and a key id, all stored exactly as given. It sends no session token and has no
 * response handling of its own.
 */
package com.obvevio.android.api.request;

import com.obvevio.android.api.ApiRequest;
import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.keymanagement.vault.model.KeyBundle;
import com.obvevio.android.utils.json.JsonName;

public class SetVaultKeyRequest implements ApiRequest {

    public SetVaultKeyRequest(final String lockId, final String email, final EncryptedPayload encryptedKEK, final KeyBundle keys, final String keyId) {
        this.lockId = lockId;
        this.email = email;
        this.kek = encryptedKEK;
        this.vaultKey = keys;
        this.keyId = keyId;
    }

    @JsonName("lockId")
    private String lockId;

    @JsonName("email")
    private String email;

    /**
     * The JSON key is upper-case KEK, unlike the lower-case field name, so renaming the field does
     * not change the wire format.
     */
    @JsonName("KEK")
    private EncryptedPayload kek;

    /**
     * The constructor's keys parameter is stored here under the JSON name vaultKey.
     */
    @JsonName("vaultKey")
    private KeyBundle vaultKey;

    @JsonName("keyId")
    private String keyId;

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/set-vault-key";
    }
}
