package com.obvevio.android.keymanagement.vault.model;

import java.io.Serializable;

import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;

/**
 * Holds the ID of a credential and a timestamp indicating when it was last changed.
 */
public class CredentialRecord implements JsonModel, Serializable {

    /**
     * The JSON changedAt value as a long; its unit is whatever the source JSON uses.
     */
    private static final String TAG = "CredentialRecord";

    @JsonName(value = "credId")
    private String credId;
    @JsonName(value = "changedAt")
    private long changedAt;

    private CredentialRecord() {
    }

    public String getCredId() {
        return credId;
    }

    public long getChangedAt() {
        return changedAt;
    }
}
