/*
 * JSON model of a new vault key as createKeyBundle builds it for upload: the public key PEM, the
 * private key PEM encrypted with the KEK, and the base64 RSA-encrypted CEK under the wire name
 * "CEK".
 */
package com.obvevio.android.keymanagement.vault.model;

import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;

import java.io.Serializable;

public class KeyBundle implements JsonModel, Serializable {
    private static final String TAG = "KeyBundle";

    @JsonName(value = "publicKey")
    private String publicKey;

    @JsonName(value = "privateKey")
    private EncryptedPayload privateKey;

    @JsonName(value = "CEK")
    private String cek;

    public KeyBundle() {}

    public KeyBundle(String publicKey, EncryptedPayload privateKey, String cek) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.cek = cek;
    }
}
