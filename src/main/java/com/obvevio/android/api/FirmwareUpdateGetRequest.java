/*
 * Describes a GET to /api/firmware-update-get that names the wanted firmware version only in the
 * query string.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonIgnore;

public class FirmwareUpdateGetRequest implements ApiRequest {

    @JsonIgnore
    private int firmwareVersion;

    public FirmwareUpdateGetRequest(int fwVersion) {
        this.firmwareVersion = fwVersion;
    }

    /**
     * Leaves firmwareVersion at its default of 0, so getQuery returns "?version=0".
     */
    public FirmwareUpdateGetRequest() {}


    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        return "/api/firmware-update-get";
    }

    @Override
    public String getQuery() {
        return "?version=" + this.firmwareVersion;
    }
}
