/*
 * Keeps one session token requester per user in a process-wide singleton and hands out a stored
 * token while it is fresh. A user with no entry, no token yet, or an expired token gets a new
 * requester, which is stored at once. Its result reaches the caller through onSessionResult, which
 * drops the entry on error first.
 */
package com.obvevio.android.keymanagement.session;

import android.content.Context;
import android.util.Log;

import com.obvevio.android.keymanagement.server.User;

import java.util.HashMap;

public class SessionTokenCache {

    public static final String TAG = "SessionTokenCache";

    private static SessionTokenCache instance;

    public static synchronized SessionTokenCache getInstance(Context context) {
        if(instance == null) {
            instance = new SessionTokenCache(context);
        }

        return instance;
    }

    private Context appContext;
    /**
     * Keyed by User, so lookups depend on how User defines equals and hashCode.
     */
    private HashMap<User, SessionTokenRequester> sessions = new HashMap<>();

    private SessionTokenCache(Context context) {
        appContext = context.getApplicationContext();
    }

    private synchronized HashMap<User, SessionTokenRequester> getSessions() {
        return sessions;
    }

    public synchronized void getSessionToken(final User user, final ResultCallback callback) {
        // A requester still waiting for its reply has a null token, so a second call during that
        // wait starts and stores another requester.
        Boolean needNewSession = !getSessions().containsKey(user) || getSessions().get(user).getToken() == null || getSessions().get(user).isExpired();
        Log.d(TAG, "getSessionToken: hasExpired: " + needNewSession);
        if(needNewSession) {
            SessionTokenRequester request = SessionTokenRequester.create(appContext,
                    user,
                    (result) -> onSessionResult(user, callback, result));
            getSessions().put(user, request);
        } else {
            // A cache hit is reported with status 0 and the stored requester's token.
            callback.onResult(new SessionTokenResult(0, getSessions().get(user).getToken()));
        }
    }

    private void onSessionResult(User user, ResultCallback callback, SessionTokenResult result) {
        // Error results carry an empty token, not null, so they are told by their error.
        if(result.getError() != null) {
            // Dropping the entry makes the next call request a new token instead of reusing the
            // failed requester.
            getSessions().remove(user);
            result.getError().printStackTrace();
        }
        callback.onResult(result);
    }

}
