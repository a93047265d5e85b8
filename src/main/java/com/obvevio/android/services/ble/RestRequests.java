/*
 * Sends the pairing-related REST requests: starting a pairing, completing it with the key details
 * and bundle, and uploading a device secret. Each method builds one request object and hands it to
 * RESTAPIService.
 */
package com.obvevio.android.services.ble;

import android.content.Context;

import com.obvevio.android.api.InitiatePairRequest;
import com.obvevio.android.api.PairRequest;
import com.obvevio.android.api.Post2ndPairInfoRequest;
import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.keymanagement.vault.model.KeyBundle;
import com.obvevio.android.services.RESTAPIService;

public class RestRequests {

    private static final String TAG = "RestRequests";

    /**
     * Builds an InitiatePairRequest from the login id, key id and first-time flag.
     */
    public static void postInitiatePair(Context context, String loginId, String keyId, boolean firstTime, RESTAPIService.JsonCallback callback) {

        InitiatePairRequest request = new InitiatePairRequest(loginId, keyId, firstTime);

        // With a callback, the request goes through sendWithCallback. Without one, it goes through
        // plain send, and the caller receives no response.
        if (callback != null) {
            RESTAPIService.sendWithCallback(context, request, callback);
        } else {
            RESTAPIService.send(context, request);
        }
    }

    /**
     * Sends the key id, firmware version, name, lock id, first-time flag, encrypted key-encryption
     * key and key bundle in a single PairRequest.
     */
    public static void postPair(Context context, String loginId, String keyId, short keyFirmwareVersion, String keyName, String lockId, boolean firstTime, EncryptedPayload kek, KeyBundle bundle, RESTAPIService.JsonCallback callback) {
        PairRequest request = new PairRequest(loginId, keyId, keyFirmwareVersion, keyName, lockId, firstTime, kek, bundle);

        if (callback != null) {
            RESTAPIService.sendWithCallback(context, request, callback);
        } else {
            RESTAPIService.send(context, request);
        }
    }

    /**
     * The device secret is encrypted with the given AES key before upload, so only the
     * EncryptedPayload is sent and never the raw bytes.
     */
    public static void post2ndPairInfo(Context context, byte[] deviceSecret, String loginId, String keyId, String lockId, byte[] aesKey, RESTAPIService.JsonCallback callback) {

        EncryptedPayload encryptedDeviceSecret = EncryptedPayload.encrypt(deviceSecret, aesKey);
        Post2ndPairInfoRequest request = new Post2ndPairInfoRequest(loginId, keyId, lockId, encryptedDeviceSecret);
        // The same choice between sendWithCallback and send applies as in the other methods.
        if (callback != null) {
            RESTAPIService.sendWithCallback(context, request, callback);
        } else {
            RESTAPIService.send(context, request);
        }
    }

}
