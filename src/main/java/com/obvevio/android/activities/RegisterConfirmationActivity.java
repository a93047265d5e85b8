package com.obvevio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.obvevio.android.R;

/**
 * Tells the user that a confirmation mail went to EXTRA_EMAIL; continue and back open login.
 */
public class RegisterConfirmationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_confirmation);

        TextView messageText = findViewById(R.id.register_confirmation_text);
        messageText.setText(getString(R.string.register_confirmation_text, getIntent().getStringExtra("EXTRA_EMAIL")));

        Button continueButton = findViewById(R.id.register_confirmation_button);
        continueButton.setOnClickListener(view -> openLogin());
    }

    /**
     * Back opens login as well, so it never returns to the registration form, which has already
     * finished.
     */
    @Override
    public void onBackPressed() {
        openLogin();
    }

    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing here leaves login as the screen to go back from.
        finish();
    }
}
