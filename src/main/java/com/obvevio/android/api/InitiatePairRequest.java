/*
 * Describes a POST to /api/initiate-pair carrying the login id, the key id and a first-time flag.
 * It has no query string and keeps ApiRequest's default response handling.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

public class InitiatePairRequest implements ApiRequest {

    @JsonName(value = "loginId")
    private String loginId;
    @JsonName(value = "keyId")
    private String keyId;
    /**
     * The Java field is firstTime, but the JsonName key is isFirstTime.
     */
    @JsonName(value = "isFirstTime")
    private boolean firstTime;

    public InitiatePairRequest(String loginId, String keyId, boolean firstTime) {
        this.loginId = loginId;
        this.keyId = keyId;
        this.firstTime = firstTime;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/initiate-pair";
    }

    @Override
    public String getQuery() {
        return "";
    }
}
