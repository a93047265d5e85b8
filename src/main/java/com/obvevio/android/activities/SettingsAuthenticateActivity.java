/*
 * Shows a confirmation screen whose text, inputs and button behaviour depend on an integer
 * operation code in the start intent. onCreate sets the title and subtitle for that code, then
 * wires the button: for codes 11 and 15 it hides the password row and finishes at once with
 * RESULT_OK, and for every other code it builds a LoginRequest from the identifier and password
 * and hands it to RESTAPIService. The server's answer comes back as a local broadcast to
 * loginReceiver, which is registered in onResume and unregistered in onPause. A success finishes
 * with the operation code and login id, and a failure or connection error shows a banner that
 * hides itself after a delay.
 */
package com.obvevio.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvevio.android.AppConfig;
import com.obvevio.android.R;
import com.obvevio.android.api.LoginRequest;
import com.obvevio.android.services.RESTAPIService;

/*
    Asks the user to log in with their password before operations like
    renaming, removing, freezing or unfreezing. The outcome is returned
    to the calling activity as the activity result.
     */
public class SettingsAuthenticateActivity extends Activity {
    /**
     * Milliseconds a feedback message stays visible before hideFeedbackTask hides it, here five
     * seconds.
     */
    private static final int FEEDBACK_BANNER_DISPLAY_TIME = 5000;
    private TextView titleView;
    private TextView subtitleView;
    private TextView feedbackBanner;
    private ImageView escapeButton;
    private EditText passwordInput;
    private EditText keyNameInput;
    private Button loginButton;
    private LinearLayout keyNameLayout;
    /**
     * Built in onCreate, so it already exists when onResume registers it.
     */
    private BroadcastReceiver loginReceiver;
    private IntentFilter loginFilter;
    /**
     * Created in onCreate on the main thread, so the delayed hide runs on the UI thread.
     */
    private Handler handler;
    private Runnable hideFeedbackTask;

    private void hideFeedback() {
        feedbackBanner.setVisibility(View.GONE);
    }

    /**
     * Removes any pending hide before posting a new one, so each message gets the full display
     * time. For example, messages at 0 ms and 3000 ms cancel the first hide, and the banner
     * disappears at 8000 ms instead of 5000 ms.
     */
    private void showFeedback(int stringId) {
        feedbackBanner.setText(stringId);
        feedbackBanner.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideFeedbackTask);
        handler.postDelayed(hideFeedbackTask, FEEDBACK_BANNER_DISPLAY_TIME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_authenticate);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // do not display virtual keyboard on start

        // Defaults to -1, which matches no case below. The layout's own title and text then stay,
        // and the button takes the login-request path.
        final int operation = getIntent().getIntExtra("EXTRA_SETTINGS_AUTH_OPERATION", -1);
        // Used as the format argument in the instruction texts and as the LoginRequest identifier.
        final String identifier = getIntent().getStringExtra("EXTRA_EMAIL");

