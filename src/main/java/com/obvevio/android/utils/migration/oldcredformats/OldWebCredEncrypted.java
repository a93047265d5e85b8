package com.obvevio.android.utils.migration.oldcredformats;

import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;

/**
 * A legacy web credential as the server lists it: the serial of the key whose AES key encrypted
 * it, and the encrypted OldWebCred.
 */
public class OldWebCredEncrypted implements JsonModel {

    @JsonName(value = "keyId")
    private String keyId;

    @JsonName(value = "data")
    private EncryptedPayload data;

    /**
     * Private, so outside code cannot construct one directly.
     */
    private OldWebCredEncrypted() {
    }

    public String getKeyId() {
        return keyId;
    }

    public EncryptedPayload getEncryptedCredential() {
        // Still encrypted; it becomes an OldWebCred only after decrypting with the key named by
        // getKeyId.
        return data;
    }
}
