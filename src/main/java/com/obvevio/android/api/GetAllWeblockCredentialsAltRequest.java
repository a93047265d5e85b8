/*
 * Describes a POST to /api/get-all-weblock-credentials-alt whose JSON model carries email, keyId
 * and lockId. It has no query string and keeps the default ApiRequest handlers, so a success
 * yields a null result and a failure reports code 0.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

public class GetAllWeblockCredentialsAltRequest implements ApiRequest {

    @JsonName(value = "email")
    private String email;
    @JsonName(value = "keyId")
    private String keyId;
    @JsonName(value = "lockId")
    private String lockId;

    public GetAllWeblockCredentialsAltRequest(String email, String keyId, String lockId) {
        this.email = email;
        this.keyId = keyId;
        this.lockId = lockId;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/get-all-weblock-credentials-alt";
    }

    @Override
    public String getQuery() {
        return "";
    }

}
