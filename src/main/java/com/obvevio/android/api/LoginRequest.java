/*
 * Holds login credentials for a POST to /api/login and checks them locally before sending.
 * validate adds the string resource ids of the problems it finds to errors, and getErrors returns
 * that same list.
 */
package com.obvevio.android.api;

import com.obvevio.android.R;
import com.obvevio.android.keymanagement.server.Email;
import com.obvevio.android.utils.json.JsonIgnore;
import com.obvevio.android.utils.json.JsonName;

import java.util.ArrayList;
import java.util.List;

public class LoginRequest implements ApiRequest {

    @JsonName(value = "email")
    private String email;
    @JsonName(value = "password")
    private String password;
    /**
     * JsonIgnore keeps this local list of resource ids out of the request's JSON.
     */
    @JsonIgnore
    private List<Integer> errors;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
        this.errors = new ArrayList<>();
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/login";
    }

    @Override
    public String getQuery() {
        return "";
    }


    /**
     * Runs both checks even after the first one fails, so every problem is reported. The password
     * must be non-null and at least 8 characters long: "abc12345" passes and "abc1234" fails.
     * Errors are appended and never cleared, so each call adds to what earlier calls recorded.
     */
    public boolean validate() {
        boolean isValid = true;

        if (!Email.isValid(this.email)) {
            isValid = false;
            this.errors.add(R.string.error_invalid_email);
        }

        if (this.password == null || this.password.equals("") || this.password.length() < 8) {
            isValid = false;
            this.errors.add(R.string.error_invalid_password);
        }

        return isValid;
    }

    public List<Integer> getErrors() {
        return this.errors;
    }
}
