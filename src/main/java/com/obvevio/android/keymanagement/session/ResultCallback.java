/*
 * Receives the outcome of a session token request, either a token or an error.
 */
package com.obvevio.android.keymanagement.session;

public interface ResultCallback {

    void onResult(SessionTokenResult result);

}
