package com.obvevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.AppUsage;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A credential added from the vault list or edited from its view: apps, website, username, password. */
public class CreateNewCredentialActivityTest extends VaultFixture {

  /**
   * Each row is an included layout whose editable view has the id text, so the row id picks the
   * field.
   */
  private static EditText field(Activity activity, int row) {
    return activity.findViewById(row).findViewById(R.id.text);
  }

  /**
   * A negative progress skips the progress check and compares only the colour.
   */
  private boolean barIs(CreateNewCredentialActivity activity, int color, int progress) {
    ProgressBar bar = activity.findViewById(R.id.progress_bar);
    // The filters are compared with equals, so the colour and the SRC_IN mode must both match the
    // tint on the progress layer.
    return new PorterDuffColorFilter(ContextCompat.getColor(app, color), PorterDuff.Mode.SRC_IN).equals(
        ((LayerDrawable) bar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).getColorFilter())
        && (progress < 0 || bar.getProgress() == progress);
  }

  /**
   * Opens the editor straight from an intent that carries only the user id, without going through
   * the list.
   */
  private CreateNewCredentialActivity launch(User user) {
    return Robolectric.buildActivity(CreateNewCredentialActivity.class,
        new Intent(app, CreateNewCredentialActivity.class).putExtra("EXTRA_USER_ID", user.getId())).setup().get();
  }

  @Test
  public void createFromTheListSavesAnObjectEncryptedForTheOwner() throws Exception {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    VaultTopSelectActivity list = openList(ann);
    list.findViewById(R.id.create_cred_button).performClick();
    CreateNewCredentialActivity create = follow(CreateNewCredentialActivity.class);

    field(create, R.id.list_websites).setText("https://bank.com");
    field(create, R.id.list_email).setText("ann");
    create.findViewById(R.id.generate_text).performClick();
    String password = field(create, R.id.list_password).getText().toString();
    // Exactly 15 characters with at least one lowercase letter, one uppercase letter, one digit
    // and one other character.
    assertTrue(password, password.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[^a-zA-Z0-9]).{15}"));
    assertTrue(barIs(create, R.color.password_strong, -1));
    create.findViewById(R.id.save_button).performClick();
    assertTrue(create.isFinishing());

    // Saving finishes the editor before the server write is done, so wait for the list to show a
    // row.
    settle(3000, () -> !rows(list).isEmpty());
    assertEquals(1, server.objectsOf(A).size());
    assertEquals(ann.getId().toString(), server.objectsOf(A).get(0).ownerId());
    Vault saved = serverVault(ann, UUID.fromString(server.objectsOf(A).get(0).credId()));
    assertEquals("ann", saved.getData().getUsername());
    assertEquals(password, saved.getData().getPassword());
    assertEquals(List.of("Bank.com"), rows(list));
    assertEquals(app.getString(R.string.feedback_create_cred_success), banner(list));
  }

  @Test
  public void editShowsTheStoredValuesAndUpdatesTheSameObject() throws Exception {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    Vault bank = seed(ann, "https://bank.com", "ann", "old-pass-1");
    VaultTopSelectActivity list = openList(ann);
    tapRow(list, "Bank.com");
    follow(ViewCredentialActivity.class).findViewById(R.id.edit_button).performClick();
    CreateNewCredentialActivity edit = follow(CreateNewCredentialActivity.class);
    assertEquals("https://bank.com", field(edit, R.id.list_websites).getText().toString());
    assertEquals("ann", field(edit, R.id.list_email).getText().toString());
    assertEquals("old-pass-1", field(edit, R.id.list_password).getText().toString());

    field(edit, R.id.list_password).setText("new-pass-2");
    edit.findViewById(R.id.save_button).performClick();
    settle(3000, () -> !banner(list).isEmpty());
    assertEquals(app.getString(R.string.feedback_update_cred_success), banner(list));
    // Still one object, so the edit replaced the stored credential instead of adding one.
    assertEquals(1, server.objectsOf(A).size());
    assertEquals("new-pass-2", serverVault(ann, bank.getVaultId()).getData().getPassword());
  }

  @Test
  public void strengthBarFollowsTheScoreBands() {
    CreateNewCredentialActivity create = launch(storeUser(A, "Ann Lee", UUID.randomUUID()));
    EditText password = field(create, R.id.list_password);
    password.setText("monkey12"); // 12.2 bits
    // Weak band: red-style weak colour with the bar at 20; the next value lands in the good band
    // at 62.
    assertTrue(barIs(create, R.color.password_weak, 20));
    password.setText("bank-ann-77"); // 37.3 bits
    assertTrue(barIs(create, R.color.password_good, 62));
  }

  @Test
  public void pickedAppsBecomeSignedAppUsagesAndBadWebsitesAreRefused() throws Exception {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    byte[] cert = "bank app certificate".getBytes();
    PackageInfo bankApp = new PackageInfo();
    bankApp.packageName = "com.example.bank";
    bankApp.signatures = new Signature[] {new Signature(cert)};
    shadowOf(app.getPackageManager()).installPackage(bankApp);
    ResolveInfo launcher = new ResolveInfo();
    launcher.activityInfo = new ActivityInfo();
    launcher.activityInfo.packageName = "com.example.bank";
    launcher.activityInfo.name = "com.example.bank.Main";
    launcher.nonLocalizedLabel = "Bank App";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);

    CreateNewCredentialActivity create = launch(ann);
    TextView apps = create.findViewById(R.id.list_apps).findViewById(R.id.text);
    apps.performClick();
    ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
    // The app picker is started for a result with request code 0.
    assertEquals(0, pick.requestCode);
    AddAppActivity picker = Robolectric.buildActivity(AddAppActivity.class, pick.intent).setup().get();
    ListView appList = picker.findViewById(R.id.add_app_list);
    shadowOf(appList).performItemClick(shadowOf(appList).findIndexOfItemContainingText("Bank App"));
    picker.findViewById(R.id.add_app_done_button).performClick();
    shadowOf(create).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    assertEquals("Bank App", apps.getText().toString());
    // A result whose lists disagree in length (two packages, one name) must leave the shown choice
    // as it was.
    shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
        .putStringArrayListExtra("EXTRA_APP_PACKAGES", new ArrayList<>(List.of("com.example.bank", "com.example.mail")))
        .putStringArrayListExtra("EXTRA_APP_PRETTY_NAMES", new ArrayList<>(List.of("Mail App"))));
    assertEquals("Bank App", apps.getText().toString());

    field(create, R.id.list_websites).setText("not a website");
    field(create, R.id.list_email).setText("ann");
    field(create, R.id.list_password).setText("pw-bank-app-1");
    create.findViewById(R.id.save_button).performClick();
    // A refused website keeps the editor open with cancel still usable.
    assertEquals("Invalid URL", banner(create));
    assertFalse(create.isFinishing());
    assertTrue(create.findViewById(R.id.cancel_button).isEnabled());

    // An empty website is accepted, and the credential is saved with the picked app as its only
    // item.
    field(create, R.id.list_websites).setText("");
    create.findViewById(R.id.save_button).performClick();
    settle(3000, () -> !server.objectsOf(A).isEmpty());
    Vault saved = serverVault(ann, UUID.fromString(server.objectsOf(A).get(0).credId()));
    assertEquals(1, saved.getItems().size());
    AppUsage usage = (AppUsage) saved.getItems().get(0);
    assertEquals("com.example.bank", usage.getPackageName());
    assertEquals("Bank App", usage.getPrettyName());
    // The stored signature is the lowercase hex SHA-256 of the app's signing certificate bytes.
    assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(cert)), usage.getSignature().getApkSignature());
  }
}
