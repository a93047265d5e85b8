package com.obvevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.api.response.vault.PublicKeyResponse;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.Collaborator;
import com.obvevio.android.utils.json.JsonMapper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** Sharing a credential by email, its permission levels and revoking; the recipient accepting it. */
public class ShareActivityTest extends VaultFixture {

  /** The share screen as the owner reaches it: list row, view, share button. */
  private ShareActivity openShare(User user, String row) {
    tapRow(openList(user), row);
    follow(ViewCredentialActivity.class).findViewById(R.id.share_button).performClick();
    return follow(ShareActivity.class);
  }

  private void shareByEmail(ShareActivity share, String email, String feedback) {
    // Types into the email bar and waits until the banner shows the expected feedback. The assert
    // then reports the actual text if the wait ran out.
    View bar = share.findViewById(R.id.share_email_bar);
    ((EditText) bar.findViewById(R.id.email_text)).setText(email);
    bar.findViewById(R.id.share_button).performClick();
    settle(3000, () -> feedback.equals(banner(share)));
    assertEquals(feedback, banner(share));
  }

  /** The list row of this email, or null. */
  private static View sharee(ShareActivity share, String email) {
    ListView list = share.findViewById(R.id.share_list);
    // The list only has child views after populateItems, since no layout pass runs here.
    shadowOf(list).populateItems();
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // contentEquals, because getText returns a CharSequence.
      if (email.contentEquals(((TextView) row.findViewById(R.id.email_text)).getText())) {
        return row;
      }
    }
    return null;
  }

  private int permissionOf(String email, Vault vault) {
    return serverObject(email, vault.getVaultId()).permission();
  }

  @Test
  public void ownerSharesByEmailAndTheRecipientsFetchAcceptsIt() throws Exception {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    User bob = vaultUser(B, "Bob Ray", K2_SERIAL);
    Vault bank = seed(ann, "https://bank.com", "ann", "pw-bank-1");
    ShareActivity share = openShare(ann, "Bank.com");
    // Before any share, the recipient already appears as a row with its own share button.
    assertNotNull(sharee(share, B).findViewById(R.id.share_button));

    shareByEmail(share, B, "Share Succeeded");
    // A fresh share lands at permission 1, and the recipient's access holds an "rsa" entry.
    assertEquals(1, permissionOf(B, bank));
    assertTrue(serverObject(B, bank.getVaultId()).access().has("rsa"));
    Spinner level = sharee(share, B).findViewById(R.id.permission_spinner);
    assertEquals(0, level.getSelectedItemPosition());
    // Spinner position 1 maps to permission 3 on the server. Position 2 gives 7 in the next test.
    level.setSelection(1);
    settle(3000, () -> permissionOf(B, bank) == 3);
    assertEquals(3, permissionOf(B, bank));

    // Clearing the EntryStore singleton makes the next list load from the server, as after a
    // restart.
    ReflectionHelpers.setStaticField(EntryStore.class, "INSTANCE", null); // the app starts again
    VaultTopSelectActivity bobsList = openList(bob);
    assertEquals(List.of("Bank.com"), rows(bobsList));
    // After the recipient's fetch, its access gains an "aes" entry, and the password opens as the
    // owner saved it.
    settle(1000, () -> serverObject(B, bank.getVaultId()).access().has("aes"));
    assertTrue(serverObject(B, bank.getVaultId()).access().has("aes"));
    tapRow(bobsList, "Bank.com");
    assertEquals("pw-bank-1", text(follow(ViewCredentialActivity.class), R.id.password));
  }

  @Test
  public void oneUsersCollaboratorsHashAlikeAndAnAnswerWithoutKeyHasNone() throws Exception {
    User bob = storeUser(B, "Bob Ray", UUID.randomUUID());
    // Collaborator equality ignores the level, so one user at levels 1 and 3 counts once in a set.
    assertEquals(1, new HashSet<>(List.of(new Collaborator(bob, 1), new Collaborator(bob, 3))).size());
    // An answer carrying only a status gives a null public key rather than failing.
    assertNull(JsonMapper.fromJson(new JSONObject().put("status", 0), PublicKeyResponse.class).getPublicKey());
  }

  @Test
  public void levelsRevokeUnknownAndUnconfirmedEmailsAndReadOnlyLists() {
    User ann = vaultUser(A, "Ann Lee", K1_SERIAL);
    User bob = vaultUser(B, "Bob Ray", K2_SERIAL);
    server.addUser("c@b.example", "password1", "Cy Unconfirmed", false);
    Vault bank = seed(ann, "https://bank.com", "ann", "pw-bank-1");
    ShareActivity share = openShare(ann, "Bank.com");

    // Unknown and unconfirmed emails are refused with their own banners, and nothing is stored for
    // the unconfirmed account.
    shareByEmail(share, "nobody@b.example", "Unknown User");
    shareByEmail(share, "c@b.example", "Unconfirmed User");
    assertTrue(server.objectsOf("c@b.example").isEmpty());

    // The row's own share button starts at the same level 1 as the email bar.
    sharee(share, B).findViewById(R.id.share_button).performClick();
    settle(3000, () -> serverObject(B, bank.getVaultId()) != null);
    assertEquals(1, permissionOf(B, bank));
    ((Spinner) sharee(share, B).findViewById(R.id.permission_spinner)).setSelection(2);
    settle(3000, () -> permissionOf(B, bank) == 7);
    assertEquals(7, permissionOf(B, bank));

    // The recipient's fetch fills the EntryStore that the recipient's share screen below is built
    // from.
    EntryStore.getInstance(app).fetchEntries(bob, ok -> { });
    settle();
    ShareActivity bobsShare = Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class)
        .putExtra("EXTRA_VAULT_ID", bank.getVaultId()).putExtra("EXTRA_USER_ID", bob.getId())).setup().get();
    // A non-owner gets no email bar and sees levels as text. Level 7 shows as "Can edit".
    assertFalse(visible(bobsShare, R.id.share_email_bar));
    assertEquals("Owner", ((TextView) sharee(bobsShare, A).findViewById(R.id.permission_text)).getText().toString());
    assertEquals("Can edit", ((TextView) sharee(bobsShare, B).findViewById(R.id.permission_text)).getText().toString());

    // Revoking removes the recipient's copy and its row. The owner keeps its single object.
    sharee(share, B).findViewById(R.id.remove_button).performClick();
    settle(3000, () -> serverObject(B, bank.getVaultId()) == null);
    assertNull(serverObject(B, bank.getVaultId()));
    assertNull(sharee(share, B));
    assertEquals(1, server.objectsOf(A).size());
  }
}
