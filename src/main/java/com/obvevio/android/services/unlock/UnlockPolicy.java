/*
 * Contract for the checks UnlockController makes before locking and unlocking; it passes the
 * device password as the challenge.
 */
package com.obvevio.android.services.unlock;

public interface UnlockPolicy {
    boolean refreshLock();
    boolean isDeviceSecured(String challenge);
    boolean canUnlock(String challenge);
}
