package com.obvevio.android.services.autofill.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.obvevio.android.logging.Logger;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.services.AdminReceiver;
import com.obvevio.android.services.unlock.UnlockController;
import com.obvevio.android.services.NotificationHelper;

public class EKAccessibilityFillService extends AccessibilityService {
    private final static String logTag = EKAccessibilityFillService.class.getSimpleName();

    private static final String[] keyButtonIds = new String[]{
            "com.android.systemui:id/key0",
            "com.android.systemui:id/key1",
            "com.android.systemui:id/key2",
            "com.android.systemui:id/key3",
            "com.android.systemui:id/key4",
            "com.android.systemui:id/key5",
            "com.android.systemui:id/key6",
            "com.android.systemui:id/key7",
            "com.android.systemui:id/key8",
            "com.android.systemui:id/key9"
    };
    private static String lastPackageName = null;
    private static volatile int unlockAttempts = 0;
    private static volatile boolean attemptingUnlock = false;
    private static volatile boolean unlockEnabled = true;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private UnlockController autoUnlockManager;

    /**
     * Returns the node itself when it has no parent, but may return null when the parent has no
     * parent of its own, so callers must handle a null result.
     */
    private static AccessibilityNodeInfo getGrandparentNode(AccessibilityNodeInfo node) {
        AccessibilityNodeInfo nodeParent = node.getParent();
        if (nodeParent == null) {
            return node;
        }
        return nodeParent.getParent();
    }

    /**
     * Depth-first search that returns the first node whose view resource id matches, ignoring
     * case. A null node yields null, so a child lookup that returns null ends that branch instead
     * of throwing.
     */
    private static AccessibilityNodeInfo findNodeById(AccessibilityNodeInfo node, String id) {
        if (node == null) {
            return null;
        } else {
            if (id.equalsIgnoreCase(node.getViewIdResourceName())) {
                return node;
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo childNode = findNodeById(node.getChild(i), id);
                if (childNode != null) {
                    return childNode;
                }
            }
            return null;
        }
    }

