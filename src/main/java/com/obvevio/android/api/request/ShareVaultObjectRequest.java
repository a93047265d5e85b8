/*
 * Shares one vault credential with another user through /api/share-vault-object. The body holds
 * the sender's id and token from BaseRequest, the recipient's id, the credential id, the key
 * material for the object and a permission value. Response parsing is inherited.
 */
package com.obvevio.android.api.request;

import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.api.response.ApiResponse;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.model.KeyMaterial;
import com.obvevio.android.utils.json.JsonName;

public class ShareVaultObjectRequest extends BaseRequest<ApiResponse> {

    @JsonName("recipientId")
    private String recipientId;

    @JsonName("credId")
    private String credId;

    @JsonName("objKey")
    private KeyMaterial objKey;

    /**
     * permission is sent as a raw int, and this class does not check its range.
     */
    @JsonName("permission")
    private int permission;

    public ShareVaultObjectRequest(
        final User user,
        final String recipientId,
        final String credId,
        final KeyMaterial objKey,
        final int permission
    ) {
        super(user);
        this.recipientId = recipientId;
        this.credId = credId;
        this.objKey = objKey;
        this.permission = permission;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/share-vault-object";
    }
}
