package com.obvevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.obvevio.android.R;
import com.obvevio.android.activities.fragments.VaultTopFragment;
import com.obvevio.android.api.request.GetAllVaultObjectsRequest;
import com.obvevio.android.api.response.vault.VaultKeysResponse;
import com.obvevio.android.keymanagement.crypto.VaultKeyManager;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.entry.VaultQuery;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.services.BleScanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import stubdevice.KeyStandIn;

/** The vault list of a user, its search, its no-key banner and its reloads. */
public class VaultTest extends VaultFixture {

  private void tapPasswordManager() {
    // eulaFlag is stored as true before the key manager is built and its button tapped.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eulaFlag", true).apply();
    Robolectric.buildActivity(KeyManagerActivity.class).setup().get().findViewById(R.id.password_manager_button).performClick();
  }

  @Test
  public void passwordManagerButtonListsTheServersObjects() {
    deviceReady();
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    seed(ann, "https://bank.com", "ann", "pw-bank-1");
    seed(ann, "https://mail.com", "ann.lee", "pw-mail-1");
    tapPasswordManager();
    VaultTopSelectActivity vault = follow(VaultTopSelectActivity.class);
    settle(3000, () -> rows(vault).size() == 2);
    // Labels are the host with its first letter capitalised.
    assertEquals(List.of("Bank.com", "Mail.com"), rows(vault));
    assertFalse(visible(vault, R.id.no_creds_text));
    // The no-key-in-range hider stays visible until a key paired to this account is seen.
    assertTrue(visible(vault, R.id.no_everykey_in_range_hider));

    type(vault, R.id.search, "mai");
    assertEquals(List.of("Mail.com"), rows(vault));

    KeyStandIn k1 = new KeyStandIn(K1_SERIAL, K1_ADDRESS, 0x0105, 0);
    k1.setPaired(aesKeyOf(A));
    k1.powerOn();
    BleScanner.getInstance(app).startScan(null);
    k1.advertise();
    idleFor(600);
    assertFalse(visible(vault, R.id.no_everykey_in_range_hider));
  }

  @Test
  public void keyRangePollEndsWithTheListScreen() {
    User ann = storeUser(A, "Ann Lee", UUID.randomUUID());
    storeKey(K1_SERIAL, ann, new byte[16]);
    ActivityController<VaultTopSelectActivity> list = Robolectric.buildActivity(VaultTopSelectActivity.class,
        new Intent(app, VaultTopSelectActivity.class).putExtra("EXTRA_USER_ID", ann.getId())).setup();
    // One key-range poll while the list is open, and none after destroy.
    assertEquals(1, polls(VaultTopFragment.class));
    list.pause().stop().destroy();
    assertEquals(0, polls(VaultTopFragment.class));
  }

  @Test
  public void emptyVaultKeepsItsNoCredentialsTextAfterTheFetch() {
    VaultTopSelectActivity vault = openList(vaultUser(A, "Ann Lee", K1_SERIAL));
    assertEquals(List.of(), rows(vault));
    // With no rows after the fetch, the no-credentials text stays visible.
    assertTrue(visible(vault, R.id.no_creds_text));
  }

  @Test
  public void labelsTakeWwwOnlyAsAPrefixAndSearchMatchesThem() {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    seed(ann, "https://www2.bank.com", "ann", "pw-bank-1");
    seed(ann, "wwwcars.com", "ann", "pw-cars-1");
    seed(ann, "https://www.shop.com/login", "ann", "pw-shop-1");
    VaultTopSelectActivity vault = openList(ann);
    settle(2000, () -> rows(vault).size() == 3);
    assertEquals(List.of("Bank.com", "Shop.com", "Wwwcars.com"), rows(vault));

    type(vault, R.id.search, "cars");
    assertEquals(List.of("Wwwcars.com"), rows(vault));
  }

  @Test
  public void fetchAnswersWithoutVaultDataOrWithoutAVaultKey() throws Exception {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    // B has no key on this phone, so B's answer is a single null rather than an empty set.
    User bob = storeUser(B, "Bob Ray", UUID.randomUUID()); // no key on this phone
    List<VaultKeysResponse> annAnswers = new ArrayList<>(), bobAnswers = new ArrayList<>();
    new GetAllVaultObjectsRequest(VaultKeyManager.getInstance(app), ann)
        .parseResponse(app, new JSONObject().put("status", 0), annAnswers::add);
    new GetAllVaultObjectsRequest(VaultKeyManager.getInstance(app), bob)
        .parseResponse(app, new JSONObject().put("status", 0), bobAnswers::add);
    settle(2000, () -> !annAnswers.isEmpty());
    // An answer with only a status yields an empty key set for an account that has a key.
    assertEquals(Set.of(), annAnswers.get(0).getKeys(app));
    assertEquals(1, bobAnswers.size());
    assertNull(bobAnswers.get(0));
  }

  @Test
  public void searchSkipsAVaultWithoutUsages() {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    // This vault has no usages, so a name search matches only the bank vault.
    seed(ann, "ann", "pw-none");
    seed(ann, "https://bank.com", "ann", "pw-bank-1");
    AtomicBoolean done = new AtomicBoolean();
    EntryStore.getInstance(app).fetchEntries(ann, done::set);
    settle(2000, done::get);
    assertEquals(1, EntryStore.getInstance(app).getEntriesMatching(new VaultQuery().filterByName("https://bank.com")).size());
  }

  @Test
  public void twoAccountsWithKeysOpenTheAccountChooser() {
    storeKey(K1_SERIAL, storeUser(A, "Ann Lee", UUID.randomUUID()), new byte[16]);
    storeKey(K2_SERIAL, storeUser(B, "Bob Ray", UUID.randomUUID()), new byte[16]);
    tapPasswordManager();
    ListView accounts = follow(VaultAccountSelectActivity.class).findViewById(R.id.account_select_list);
    assertEquals(2, accounts.getAdapter().getCount());
    // Clicking position 1 opens the list for that account's user id.
    shadowOf(accounts).performItemClick(1);
    User picked = (User) accounts.getAdapter().getItem(1);
    assertEquals(picked.getId(), nextStarted(VaultTopSelectActivity.class).getSerializableExtra("EXTRA_USER_ID"));
  }
}