        feedbackBanner = findViewById(R.id.settings_auth_feedback_banner);
        handler = new Handler();
        hideFeedbackTask = new Runnable() {
            @Override
            public void run() {
                hideFeedback();
            }
        };

        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);

        passwordInput = findViewById(R.id.auth_pass_password_edit);

        // The password field is prefilled only when both debug flags are set.
        if (AppConfig.DEBUG) {
            if (AppConfig.PREFILL_TEST_PASSWORD) {
                passwordInput.setText("<test-password>");
            }
        }

        // Each case changes only texts and visible inputs. The button behaviour is chosen
        // separately below from the same code.
        switch (operation) {
            case 10: {
                // rename, confirmed by logging in
                titleView.setText(R.string.settings_authenticate_rename_title);
                String renameInstructions = String.format(getResources().getString(R.string.settings_authenticate_instructions_text), identifier);
                subtitleView.setText(renameInstructions);
                // Shows the key-name input, prefilled from the key-name extra. Its edited value is
                // read only when a successful login reply arrives.
                keyNameLayout = findViewById(R.id.key_name_input_layout);
                keyNameLayout.setVisibility(View.VISIBLE);
                String originalKeyName = getIntent().getStringExtra("EXTRA_EVERYKEY_NAME");
                keyNameInput = findViewById(R.id.key_name_edittext);
                keyNameInput.setText(originalKeyName);
                break;
            }

            case 11: {
                // rename without a password
                titleView.setText(R.string.settings_authenticate_rename_title);
                String renameInstructions = String.format(getResources().getString(R.string.settings_authenticate_instructions_text), identifier);
                subtitleView.setText(renameInstructions);
                keyNameLayout = findViewById(R.id.key_name_input_layout);
                keyNameLayout.setVisibility(View.VISIBLE);
                String originalKeyName = getIntent().getStringExtra("EXTRA_EVERYKEY_NAME");
                keyNameInput = findViewById(R.id.key_name_edittext);
                keyNameInput.setText(originalKeyName);
                // The keyboard shows a Done action for this code, whose password row is hidden
                // below.
                keyNameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                break;
            }

            case 16:
                titleView.setText(R.string.firmware_update_title);
                subtitleView.setText(R.string.settings_authenticate_firmware_update_text_settings_auth);
                break;

            case 13:
                titleView.setText(R.string.settings_authenticate_freeze_title);
                String freezeInstructions = String.format(getResources().getString(R.string.settings_authenticate_freeze_instructions), identifier);
                subtitleView.setText(freezeInstructions);
                break;

            case 12:
                titleView.setText(R.string.settings_authenticate_unfreeze_title);
                String unfreezeInstructions = String.format(getResources().getString(R.string.settings_authenticate_unfreeze_instructions), identifier);
                subtitleView.setText(unfreezeInstructions);
                break;

            case 14:
                titleView.setText(R.string.settings_authenticate_remove_title);
                String removeInstructions = String.format(getResources().getString(R.string.settings_authenticate_remove_instructions), identifier);
                subtitleView.setText(removeInstructions);
                break;

            case 15:
                titleView.setText(R.string.settings_authenticate_remove_title);
                subtitleView.setText(R.string.settings_authenticate_remove_confirm_instructions);

                View tweener = findViewById(R.id.tweener_border);
                // INVISIBLE hides the border but keeps its space in the layout, unlike GONE.
                tweener.setVisibility(View.INVISIBLE);
                break;

            case 18:
                titleView.setText(R.string.settings_authenticate_pairing_title);
                subtitleView.setText(R.string.settings_authenticate_pairing_info);
                break;
        }

        // These operations need no password.
        if (operation == 11 || operation == 15) {
            View passLayout = findViewById(R.id.password_layout);
            View passLayoutBottomBorder = findViewById(R.id.password_layout_bottom_border);
            // Only codes 11 and 15 hide these rows. INVISIBLE keeps their space, so the button
            // does not move.
            passLayout.setVisibility(View.INVISIBLE);
            passLayoutBottomBorder.setVisibility(View.INVISIBLE);
        }

        loginButton = findViewById(R.id.auth_pass_login_button);

        // Codes 11 and 15 skip the server entirely. The button finishes with RESULT_OK and the
        // operation code, and code 11 also returns the edited key name.
        if (operation == 11) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_SETTINGS_AUTH_OPERATION", operation);
                    String newKeyName = keyNameInput.getText().toString();
                    intent.putExtra("EXTRA_EVERYKEY_NAME", newKeyName);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else if (operation == 15) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_SETTINGS_AUTH_OPERATION", operation);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            // All other codes, including -1, log in first. This listener never sets a result or
            // finishes, and leaves that to loginReceiver.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginRequest request = new LoginRequest(
                            identifier,
                            passwordInput.getText().toString()
                    );

                    // Only send the request if it passes validation.
                    if (request.validate()) {
                        RESTAPIService.send(SettingsAuthenticateActivity.this, request);
                    } else {
                        // Show the first validation error.
                        showFeedback(request.getErrors().get(0));
                    }
                }
            });
        }

        escapeButton = findViewById(R.id.escape_button);
        escapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling returns RESULT_CANCELED with no data intent.
                setResult(Activity.RESULT_CANCELED);
                SettingsAuthenticateActivity.this.finish();
            }
        });

        loginFilter = new IntentFilter();
        // Both actions go to the single receiver below, which tells them apart by intent action.
        loginFilter.addAction("ACTION_LOGIN_RESPONSE");
        loginFilter.addAction(RESTAPIService.ResponseIntents.CONNECTION_ERROR);
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Retrieve the status of the response, and if it passes, return the login id
                // from the response broadcast to the caller.
                int status = intent.getIntExtra("EXTRA_RESPONSE_STATUS", 0);
                // A connection error has no extras: it is told, and the screen stays for a retry.
                if (RESTAPIService.ResponseIntents.CONNECTION_ERROR.equals(intent.getAction())) {
                    showFeedback(R.string.error_feedback_connection_error);
                } else if (status >= 0) {
                    // A status of 0 or more counts as success. A missing status also reads as 0
                    // and lands here.
                    String loginToken = intent.getStringExtra("EXTRA_LOGIN_ID");

                    Intent result = new Intent();
                    result.putExtra("EXTRA_SETTINGS_AUTH_OPERATION", operation);
                    result.putExtra("EXTRA_LOGIN_ID", loginToken);

                    // Only code 10 sends the key name back. It is read when the reply arrives, so
                    // edits typed while waiting are included.
                    if (operation == 10) {
                        String newKeyName = keyNameInput.getText().toString();
                        result.putExtra("EXTRA_EVERYKEY_NAME", newKeyName);
                    }

                    // Sets RESULT_OK with the operation code and login id. A negative status
                    // instead shows the failure banner and leaves the screen open for another try.
                    SettingsAuthenticateActivity.this.setResult(RESULT_OK, result);
                    SettingsAuthenticateActivity.this.finish();

                } else {
                    // Login failed
                    showFeedback(R.string.error_login_failed);
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the login receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }

    @Override
    public void onResume() {
        // Pairs with the unregister in onPause, so each registration is matched. A reply broadcast
        // while paused is not delivered to this activity.
        super.onResume();

        // Register the login receiver, for the login response and connection errors, while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, loginFilter);
    }
}
