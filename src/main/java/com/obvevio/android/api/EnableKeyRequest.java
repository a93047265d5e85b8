/*
 * Describes a POST to /api/enable-key with keyId and loginId as its JSON fields and an empty query
 * string. getKeyId returns the key id the request was built with, and the inherited parseResponse
 * hands the callback null.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

public class EnableKeyRequest implements ApiRequest {

    @JsonName(value = "keyId")
    private String keyId;
    @JsonName(value = "loginId")
    private String loginId;

    public EnableKeyRequest(String keyId, String loginId) {
        this.keyId = keyId;
        this.loginId = loginId;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/enable-key";
    }

    @Override
    public String getQuery() {
        return "";
    }
    public String getKeyId() { return this.keyId; }
}
