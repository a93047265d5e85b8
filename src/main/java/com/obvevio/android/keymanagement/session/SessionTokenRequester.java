/*
 * Runs a challenge-response login for one user's vault session as a chain of asynchronous
 * callbacks that the constructor starts. It first fetches the user's vault key and takes its RSA
 * private key. It then registers a session with the user id and lock id, signs the returned base64
 * challenge, and sends the signature to open the session. The token from that reply is kept for
 * reuse by the cache. Success and the failures caught at each step go to the single callback given
 * at creation.
 */
package com.obvevio.android.keymanagement.session;

import android.content.Context;
import android.util.Base64;

import com.obvevio.android.EverykeyApplication;
import com.obvevio.android.api.request.OpenVaultSessionRequest;
import com.obvevio.android.api.request.RegisterVaultSessionRequest;
import com.obvevio.android.keymanagement.crypto.RsaPrivateCrypto;
import com.obvevio.android.keymanagement.crypto.VaultKey;
import com.obvevio.android.keymanagement.crypto.VaultKeyManager;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.services.RESTAPIService;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class SessionTokenRequester {
    private static String logTag = "SessionTokenRequester";

    private VaultKeyManager vaultKeyManager;
    private User user;
    private String lockId;
    private ResultCallback callback;
    private RsaPrivateCrypto rsaKey;
    private byte[] challenge;
    private byte[] signature;
    private String token;
    /**
     * Milliseconds since the epoch, set at creation and reset when a token arrives; isExpired
     * measures from it.
     */
    private long tokenTime;

    public static SessionTokenRequester create(Context context, User user,
                                               ResultCallback callback) {
        return new SessionTokenRequester(context, user, callback);
    }

    private SessionTokenRequester(Context context, User user,
                                  ResultCallback callback) {
        vaultKeyManager = VaultKeyManager.getInstance(context);

        this.user = user;
        lockId = LockManager.getInstance(context).getLockId();
        this.callback = callback;
        // Set here as well, so isExpired has a start time before any token exists.
        tokenTime = new Date().getTime();

        // Work begins in the constructor, so create() alone sends the requests and there is no
        // separate start call.
        requestRsaKey();
    }

    private void onRsaKeyReady(final VaultKey key) {
        if (key != null) {
            rsaKey = key.getPrivateCrypto();
            // The session is registered only once a private key is present, because the challenge
            // must be signed with it.
            requestToken();
        } else {
            callback.onResult(new SessionTokenResult(new SessionException("no RSA key!")));
        }
    }

    private void onTokenResponse(JSONObject body) {
        try {
            int status = body.getInt("status");
            // Non-negative statuses count as success, and a negative one is turned into a message
            // by SessionException.
            if (status >= 0) {
                token = body.getString("token");
                callback.onResult(new SessionTokenResult(status, token));
                // Updated after the callback has run, so the expiry window counts from when the
                // token was delivered.
                tokenTime = new Date().getTime();
            } else {
                callback.onResult(new SessionTokenResult(new SessionException(status)));
            }
        } catch (JSONException e) {
            callback.onResult(new SessionTokenResult(new SessionException(e)));
        }
    }

    private void onChallengeResponse(JSONObject body) {
        try {
            int status = body.getInt("status");
            if (status >= 0) {
                String challengeBase64 = body.getString("challenge");
                // Bad base64 or a signing failure is caught by the generic catch below, not by the
                // JSON catch.
                challenge = Base64.decode(challengeBase64, Base64.DEFAULT);
                signature = rsaKey.sign(challenge);
                sendChallengeResponse();
            } else {
                callback.onResult(new SessionTokenResult(new SessionException(status)));
            }
        } catch (JSONException e) {
            callback.onResult(new SessionTokenResult(new SessionException(e)));
        } catch (Exception e) {
            callback.onResult(new SessionTokenResult(new SessionException(e)));
        }
    }

    private void requestRsaKey() {
        vaultKeyManager.getVaultKey(user, (key) -> onRsaKeyReady(key));

    }

    private void requestToken() {
        // The first server call registers the session and, on success, its reply carries the
        // challenge to sign.
        RegisterVaultSessionRequest registerVaultSessionRequest = new RegisterVaultSessionRequest(user.getId().toString(), lockId);
        RESTAPIService.sendWithCallback(EverykeyApplication.getContext(), registerVaultSessionRequest, (body) -> onChallengeResponse(body));
    }

    private void sendChallengeResponse() {
        // Base64.DEFAULT inserts line breaks every 76 characters, so a long signature is sent as
        // multi-line text.
        OpenVaultSessionRequest openVaultSessionRequest = new OpenVaultSessionRequest(
                user.getId().toString(),
                lockId,
                Base64.encodeToString(signature, Base64.DEFAULT));

        RESTAPIService.sendWithCallback(EverykeyApplication.getContext(), openVaultSessionRequest, (body) -> onTokenResponse(body));
    }

    public String getToken() {
        return token;
    }

    /**
     * The limit is 43,200,000 ms (12 × 60 × 60 × 1000), measured from tokenTime, and reaching it
     * exactly counts as expired.
     */
    public boolean isExpired() {
        // 12 hours
        return (new Date().getTime() - tokenTime) >= 43200000L;
    }

}
