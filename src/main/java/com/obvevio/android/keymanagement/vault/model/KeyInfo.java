/*
 * JSON model describing a key: its ID, whether it is active, a firmware version held as a short,
 * and a display name. Each is read from the JSON field named in its annotation and exposed through
 * a read-only getter.
 */
package com.obvevio.android.keymanagement.vault.model;

import java.io.Serializable;

import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;

public class KeyInfo implements JsonModel, Serializable {

    private static final String TAG = "KeyInfo";

    private KeyInfo() {
    }

    @JsonName(value = "keyId")
    private String keyId;
    @JsonName(value = "active")
    private boolean active;
    @JsonName(value = "firmwareVersion")
    private short firmwareVersion;
    @JsonName(value = "keyName")
    private String keyName;

    public String getKeyId() {
        return keyId;
    }

    public boolean isActive() {
        return active;
    }

    public short getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getKeyName() {
        return keyName;
    }
}
