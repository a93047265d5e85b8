/*
 * Supplies the UnlockPolicy used by UnlockController, caching the device-admin component and
 * DevicePolicyManager in static fields on the first call. Each call builds a new AllowAllPolicy
 * and stores it in the shared static field, so callers always receive a policy that grants every
 * check.
 */
package com.obvevio.android.services.unlock;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.obvevio.android.services.AdminReceiver;

public class PolicyProvider {
    private static UnlockPolicy policy;

    private static DevicePolicyManager devicePolicyManager;
    private static ComponentName adminComponent;

    public static UnlockPolicy getPolicy(Context context) {
        if (adminComponent == null) {
            adminComponent = new ComponentName(context, AdminReceiver.class);
        }

        if (devicePolicyManager == null) {
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }

        policy = new AllowAllPolicy();

        return policy;
    }
}
