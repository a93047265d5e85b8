/*
 * Keeps the package name and display name as JSON fields, plus an optional APK signature held in
 * the inherited autofill field. The constructors check whether a display name was given. When it
 * is missing, or only repeats the package name, they ask the platform package manager for the
 * app's label and fall back to the package name. getDescriptor passes both names to an app origin,
 * which applies the same label check to the stored name.
 */
package com.obvevio.android.keymanagement.vault.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.obvevio.android.EverykeyApplication;
import com.obvevio.android.keymanagement.entry.Descriptor;
import com.obvevio.android.keymanagement.apps.AppOrigin;
import com.obvevio.android.utils.json.JsonName;

/**
 * Usage of a credential in an Android app, identified by its package name and display name.
 */
public class AppUsage extends Usage {

    @JsonName(value = "packageName")
    private String packageName;
    @JsonName(value = "prettyName")
    private String prettyName;

    private AppUsage() { }

    public AppUsage(String packageName, String appName) {
        // A non-null appName needs a non-null packageName, since equalsIgnoreCase is called on it.
        // Example: ("com.example.mail", "COM.EXAMPLE.MAIL") triggers a lookup.
        boolean labelDerived = appName == null || packageName.equalsIgnoreCase(appName);
        this.packageName = packageName;
        this.prettyName = labelDerived ? lookupAppLabel(packageName) : appName;
    }

    public AppUsage(String packageName, String appName, ApkSignature apkSignature) {
        boolean labelDerived = appName == null || packageName.equalsIgnoreCase(appName);
        this.packageName = packageName;
        this.prettyName = labelDerived ? lookupAppLabel(packageName) : appName;
        // Overwrites the empty ApkSignature that Usage initializes this field with.
        this.autofillData = apkSignature;
    }

    /**
     * The flags also include disabled and uninstalled-but-retained packages. Any exception, such
     * as an unknown package, is printed before falling back to the package name.
     */
    private static String lookupAppLabel(String packageName) {
        PackageManager packageManager = EverykeyApplication.getInstance().getPackageManager();
        if (packageManager != null) {
            try {
                ApplicationInfo applicationInfo =
                        packageManager.getApplicationInfo(
                                packageName,
                                PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS
                                        | PackageManager.GET_UNINSTALLED_PACKAGES
                                        | PackageManager.GET_DISABLED_COMPONENTS);
                if (applicationInfo != null) {
                    return packageManager.getApplicationLabel(applicationInfo).toString();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return packageName;
    }

    @Override
    public String getType() {
        // Credential.onDeserialize maps usage objects whose type is "credAndroid" to this class,
        // so this tag and that case must stay in step.
        return "credAndroid";
    }

    public void setSignature(ApkSignature apkSignature) {
        this.autofillData = apkSignature;
    }

    public void setPrettyName(String prettyName) {
        this.prettyName = prettyName;
    }

    @Override
    public Descriptor getDescriptor() {
        return new AppOrigin(prettyName, packageName);
    }

    @Override
    public int getPriority() {
        return 2;
    }

    public ApkSignature getSignature() {
        // Returns the empty ApkSignature set by Usage unless a constructor or setSignature
        // replaced it.
        return autofillData;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPrettyName() {
        return prettyName;
    }

    @Override
    public String toString() {
        return prettyName;
    }
}
