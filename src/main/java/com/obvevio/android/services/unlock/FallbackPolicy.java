/*
 * Package-private policy that refuses unlocking and never reports the device as secured;
 * UnlockController returns false from lock and unlock when it holds this policy.
 */
package com.obvevio.android.services.unlock;

class FallbackPolicy implements UnlockPolicy {

    @Override
    public boolean refreshLock() {
        return true;
    }

    @Override
    public boolean isDeviceSecured(String challenge) {
        return false;
    }

    @Override
    public boolean canUnlock(String challenge) {
        return false;
    }
}
