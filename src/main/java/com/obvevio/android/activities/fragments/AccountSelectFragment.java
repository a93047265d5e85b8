/*
 * Lists the user accounts that own at least one stored key, and opens the vault selection screen
 * for the account the user chooses. onCreateView loads the accounts from the UserStore and keeps
 * only those for which the KeyStore holds a key whose owner equals the account. It binds them to a
 * list through an adapter that both draws the rows and handles taps. When exactly one account
 * qualifies, it starts that account's vault screen straight away without waiting for a tap.
 */
package com.obvevio.android.activities.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.activities.VaultTopSelectActivity;
import com.obvevio.android.activities.util.FeedbackBannerHelper;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;

import java.util.List;

public class AccountSelectFragment extends Fragment {

    private UserStore accountManager;
    private KeyStore keyManager;
    private ListView listView;
    private AccountAdapter adapter;

    private View view;
    private FeedbackBannerHelper viewHelper;

    private static final String TAG = "AccountSelectFragment";

    public AccountSelectFragment() {
    }

    /**
     * Attaches an empty arguments bundle, so getArguments() returns a Bundle rather than null for
     * this fragment.
     */
    public static AccountSelectFragment newInstance() {
        AccountSelectFragment fragment = new AccountSelectFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_account_select, container, false);
        accountManager = UserStore.getInstance(getActivity());
        keyManager = KeyStore.getInstance(getActivity());

        // The filter runs hasKeyForAccount once per stored account and leaves out any account
        // without a key of its own. If accounts exist but no keys do, the list comes out empty and
        // the screen shows no rows.
        List<User> accounts = accountManager.getAll((account) -> {
            return hasKeyForAccount(account);
        });

        listView = view.findViewById(R.id.account_select_list);
        // The adapter works over this same list, so a row position and a click position refer to
        // the same account.
        adapter = new AccountAdapter(view.getContext(), accounts);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        viewHelper = new FeedbackBannerHelper(view);

        // With a single qualifying account there is nothing to choose, so the vault screen is
        // started at once. With zero accounts, or with several, the user picks from the list.
        if (accounts.size() == 1) {
            User account = accounts.get(0);
            if (account != null) {
                VaultTopSelectActivity.start(view.getContext(), account);
            }
        }

        return view;
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
    }

    /**
     * Renders each account as a name and email row, and also serves as the list's click listener.
     */
    private class AccountAdapter extends ArrayAdapter<User> implements AdapterView.OnItemClickListener {
        public AccountAdapter(Context context, List<User> accounts) {
            super(context, R.layout.layout_account_select, accounts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            User account = getItem(position);

            // Recycled rows arrive as convertView, and only a missing row is inflated, so
            // scrolling reuses views instead of inflating one per position.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.layout_account_select, parent, false);
            }

            TextView tvAccountName = convertView.findViewById(R.id.account_name_textview);
            TextView tvAccountEmail = convertView.findViewById(R.id.account_email_textview);

            assert (account != null);
            tvAccountName.setText(account.getName());
            tvAccountEmail.setText(account.getEmail());

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // pos indexes the list the adapter shows, so the tapped row's account is the one
            // passed on.
            User account = getItem(pos);
            if (account != null) VaultTopSelectActivity.start(getContext(), account);
        }

    }

    // return true when account has at least one key
    private boolean hasKeyForAccount(User account) {
        // The key store is only asked whether some key passes the owner test; the answer is a yes
        // or no, not a list of keys.
        return keyManager.hasMatch((key) -> {
            return isKeyOfAccount(account, key);
        });
    }

    private static boolean isKeyOfAccount(User account, Key key) {
        // Ownership is decided by User.equals on the key's owner, so a match depends on how that
        // equals compares two accounts.
        return key.getOwner().equals(account);
    }
}
