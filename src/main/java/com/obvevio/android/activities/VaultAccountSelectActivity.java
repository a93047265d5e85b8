/*
 * Shows the account picker inside the dashboard's display area, and when exactly one account is
 * stored it also launches that account's vault list. The picker view is built by calling the
 * fragment's onCreateView directly and adding the result to the frame.
 */
package com.obvevio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.obvevio.android.R;
import com.obvevio.android.activities.base.DashboardBottomActivity;
import com.obvevio.android.activities.fragments.AccountSelectFragment;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;

import java.util.List;

public class VaultAccountSelectActivity extends DashboardBottomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserStore userRepository = UserStore.getInstance(this);
        List<User> users = userRepository.getAll();

        // With a single user the vault list opens on top, and this activity still builds its own
        // view below it.
        if (users.size() == 1) {
            User user = users.get(0);
            VaultTopSelectActivity.start(this, user);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        FrameLayout displayArea = findViewById(R.id.display_area);
        View view = AccountSelectFragment.newInstance().onCreateView(inflater, null, null);
        //noinspection ConstantConditions
        displayArea.addView(view);
    }
}
