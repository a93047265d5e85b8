/*
 * Describes a GET to /api/firmware-update-check. Its version and lock id travel in the query
 * string, and both of its fields are marked JsonIgnore.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonIgnore;

import java.util.Locale;

public class FirmwareUpdateCheckRequest implements ApiRequest {

    @JsonIgnore
    private String serialNumber;

    @JsonIgnore
    private String queryString;

    public FirmwareUpdateCheckRequest(String serialNumber, String lockId, int version) {
        this.serialNumber = serialNumber;
        // Locale.US keeps the version in plain ASCII digits, so version 12 with lockId "L1" gives
        // "?version=12&lockId=L1".
        this.queryString = String.format(Locale.US,"?version=%s&lockId=%s", version, lockId);
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        return "/api/firmware-update-check";
    }

    @Override
    public String getQuery() {
        return queryString;
    }

    /**
     * Returns the serial number given to the constructor, which appears in neither the path nor
     * the query.
     */
    public String getSerialNumber() {
        return serialNumber;
    }
}
