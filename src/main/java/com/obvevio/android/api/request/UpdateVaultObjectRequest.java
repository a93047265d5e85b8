/*
 * Sends changed vault objects for a user to /api/update-vault-object. When the server answers, it
 * broadcasts an update packet carrying the status through PacketSender and then passes the
 * ApiResponse to the caller. The list is copied into an array when the request is built, and token
 * refresh after a failure comes from BaseRequest.
 */
package com.obvevio.android.api.request;

import android.content.Context;

import com.obvevio.android.api.HttpMethod;
import com.obvevio.android.api.ResultCallback;
import com.obvevio.android.api.response.ApiResponse;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.model.VaultObject;
import com.obvevio.android.messaging.PacketSender;
import com.obvevio.android.utils.json.JsonMapper;
import com.obvevio.android.utils.json.JsonMappingException;
import com.obvevio.android.utils.json.JsonName;

import java.util.List;

import org.json.JSONObject;

public class UpdateVaultObjectRequest extends BaseRequest<ApiResponse> {

    @JsonName("vaultObjects")
    private VaultObject[] vaultObjects;

    public UpdateVaultObjectRequest(final User user, final List<VaultObject> vaultObjects) {
        super(user);

        // Copying into a presized array means that later additions to or removals from the
        // caller's list do not change what is sent.
        this.vaultObjects = new VaultObject[vaultObjects.size()];
        this.vaultObjects = vaultObjects.toArray(this.vaultObjects);
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public void parseResponse(final Context context, final JSONObject jsonObject, final ResultCallback<ApiResponse> callback) throws JsonMappingException {

        final ApiResponse response = JsonMapper.fromJson(jsonObject, ApiResponse.class);
        // The update packet is built and sent for any status, and it is sent before the caller
        // hears back.
        PacketSender.VaultObjectPacket packet = PacketSender.VaultObjectPacket.update(user, response.getStatus());
        PacketSender.sendPacket(context, packet);

        callback.onComplete(response);
    }

    @Override
    public String getPath() {
        return "/api/update-vault-object";
    }

    @Override
    public String getQuery() {
        return "";
    }
}
