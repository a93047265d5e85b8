/*
 * Sends a batch of vault objects to /api/create-vault-object for a user. When the server answers,
 * it broadcasts the outcome through PacketSender and then hands the parsed ApiResponse to the
 * caller. The list is copied into an array at construction, so adding to or removing from the list
 * afterwards does not change the body. Session-token refresh after a failed call comes from
 * BaseRequest.
 */
package com.obvevio.android.api.request;

import android.content.Context;

import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.api.ResultCallback;
import com.obvevio.android.api.response.ApiResponse;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.model.VaultObject;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.messaging.PacketSender;
import com.obvevio.android.utils.json.JsonMapper;
import com.obvevio.android.utils.json.JsonMappingException;
import com.obvevio.android.utils.json.JsonName;

import java.util.List;

import org.json.JSONObject;

public class CreateVaultObjectRequest extends BaseRequest<ApiResponse> {
    private static final String TAG = "CreateVaultObjectRequest";

    @JsonName("vaultObjects")
    private VaultObject[] vaultObjects;

    public CreateVaultObjectRequest(final User user, final List<VaultObject> vaultObjects) {
        super(user);

        // The array is sized to the list, so toArray fills it in place instead of allocating
        // another one. An empty list gives an empty array.
        this.vaultObjects = new VaultObject[vaultObjects.size()];
        this.vaultObjects = vaultObjects.toArray(this.vaultObjects);
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public void parseResponse(final Context context, final JSONObject jsonObject, final ResultCallback<ApiResponse> callback) throws JsonMappingException {
        Logger.debug(TAG, "afterResponse()");
        final ApiResponse response = JsonMapper.fromJson(jsonObject, ApiResponse.class);
        // The packet is built from the status whether it is negative or not, so both failures and
        // successes are broadcast.
        PacketSender.VaultObjectPacket packet = PacketSender.VaultObjectPacket.create(user, response.getStatus());
        PacketSender.sendPacket(context, packet);

        // The callback runs after the packet is sent, and it receives the response even when the
        // status is negative.
        callback.onComplete(response);
    }

    @Override
    public String getPath() {
        return "/api/create-vault-object";
    }
}
