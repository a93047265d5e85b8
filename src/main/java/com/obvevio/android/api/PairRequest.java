/*
 * Describes a PUT to /api/pair. Its JSON model carries the login, key and lock ids, the key's
 * firmware version and name, and the first-time flag. It also carries an EncryptedPayload under
 * KEK and a KeyBundle under vaultKey, and these two fields alone are marked JsonOptional. The
 * class has no query string and relies on ApiRequest's default response and failure handling.
 */
package com.obvevio.android.api;

import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.keymanagement.vault.model.KeyBundle;
import com.obvevio.android.utils.json.JsonName;
import com.obvevio.android.utils.json.JsonOptional;

public class PairRequest implements ApiRequest {

    @JsonName(value = "loginId")
    private String loginId;

    @JsonName(value = "keyId")
    private String keyId;

    @JsonName(value = "keyFirmwareVersion")
    private int keyFirmwareVersion;

    @JsonName(value = "keyName")
    private String keyName;

    @JsonName(value = "lockId")
    private String lockId;

    @JsonName(value = "isFirstTime")
    private boolean firstTime;

    /**
     * The constructor stores the kek argument here as given. The field goes out under the key KEK,
     * not keyEncryptionKey.
     */
    @JsonName(value = "KEK")
    @JsonOptional
    private EncryptedPayload keyEncryptionKey;

    @JsonName(value = "vaultKey")
    @JsonOptional
    private KeyBundle vaultKey;

    /**
     * The last two arguments are the EncryptedPayload and then the KeyBundle, and both are stored
     * without checks. keyFirmwareVersion is an int.
     */
    public PairRequest(String loginId, String keyId, int keyFirmwareVersion, String keyName,
                       String lockId, boolean firstTime, EncryptedPayload kek, KeyBundle vaultKey) {
        this.loginId = loginId;
        this.keyId = keyId;
        this.keyFirmwareVersion = keyFirmwareVersion;
        this.keyName = keyName;
        this.lockId = lockId;
        this.firstTime = firstTime;
        this.keyEncryptionKey = kek;
        this.vaultKey = vaultKey;
    }

    @Override
    public HttpMethod getHttpMethod() {
        // Uses PUT, as registration requests here do, unlike most POST requests in this package.
        return HttpMethod.PUT;
    }

    @Override
    public String getPath() {
        return "/api/pair";
    }

    @Override
    public String getQuery() {
        return "";
    }
}
