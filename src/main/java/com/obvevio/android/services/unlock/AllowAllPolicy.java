/*
 * Unlock policy that answers true to every check, so lock and unlock requests go through whatever
 * the challenge is.
 */
package com.obvevio.android.services.unlock;

public class AllowAllPolicy implements UnlockPolicy {
    @Override
    public boolean refreshLock() {
        return true;
    }

    @Override
    public boolean isDeviceSecured(String challenge) {
        return true;
    }

    @Override
    public boolean canUnlock(String challenge) {
        return true;
    }
}
