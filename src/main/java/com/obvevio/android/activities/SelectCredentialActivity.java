package com.obvevio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.activities.base.FeedbackBannerActivity;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.entry.Label;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Select from a list of Vault entries for displaying credentials.
 */
public class SelectCredentialActivity extends FeedbackBannerActivity {
    private static final String TAG = SelectCredentialActivity.class.getSimpleName();

    private List<Vault> entries;
    private ListView credentialList;
    private User user;

    @Override
    protected int getLayoutId() {
        // A list of vault entries for one user; tapping a row opens that credential.
        return R.layout.activity_credential_select;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload the credentials every time the activity comes back to the foreground.
        loadCredentials();
    }

    private void loadCredentials() {
        // Both extras are required. start() always sets them, and a missing id array fails in the
        // loop below.
        UUID[] ids = (UUID[])getIntent().getSerializableExtra("EXTRA_VAULT_ENTRY_LIST");
        UUID userId = (UUID) getIntent().getSerializableExtra("EXTRA_USER_ID");
        EntryStore store = EntryStore.getInstance(this);
        UserStore userStore = UserStore.getInstance(this);

        entries = new ArrayList<>();
        for (UUID id : ids) {
            Vault v = store.getEntry(id);
            // Ids the store no longer knows are skipped silently, so the list can be shorter than
            // the id array.
            if (v != null) {
                entries.add(v);
            }
        }

        // Find the user entity associated with this group of credentials.
        user = userStore.findById(userId);

        /*
            Now we've got our credential records. Inflate the selection list with them.
         */
        credentialList = findViewById(R.id.account_select_list);
        CredentialAdapter adapter = new CredentialAdapter(this, entries);
        credentialList.setAdapter(adapter);
    }

    private class CredentialAdapter extends ArrayAdapter<Vault> {
        public CredentialAdapter(Context context, List<Vault> credentials) {
            super(context, R.layout.layout_credential_select, credentials);
        }

        private void openCredential(Vault item, View v) {
            ViewCredentialActivity.start(getContext(), item, user);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Vault item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.layout_credential_select, parent, false);
            }

            if (item == null) {
                Logger.warn(TAG, "Could not look up credential in position " + position);
                return convertView;
            }

            TextView credentialName = convertView.findViewById(R.id.account_name_textview);
            TextView labelsText = convertView.findViewById(R.id.dummy_usages_text);
            String accountName = item.getData().getUsername();

            credentialName.setText(accountName);

            List<Label> labels = item.getCredentials();
            // Compared by identity, so the row does not match itself. For example, two entries
            // both named "alice" each get their labels shown.
            boolean hasDupName = false;
            for (Vault entry : entries) {
                if (item != entry) {
                    if (entry.getData().getUsername().equals(accountName)) {
                        hasDupName = true;
                        break;
                    }
                }
            }

            // Only show the label names if another entry has the same account name or there
            // is more than one label.
            if (hasDupName || labels.size() > 1) {
                labelsText.setVisibility(View.VISIBLE);
                labelsText.setText(com.google.common.base.Joiner.on(", ").join(labels));
            } else {
                labelsText.setVisibility(View.GONE);
            }

            // Register a click listener on the container view
            convertView.setOnClickListener(clicked -> openCredential(item, clicked));

            return convertView;
        }
    }

    /**
     * Open the selector for use.
     *
     * @param context Activity context
     * @param entries Vault entries to display in the activity.
     * @param user    User the entries belong to
     */
    public static void start(Context context, List<Vault> entries, User user) {
        Intent intent = new Intent(context, SelectCredentialActivity.class);

        // Only ids are passed, in list order; the entries are read back from EntryStore. user must
        // not be null.
        UUID[] entryIds = new UUID[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            entryIds[i] = entries.get(i).getVaultId();
        }

        intent.putExtra("EXTRA_VAULT_ENTRY_LIST", entryIds);
        intent.putExtra("EXTRA_USER_ID", user.getId());
        context.startActivity(intent);
    }
}
