/*
 * Describes a PUT to /api/register-lock-install that reports the login id, lock id and app
 * version. It also reports the operating system and device name, which it reads from
 * android.os.Build. It keeps ApiRequest's default handling.
 */
package com.obvevio.android.api;

import android.os.Build;

import com.obvevio.android.utils.json.JsonName;

public class RegisterLockInstallRequest implements ApiRequest {

    @JsonName(value = "loginId")
    private String loginId;

    @JsonName(value = "lockId")
    private String lockId;

    @JsonName(value = "os")
    private String os;

    @JsonName(value = "hardwareName")
    private String hardwareName;

    @JsonName(value = "appVersion")
    private int appVersion;

    public RegisterLockInstallRequest(String loginId, String lockId, int appVersion) {
        this.loginId = loginId;
        this.lockId = lockId;
        // Both strings are fixed when the request is built and cannot be set by callers. os is
        // "Android " followed by Build.VERSION.RELEASE, and hardwareName is the manufacturer and
        // model joined by a space.
        this.os = "Android " + Build.VERSION.RELEASE;
        this.hardwareName = Build.MANUFACTURER + " " + Build.MODEL;
        this.appVersion = appVersion;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public String getPath() {
        return "/api/register-lock-install";
    }

    @Override
    public String getQuery() {
        return "";
    }
}
