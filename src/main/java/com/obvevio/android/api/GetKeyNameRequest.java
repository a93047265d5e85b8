/*
 * Describes a POST to /api/get-key-name carrying only keyId in its JSON model. getKeyId returns
 * that id, and the inherited handlers give a null result or code 0.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

public class GetKeyNameRequest implements ApiRequest {

    @JsonName(value = "keyId")
    private String keyId;

    public GetKeyNameRequest(String keyId) {
        this.keyId = keyId;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/get-key-name";
    }

    @Override
    public String getQuery() {
        return "";
    }

    public String getKeyId() {
        return keyId;
    }
}
