/*
 * JSON model of a change set for one user: the user id, the changed credential records and the
 * states of keys, filled by the JSON mapper through the private constructor.
 */
package com.obvevio.android.keymanagement.vault.model;

import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class CredentialChanges implements JsonModel, Serializable {

    private final static String TAG = "CredentialChanges";

    @JsonName("userId")
    private String userId;

    @JsonName("changedCreds")
    private CredentialRecord[] changedCreds;

    @JsonName("keyStates")
    private KeyInfo[] keyStates;


    private CredentialChanges() {}


    public String getUserId() {
        return userId;
    }

    /**
     * Arrays.asList gives a fixed-size view backed by the array: set writes through, while add and
     * remove throw.
     */
    public List<CredentialRecord> getChangedCreds() {
        return Arrays.asList(changedCreds);
    }

    public List<KeyInfo> getKeyStates() {
        return Arrays.asList(keyStates);
    }
}
