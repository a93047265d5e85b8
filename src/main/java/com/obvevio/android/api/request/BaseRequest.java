/*
 * Base for requests made on behalf of a User. It writes the user's id and a session token into
 * each JSON body and keeps the User object itself out of the JSON. The token starts out null and
 * is set only by onFailure. That method asks SessionTokenCache for a token, stores it when the
 * status is non-negative, and then passes the status to the caller's callback, so a later send of
 * the same request carries the new token.
 */
package com.obvevio.android.api.request;

import android.content.Context;

import com.obvevio.android.api.ApiRequest;
import com.obvevio.android.api.ResultCodeCallback;
import com.obvevio.android.api.response.ApiResponse;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.session.SessionTokenCache;
import com.obvevio.android.keymanagement.session.SessionTokenResult;
import com.obvevio.android.utils.json.JsonIgnore;
import com.obvevio.android.utils.json.JsonName;

public abstract class BaseRequest<T extends ApiResponse> implements ApiRequest<T> {
    @JsonName("userId")
    private String userId;

    @JsonName("token")
    private String token;

    @JsonIgnore
    protected User user;

    /**
     * The user must not be null, because its id is read straight away; the id is stored as a
     * string.
     */
    protected BaseRequest(final User user) {
        this.user = user;
        userId = user.getId().toString();
        token = null;
    }

    private void handleSessionResult(final ResultCodeCallback callback, final SessionTokenResult result) {
        // A negative status leaves the earlier token untouched. The status is passed on in both
        // cases, so the caller learns about failures too.
        if (result.getStatus() >= 0) {
            token = result.getToken();
        }

        callback.onComplete(result.getStatus());
    }

    @Override
    public void onFailure(final Context context, final ResultCodeCallback callback) {
        // need to get a new session token, and then respond with original callback

        SessionTokenCache.getInstance(context).getSessionToken(
            getUser(),
            result -> handleSessionResult(callback, result)
        );
    }

    public User getUser() {
        return user;
    }
}
