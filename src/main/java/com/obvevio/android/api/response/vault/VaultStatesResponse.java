/*
 * Maps the vault-status reply into one CredentialChanges entry per user. It hands those entries
 * out as a list only when the call succeeded.
 */
package com.obvevio.android.api.response.vault;

import com.obvevio.android.api.response.ApiResponse;
import com.obvevio.android.keymanagement.vault.model.CredentialChanges;
import com.obvevio.android.utils.json.JsonName;
import com.obvevio.android.utils.json.JsonOptional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VaultStatesResponse extends ApiResponse {

    // -- JSON fields -- //
    @JsonName("vaultStates")
    @JsonOptional
    private CredentialChanges[] vaultStates;

    /**
     * Throws IllegalStateException on a failed status. A missing vaultStates gives a new empty
     * list; otherwise the result is a fixed-size list view backed by the array.
     */
    public List<CredentialChanges> getVaultStates() {
        checkSuccess();

        if (vaultStates != null) {
            return Arrays.asList(vaultStates);
        }

        return new ArrayList<>();
    }
}
