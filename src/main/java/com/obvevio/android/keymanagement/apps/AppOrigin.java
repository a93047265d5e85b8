/*
 * Describes a credential source that is an installed Android app, identified by package name and
 * shown under a readable label. The constructor decides once whether the given label can be used.
 * When the label is null, or only repeats the package name ignoring case, the label is looked up
 * through the platform package manager. Both the primary and the secondary label wrap that same
 * text, and the detail view is a fragment built from this object.
 */
package com.obvevio.android.keymanagement.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import com.obvevio.android.EverykeyApplication;
import com.obvevio.android.activities.fragments.CredentialSourceAppFragment;
import com.obvevio.android.keymanagement.entry.Descriptor;
import com.obvevio.android.keymanagement.entry.Label;
import com.obvevio.android.keymanagement.entry.StringLabel;

public class AppOrigin extends Descriptor {

  private String packageName;
  private String label;
  /**
   * True when the label came from the package manager lookup rather than from the caller.
   */
  private boolean labelDerived;

  public AppOrigin(String label, String packageName) {
    // A non-null label needs a non-null packageName, since equalsIgnoreCase is called on it.
    // Example: label "COM.EXAMPLE.MAIL" with package "com.example.mail" counts as derived and
    // triggers a lookup.
    labelDerived = label == null || packageName.equalsIgnoreCase(label);
    this.label = labelDerived ? lookupLabel(packageName) : label;
    this.packageName = packageName;
  }

  /**
   * The flags also include disabled and uninstalled-but-retained packages. Any exception, such as
   * an unknown package, is printed, and the package name is returned instead.
   */
  private static String lookupLabel(String packageName) {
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
  public Fragment getFragment(int position, int total) {
    return CredentialSourceAppFragment.newInstance(this, position, total);
  }

  @Override
  public Label getPrimaryLabel() {
    return new StringLabel(label);
  }

  @Override
  public Label getSecondaryLabel() {
    return new StringLabel(label);
  }

  public String getPackageName() {
    return packageName;
  }

  public String getLabel() {
    return label;
  }

  public boolean hasCustomLabel() {
    return !packageName.equalsIgnoreCase(label) && labelDerived;
  }
}
