/*
 * Describes a POST to /api/send-low-battery-email carrying the email, lock id, key id and battery
 * percentage. getKeyId returns the key id it was built with, and the inherited handlers give a
 * null result or code 0.
 */
package com.obvevio.android.api;

import com.obvevio.android.utils.json.JsonName;

public class SendLowBatteryEmailRequest implements ApiRequest {

    @JsonName(value = "email")
    private String email;
    @JsonName(value = "lockId")
    private String lockId;
    @JsonName(value = "batteryPercent")
    private int batteryPercent;
    @JsonName(value = "keyId")
    private String keyId;

    /**
     * The argument order is email, lockId, keyId, batteryPercent, which differs from the order in
     * which the fields are declared.
     */
    public SendLowBatteryEmailRequest(String email, String lockId, String keyId, int batteryPercent) {
        this.email = email;
        this.lockId = lockId;
        this.batteryPercent = batteryPercent;
        this.keyId = keyId;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/send-low-battery-email";
    }

    @Override
    public String getQuery() {
        return "";
    }
    public String getKeyId() { return this.keyId; }
}
