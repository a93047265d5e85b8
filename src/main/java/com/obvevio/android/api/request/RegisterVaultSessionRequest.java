/*
 * Request body for /api/register-vault-session. It carries only a user id and a lock id, with no
 * session token, and it does not override response parsing.
 */
package com.obvevio.android.api.request;

import com.obvevio.android.api.ApiRequest;
import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.utils.json.JsonName;

public class RegisterVaultSessionRequest implements ApiRequest {

    public RegisterVaultSessionRequest(final String userId, final String lockId) {
        this.userId = userId;
        this.lockId = lockId;
    }

    @JsonName("userId")
    private String userId;

    @JsonName("lockId")
    private String lockId;

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/register-vault-session";
    }
}
