/*
 * Request body for /api/get-vault-key. It names a lock and a key, plus a user id that carries
 * JsonOptional. The class does not extend BaseRequest, so it sends no session token, and it does
 * not override response parsing.
 */
package com.obvevio.android.api.request;

import com.obvevio.android.api.ApiRequest;
import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.utils.json.JsonName;
import com.obvevio.android.utils.json.JsonOptional;

public class GetVaultKeyRequest implements ApiRequest {

    public GetVaultKeyRequest(final String lockId, final String keyId, final String userId) {
        this.lockId = lockId;
        this.keyId = keyId;
        this.userId = userId;
    }

    @JsonName("lockId")
    private String lockId;

    @JsonName("keyId")
    private String keyId;

    /**
     * This is the only field here marked JsonOptional. The constructor stores whatever it is
     * given, including null.
     */
    @JsonOptional
    @JsonName("userId")
    private String userId;

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/get-vault-key";
    }
}
