/*
 * Asks /api/drop-vault-object to drop a single credential, identified by credId, for a user. The
 * reply is parsed into an ApiResponse, a drop packet with its status is broadcast through
 * PacketSender, and the response then goes to the caller. Session-token refresh after a failure
 * comes from BaseRequest.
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

public class DropVaultObjectRequest extends BaseRequest<ApiResponse> {
    @JsonName("credId")
    private String credId;

    public DropVaultObjectRequest(final User user, final String credId) {
        super(user);
        this.credId = credId;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public void parseResponse(final Context context, final JSONObject jsonObject, final ResultCallback<ApiResponse> callback) throws JsonMappingException {
        final ApiResponse response = JsonMapper.fromJson(jsonObject, ApiResponse.class);
        // The packet is sent whatever the status is, and before the caller's callback is invoked.
        PacketSender.VaultObjectPacket packet = PacketSender.VaultObjectPacket.drop(user, response.getStatus());
        PacketSender.sendPacket(context, packet);

        callback.onComplete(response);
    }

    @Override
    public String getPath() {
        return "/api/drop-vault-object";
    }
}
