/*
 * Abstract dashboard base that fixes the layout to the bottom-bar screen and wires its two buttons
 * once the banner base has inflated it. The key manager button always opens KeyManagerActivity,
 * while the password manager button picks its target from how many users the UserStore holds.
 */
package com.obvevio.android.activities.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obvevio.android.R;
import com.obvevio.android.activities.KeyManagerActivity;
import com.obvevio.android.activities.VaultAccountSelectActivity;
import com.obvevio.android.activities.VaultTopSelectActivity;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;

/**
 * An activity for showing the primary bottom portion of the dashboard.
 * This layout has the KeyManager/PasswordManager buttons at the bottom.
 */
public abstract class DashboardBottomActivity extends BannerFragmentActivity {

    protected LinearLayout keyManagerButton;
    protected LinearLayout passwordManagerButton;

    /**
     * Read by the base onCreate, so the buttons looked up below exist by the time super.onCreate
     * returns.
     */
    @Override
    public int getLayoutId() {
        return R.layout.activity_dashboard_bottom;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        keyManagerButton = findViewById(R.id.key_manager_button);
        keyManagerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardBottomActivity.this, KeyManagerActivity.class);
                startActivity(intent);
            }
        });

        passwordManagerButton = findViewById(R.id.password_manager_button);
        passwordManagerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserStore userStore = UserStore.getInstance(DashboardBottomActivity.this);
                // With two or more users the account picker opens; with exactly one, that user's
                // vault opens directly; with none, the click does nothing.
                if (userStore.getAll().size() > 1) {
                    Intent intent = new Intent(DashboardBottomActivity.this, VaultAccountSelectActivity.class);
                    startActivity(intent);
                } else if (userStore.getAll().size() == 1) {
                    User user = userStore.getAll().get(0);
                    VaultTopSelectActivity.start(DashboardBottomActivity.this, user);
                }
            }
        });
    }
}
