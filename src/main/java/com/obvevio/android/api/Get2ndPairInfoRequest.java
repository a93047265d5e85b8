/*
 * Describes a POST to /api/get-2nd-pair-info with lockId and keyId as its JSON fields and no query
 * string. The inherited parseResponse hands the callback a null result, and getKeyId returns the
 * key id the request was built with.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

public class Get2ndPairInfoRequest implements ApiRequest {

    @JsonName(value = "lockId")
    private String lockId;
    @JsonName(value = "keyId")
    private String keyId;

    public Get2ndPairInfoRequest(String lockId, String keyId) {
        this.lockId = lockId;
        this.keyId = keyId;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/get-2nd-pair-info";
    }

    @Override
    public String getQuery() {
        return "";
    }

    public String getKeyId() {
        return this.keyId;
    }
}
