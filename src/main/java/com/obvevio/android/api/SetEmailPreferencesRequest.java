/*
 * Describes a POST to /api/set-email-preferences that sends an email address together with a flag
 * for whether emails may be sent. It has no query string and keeps the default handlers.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

public class SetEmailPreferencesRequest implements ApiRequest {

    @JsonName(value = "email")
    private String email;
    /**
     * The Java field is emailsEnabled, but it goes out under the key canSendEmails.
     */
    @JsonName(value = "canSendEmails")
    private boolean emailsEnabled;

    public SetEmailPreferencesRequest(String email, boolean enabled) {
        this.email = email;
        this.emailsEnabled = enabled;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/set-email-preferences";
    }

    @Override
    public String getQuery() {
        return "";
    }
}
