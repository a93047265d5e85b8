/*
 * Lists who can reach one vault entry, and lets a user who has the share bit grant, change or
 * revoke their access. onCreate loads the entry and the acting user from the ids in the launch
 * intent, builds the collaborator list, sorts it and hands it to ShareeAdapter, which inflates a
 * row that depends on each permission. Row controls, the email button and the email lookup
 * callback all lead to changePermission, which asks EntryStore to share and reports back through
 * onShareResult. That method edits the shared shareeList in place, sorts it again and notifies the
 * adapter. The acting user's own permission, held in a field, decides through canShare which
 * controls exist.
 */
package com.obvevio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvevio.android.AppConfig;
import com.obvevio.android.R;
import com.obvevio.android.activities.base.FeedbackBannerActivity;
import com.obvevio.android.activities.util.ShareDropdownAdapter;
import com.obvevio.android.api.request.GetUserIdRequest;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.keymanagement.entry.AccessLevel;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.Collaborator;
import com.obvevio.android.services.RESTAPIService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends FeedbackBannerActivity {

    private static final String TAG = "ShareActivity";

    /**
     * Orders collaborators by descending permission and then by name, as computed in
     * compareSharees.
     */
    private static final Comparator<Collaborator> SORT_ORDER = (o1, o2) -> compareSharees(o1, o2);

    private EditText emailText;
    private View shareButton;
    private ListView shareList;
    private UUID vaultId;
    private UUID userId;
    private Vault vault;
    private User user;
    /**
     * Access value of the user in userId on this vault. It is set once in onCreate, and canShare
     * reads it on every call.
     */
    private int permission;
    /**
     * The adapter wraps this same list object, so onShareResult edits it directly and only needs
     * notifyDataSetChanged to redraw.
     */
    private List<Collaborator> shareeList;
    private ArrayAdapter<Collaborator> adapter;
    private EntryStore vaultService;
    private UserStore userRepository;

    /**
     * Only the two ids go into the intent, and onCreate looks up the vault and the user again from
     * their stores, so both must be found there.
     */
    public static void start(Context context, Vault entry, User user) {
        Intent intent = new Intent(context, ShareActivity.class);
        UUID entryID = entry.getVaultId();
        UUID userID = user.getId();
        intent.putExtra("EXTRA_VAULT_ID", entryID);
        intent.putExtra("EXTRA_USER_ID", userID);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed on entry even though the screen has an email field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        emailText = findViewById(R.id.email_text);
        shareButton = findViewById(R.id.share_button);
        shareList = findViewById(R.id.share_list);
        Intent intent = getIntent();
        userId = (UUID) intent.getSerializableExtra("EXTRA_USER_ID");
        vaultId = (UUID) intent.getSerializableExtra("EXTRA_VAULT_ID");

        if (AppConfig.DEBUG) {
            emailText.setText("test.user@mail.example");
        }

        // Get data
        vaultService = EntryStore.getInstance(this);
        userRepository = UserStore.getInstance(this);
        vault = vaultService.getEntry(vaultId);
        user = userRepository.findById(userId);

        // Prepare data
        permission = vault.getAccessLevel(userId);
        shareeList = vault.getActiveUsers();

        // Email bar is only shown for users with share permissions
        if (canShare()) {
            // Add local users that have no access yet
            List<User> localUsers = userRepository.getAll(null);
            for (User user : localUsers) {
                int sharePermission = vault.getAccessLevel(user.getId());
                // Local users with a nonzero access value are skipped. Those added here carry
                // permission 0, which gives their row a grant button instead of a permission
                // spinner.
                if (sharePermission == 0) {
                    shareeList.add(new Collaborator(user, sharePermission));
                }
            }
        } else {
            findViewById(R.id.share_email_bar).setVisibility(View.GONE);
        }

        // Make sure our sort order holds
        Collections.sort(shareeList, SORT_ORDER);

        // Attach our data to the view
        adapter = new ShareeAdapter(this, shareeList);
        shareList.setAdapter(adapter);

        // Add share button
        shareButton.setOnClickListener(this::shareByEmail);
    }

    /**
     * Picks a row layout from each collaborator's permission and wires its controls. A value of 0
     * gets a grant button, Integer.MAX_VALUE (the owner) gets a fixed row, and any other value
     * gets a permission spinner and a remove button.
     */
    private class ShareeAdapter extends ArrayAdapter<Collaborator> {

        public ShareeAdapter(Context context, List<Collaborator> objects) {
            super(context, R.layout.layout_sharee, objects);
        }

        /**
         * Maps an access value to its position in the share_activity_permissions array by testing
         * levels one, three, seven and fifteen in that order, and falls back to 0 when none match.
         * onItemSelected holds the reverse mapping, so the two must change together.
         */
        private int getPermissionIndex(int permission) {
            AccessLevel accessLevel = new AccessLevel(permission);
            if (accessLevel.isLevelOne()) return 0;
            if (accessLevel.isLevelThree()) return 1;
            if (accessLevel.isLevelSeven()) return 2;
            if (accessLevel.isLevelFifteen()) return 3;
            return 0;
        }

        private void bindShareButton(View convertView, Collaborator collaborator) {
            Button share = convertView.findViewById(R.id.share_button);
            share.setOnClickListener(view -> onGrantClicked(collaborator, view));
        }

        private void revokeAccess(Collaborator collaborator, View view) {
            // Revoking is a share with permission 0. On success, onShareResult removes the
            // collaborator from the list.
            changePermission(collaborator, 0);
        }

        private void bindPermissionSpinner(final View convertView, final Collaborator collaborator) {
            Button remove = convertView.findViewById(R.id.remove_button);
            Spinner permission = convertView.findViewById(R.id.permission_spinner);
            remove.setOnClickListener(view -> revokeAccess(collaborator, view));
            CharSequence[] items = getResources().getTextArray(R.array.share_activity_permissions);
            permission.setAdapter(new ShareDropdownAdapter(getContext(), items));
            int permissionIndex = getPermissionIndex(collaborator.getPermission());
            // The spinner may report this initial selection to the listener below. The equality
            // check there keeps that report from sending a share.
            permission.setSelection(permissionIndex);
            permission.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int newPermission;
                    // Position 0, and any unknown position, means 1; positions 1, 2 and 3 mean 3,
                    // 7 and 15. For example, picking position 2 for a collaborator at 3 calls
                    // changePermission with 7.
                    switch (position) {
                        case 0:
                        default:
                            newPermission = 1;
                            break;
                        case 1:
                            newPermission = 3;
                            break;
                        case 2:
                            newPermission = 7;
                            break;
                        case 3:
                            newPermission = 15;
                            break;
                    }
                    if (newPermission != collaborator.getPermission()) {
                        ShareActivity.this.changePermission(collaborator, newPermission);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Nothing
                }
            });
        }

        private void onGrantClicked(Collaborator collaborator, View v) {
            grantAccess(collaborator);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Collaborator collaborator = getItem(position);
            assert collaborator != null;
            int permission = collaborator.getPermission();
            // Reuse the view only when sharing is not possible
            if (convertView == null || canShare()) {
                LayoutInflater inflater = getLayoutInflater();
                // Don't share if we can't share
                if (canShare()) {
                    switch (collaborator.getPermission()) {
                        case 0: { // Local user without access
                            convertView = inflater.inflate(R.layout.layout_sharee_local, parent, false);
                            break;
                        }
                        case Integer.MAX_VALUE: { // Owner can't change things about themselves
                            convertView = inflater.inflate(R.layout.layout_sharee_cant_share, parent, false);
                            break;
                        }
                        default: {
                            convertView = inflater.inflate(R.layout.layout_sharee, parent, false);
                            break;
                        }
                    }
                } else {
                    convertView = inflater.inflate(R.layout.layout_sharee_cant_share, parent, false);
                }
            }

            TextView nameText = convertView.findViewById(R.id.account_name);
            TextView emailText = convertView.findViewById(R.id.email_text);
            nameText.setText(collaborator.getName());
            emailText.setText(collaborator.getEmail());

            TextView permissionText = convertView.findViewById(R.id.permission_text);
            // Without the share bit no listeners are bound. The permission text shows the level
            // name, or the owner label for Integer.MAX_VALUE.
            if (canShare()) {
                switch (collaborator.getPermission()) {
                    case 0:
                        bindShareButton(convertView, collaborator);
                        break;

                    case Integer.MAX_VALUE:
                        // Don't bind anything for owner
                        break;

                    default:
                        bindPermissionSpinner(convertView, collaborator);

                }
            } else if (permission != Integer.MAX_VALUE) {
                CharSequence[] items = getResources().getTextArray(R.array.share_activity_permissions);
                permissionText.setText(items[getPermissionIndex(permission)]);
            } else {
                permissionText.setText(R.string.share_activity_permission_owner_label);
            }

            convertView.setTag(permission);
            return convertView;
        }
    }

    /**
     * Returns perms2 - perms1 so that larger access values come first. For example, the owner at
     * Integer.MAX_VALUE sorts before 15, 15 sorts before 1, and unshared local users at 0 sort
     * last. Equal values fall back to name order.
     */
    private static int compareSharees(Collaborator o1, Collaborator o2) {
        int perms1 = o1.getPermission();
        int perms2 = o2.getPermission();
        if (perms1 == perms2) {
            return o1.getName().compareTo(o2.getName());
        }
        // Sort in reverse permission order
        return perms2 - perms1;
    }

    private void shareByEmail(View view) {
        String email = emailText.getText().toString();
        // The lookup reply arrives as JSON, and onUserLookup continues the share with the same
        // email string.
        RESTAPIService.sendWithCallback(this, new GetUserIdRequest(email), json -> ShareActivity.this.onUserLookup(email, json));
    }

    /**
     * A grant always starts at 1, the lowest level, and the row's spinner can raise it afterwards.
     */
    private void grantAccess(Collaborator collaborator) {
        changePermission(collaborator, 1);
    }

    /**
     * Every permission change, grants and revokes included, goes through here with the acting
     * user. The callback passes the same collaborator and value on to onShareResult.
     */
    private void changePermission(Collaborator collaborator, int permission) {
        vaultService.shareEntry(vault, user, collaborator, permission, success -> onShareResult(collaborator, permission, success));
    }

    /**
     * The feedback type is -1 for failure and 1 for success. On success the list is patched by
     * index: a collaborator not yet listed, such as one found by email, is appended; a value of 0
     * removes it; any other value replaces it. The list is then sorted again so that the new
     * permission moves the row to its place.
     */
    private void onShareResult(Collaborator collaborator, int permission, boolean success) {
        String message;
        int feedbackType;
        if (!success) {
            message = "Share Failed";
            feedbackType = -1;
        } else {
            int index = shareeList.indexOf(collaborator);
            collaborator.setPermission(permission);
            if (index < 0) {
                shareeList.add(collaborator);
            } else if (permission == 0) {
                shareeList.remove(index);
            } else {
                shareeList.set(index, collaborator);
            }
            Collections.sort(shareeList, SORT_ORDER);
            adapter.notifyDataSetChanged();
            message = "Share Succeeded";
            feedbackType = 1;
        }
        showFeedback(message, feedbackType);
    }

    /**
     * A negative status means no such user, and an unconfirmed account is refused. Otherwise the
     * collaborator is built with permission 0 and then granted level 1. A missing or mistyped
     * field lands in the JSONException branch.
     */
    private void onUserLookup(String email, JSONObject json) {
        try {
            int status = json.getInt("status");
            if (status >= 0) {
                String uuidString = json.getString("userId");
                String name = json.getString("name");
                boolean isConfirmed = json.getBoolean("isConfirmed");
                if (isConfirmed) {
                    UUID sharee = UUID.fromString(uuidString);
                    Collaborator collaborator = new Collaborator(sharee,
                            name,
                            email,
                            0);
                    grantAccess(collaborator);
                } else {
                    showFeedback("Unconfirmed User", -1);
                }
            } else {
                showFeedback("Unknown User", -1);
            }
        } catch (JSONException e) {
            showFeedback("Sharing Failed", -1);
        }
    }

    /**
     * Rebuilt from the stored permission on each call, so it reflects the value loaded in
     * onCreate.
     */
    private boolean canShare() {
        return new AccessLevel(permission).hasShareBit();
    }

}
