/*
 * Runs as a confirmation screen for removing a vault entry for one account. Pressing remove either
 * requests the entry's deletion or drops it, and then closes the screen; cancel simply goes back.
 * start() packs the vault id, the user id and a delete flag into the launching intent. onCreate
 * reads them back, looks up the user and the vault in their stores, and wires both buttons.
 */
package com.obvevio.android.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obvevio.android.R;
import com.obvevio.android.activities.base.BannerFragmentActivity;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;

import java.util.UUID;

public class DropVaultObjectFragment extends BannerFragmentActivity {

    private Button removeButton;
    private Button cancelButton;

    private User account;
    private UserStore accountManager;

    private Vault vault;
    private EntryStore vaultManager;

    /**
     * Read from the EXTRA_DELETE extra; it chooses between requesting deletion and dropping the
     * entry when remove is pressed.
     */
    private Boolean deleteRequested;
    private static final String TAG = DropVaultObjectFragment.class.getSimpleName();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_drop_vault_object;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        removeButton = findViewById(R.id.drop_vault_object_remove_button);
        cancelButton = findViewById(R.id.drop_vault_object_cancel_button);

        accountManager = UserStore.getInstance(this);
        vaultManager = EntryStore.getInstance(this);

        Intent intent = getIntent();
        // start() stored the id as a UUID, which is Serializable, so it comes back through
        // getSerializableExtra and is cast.
        User account = accountManager.findById((UUID) intent.getSerializableExtra("EXTRA_USER_ID"));
        if (account != null) {
            this.account = account;
        }
        Vault vault = vaultManager.getEntry((UUID) intent.getSerializableExtra("EXTRA_VAULT_ID"));
        if (vault != null) {
            this.vault = vault;
        }
        // start() stores a primitive boolean, which getSerializableExtra returns boxed as a
        // Boolean.
        this.deleteRequested = (Boolean) intent.getSerializableExtra("EXTRA_DELETE");

        // The listener passes the account and vault looked up earlier in this method.
        removeButton.setOnClickListener((view) ->{
            removeVaultObject(account, vault, view);
        });
        cancelButton.setOnClickListener((view) -> {
            cancel(view);
        });

    }




    /**
     * Cancel behaves like the back button and leaves the entry untouched.
     */
    private void cancel(View view) {
        onBackPressed();
    }
    private void removeVaultObject(User account, Vault vault, View view) {
        // True goes to requestEntryDeletion and false goes to dropEntry; both receive the same
        // account and vault.
        if (this.deleteRequested) {
            this.vaultManager.requestEntryDeletion(account, vault);
        }else{
            this.vaultManager.dropEntry(account, vault);
        }
        // The screen closes once either store call has returned.
        finish();
    }



    /**
     * Only the ids and the flag travel in the intent; onCreate fetches the objects again from
     * their stores.
     */
    public static void start(Context context, Vault vault, User account, boolean deleteRequest) {
        Intent intent = new Intent(context, DropVaultObjectFragment.class);
        intent.putExtra("EXTRA_VAULT_ID", vault.getVaultId());
        intent.putExtra("EXTRA_USER_ID", account.getId());
        intent.putExtra("EXTRA_DELETE", deleteRequest);
        // With CLEAR_TOP, if this screen is already in the task, the activities above it are
        // cleared before it receives the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        context.startActivity(intent);
    }

}
