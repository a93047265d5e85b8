package com.obvevio.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.activities.base.FeedbackBannerActivity;
import com.obvevio.android.api.ErrorMessages;
import com.obvevio.android.api.RegisterRequest;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.RESTAPIService;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Account creation form for the email passed in EXTRA_EMAIL. Security questions are picked with
 * SecurityQuestionChooserActivity; the request goes out through RESTAPIService and the answer
 * arrives as the local ACTION_REGISTER_RESPONSE broadcast.
 */
public class RegisterActivityAlt extends FeedbackBannerActivity {

    private static final String TAG = RegisterActivityAlt.class.getSimpleName();

    private static final int REQUEST_QUESTION = 1;
    /**
     * The result SecurityQuestionChooserActivity returns when a question was picked;
     * onActivityResult ignores every other result.
     */
    private static final int RESULT_QUESTION_CHOSEN = 120;
    private static final String STATE_QUESTIONS = "STATE_QUESTIONS";
    private static final String STATE_CUSTOM_QUESTIONS = "STATE_CUSTOM_QUESTIONS";

    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmField;
    private EditText dobField;
    private TextView[] questionViews;
    private EditText[] answerFields;
    private Button submitButton;

    // The chosen question per row ("" while none is chosen) and the last custom question typed for it.
    private String[] questions = {"", ""};
    private String[] customQuestions = {"", ""};
    private String pendingEmail;

    private BroadcastReceiver registerReceiver;
    private BroadcastReceiver connectionReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nameField = findViewById(R.id.register_name);
        emailField = findViewById(R.id.register_email);
        passwordField = findViewById(R.id.register_password);
        confirmField = findViewById(R.id.register_password_confirm);
        dobField = findViewById(R.id.register_dob);
        questionViews = new TextView[] {
                findViewById(R.id.register_question_1),
                findViewById(R.id.register_question_2)};
        answerFields = new EditText[] {
                findViewById(R.id.register_answer_1),
                findViewById(R.id.register_answer_2)};
        submitButton = findViewById(R.id.register_submit_button);

        // The text fields keep their own text across recreation; only the question arrays need
        // restoring from the bundle.
        if (savedInstanceState == null) {
            emailField.setText(getIntent().getStringExtra("EXTRA_EMAIL"));
            passwordField.setText(getIntent().getStringExtra("EXTRA_PASSWORD"));
        } else {
            // Replaces the initial two-element arrays with whatever onSaveInstanceState wrote.
            questions = savedInstanceState.getStringArray(STATE_QUESTIONS);
            customQuestions = savedInstanceState.getStringArray(STATE_CUSTOM_QUESTIONS);
        }

        for (int i = 0; i < questionViews.length; i++) {
            // The chooser's QUESTION_NUM counts rows from 1, while the arrays here are indexed
            // from 0.
            final int questionNum = i + 1;
            questionViews[i].setOnClickListener(view -> chooseQuestion(questionNum));
            showQuestion(i);
        }

        submitButton.setOnClickListener(view -> submit());

        registerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing status reads as -1 and is handled as an error.
                handleRegisterResponse(intent.getIntExtra("EXTRA_RESPONSE_STATUS", -1));
            }
        };
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Enables submit again, which was disabled while the request was out.
                submitButton.setEnabled(true);
                showFeedbackRes(R.string.error_feedback_connection_error, -1);
            }
        };
        // Registered in onCreate and removed in onDestroy, so responses still arrive while another
        // screen covers this one.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(registerReceiver, new IntentFilter("ACTION_REGISTER_RESPONSE"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(connectionReceiver,
                        new IntentFilter(RESTAPIService.ResponseIntents.CONNECTION_ERROR));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(STATE_QUESTIONS, questions);
        outState.putStringArray(STATE_CUSTOM_QUESTIONS, customQuestions);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    private void chooseQuestion(int questionNum) {
        Intent intent = new Intent(this, SecurityQuestionChooserActivity.class);
        intent.putExtra("QUESTION_NUM", questionNum);
        intent.putExtra("GENERIC_QUESTIONS", getResources().getStringArray(R.array.register_generic_questions));
        // Passes back the custom text last typed for this row, so the chooser can show it again.
        intent.putExtra("CUSTOM_QUESTION", customQuestions[questionNum - 1]);
        startActivityForResult(intent, REQUEST_QUESTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 110 (escape) and every other result leave the row as it was.
        if (requestCode != REQUEST_QUESTION || resultCode != RESULT_QUESTION_CHOSEN) {
            return;
        }

        // The chooser must echo QUESTION_NUM; without it the index is -1.
        int index = data.getIntExtra("QUESTION_NUM", 0) - 1;
        String question = data.getStringExtra("QUESTION_STRING");
        questions[index] = question;
        if (data.getBooleanExtra("QUESTION_IS_CUSTOM", false)) {
            // Only a custom pick updates customQuestions, so picking a generic question keeps the
            // earlier custom text.
            customQuestions[index] = question;
        }
        showQuestion(index);
    }

    private void showQuestion(int index) {
        questionViews[index].setText(questions[index]);
    }

    private void submit() {
        String name = nameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        String confirm = confirmField.getText().toString();
        Date dob = parseDate(dobField.getText().toString().trim());

        String[] answers = new String[answerFields.length];
        for (int i = 0; i < answerFields.length; i++) {
            answers[i] = answerFields[i].getText().toString().trim();
        }

        RegisterRequest request = new RegisterRequest(email, password, confirm, name, dob,
                questions, answers, null);
        if (!request.validate()) {
            // Only the first error is shown.
            showFeedbackRes(request.getErrors().get(0), -1);
            return;
        }

        // Kept so the confirmation screen shows the address that was sent, even if the field
        // changes in the meantime.
        pendingEmail = email;
        submitButton.setEnabled(false);
        Logger.debug(TAG, "sending registration");
        RESTAPIService.send(this, request);
    }

    private void handleRegisterResponse(int status) {
        Logger.debug(TAG, "register response: " + status);
        submitButton.setEnabled(true);
        // Any status of 0 or more counts as success; negative ones are turned into messages by
        // ErrorMessages.
        if (status >= 0) {
            Intent intent = new Intent(this, RegisterConfirmationActivity.class);
            intent.putExtra("EXTRA_EMAIL", pendingEmail);
            startActivity(intent);
            finish();
        } else {
            showFeedback(ErrorMessages.getErrorMessage(this, status), -1);
        }
    }

    /**
     * Reads yyyy-MM-dd; anything else gives null, which RegisterRequest reports as an invalid date.
     */
    private static Date parseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing, so 2020-02-30 is rejected instead of rolling over into March.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // The whole text must be read. For example, 2020-01-05x parses a date but leaves one
        // character over, so it gives null.
        if (date == null || position.getIndex() != text.length()) {
            return null;
        }
        return date;
    }
}
