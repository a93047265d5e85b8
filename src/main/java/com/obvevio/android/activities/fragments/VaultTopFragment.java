/*
 * Lists the user's vault entries, one row per display name, with a search box, a create button and
 * a banner that appears while none of the user's keys is in BLE range. newInstance stores only the
 * user id, and setArguments restores it. onCreateView then resolves the User, queries EntryStore,
 * wires the search watcher and starts a 500 ms range poll on a Handler that is cleared when the
 * view detaches. reloadCredentials and reapplyFilter are for callers once the view exists. The
 * credentials list and the adapter are replaced wholesale on every query, never updated in place.
 */
package com.obvevio.android.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvevio.android.AppConfig;
import com.obvevio.android.activities.CreateNewCredentialActivity;
import com.obvevio.android.activities.SelectCredentialActivity;
import com.obvevio.android.activities.ViewCredentialActivity;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.entry.VaultQuery;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.BleScanner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import pl.droidsonroids.gif.GifImageView;

public class VaultTopFragment extends android.support.v4.app.Fragment {

    private static final String TAG = "VaultTopFragment";

    private User user;
    private EntryStore credentialStore;
    /**
     * Result of the latest query; the search watcher and reloadCredentials replace it rather than
     * change it.
     */
    private List<Vault> credentials;

    private CredentialListAdapter adapter;

    private View rootView;
    private EditText searchField;
    private Button createButton;
    private TextView noCredsText;
    private ListView vaultList;
    private UUID userId;
    /**
     * Set once the list, search and create button are set up in onCreateView; reloadCredentials
     * does nothing until then.
     */
    private boolean initialized = false;
    private LinearLayout noEverykeyHider;

    private GifImageView loadingGif;

    /**
     * Only the user id is stored; the User itself is looked up again in onCreateView, so it must exist in
     * UserStore then.
     */
    public static VaultTopFragment newInstance(User user) {
        VaultTopFragment fragment = new VaultTopFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("USER_ID_BUNDLE", user.getId());
        fragment.setArguments(bundle);
        return fragment;
    }

