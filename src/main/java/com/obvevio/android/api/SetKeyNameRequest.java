/*
 * Describes a POST to /api/set-key-name that sends the key id, the login id and the new name for
 * the key. It has no query string and relies on ApiRequest's default response handling, so the
 * callback gets null.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

public class SetKeyNameRequest implements ApiRequest {

    @JsonName(value = "keyId")
    private String keyId;
    @JsonName(value = "loginId")
    private String loginId;
    @JsonName(value = "newKeyName")
    private String newKeyName;

    public SetKeyNameRequest(String keyId, String loginId, String newKeyName) {
        this.keyId = keyId;
        this.loginId = loginId;
        this.newKeyName = newKeyName;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/set-key-name";
    }

    @Override
    public String getQuery() {
        return "";
    }
}
