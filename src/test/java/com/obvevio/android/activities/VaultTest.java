package com.obvevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.obvevio.android.R;
import com.obvevio.android.activities.fragments.VaultTopFragment;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.services.BleScanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;

import stubdevice.KeyStandIn;

/** J10: the vault list of a user, its search, its no-key banner and its reloads. */
public class VaultTest extends VaultFixture {

  private void tapPasswordManager() {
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
    assertEquals(List.of("Bank.com", "Mail.com"), rows(vault));
    assertFalse(visible(vault, R.id.no_creds_text));
    assertTrue(visible(vault, R.id.no_everykey_in_range_hider));

    type(vault, R.id.search, "mai");
    assertEquals(List.of("Mail.com"), rows(vault));

    KeyStandIn k1 = new KeyStandIn(K1_SERIAL, K1_ADDRESS, 0x0105, 0);
    k1.setPaired(aesKeyOf(A));
    k1.powerOn();
    BleScanner.getInstance(app).startScan2(null);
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
    assertEquals(1, rangePolls());
    list.pause().stop().destroy();
    assertEquals(0, rangePolls());
  }

  /** The list's key-range polls waiting on the main looper. */
  private static int rangePolls() {
    int polls = 0;
    Object queue = Looper.getMainLooper().getQueue();
    for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
      polls += m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == VaultTopFragment.class ? 1 : 0;
    }
    return polls;
  }

  @Test
  public void emptyVaultKeepsItsNoCredentialsTextAfterTheFetch() {
    VaultTopSelectActivity vault = openList(vaultUser(A, "Ann Lee", K1_SERIAL));
    assertEquals(List.of(), rows(vault));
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
  public void twoAccountsWithKeysOpenTheAccountChooser() {
    storeKey(K1_SERIAL, storeUser(A, "Ann Lee", UUID.randomUUID()), new byte[16]);
    storeKey(K2_SERIAL, storeUser(B, "Bob Ray", UUID.randomUUID()), new byte[16]);
    tapPasswordManager();
    ListView accounts = follow(VaultAccountSelectActivity.class).findViewById(R.id.account_select_list);
    assertEquals(2, accounts.getAdapter().getCount());
    shadowOf(accounts).performItemClick(1);
    User picked = (User) accounts.getAdapter().getItem(1);
    assertEquals(picked.getId(), nextStarted(VaultTopSelectActivity.class).getSerializableExtra("EXTRA_USER_ID"));
  }
}
