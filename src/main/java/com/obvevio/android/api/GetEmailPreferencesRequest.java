/*
 * Describes a POST to /api/get-email-preferences with email and lockId as its JSON fields and no
 * query string. getEmail returns the address given to the constructor, and the inherited
 * parseResponse hands the callback null.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

public class GetEmailPreferencesRequest implements ApiRequest {

    @JsonName(value = "email")
    private String email;
    @JsonName(value = "lockId")
    private String lockId;

    public GetEmailPreferencesRequest(String email, String lockId) {
        this.email = email;
        this.lockId = lockId;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/get-email-preferences";
    }

    @Override
    public String getQuery() {
        return "";
    }

    public String getEmail() {
        return this.email;
    }

}