    /**
     * Types the stored device PIN by clicking the SystemUI keypad buttons one digit at a time,
     * then clicks the enter key. It runs only while at least one enabled key is returned by the
     * key store.
     */
    private synchronized void enterPin(AccessibilityEvent event, AccessibilityNodeInfo node) {
        if (KeyStore.getInstance(this).findEnabled().size() < 1) {
            Logger.debug(logTag, "no keys in range, not unlocking...");
            return;
        }

        String pin = LockManager.getInstance(this).getDevicePassword();
        //check if it is a number pattern
        if (pin == null || pin.equalsIgnoreCase("") || !pin.matches("^[0-9]+$")) {
            Logger.debug(logTag, "Incompatible Auth Format (not a PIN)");
            return;
        }
        // The enter key is found before any digit is clicked, so a keypad without one never gets a
        // partial PIN typed into it.
        AccessibilityNodeInfo enterKeyNode = findEnterKey(node);
        if (enterKeyNode == null) {
            Logger.debug(logTag, "unable to find enter key node, exiting...");
            return;
        }
        int digit;
        for (int i = 0; i < pin.length(); i++) {
            // Each character maps to a button id by its digit value, e.g. '7' selects
            // keyButtonIds[7], "com.android.systemui:id/key7".
            digit = Integer.parseInt(String.valueOf(pin.charAt(i)));
            AccessibilityNodeInfo keyNode = findNodeById(node, keyButtonIds[digit]);
            if (keyNode == null) {
                // If a button is missing partway through, the digits already clicked stay entered
                // and enter is not pressed.
                Logger.debug(logTag, "unable to find PIN key nodes, exiting...");
                return;
            }
            keyNode.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.getId());
        }
        //Begin Unlock Dance
        enterKeyNode.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.getId());
        Logger.debug(logTag, "SUCCESSFUL UNLOCK, well maybe");
        // Counts submissions, not confirmed unlocks. The count is reset in onAccessibilityEvent
        // when the package changes after systemui.
        unlockAttempts++;
        Logger.warn(logTag, "loginAttempts: " + unlockAttempts);
    }

    public static boolean isServiceEnabled(Context context) {
        return isServiceEnabledFor(context, EKAccessibilityFillService.class);
    }

    /**
     * ENABLED_ACCESSIBILITY_SERVICES holds colon-separated flattened component names. Entries that
     * fail to parse are skipped, and a null setting means no services are enabled.
     */
    private static boolean isServiceEnabledFor(Context context, Class<?> service) {
        final ComponentName expectedComponentName = new ComponentName(context, service);
        final String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null) {
            return false;
        }
        final TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);

        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
            if (enabledService != null && enabledService.equals(expectedComponentName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks for the key_enter id first and falls back to key_enter_text.
     */
    private static AccessibilityNodeInfo findEnterKey(AccessibilityNodeInfo node) {
        AccessibilityNodeInfo nodeInfo = findNodeById(node, "com.android.systemui:id/key_enter");
        if (nodeInfo != null) {
            return nodeInfo;
        }
        return findNodeById(node, "com.android.systemui:id/key_enter_text");
    }

    /**
     * Treats the tree as a PIN pad only when all ten digit buttons and an enter key are found
     * under the grandparent of the given node.
     */
    private boolean hasAllKeys(AccessibilityNodeInfo node) {
        AccessibilityNodeInfo grandParent = getGrandparentNode(node);
        for (int i = 0; i < keyButtonIds.length; i++) {
            AccessibilityNodeInfo keyNode = findNodeById(grandParent, keyButtonIds[i]);
            if (keyNode == null) {
                return false;
            }
        }
        AccessibilityNodeInfo nodeInfo = findEnterKey(grandParent);
        return nodeInfo != null;
    }

    @Override
    public synchronized void onAccessibilityEvent(AccessibilityEvent event) {
        Logger.verbose(logTag, "onAccessibilityEvent()");
        String packageName = (event.getPackageName()==null)?"null":event.getPackageName().toString();
        AccessibilityNodeInfo src = event.getSource();
        // Leaving systemui for another package resets the attempt counter.
        if (lastPackageName != null && lastPackageName.equalsIgnoreCase("com.android.systemui")) {
            if (!packageName.equalsIgnoreCase(lastPackageName)) {
                unlockAttempts = 0;
            }
        }
        // The last package is updated only on a window change, or on the first event, so events
        // from other packages within one window do not reset the counter.
        if (lastPackageName == null || event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            lastPackageName = (event.getPackageName()!=null)?event.getPackageName().toString():null;
        }
        Logger.verbose(logTag, "Package: " + packageName);
        Logger.verbose(logTag, "TYPE: " + AccessibilityEvent.eventTypeToString(event.getEventType()));
        Logger.warn(logTag, "isAttemptingUnlock = " + attemptingUnlock);
        Logger.warn(logTag, "can unlock: " + autoUnlockManager.getDeviceUnlockEnabled());

        if ("com.android.systemui".equalsIgnoreCase(packageName) && src != null) {
            AccessibilityNodeInfo rowNode = getGrandparentNode(src);
            if (rowNode != null) {
                //Ensure we are the device admin
                    if (devicePolicyManager.isAdminActive(adminComponent)) {
                        // Auto entry stops after three failed attempts, so a wrong stored PIN
                        // cannot keep consuming the device's failure allowance. The
                        // attemptingUnlock flag blocks re-entry while a PIN is being typed.
                        if (devicePolicyManager.getCurrentFailedPasswordAttempts() < 3 && !attemptingUnlock) {
                            if (hasAllKeys(rowNode)) {
                                if (autoUnlockManager.getDeviceUnlockEnabled()) {
                                    attemptingUnlock = true;
                                    enterPin(event, rowNode);
                                    // More than one failure after entry is taken to mean the
                                    // stored PIN no longer matches. Auto unlock is then turned off
                                    // in the controller and in the DEVICE_UNLOCK preference, and
                                    // the user is notified.
                                    if(devicePolicyManager.getCurrentFailedPasswordAttempts() > 1) {
                                        //if there is show the notification
                                        Logger.error(logTag, "UNABLE TO UNLOCK PIN HAS CHANGED!");
                                        autoUnlockManager.setDeviceUnlockEnabled(false);
                                        NotificationHelper.notifyPassError(this);
                                        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("DEVICE_UNLOCK", false).apply();
                                    }
                                    attemptingUnlock = false;
                                }
                            }
                        }
                    }
            }
            // Source and event are recycled only on the systemui path. Nothing touches them after
            // this point.
            src.recycle();
            event.recycle();
        }
        else if("com.android.chrome".equalsIgnoreCase(packageName)){
            Logger.debug(logTag, "TODO chrome autofill");
        }
    }

    @Override
    public void onInterrupt() {
        Logger.verbose(logTag, "onInterrupt()");
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        Logger.verbose(logTag, "onServiceConnected()");
        // Set up here, not in the constructor, because the service Context is not usable until the
        // service is created. onAccessibilityEvent dereferences these fields.
        devicePolicyManager = (DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, AdminReceiver.class);
        autoUnlockManager = UnlockController.getInstance(this);
    }

}
