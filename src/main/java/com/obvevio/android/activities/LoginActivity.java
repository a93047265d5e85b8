/*
 * Collects an email address and asks the server, through a GetUserIdRequest, whether an account
 * exists for it, then routes the user by the reply. An unknown address goes to registration. An
 * unconfirmed one gets a fresh confirmation mail and the confirmation screen. A confirmed one goes
 * to the password screen or straight to pairing instructions. Clicking submit and pressing Done on
 * the keyboard both run attemptLogin, whose callback feeds handleLoginResponse. A local broadcast
 * receiver, registered in onResume and removed in onPause, turns REST connection errors into a
 * feedback banner.
 */
package com.obvevio.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvevio.android.BuildConfig;
import com.obvevio.android.R;
import com.obvevio.android.activities.base.FeedbackBannerActivity;
import com.obvevio.android.activities.customviews.FontTextView;
import com.obvevio.android.activities.util.DeviceReceiverUtil;
import com.obvevio.android.api.ResendConfEmailRequest;
import com.obvevio.android.api.request.GetUserIdRequest;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.RESTAPIService;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FeedbackBannerActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private FrameLayout submitButton;
    private EditText emailField;
    /**
     * Shows the connection-error banner; it is created in onCreate and registered only between
     * onResume and onPause, so onCreate must run before the first onResume.
     */
    private BroadcastReceiver connectionReceiver;

    private ImageView arrowView;
    private FontTextView titleView;
    private ImageView logoView;

    /**
     * Validates the typed address locally and sends the request only when it reports no errors;
     * otherwise the first error resource is shown as a banner, so a request that fails validation
     * never reaches the server. The view argument is not used.
     */
    private void attemptLogin(final View view) {
        final String email = emailField.getText().toString();
        final GetUserIdRequest getUserIdRequest = new GetUserIdRequest(email);

        Logger.debug(LoginActivity.class.getSimpleName(), " " + getUserIdRequest.isValidEmail());
        getUserIdRequest.isValidEmail();
        if (getUserIdRequest.getErrors().isEmpty()) {
            // The callback captures email, so handleLoginResponse forwards the address the request
            // was built from, even if the field is edited while the reply is pending.
            RESTAPIService.sendWithCallback(this, getUserIdRequest, new RESTAPIService.JsonCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    handleLoginResponse(email, response);
                }
            });
        } else {
            showFeedbackRes(getUserIdRequest.getErrors().get(0), -1);
        }
    }

    /**
     * Routes on the integer status: -21 opens registration, 0 checks the confirmation flag, and
     * any other value shows the generic login failure. A JSONException from a missing or mistyped
     * key, for example a status 0 reply without userId, also ends in the generic failure banner.
     */
    private void handleLoginResponse(String email, JSONObject response) {
        /*
          @Security json example:
          if manager exsists and is Confirmed:
          {
               "status":0
               "userId":"<uuid>"
               "isConfirmed":true
           }
         */
        try {
            // get status first
            int status = response.getInt("status");

            if (status == -21) {
                // -21: go to create account activity
                Intent intent = new Intent(this, RegisterActivityAlt.class);
                Bundle bundle = new Bundle();

                bundle.putString("EXTRA_EMAIL", email);
                // Registration starts with the email filled in and an empty password extra, since
                // no password is entered on this screen.
                bundle.putString("EXTRA_PASSWORD", "");

                intent.putExtras(bundle);
                startActivity(intent);
            } else if (status == 0) {
                String userId = response.getString("userId");
                boolean isConfirmed = response.getBoolean("isConfirmed");
                Logger.debug(TAG, "isConfirmed: " + isConfirmed);
                // An unconfirmed account never reaches the password screen; a new confirmation
                // email is requested without waiting for its reply, and the confirmation screen
                // gets both the email and the user id.
                if (!isConfirmed) {
                    // send a new confirmation email and show the confirmation screen
                    RESTAPIService.send(this, new ResendConfEmailRequest(email));

                    Intent intent = new Intent(this, RegisterConfirmationActivity.class);
                    intent.putExtra("EXTRA_EMAIL", email);
                    intent.putExtra("EXTRA_USER_ID", userId);
                    startActivity(intent);
                } else {
                    // get user object and start next activity
                    UserStore userStore = UserStore.getInstance(this);
                    // findByIdString can return null when no user with this id is stored on the
                    // device, which the branch below treats like a user needing refresh.
                    User user = userStore.findByIdString(userId);

                    // go to the password screen unless the user is stored and needs no refresh
                    if (user == null || userStore.needsRefresh(user)) {
                        // Example: a stored user for which needsRefresh is false skips the
                        // password and opens pairing instructions directly; on a device with no
                        // stored user the password is always asked for.
                        LoginPasswordActivity.start(this, userId, email);
                    } else {
                        PairingInstructionsActivity.start(this, userId);
                    }
                }
            } else {
                // there was an unknown error, show a generic error message
                showFeedbackRes(R.string.error_feedback_login_fail_generic, -1);
            }
        } catch (JSONException e) {
            showFeedbackRes(R.string.error_feedback_login_fail_generic, -1);
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_smartshape1;
    }

    /**
     * Back opens KeyManagerActivity with a new intent instead of calling super, so the default
     * back handling does not run.
     */
    @Override
    public void onBackPressed() {
        // go back
        Intent intent = new Intent(this, KeyManagerActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the screen first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        emailField = findViewById(R.id.login_email);


        // Debug builds prefill a test address and, at the end of onCreate, click submit
        // automatically, so a debug launch goes straight to the lookup.
        if (BuildConfig.DEBUG) {
            emailField.setText("test.user@mail.example");
        }

        Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");


        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showFeedbackRes(R.string.error_feedback_connection_error, -1);
            }
        };

        arrowView = findViewById(R.id.activity_login_smartshape1_header_arrow);
        titleView = findViewById(R.id.activity_login_smartshape1_header_title);
        logoView = findViewById(R.id.activity_login_smartshape1_header_logo);

        // The extra defaults to false, so a launch without it gets the title header with the back
        // arrow.
        boolean fromKeyRegistration = getIntent().getBooleanExtra("KEY_MANAGER_REGISTER", false);
        // INVISIBLE rather than GONE keeps the arrow's space, so the header layout does not shift.
        if (fromKeyRegistration) {
            // If we were navigated here from the key registration activity, we'll hide the arrow (back button)
            arrowView.setVisibility(View.INVISIBLE);
        } else {
            // Otherwise show the title instead of the logo
            logoView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
        }

        // A banner message handed over by the launching screen is shown once the layout exists;
        // without the extra nothing is shown.
        String feedbackMessage = getIntent().getStringExtra("FEEDBACK_BANNER_MSG");
        if (feedbackMessage != null) {
            showFeedback(feedbackMessage, 0);
        }

        submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener(view -> attemptLogin(view));

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard goes through the submit button, so both paths share
                // attemptLogin; returning true consumes the action, while other actions fall
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // This comes after the listeners are set, because callOnClick reaches attemptLogin only
        // once the click listener exists.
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
        // Removes the receiver added in onResume, so connection-error banners are not raised while
        // the screen is in the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on each resume to match the unregister in onPause, so registrations do not
        // pile up across pause and resume cycles.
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
