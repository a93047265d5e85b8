package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

/**
 * keyId is never assigned in the shown code, so it stays null unless set elsewhere.
 */
public class KeyStatusRequest implements ApiRequest {

    @JsonName(value = "keyId")
    private String keyId;

    public KeyStatusRequest() { }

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
