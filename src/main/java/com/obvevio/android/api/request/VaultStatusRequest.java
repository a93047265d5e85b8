/*
 * Polls /api/vault-status for every stored user at once and writes the server's view back into the
 * local stores. The body carries one session token per user in sessions. That array is filled only
 * by onFailure, which asks SessionTokenCache for a token for every user in UserStore and gathers
 * the answers. When the trigger's advance() reports the last one, it reports 0 if any token came
 * back, or -9000 if none did. parseResponse updates each matching key's status, name and firmware
 * version, merges changed credentials into EntryStore for each user, and always calls back with
 * null.
 */
package com.obvevio.android.api.request;

import android.content.Context;

import com.obvevio.android.api.ApiRequest;
import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.api.ResultCallback;
import com.obvevio.android.api.ResultCodeCallback;
import com.obvevio.android.api.response.vault.VaultStatesResponse;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.vault.model.CredentialChanges;
import com.obvevio.android.keymanagement.vault.model.KeyInfo;
import com.obvevio.android.keymanagement.session.SessionTokenCache;
import com.obvevio.android.keymanagement.session.SessionTokenResult;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.utils.CountTrigger;
import com.obvevio.android.utils.json.JsonMapper;
import com.obvevio.android.utils.json.JsonName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VaultStatusRequest implements ApiRequest<VaultStatesResponse> {
    public static final String TAG = "VaultStatusRequest";

    /**
     * The array is rebuilt from the list gathered in each onFailure round, so tokens from an
     * earlier round are replaced.
     */
    @JsonName("sessions")
    String[] sessions;

    /**
     * The list holds token strings. Failed or null tokens are left out, so the array may be
     * shorter than the user count.
     */
    private void handleSessionResult(final List<String> sessionTokens, final CountTrigger trigger,
                                     final ResultCodeCallback callback, final SessionTokenResult result) {
        // A negative status or a null token adds nothing to the list, but it still counts towards
        // the trigger below.
        if (result.getStatus() >= 0 && result.getToken() != null) {
            sessionTokens.add(result.getToken());
        }

        // once every user has answered, report whether any session token was obtained
        if (trigger.advance()) {
            // Example: with three users where one token request fails, the list ends with two
            // tokens, sessions becomes a two-element array and the status is 0. If all three fail,
            // sessions is empty and the status is -9000.
            sessions = new String[sessionTokens.size()];
            sessions = sessionTokens.toArray(sessions);
            callback.onComplete((sessionTokens.size() > 0) ? 0 : -9000);
        }

    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getQuery() {
        return "";
    }

    @Override
    public void onFailure(final Context context, final ResultCodeCallback callback) {
        // get a new session token for every user, and then respond with original callback

        final List<User> users = UserStore.getInstance(context).getAll();
        // This one list is shared by every per-user callback in this round.
        final List<String> sessionTokens = new ArrayList<>();

        // The trigger counts one answer per user. With no users, no token request is made, so
        // handleSessionResult never runs and the callback is never invoked.
        CountTrigger trigger = new CountTrigger(users.size());

        for (final User user : users) {
            SessionTokenCache.getInstance(context).getSessionToken(user,
                    result -> handleSessionResult(sessionTokens, trigger, callback, result)
            );
        }
    }

    @Override
    public void parseResponse(final Context context, final JSONObject jsonObject, final ResultCallback<VaultStatesResponse> callback) {

        try {
            // Mapping errors thrown here are caught below, and the callback is still invoked.
            VaultStatesResponse response = JsonMapper.fromJson(jsonObject, VaultStatesResponse.class);

            final UserStore userStore = UserStore.getInstance(context);
            final KeyStore keyStore = KeyStore.getInstance(context);
            final EntryStore entryStore = EntryStore.getInstance(context);

            // A negative status skips every update but still reaches the null callback.
            if (response.isSuccess()) {
                for (final CredentialChanges changes : response.getVaultStates()) {
                    // -- find matching User
                    final User user = userStore.findByIdString(changes.getUserId());

                    // -- update key status
                    for (final KeyInfo keyInfo : changes.getKeyStates()) {
                        // The server's keyId is matched against the stored keys' serial numbers.
                        // Keys that are not found locally are skipped without error.
                        final Key key = keyStore.findBySerialNumber(keyInfo.getKeyId());

                        if (key != null) {
                            Logger.debug(TAG, "key state: " + keyInfo.isActive());

                            // An active key gets status 1 and an inactive one gets -1. The name
                            // and firmware version are overwritten with the server's values.
                            key.setStatus(keyInfo.isActive() ? 1 : -1);
                            key.setName(keyInfo.getKeyName());  // set nickname from server
                            key.setFirmwareVersion(keyInfo.getFirmwareVersion()); // set firmware version from server
                        }
                    }

                    // -- update entries in EntryStore
                    entryStore.mergeFetchedEntries(user, changes.getChangedCreds());
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so updates made before it stay in place.
            e.printStackTrace();
        }

        // The caller always receives null. The results reach it only through the stores updated
        // above.
        callback.onComplete(null);
    }

    @Override
    public String getPath() {
        return "/api/vault-status";
    }
}
