package com.obvevio.android.services.ble;

import android.content.Context;

import com.obvevio.android.api.InitiatePairRequest;
import com.obvevio.android.api.PairRequest;
import com.obvevio.android.api.Post2ndPairInfoRequest;
import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.keymanagement.vault.model.KeyBundle;
import com.obvevio.android.services.RESTAPIService;

/**
 * Static helpers that build pairing requests and send them via RESTAPIService, with or without a
 * response callback.
 */
public class RestRequests {

    private static final String TAG = "e";

    /**
     * A null callback sends the request without waiting for a response; otherwise the callback
     * receives the JSON reply.
     */
    public static void postAccountLogin(Context context, String accountId, String mac, boolean is5, RESTAPIService.JsonCallback callback) {

        InitiatePairRequest request = new InitiatePairRequest(accountId, mac, is5);

        if (callback != null) {
            RESTAPIService.sendWithCallback(context, request, callback);
        } else {
            RESTAPIService.send(context, request);
        }
    }

    public static void postCredentialUpload(Context context, String accountId, String accountMac, short vaultVersion, String vaultName, String vaultUuid, boolean is5, EncryptedPayload deviceSecret, KeyBundle bundle, RESTAPIService.JsonCallback callback) {
        PairRequest request = new PairRequest(accountId, accountMac, vaultVersion, vaultName, vaultUuid, is5, deviceSecret, bundle);

        if (callback != null) {
            RESTAPIService.sendWithCallback(context, request, callback);
        } else {
            RESTAPIService.send(context, request);
        }
    }

    /**
     * The device secret is encrypted with the associated data before upload, so only the
     * EncryptedPayload is sent and never the raw bytes.
     */
    public static void postDeviceRegistration(Context context, byte[] deviceSecret, String vaultId, String accountId, String accountMac, byte[] associatedData, RESTAPIService.JsonCallback callback) {

        EncryptedPayload encryptedDeviceSecret = EncryptedPayload.encrypt(deviceSecret, associatedData);
        Post2ndPairInfoRequest request = new Post2ndPairInfoRequest(vaultId, accountId, accountMac, encryptedDeviceSecret);
        if (callback != null) {
            RESTAPIService.sendWithCallback(context, request, callback);
        } else {
            RESTAPIService.send(context, request);
        }
    }

}
