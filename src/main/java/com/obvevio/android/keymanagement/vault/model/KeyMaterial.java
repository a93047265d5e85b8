/*
 * Carries an object key in one of two wrapped forms, both optional in JSON: an encrypted payload
 * under "aes" or a Base64 string under "rsa". VaultObject checks which form is present to choose
 * how to unwrap the key.
 */
package com.obvevio.android.keymanagement.vault.model;

import java.io.Serializable;

import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;
import com.obvevio.android.utils.json.JsonOptional;

public class KeyMaterial implements JsonModel, Serializable {

    private static final String TAG = "KeyMaterial";

    public KeyMaterial() {

    }

    @JsonOptional
    @JsonName(value = "aes")
    private EncryptedPayload aes;

    @JsonOptional
    @JsonName(value = "rsa")
    private String rsa;

    public KeyMaterial(EncryptedPayload aes, String rsa) {
        //Only one of these should be defined
        this.aes = aes;
        this.rsa = rsa;
    }

    public String getRsa() {
        return rsa;
    }

    public EncryptedPayload getAes() {
        return aes;
    }
}
