package com.obvevio.android.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvevio.android.R;
import com.obvevio.android.activities.VaultFixture;
import com.obvevio.android.activities.VaultTopSelectActivity;
import com.obvevio.android.activities.ViewCredentialActivity;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.Vault;

import org.junit.Test;

import java.util.List;

/** The view's delete button deletes an owner's credential and drops (leaves) a shared one. */
public class DropVaultObjectFragmentTest extends VaultFixture {

  /**
   * Goes from list row to credential view to delete, and returns the drop screen that opened.
   */
  private DropVaultObjectFragment openRemove(VaultTopSelectActivity list, String row) {
    tapRow(list, row);
    follow(ViewCredentialActivity.class).findViewById(R.id.delete_button).performClick();
    return follow(DropVaultObjectFragment.class);
  }

  @Test
  public void ownerDeletesTheCredentialForEveryone() {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    Vault bank = seed(ann, "https://bank.com", "ann", "pw-bank-1");
    VaultTopSelectActivity list = openList(ann);

    DropVaultObjectFragment cancelled = openRemove(list, "Bank.com");
    // Cancel only finishes the screen. Once background work settles, the object is still on the
    // server.
    cancelled.findViewById(R.id.drop_vault_object_cancel_button).performClick();
    assertTrue(cancelled.isFinishing());
    settle();
    assertNotNull(serverObject(A, bank.getVaultId()));

    DropVaultObjectFragment remove = openRemove(list, "Bank.com");
    remove.findViewById(R.id.drop_vault_object_remove_button).performClick();
    assertTrue(remove.isFinishing());
    // Removal runs in the background; waits, bounded by 3000, until the list has no rows.
    settle(3000, () -> rows(list).isEmpty());
    assertTrue(server.objectsOf(A).isEmpty());
    assertEquals(List.of(), rows(list));
    // An empty list shows the no-credentials text.
    assertTrue(visible(list, R.id.no_creds_text));
    assertEquals(app.getString(R.string.feedback_delete_cred_success), banner(list));
  }

  @Test
  public void sharedUserLeavesAndTheOwnerKeepsIt() throws Exception {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    User bob = vaultUser(B, "Bob Ray", K2_SERIAL);
    Vault bank = seed(ann, "https://bank.com", "ann", "pw-bank-1");
    share(ann, bank, bob, 3);
    VaultTopSelectActivity bobsList = openList(bob);

    openRemove(bobsList, "Bank.com").findViewById(R.id.drop_vault_object_remove_button).performClick();
    settle(3000, () -> rows(bobsList).isEmpty());
    // Bob leaving removes only his copy. His server object is gone, while Ann's stays with one
    // user and an unchanged password.
    assertNull(serverObject(B, bank.getVaultId()));
    assertEquals(1, serverObject(A, bank.getVaultId()).users().length());
    assertEquals("pw-bank-1", serverVault(ann, bank.getVaultId()).getData().getPassword());
    assertEquals(List.of(), rows(bobsList));
    assertEquals(app.getString(R.string.feedback_delete_cred_success), banner(bobsList));
  }
}
