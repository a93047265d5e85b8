/*
 * Fetches every vault object for a user from /api/get-all-vault-objects and turns them into
 * decrypted Vault entries. When the status is successful, parsing goes on asynchronously.
 * VaultKeyManager supplies the user's vault key, and deliverVaultKeys then has the response
 * decrypt its data with that key before calling back. A failed status, or a missing vault key,
 * ends with a null result instead of the response.
 */
package com.obvevio.android.api.request;

import android.content.Context;

import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.api.ResultCallback;
import com.obvevio.android.api.response.vault.VaultKeysResponse;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.crypto.VaultKey;
import com.obvevio.android.keymanagement.crypto.VaultKeyManager;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.utils.json.JsonMapper;
import com.obvevio.android.utils.json.JsonMappingException;

import org.json.JSONObject;

public class GetAllVaultObjectsRequest extends BaseRequest<VaultKeysResponse> {
    private static final String TAG = "GetAllVaultObjectsRequest";

    public GetAllVaultObjectsRequest(final VaultKeyManager vaultKeyManager, final User user) {
        super(user);
    }

    /**
     * If no vault key is available, the callback receives null.
     */
    private static void deliverVaultKeys(final VaultKeysResponse response, final Context context, final ResultCallback<VaultKeysResponse> callback, final VaultKey vaultKey) {
        if (vaultKey != null) {
            // loadKeys may also send AcceptShareRequests for objects shared with this user. The
            // callback fires only after loadKeys has returned.
            response.loadKeys(context, vaultKey);
            callback.onComplete(response);
        } else {
            // Callers get the same null here as for a failed status, so they cannot tell the two
            // cases apart.
            callback.onComplete(null);
        }
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public void parseResponse(final Context context, final JSONObject jsonObject, final ResultCallback<VaultKeysResponse> callback) throws JsonMappingException {

        final VaultKeysResponse response = JsonMapper.fromJson(jsonObject, VaultKeysResponse.class);

        // isSuccess is checked first because loadKeys throws IllegalStateException on a failed
        // response.
        if (response.isSuccess()) {
            Logger.debug(TAG, "successful response");
            // The caller's callback is invoked from inside VaultKeyManager's callback, so it may
            // run after parseResponse has already returned.
            VaultKeyManager.getInstance(context).getVaultKey(getUser(), vaultKey -> deliverVaultKeys(response, context, callback, vaultKey));
        } else {
            callback.onComplete(null);
        }
    }

    @Override
    public String getPath() {
        return "/api/get-all-vault-objects";
    }
}
