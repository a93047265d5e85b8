/*
 * Second login step: takes the user id and email passed by start and sends the typed password in a
 * LoginRequest. On success it stores the login for that user and moves on to pairing instructions.
 * The email is only displayed here, and it is used both for the request and for any new local user
 * record. If the server reports an unconfirmed account, another confirmation mail is requested and
 * the confirmation screen opens. Connection errors arrive as a local broadcast, listened for only
 * between onResume and onPause, and show a banner.
 */
package com.obvevio.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvevio.android.BuildConfig;
import com.obvevio.android.R;
import com.obvevio.android.activities.base.FeedbackBannerActivity;
import com.obvevio.android.activities.util.DeviceReceiverUtil;
import com.obvevio.android.api.LoginRequest;
import com.obvevio.android.api.ResendConfEmailRequest;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.RESTAPIService;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPasswordActivity extends FeedbackBannerActivity {


    private TextView resetPasswordText;
    private Button submitButton;
    private EditText passwordField;
    /**
     * userId and email are read from the launching intent in onCreate and stay fixed for the life
     * of the screen; both are null if the intent lacks the extras.
     */
    private String userId;
    private String email;
    private BroadcastReceiver connectionReceiver;

    /**
     * The extra keys written here must match those read in onCreate.
     */
    public static void start(Context context, String userId, String email) {
        Intent intent = new Intent(context, LoginPasswordActivity.class);
        intent.putExtra("EXTRA_USER_ID", userId);
        intent.putExtra("EXTRA_EMAIL",email);
        context.startActivity(intent);
    }

    private void attemptLogin(View view) {
        String password = passwordField.getText().toString();

        // The request carries the email fixed at launch, not anything typed on this screen besides
        // the password.
        LoginRequest loginRequest = new LoginRequest(email,password);

        Logger.debug(LoginPasswordActivity.class.getSimpleName(), " " + loginRequest.validate());
        // A request that fails validate is not sent; its first error resource is shown as a banner
        // instead.
        if (loginRequest.validate()) {
            // The method reference routes the reply to handleLoginResponse, which reads userId and
            // email from the fields rather than from the request.
            RESTAPIService.sendWithCallback(this, loginRequest, this::handleLoginResponse);
            showProgress();
        } else {
            showFeedbackRes(loginRequest.getErrors().get(0), -1);
            resetState();
        }
    }

    /**
     * Any non-negative status counts as success and must carry loginId and name. A status of -25
     * means the account still needs email confirmation. Other negative values, and replies missing
     * the required keys, show the generic failure.
     */
    private void handleLoginResponse(JSONObject response) {
        try {
            // get status first
            int status = response.getInt("status");
            if (status >= 0) {
                String loginId = response.getString("loginId");
                String name = response.getString("name");
                UserStore userStore = UserStore.getInstance(this);
                User user = userStore.findByIdString(userId);
                // A user not yet stored on this device is created from the email, the id from the
                // previous screen and the name from the reply; if the builder rejects the data,
                // nothing is stored and the screen stays open with a banner.
                if (user == null) {
                    User.UserBuilder builder = new User.UserBuilder()
                            .setEmail(email)
                            .setId(userId.toString())
                            .setName(name);

                    if (builder.isValid()) {
                        user = builder.build();
                        userStore.add(user);
                    } else {
                        showFeedbackRes(R.string.error_feedback_login_fail_generic,-1);
                        resetState();
                        return;
                    }
                }
                // remember ties the server's loginId to this user; loginId must be a UUID string
                // for fromString to parse it.
                userStore.remember(user, UUID.fromString(loginId));
                // Pairing receives the id read back from the stored user, which matches the id
                // looked up above.
                PairingInstructionsActivity.start(this, user.getId().toString());

            } else if (status == -25) {
                // send a new confirmation email and show the confirmation screen
                RESTAPIService.send(this, new ResendConfEmailRequest(email));

                // Unlike the first login screen, only the email is passed to the confirmation
                // screen here.
                Intent intent = new Intent(this, RegisterConfirmationActivity.class);
                intent.putExtra("EXTRA_EMAIL", email);
                startActivity(intent);

            } else {
                showFeedbackRes(R.string.error_feedback_login_fail_generic,-1);
                resetState();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showFeedbackRes(R.string.error_feedback_login_fail_generic,-1);
            resetState();
        }
    }

    private void resetState() {

    }

    private void showProgress(){

    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_smartshape2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        userId = intent.getStringExtra("EXTRA_USER_ID");
        email = intent.getStringExtra("EXTRA_EMAIL");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        passwordField = findViewById(R.id.login_password);

        // Debug builds prefill the password and click submit at the end of onCreate, so a debug
        // launch logs in without input.
        if (BuildConfig.DEBUG) {
            passwordField.setText("PLACEHOLDER_PASSWORD");
        }

        resetPasswordText = findViewById(R.id.reset_password_text);

        TextView emailText = findViewById(R.id.email_text);
        // The address from the previous step is shown as plain text and cannot be edited on this
        // screen.
        emailText.setText(email);


        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showFeedbackRes(R.string.error_feedback_connection_error,-1);
            }
        };

        // Loaded once and shared by the submit button and the reset link.
        Typeface openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");


        submitButton = findViewById(R.id.submit_button);
        submitButton.setTypeface(openSansRegular);
        submitButton.setOnClickListener(view -> attemptLogin(view));

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard goes through the submit button, so both paths share
                // attemptLogin; other actions are left to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });


        resetPasswordText.setTypeface(openSansRegular);
        // The reset happens outside the app: the page opens in whatever app handles ACTION_VIEW
        // for a web address.
        resetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/password-reset.html"));
                startActivity(intent);
            }
        });

        if (BuildConfig.DEBUG) {
            submitButton.callOnClick();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the receiver added in onResume, so banners are not raised while the screen is in
        // the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on each resume to match the unregister in onPause.
        DeviceReceiverUtil.registerReceivers(this);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(connectionReceiver,
                        new IntentFilter(RESTAPIService.ResponseIntents.CONNECTION_ERROR));
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
