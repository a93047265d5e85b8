/*
 * Describes a POST to /api/remove-key-from-lock carrying the key, login and lock ids. getKeyId
 * returns the key id it was built with, and the inherited handlers give a null result or code 0.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

public class RemoveKeyFromLockRequest implements ApiRequest {

    @JsonName(value = "keyId")
    private String keyId;
    @JsonName(value = "loginId")
    private String loginId;
    @JsonName(value = "lockId")
    private String lockId;

    public RemoveKeyFromLockRequest(String keyId, String loginId, String lockId) {
        this.keyId = keyId;
        this.loginId = loginId;
        this.lockId = lockId;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/remove-key-from-lock";
    }

    @Override
    public String getQuery() {
        return "";
    }
    public String getKeyId() { return this.keyId; }
}
