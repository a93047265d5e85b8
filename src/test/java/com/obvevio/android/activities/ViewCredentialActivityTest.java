package com.obvevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.activities.fragments.CredentialSourceAppFragment;
import com.obvevio.android.activities.fragments.DropVaultObjectFragment;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.AppUsage;
import com.obvevio.android.keymanagement.vault.model.UrlCredential;

import org.junit.Test;

/** A credential's view, its mask, copy, usage pages and the buttons its permission bits allow. */
public class ViewCredentialActivityTest extends VaultFixture {

  /**
   * Opens the user's list, taps the row with this label and returns the credential view that the
   * tap started.
   */
  private ViewCredentialActivity openView(User user, String row) {
    tapRow(openList(user), row);
    return follow(ViewCredentialActivity.class);
  }

  @Test
  public void ownerSeesMaskedPasswordRevealsCopiesAndPagesTheUsages() {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    // The app usage comes first and the URL second, and the pager keeps that order: page 0 is the
    // app and page 1 is the web address.
    seed(ann, "ann", "pw-bank-1", new AppUsage("com.example.bank", "Bank App"), new UrlCredential("https://bank.com"));
    ViewCredentialActivity view = openView(ann, "Bank App");
    assertEquals("Bank App", text(view, R.id.nav_bar_title));
    assertEquals("ann", text(view, R.id.username));
    TextView password = view.findViewById(R.id.password);
    assertEquals("pw-bank-1", password.getText().toString());
    // Even for the owner the password starts masked. A tap on the field drops the transformation
    // and shows it in clear.
    assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    password.performClick();
    assertNull(password.getTransformationMethod());

    view.findViewById(R.id.password_copy).performClick();
    // The clipboard receives the plain password, not the masked text.
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("pw-bank-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(app.getString(R.string.copied_successfully_feedback), banner(view));

    FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) view.findViewById(R.id.cred_source)).getAdapter();
    assertEquals(2, pages.getCount());
    Fragment appPage = pages.getItem(0);
    assertTrue(appPage instanceof CredentialSourceAppFragment);
    Fragment webPage = pages.getItem(1);
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.example.browser";
    browser.activityInfo.name = "com.example.browser.View";
    // Registers a handler for the exact VIEW intent the web page sends, so its tap has an activity
    // to resolve to.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://bank.com")), browser);
    webPage.getView().performClick();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://bank.com", opened.getDataString());
    // No package com.example.bank is installed, so the app page's tap reports "App not found"
    // instead of launching anything.
    appPage.getView().performClick();
    assertEquals("App not found", banner(view));

    assertTrue(view.findViewById(R.id.share_button).isEnabled());
    assertTrue(view.findViewById(R.id.edit_button).isEnabled());
    view.findViewById(R.id.delete_button).performClick();
    // For the owner the drop screen opens with EXTRA_DELETE true, which deletes the credential for
    // everyone.
    assertTrue(nextStarted(DropVaultObjectFragment.class).getBooleanExtra("EXTRA_DELETE", false));
  }

  @Test
  public void titleIsTheTopPriorityUsageWhereverItIsListed() {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    // Here the URL is listed first and the app second. The title is still the app label, so the
    // title follows usage priority, not list order.
    Vault bank = seed(ann, "ann", "pw-bank-1", new UrlCredential("https://bank.com"), new AppUsage("com.example.bank", "Bank App"));
    // Two usages still give one primary credential.
    assertEquals(1, bank.getPrimaryCredentials().size());
    assertEquals("Bank App", text(openView(ann, "Bank App"), R.id.nav_bar_title));
  }

  @Test
  public void permissionBitsGateRevealCopyShareEditAndDelete() {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    User bob = vaultUser(B, "Bob Ray", K2_SERIAL);
    Vault bank = seed(ann, "https://bank.com", "ann", "pw-bank-1");

    // With permission bits 3, Bob can read and copy the password but cannot share or edit it.
    share(ann, bank, bob, 3);
    ViewCredentialActivity read = openView(bob, "Bank.com");
    assertEquals("pw-bank-1", text(read, R.id.password));
    assertTrue(read.findViewById(R.id.password_copy).isEnabled());
    assertFalse(read.findViewById(R.id.share_button).isEnabled());
    assertFalse(read.findViewById(R.id.edit_button).isEnabled());
    read.findViewById(R.id.delete_button).performClick();
    // The default is true here, so this holds only if EXTRA_DELETE is present and false: for Bob,
    // delete means leave.
    assertFalse(nextStarted(DropVaultObjectFragment.class).getBooleanExtra("EXTRA_DELETE", true));

    // The new share of bits 1 replaces the earlier one. The password text becomes a fixed row of
    // '#' and copy is off.
    share(ann, bank, bob, 1);
    ViewCredentialActivity use = openView(bob, "Bank.com");
    TextView password = use.findViewById(R.id.password);
    assertEquals("###############", password.getText().toString());
    assertFalse(use.findViewById(R.id.password_copy).isEnabled());
    password.performClick();
    // A tap does not reveal it; the mask stays.
    assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
  }

  @Test
  public void entriesSharingANameAreChosenInSelectCredentialActivity() {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    seed(ann, "https://bank.com", "ann", "pw-bank-1");
    // Both URLs have the host bank.com, so they appear as one "Bank.com" row, and tapping it opens
    // the chooser instead of the view.
    Vault login = seed(ann, "https://bank.com/login", "ann", "pw-bank-2");
    tapRow(openList(ann), "Bank.com");
    SelectCredentialActivity select = follow(SelectCredentialActivity.class);
    ListView list = select.findViewById(R.id.account_select_list);
    // Robolectric does not create the list's child rows until populateItems is called.
    shadowOf(list).populateItems();
    assertEquals(2, list.getChildCount());
    // Row order is not fixed, so the /login row is found by its label.
    int loginRow = -1;
    for (int i = 0; i < 2; i++) {
      View row = list.getChildAt(i);
      assertEquals("ann", ((TextView) row.findViewById(R.id.account_name_textview)).getText().toString());
      String labels = ((TextView) row.findViewById(R.id.dummy_usages_text)).getText().toString();
      assertTrue(labels, labels.matches("bank\\.com(/login)?"));
      loginRow = labels.endsWith("/login") ? i : loginRow;
    }
    list.getChildAt(loginRow).performClick();
    ViewCredentialActivity view = follow(ViewCredentialActivity.class);
    assertEquals("pw-bank-2", text(view, R.id.password));
    // The view opened is the chosen vault's, identified by its id.
    assertEquals(login.getVaultId(), view.getIntent().getSerializableExtra("EXTRA_VAULT_ID"));
  }
}
