/*
 * Asks /api/delete-vault-object to delete the credentials whose ids are given for a user. The
 * reply is parsed into an ApiResponse, a delete packet carrying its status is broadcast through
 * PacketSender, and then the response is passed to the caller. Token refresh after a failure is
 * inherited from BaseRequest.
 */
package com.obvevio.android.api.request;

import android.content.Context;

import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.api.ResultCallback;
import com.obvevio.android.api.response.ApiResponse;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.messaging.PacketSender;
import com.obvevio.android.utils.json.JsonMapper;
import com.obvevio.android.utils.json.JsonMappingException;
import com.obvevio.android.utils.json.JsonName;

import org.json.JSONObject;

public class DeleteVaultObjectRequest extends BaseRequest<ApiResponse> {

    @JsonName("credIds")
    private String[] credIds;

    public DeleteVaultObjectRequest(final User user, final String[] credIds) {
        super(user);
        this.credIds = credIds;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public void parseResponse(final Context context, final JSONObject jsonObject, final ResultCallback<ApiResponse> callback) throws JsonMappingException {

        final ApiResponse response = JsonMapper.fromJson(jsonObject, ApiResponse.class);
        // The packet is built and sent for any status, negative included, and always before the
        // callback runs.
        PacketSender.VaultObjectPacket packet = PacketSender.VaultObjectPacket.delete(user, response.getStatus());
        PacketSender.sendPacket(context, packet);

        callback.onComplete(response);
    }

    @Override
    public String getPath() {
        return "/api/delete-vault-object";
    }
}
