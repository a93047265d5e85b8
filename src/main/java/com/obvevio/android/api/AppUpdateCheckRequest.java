/*
 * Describes a POST to /api/app-update-check whose JSON model carries the lock id and app version
 * under the JsonName keys. It keeps ApiRequest's default handlers, so a success gives the callback
 * a null result and a failure reports code 0.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

public class AppUpdateCheckRequest implements ApiRequest {

    @JsonName(value = "appVersion")
    private int appVersion;

    @JsonName(value = "lockId")
    private String lockId;

    public AppUpdateCheckRequest(String lockId, int appVersion) {
        this.appVersion = appVersion;
        this.lockId = lockId;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/app-update-check";
    }

    @Override
    public String getQuery() {
        return "";
    }
}
