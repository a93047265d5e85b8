/*
 * Displays one vault credential for a user and offers copy, share, edit and delete actions, gated
 * by that user's access bits. onCreate resolves the user and the vault from the intent ids and
 * reads the user's AccessLevel from the vault. populateViews then fills in the username, the
 * password or a mask, a pager of usage fragments ordered by priority, and the title. The password
 * toggle reads the permissions field again later, so its read bit governs what is shown, revealed
 * and copied.
 */
package com.obvevio.android.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.activities.base.BannerFragmentActivity;
import com.obvevio.android.activities.customviews.EKButton;
import com.obvevio.android.activities.customviews.NavigationBar;
import com.obvevio.android.activities.fragments.DropVaultObjectFragment;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.keymanagement.entry.AccessLevel;
import com.obvevio.android.keymanagement.entry.Descriptor;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.Credential;
import com.obvevio.android.keymanagement.vault.model.Usage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ViewCredentialActivity extends BannerFragmentActivity {

    private static final String TAG = "ViewCredentialActivity";

    /**
     * Negates Integer.compare so that higher priority comes first. For priorities 5 and 2, compare
     * gives 1, and the result of -1 puts 5 ahead.
     */
    private static int compareItems(Usage i1, Usage i2) {
        return -Integer.compare(i1.getPriority(), i2.getPriority());
    }

    /**
     * Only ids travel in the intent, and onCreate looks up both objects again.
     */
    public static void start(Context context, Vault entry, User user) {
        Intent intent = new Intent(context, ViewCredentialActivity.class);
        UUID entryID = entry.getVaultId();
        UUID userID = user.getId();
        intent.putExtra("EXTRA_VAULT_ID", entryID);
        intent.putExtra("EXTRA_USER_ID", userID);
        context.startActivity(intent);
    }

    private User user;
    private Vault vault;
    private AccessLevel permissions;

    private TextView passwordText;
    private TextView usernameText;
    private View passwordContainer;
    private ViewPager credentialPager;
    private EKButton shareButton;
    private EKButton editButton;
    private EKButton deleteButton;
    private EKButton usernameCopyButton;
    private EKButton passwordCopyButton;
    private CredentialPagerAdapter pagerAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_view_password;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get elements
        bindViews();

        // Get our service
        UserStore userStore = UserStore.getInstance(this);
        EntryStore entryStore = EntryStore.getInstance(this);
        Intent parentIntent = getIntent();

        // Figure out who is here
        UUID userId = (UUID) parentIntent.getSerializableExtra("EXTRA_USER_ID");
        // A field keeps its previous value when a lookup returns null. permissions is derived from
        // this.user, so the user must resolve before the vault branch runs.
        User user = userStore.findById(userId);
        if (user != null) {
            this.user = user;
        }
        UUID vaultId = (UUID) parentIntent.getSerializableExtra("EXTRA_VAULT_ID");
        Vault vault = entryStore.getEntry(vaultId);
        if (vault != null) {
            this.vault = vault;
            this.permissions = vault.getAccessResult(this.user.getId());
        }

        // Runs after both lookups because it reads vault and permissions.
        populateViews();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void bindViews() {
        usernameText = findViewById(R.id.username);
        passwordText = findViewById(R.id.password);
        passwordContainer = findViewById(R.id.password_container);
        credentialPager = findViewById(R.id.cred_source);
        shareButton = findViewById(R.id.share_button);
        editButton = findViewById(R.id.edit_button);
        deleteButton = findViewById(R.id.delete_button);
        usernameCopyButton = findViewById(R.id.username_copy);
        passwordCopyButton = findViewById(R.id.password_copy);

        // Add back arrow
        findViewById(R.id.back_arrow_button).setOnClickListener(this::onBackClicked);
    }

    private void populateViews() {
        
        // Set username/password
        Credential credential = vault.getData();
        usernameText.setText(credential.getUsername());
        // Without the read bit a fixed mask is shown and the real password is never placed in the
        // view, so copy and toggle have nothing to reveal.
        if(!permissions.hasReadBit()) {
            passwordText.setText("###############");
        } else {
            passwordText.setText(credential.getPassword());
        }

        // Toggle password visibility on tap
        passwordText.setOnClickListener(this::togglePasswordVisibility);

        // Set up usage pager
        List<Usage> usages = new ArrayList<>(vault.getItems());
        Collections.sort(usages, (o1, o2) -> compareItems(o1, o2));
        pagerAdapter = new CredentialPagerAdapter(getSupportFragmentManager(), usages);
        credentialPager.setAdapter(pagerAdapter);

        // Set title
        NavigationBar navBar = findViewById(R.id.nav_bar);
        // The title is the text of the first primary credential, so that list is expected to hold
        // at least one entry.
        String primary = vault.getPrimaryCredentials().get(0).getText();
        navBar.setTitle(primary);

        // Disable buttons if needed
        if (permissions.hasShareBit()) {
            shareButton.setOnClickListener(this::onShareClicked);
        } else {
            shareButton.setEnabled(false);
        }
        if (permissions.hasWriteBit()) {
            editButton.setOnClickListener(this::onEditClicked);
        } else {
            editButton.setEnabled(false);
        }
        // Admins get a full delete (true) and everyone else gets a drop (false) through the same
        // fragment, so this button is never disabled.
        if (permissions.hasAdminBit()) {
            deleteButton.setOnClickListener(this::onDeleteClicked);
        } else {
            deleteButton.setOnClickListener(this::onDropClicked);
        }
        usernameCopyButton.setOnClickListener(this::copyUsername);
        // The enabled state follows the read bit, while the listener is attached in either case.
        passwordCopyButton.setEnabled(permissions.hasReadBit());
        passwordCopyButton.setOnClickListener(this::copyPassword);
    }

    private void copyUsername(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        String username = usernameText.getText().toString();
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Everykey Data", username));
        }
        showFeedbackRes(R.string.copied_successfully_feedback, 1);
    }

    private void copyPassword(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Reads the TextView rather than the credential, so the copied value is exactly the text
        // populateViews placed there.
        String password = passwordText.getText().toString();
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Everykey Data", password));
        }
        showFeedbackRes(R.string.copied_successfully_feedback, 1);
    }

    private void onShareClicked(View view) {
        ShareActivity.start(this, vault, user);
    }

    private void onEditClicked(View view) {
        CreateNewCredentialActivity.launchForCredential(this, user, vault);
    }

    private void onDeleteClicked(View view) {
        DropVaultObjectFragment.start(this, vault, user, true);
    }

    private void onDropClicked(View view) {
        DropVaultObjectFragment.start(this, vault, user, false);
    }

    private void togglePasswordVisibility(View view) {
        if (permissions.hasReadBit()) {
            // A null transformation shows plain text and a PasswordTransformationMethod masks it,
            // so each tap swaps between the two. Without the read bit, taps do nothing.
            passwordText.setTransformationMethod(passwordText.getTransformationMethod() == null ? new PasswordTransformationMethod() : null);
        }
    }

    /**
     * Builds one fragment per usage up front from its descriptor, passing its position and the
     * total count. A null fragment is skipped, but the counter still advances, so the positions
     * passed to later descriptors stay those of the sorted list.
     */
    class CredentialPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments = new ArrayList<>();

        public CredentialPagerAdapter(FragmentManager fm, List<Usage> usages) {
            super(fm);
            int i = 0;
            for(Usage use : usages) {
                Descriptor descriptor = use.getDescriptor();
                Fragment fragment = descriptor.getFragment(i++, usages.size());
                if(fragment != null) {
                    fragments.add(fragment);
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