    private void onCreateClick(View view) {
        CreateNewCredentialActivity.launch(rootView.getContext(), user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // userId must already be set by setArguments; user and credentialStore are reused by the search
        // watcher, the range poll and the adapter.
        this.user = UserStore.getInstance(this.getActivity()).findById(userId);
        this.credentialStore = EntryStore.getInstance(this.getActivity());

        rootView = inflater.inflate(com.obvevio.android.R.layout.fragment_vault_top, container, false /* attachToRoot */);

        Logger.info(TAG, "onCreateView()");

        searchField = rootView.findViewById(com.obvevio.android.R.id.search);
        vaultList = rootView.findViewById(com.obvevio.android.R.id.vault_top_list);

        // no cred               
        noCredsText = rootView.findViewById(com.obvevio.android.R.id.no_creds_text);

        loadingGif = rootView.findViewById(com.obvevio.android.R.id.loading_gif);

        // create                
        createButton = rootView.findViewById(com.obvevio.android.R.id.create_cred_button);

        // list of credentials   
        noCredsText.setVisibility(View.GONE);
        // The first load has no text filter. When it is empty, the no-credentials text is shown
        // and no adapter is set at all. The search watcher later sets adapters but never toggles
        // this text; only reloadCredentials does.
        credentials = new ArrayList<>(credentialStore.getEntriesMatching(new VaultQuery().filterByUser(this.user)));

        this.loadingGif.setVisibility(View.GONE);

        if (credentials.isEmpty()) {
            noCredsText.setVisibility(View.VISIBLE);
        } else {
            adapter = new CredentialListAdapter(rootView.getContext(), this.credentials);
            vaultList.setAdapter(adapter);
        }
        // END : list of credentials 

        // texts 
        TextWatcher fieldWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every keystroke runs a fresh query for this user with the whole current text and
                // installs a new adapter, so rows always come straight from the store.
                credentials = new ArrayList<>(credentialStore.getEntriesMatching(new VaultQuery().filterByUser(user).searchText(s.toString())));

                adapter = new CredentialListAdapter(rootView.getContext(), credentials);
                vaultList.setAdapter(adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        searchField.addTextChangedListener(fieldWatcher);
        // END : texts   

        createButton.setOnClickListener(this::onCreateClick);

        initialized = true;

        // begin the everykey in range detection for this screen
        noEverykeyHider = rootView.findViewById(com.obvevio.android.R.id.no_everykey_in_range_hider);
        // A no-argument Handler binds to the current thread's Looper. onCreateView runs on the UI
        // thread, so run() may touch views directly.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            // Keeps only keys whose owner equals this fragment's user.
            private boolean isOwnedByCurrentUser(Key k) {
                return k.getOwner().equals(user);
            }
            @Override
            public void run() {
                // get the user's keys
                Iterator<Key> iterator = KeyStore.getInstance(rootView.getContext()).getAll(this::isOwnedByCurrentUser).iterator();
                boolean found = false;
                while (iterator.hasNext()) {
                    Key currKey = iterator.next();
                    // A non-null range entry counts as the key being in range; the loop still goes
                    // through all keys after a hit.
                    Object bleRange = BleScanner.getInstance(rootView.getContext()).getRangeEntry(currKey);
                    if (bleRange != null) {
                        found = true;
                    }
                }

                // Visibility is changed only when it differs. With no owned keys, found stays
                // false, so the banner is shown.
                if (found) {
                    if (noEverykeyHider.getVisibility() == View.VISIBLE)
                        noEverykeyHider.setVisibility(View.GONE);
                } else {
                    if (noEverykeyHider.getVisibility() == View.GONE)
                        noEverykeyHider.setVisibility(View.VISIBLE);
                }
                // Reposts itself every 500 ms while the list is shown.
                handler.postDelayed(this, 500);
            }
        });
        // The poll ends with this view, once it leaves the window (screen closed or view rebuilt).
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // A null token removes every pending callback and message on this handler, which
                // stops the self-reposting poll.
                handler.removeCallbacksAndMessages(null);
            }
        });

        // With autoCreate on, the create screen opens as soon as the list is built, as if the
        // button were tapped.
        if (AppConfig.autoCreate) {
            createButton.callOnClick();
        }

        return rootView;
    }

    /**
     * Re-runs the current search by setting the search text again
     */
    public void reapplyFilter() {
        // Setting the text fires the watcher's onTextChanged, which runs the query again.
        // searchField exists only after onCreateView, so an earlier call throws.
        searchField.setText(searchField.getText());
    }

    /**
     * Reloads the full, unfiltered list and shows noCredsText only when the result is empty.
     */
    public void reloadCredentials() {
        Logger.debug(TAG, "got creds and init ? " + initialized);
        if (initialized) {
            // Ignores any text in the search field, so a search shown there no longer matches the
            // list until the text changes or reapplyFilter runs.
            credentials = new ArrayList<>(credentialStore.getEntriesMatching(new VaultQuery().filterByUser(this.user)));
            adapter = new CredentialListAdapter(rootView.getContext(), this.credentials);
            vaultList.setAdapter(adapter);
            noCredsText.setVisibility(credentials.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            // The cast needs a UUID under this key, which newInstance always writes.
            userId = (UUID)args.getSerializable("USER_ID_BUNDLE");
        }
    }

    /**
     * Adapter over distinct display names. The TreeMap sorts them in String order and keeps the
     * entries that share each name. Example: entries named Mail, Bank, Bank give the rows Bank
     * then Mail, with Bank holding two entries.
     */
    private class CredentialListAdapter extends ArrayAdapter<String> {
        private SortedMap<String, List<Vault>> credentialsByName = new TreeMap<String, List<Vault>>();

        public CredentialListAdapter(Context context, List<Vault> entryList) {
            super(context, com.obvevio.android.R.layout.layout_vault_list_top);
            List<String> labels = new ArrayList<String>();
            for (Vault cred : entryList) {
                String prettyName = cred.getDisplayName();
                Logger.debug(TAG, "prettyName: " + prettyName);

                if (credentialsByName.get(prettyName) == null) {
                    credentialsByName.put(prettyName, new ArrayList<Vault>());
                }
                credentialsByName.get(prettyName).add(cred);
            }

            this.addAll(credentialsByName.keySet());
        }

        /**
         * One entry opens directly and several open a picker; an unknown or empty name does
         * nothing.
         */
        private void openCredentials(final String prettyName, View row) {
            List<Vault> credentialsForThisPrettyName = credentialsByName.get(prettyName);
            if (credentialsForThisPrettyName == null || credentialsForThisPrettyName.isEmpty()) {
                // nothing to open
            } else if (credentialsForThisPrettyName.size() == 1) {
                // open the only credential
                ViewCredentialActivity.start(rootView.getContext(), credentialsForThisPrettyName.get(0), user);
            } else {
                // let the user pick one of the credentials
                SelectCredentialActivity.start(
                        rootView.getContext(),
                        credentialsForThisPrettyName,
                        user
                );
            }
        }

        @Override
        public View getView(int position, View cachedView, final ViewGroup parent) {
            // Get the data item for this position
            final String pretty = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (cachedView == null) {
                // Inflates only when no recycled row is offered. The click listener below is reset
                // on every bind, so a recycled row opens the name it now shows.
                cachedView = LayoutInflater.from(getContext()).inflate(com.obvevio.android.R.layout.layout_vault_list_top, parent, false);
            }
            // Lookup view for data population
            TextView typeName = cachedView.findViewById(com.obvevio.android.R.id.text);
            // Populate the data into the template view using the data object
            typeName.setText(pretty);

            // Open the credentials with this name on click
            cachedView.setOnClickListener((View v) -> {
                openCredentials(pretty, v);
            });

            // Return the completed view to render on screen
            return cachedView;
        }
    }
}
