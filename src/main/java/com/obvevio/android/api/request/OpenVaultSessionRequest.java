/*
 * Request body for /api/open-vault-session. It sends the user id, the lock id and a signed
 * challenge string, all exactly as passed in, and it uses the default response handling from
 * ApiRequest.
 */
package com.obvevio.android.api.request;

import com.obvevio.android.api.ApiRequest;
import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.utils.json.JsonName;

public class OpenVaultSessionRequest implements ApiRequest {

    public OpenVaultSessionRequest(final String userId, final String lockId, final String signedChallenge) {
        this.userId = userId;
        this.lockId = lockId;
        this.signedChallenge = signedChallenge;
    }

    @JsonName("userId")
    private String userId;

    @JsonName("lockId")
    private String lockId;

    @JsonName("signedChallenge")
    private String signedChallenge;

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/open-vault-session";
    }
}
