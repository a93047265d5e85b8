package com.obvevio.android.api.request;

import com.obvevio.android.R;
import com.obvevio.android.api.ApiRequest;
import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.keymanagement.server.Email;
import com.obvevio.android.utils.json.JsonIgnore;
import com.obvevio.android.utils.json.JsonName;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body holds only the email. errors is kept local and not sent.
 */
public class GetUserIdRequest implements ApiRequest {

    public GetUserIdRequest(final String email) {
        this.email = email;
        errors = new ArrayList<>();
    }

    /**
     * On an invalid email, an error string resource id is appended to errors and false is
     * returned.
     */
    public boolean isValidEmail() {
        if (!Email.isValid(email)) {
            errors.add(R.string.error_invalid_email);
            return false;
        }

        return true;
    }

    public List<Integer> getErrors() {
        return errors;
    }

    @JsonName("email")
    private String email;

    @JsonIgnore
    private List<Integer> errors;

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/get-user-id";
    }
}
