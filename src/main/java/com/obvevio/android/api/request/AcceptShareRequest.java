/*
 * Builds the POST body for /api/accept-share. The body holds the user id and session token from
 * BaseRequest, plus a credential id and object key material. The class has no response handling of
 * its own, so it uses the parseResponse inherited through ApiRequest.
 */
package com.obvevio.android.api.request;

import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.api.response.ApiResponse;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.model.KeyMaterial;
import com.obvevio.android.utils.json.JsonName;

public class AcceptShareRequest extends BaseRequest<ApiResponse> {
    private static final String TAG = "AcceptShareRequest";

    @JsonName("credId")
    private String credId;

    @JsonName("objKey")
    private KeyMaterial objKey;

    /**
     * objKey is sent exactly as given. In VaultKeysResponse it is a shared object's key
     * re-encrypted under the receiving user's content key, and credId is that vault's id.
     */
    public AcceptShareRequest(final User user, final String credId, final KeyMaterial objKey) {
        super(user);
        this.credId = credId;
        this.objKey = objKey;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/accept-share";
    }
}
