package com.obvevio.android.api.response;

import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;

/**
 * The server responds to API calls with the ApiResponse class. This class simply contains a
 * status variable, which is negative if there was an error of some sort and
 * non-negative if there wasn't. It is used as the base for all API responses.
 */
public class ApiResponse implements JsonModel {

    /**
     * Negative values mean the call failed; zero and above mean success.
     */
    @JsonName("status")
    private int status;

    /**
     * Instances are only built by the JSON mapper or subclasses.
     */
    protected ApiResponse() {}

    public int getStatus() {
        return status;
    }

    /**
     * Zero counts as success, not only positive values.
     */
    public boolean isSuccess() {
        return status >= 0;
    }

    /**
     * This helper check function can be used at the beginning of each function that actually
     * uses the response data. It throws if the call was unsuccessful, so callers don't need
     * their own if (apiResponse.isSuccess()) checks.
     */
    protected void checkSuccess() {
        // Subclasses call this before reading payload fields, which are unset or meaningless on a
        // failed response.
        if (!isSuccess()) {
            throw new IllegalStateException("Network call was unsuccessful.");
        }
    }
}
