package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

/**
 * Asks the server for the status of the key with the given serial number.
 */
public class KeyStatusRequest implements ApiRequest {

    @JsonName(value = "keyId")
    private String keyId;

    public KeyStatusRequest(String keyId) {
        this.keyId = keyId;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/key-status";
    }

    @Override
    public String getQuery() {
        // No query string; the key id is in the body.
        return "";
    }

    public String getKeyId() {
        return this.keyId;
    }
}
