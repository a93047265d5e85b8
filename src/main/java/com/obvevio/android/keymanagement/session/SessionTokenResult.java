/*
 * Holds either a server status with its token, or an error; error results carry status -9000 and
 * an empty token, so callers should test getError() rather than the token.
 */
package com.obvevio.android.keymanagement.session;

public class SessionTokenResult {

    private int status;
    private String token;
    private SessionException error;

    public SessionTokenResult(int status, String token) {
        this.status = status;
        this.token = token;
        this.error = null;
    }

    public SessionTokenResult(SessionException error) {
        this.status = -9000;
        this.token = "";
        this.error = error;
    }

    public int getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public SessionException getError() {
        return error;
    }
}
