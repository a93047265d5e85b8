/*
 * Describes a POST to /api/post-2nd-pair-info that sends the login, key and lock ids together with
 * an EncryptedPayload. It has an empty query string and keeps the default ApiRequest handlers.
 */
package com.obvevio.android.api;

import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.utils.json.JsonName;

public class Post2ndPairInfoRequest implements ApiRequest {

    @JsonName(value = "loginId")
    private String loginId;
    @JsonName(value = "keyId")
    private String keyId;
    @JsonName(value = "lockId")
    private String lockId;
    /**
     * The encrypted payload goes out under the JSON key data, not payload.
     */
    @JsonName(value = "data")
    private EncryptedPayload payload;

    public Post2ndPairInfoRequest(String loginId, String keyId, String lockId, EncryptedPayload payload) {
        this.loginId = loginId;
        this.keyId = keyId;
        this.lockId = lockId;
        this.payload = payload;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/post-2nd-pair-info";
    }

    @Override
    public String getQuery() {
        return "";
    }
}
