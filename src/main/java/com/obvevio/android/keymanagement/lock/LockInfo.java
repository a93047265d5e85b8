/*
 * Holds the lock id and device password pair that LockManager encrypts into its file; the id is
 * fixed at construction, while the password can be replaced.
 */
package com.obvevio.android.keymanagement.lock;

public class LockInfo {

    private String lockId;

    private String devicePassword;

    public LockInfo(String lockId, String devicePassword) {
        this.lockId = lockId;
        this.devicePassword = devicePassword;
    }

    public String getLockId() {
        return lockId;
    }

    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

}
