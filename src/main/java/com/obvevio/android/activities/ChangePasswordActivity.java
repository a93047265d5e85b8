package com.obvevio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.obvevio.android.R;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.logging.Logger;

/**
 * Asks for the phone's lock-screen PIN, stores it with LockManager and opens the key manager.
 */
public class ChangePasswordActivity extends Activity {

    private static final String TAG = ChangePasswordActivity.class.getSimpleName();

    private EditText pinField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        pinField = findViewById(R.id.change_password_pin);
        Button saveButton = findViewById(R.id.change_password_save_button);
        saveButton.setOnClickListener(view -> savePin());
    }

    private void savePin() {
        final String pin = pinField.getText().toString();
        // Only an empty PIN is refused. Any other text, including spaces, is stored exactly as
        // typed.
        if (pin.isEmpty()) {
            pinField.setError(getString(R.string.change_password_empty_error));
            return;
        }

        LockManager.getInstance(this).setDevicePassword(pin);
        Logger.debug(TAG, "device password saved");

        startActivity(new Intent(this, KeyManagerActivity.class));
        // Finishing removes this screen, so back from the key manager does not return to the PIN
        // form.
        finish();
    }
}
