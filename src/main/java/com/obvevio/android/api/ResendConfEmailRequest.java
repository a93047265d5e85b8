/*
 * Describes a POST to /api/resend-conf-email whose JSON model holds only the email address. It has
 * no query string and uses the default ApiRequest handlers.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

public class ResendConfEmailRequest implements ApiRequest {

    @JsonName(value = "email")
    private String email;

    public ResendConfEmailRequest(String email) {
        this.email = email;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/resend-conf-email";
    }

    @Override
    public String getQuery() {
        return "";
    }
}
