/*
 * Looks up a user's vault public key at /api/get-vault-public-key. The body holds only the user
 * id, with no session token. The reply is mapped to a PublicKeyResponse, which turns its PEM text
 * into a key when asked.
 */
package com.obvevio.android.api.request;

import android.content.Context;

import com.obvevio.android.api.ApiRequest;
import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.api.ResultCallback;
import com.obvevio.android.api.response.vault.PublicKeyResponse;
import com.obvevio.android.utils.json.JsonMapper;
import com.obvevio.android.utils.json.JsonMappingException;
import com.obvevio.android.utils.json.JsonName;

import java.util.UUID;

import org.json.JSONObject;

public class GetVaultPublicKeyRequest implements ApiRequest<PublicKeyResponse> {

    @JsonName("userId")
    private String userId;

    public GetVaultPublicKeyRequest(final UUID userId) {
        // userId must not be null. It is sent in the UUID's standard string form.
        this.userId = userId.toString();
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public void parseResponse(final Context context, final JSONObject jsonObject, final ResultCallback<PublicKeyResponse> callback) throws JsonMappingException {
        // The response is passed on without a status check. PublicKeyResponse.getPublicKey returns
        // null on a negative status, so callers should read the key through it.
        final PublicKeyResponse response = JsonMapper.fromJson(jsonObject, PublicKeyResponse.class);
        callback.onComplete(response);
    }

    @Override
    public String getPath() {
        return "/api/get-vault-public-key";
    }
}
