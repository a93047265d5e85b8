/*
 * Lets the user pick one of three generic security questions supplied by the caller, or type a
 * custom one, and hands the pick back as an activity result. onCreate reads the question number,
 * the generic question array and any earlier custom question from the start intent, fills the
 * views and wires one click listener per row. Each row listener stores its choice in
 * selectedChoice and calls highlightChoice to redraw the check marks. The save button checks
 * selectedChoice and finishes with result code 120 and the question text, while the escape button
 * finishes with result code 110 and no data.
 */
package com.obvevio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvevio.android.R;

public class SecurityQuestionChooserActivity extends Activity {
    private TextView feedbackBanner;
    private View bottomBorder;
    private View midBorder;
    /**
     * Read from the QUESTION_NUM extra, or 0 if absent. It is shown in the title and sent back
     * unchanged in the save result.
     */
    private int questionNumber;
    /**
     * Must hold at least three entries, because indexes 0 to 2 are read without a length check in
     * onCreate and in the save handler.
     */
    private String[] genericQuestions;
    /**
     * May be null. It is used only to prefill the custom input when it is non-empty.
     */
    private String customQuestion;

    private EditText customQuestionInput;
    /**
     * Null until a row is tapped, and the save handler treats null as no selection. onCreate never
     * reads savedInstanceState, so a recreated activity starts again with null.
     */
    private QuestionChoice selectedChoice;

    private ImageView genericCheck1;
    private ImageView genericCheck2;
    private ImageView genericCheck3;
    private ImageView customCheck;

    /**
     * One value per selectable row. The three generic values map to genericQuestions indexes 0, 1
     * and 2.
     */
    private enum QuestionChoice {
        GENERIC_ONE,
        GENERIC_TWO,
        GENERIC_THREE,
        CUSTOM
    }

    /**
     * Clears all four check images first and then sets only the one that matches, so at most one
     * row shows a check. For example, picking GENERIC_TWO after GENERIC_ONE clears check 1 in the
     * reset and then checks check 2.
     */
    private void highlightChoice(QuestionChoice choice) {
        genericCheck1.setImageResource(R.drawable.uncheck);
        genericCheck2.setImageResource(R.drawable.uncheck);
        genericCheck3.setImageResource(R.drawable.uncheck);
        customCheck.setImageResource(R.drawable.uncheck);

        switch(choice) {
            case GENERIC_ONE:
                genericCheck1.setImageResource(R.drawable.check);
                break;
            case GENERIC_TWO:
                genericCheck2.setImageResource(R.drawable.check);
                break;
            case GENERIC_THREE:
                genericCheck3.setImageResource(R.drawable.check);
                break;
            case CUSTOM:
                customCheck.setImageResource(R.drawable.check);
                break;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_security_question_chooser_dialog);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // do not display virtual keyboard on start

        Intent startIntent = getIntent();

        // A missing extra gives 0 for the number and null for the array and the string.
        questionNumber = startIntent.getIntExtra("QUESTION_NUM", 0);
        genericQuestions = startIntent.getStringArrayExtra("GENERIC_QUESTIONS");
        customQuestion = startIntent.getStringExtra("CUSTOM_QUESTION");

        feedbackBanner = findViewById(R.id.security_chooser_feedback_banner);
        midBorder = findViewById(R.id.border_mid3);
        bottomBorder = findViewById(R.id.border_bottom);

        TextView chooserTitle = findViewById(R.id.security_question_chooser_title);

        // The label resource is a format pattern, filled with questionNumber.
        chooserTitle.setText(String.format(getString(R.string.security_questions_chooser_security_question_number_label), questionNumber));

        // generic question 1
        genericCheck1 = findViewById(R.id.checkbox_generic_q1);
        TextView q1 = findViewById(R.id.generic_security_question_1);
        q1.setText(genericQuestions[0]);
        LinearLayout q1Layout = findViewById(R.id.generic_q1_ll);

        q1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedChoice = QuestionChoice.GENERIC_ONE;
                highlightChoice(selectedChoice);
            }
        });

        // generic question 2
        genericCheck2 = findViewById(R.id.checkbox_generic_q2);
        TextView q2 = findViewById(R.id.generic_security_question_2);
        q2.setText(genericQuestions[1]);
        LinearLayout q2Layout = findViewById(R.id.generic_q2_ll);

        q2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedChoice = QuestionChoice.GENERIC_TWO;
                highlightChoice(selectedChoice);
            }
        });

        // generic question 3
        genericCheck3 = findViewById(R.id.checkbox_generic_q3);
        TextView q3 = findViewById(R.id.generic_security_question_3);
        q3.setText(genericQuestions[2]);
        LinearLayout q3Layout = findViewById(R.id.generic_q3_ll);

        q3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedChoice = QuestionChoice.GENERIC_THREE;
                highlightChoice(selectedChoice);
            }
        });

        // custom question
        customQuestionInput = findViewById(R.id.user_defined_security_question);

        // Tapping the input itself selects the custom row too, as well as tapping the row
        // container set up below.
        customQuestionInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedChoice = QuestionChoice.CUSTOM;
                highlightChoice(selectedChoice);
            }
        });

        // assign input question to whatever is passed in for the custom question field
        if (customQuestion != null && !customQuestion.equals("")) {
            // A null or empty value leaves the field as the layout defines it.
            customQuestionInput.setText(customQuestion);
        }

        customCheck = findViewById(R.id.checkbox_custom);
        LinearLayout customQLayout = findViewById(R.id.custom_q_ll);

        customQLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedChoice = QuestionChoice.CUSTOM;
                highlightChoice(selectedChoice);
                // Moves focus into the input right after the row is chosen.
                customQuestionInput.requestFocus();
            }
        });

        Button saveButton = findViewById(R.id.save_security_question_dialog_button);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null means no row was tapped yet. The else branch then shows the no-question
                // banner and the activity stays open.
                if (selectedChoice != null) {
                    Intent intent = new Intent();
                    intent.putExtra("QUESTION_NUM", questionNumber);
                    if (selectedChoice == QuestionChoice.CUSTOM) {
                        // Empty custom text blocks saving: the banner and the mid and bottom
                        // borders turn red, and the handler returns before setResult and finish.
                        // Whitespace-only text is not equal to the empty string, so it passes this
                        // check.
                        if (customQuestionInput.getText().toString().equals("")) {
                            feedbackBanner.setVisibility(View.VISIBLE);
                            feedbackBanner.setBackgroundColor(ContextCompat.getColor(SecurityQuestionChooserActivity.this, R.color.ek_feedback_banner_err_red));
                            feedbackBanner.setText(R.string.security_questions_chooser_feedback_blank_q);
                            midBorder.setBackgroundColor(ContextCompat.getColor(SecurityQuestionChooserActivity.this, R.color.ek_feedback_banner_err_red));
                            bottomBorder.setBackgroundColor(ContextCompat.getColor(SecurityQuestionChooserActivity.this, R.color.ek_feedback_banner_err_red));
                            return;
                        }
                        intent.putExtra("QUESTION_STRING", customQuestionInput.getText().toString());
                        intent.putExtra("QUESTION_IS_CUSTOM", true);
                        // Result code 120 with QUESTION_NUM, QUESTION_STRING and
                        // QUESTION_IS_CUSTOM set to true.
                        setResult(120, intent);
                    } else {
                        // Each generic case copies the matching array entry into QUESTION_STRING
                        // and sets result code 120. CUSTOM never reaches this switch, because the
                        // branch above handles it.
                        String question = "";
                        switch(selectedChoice) {
                            case GENERIC_ONE:
                                question = genericQuestions[0];
                                intent.putExtra("QUESTION_STRING", question);
                                setResult(120, intent);
                                break;
                            case GENERIC_TWO:
                                question = genericQuestions[1];
                                intent.putExtra("QUESTION_STRING", question);
                                setResult(120, intent);
                                break;
                            case GENERIC_THREE:
                                question = genericQuestions[2];
                                intent.putExtra("QUESTION_STRING", question);
                                setResult(120, intent);
                                break;
                        }
                        intent.putExtra("QUESTION_IS_CUSTOM", false);
                    }
                    // Reached only for a valid choice, because the blank-custom path returns
                    // earlier and the null-choice path goes to the else.
                    finish();
                } else {
                    feedbackBanner.setVisibility(View.VISIBLE);
                    feedbackBanner.setBackgroundColor(ContextCompat.getColor(SecurityQuestionChooserActivity.this, R.color.ek_feedback_banner_err_red));
                    feedbackBanner.setText(R.string.security_questions_chooser_feedback_no_q);
                }
            }
        });

        ImageView escapeButton = findViewById(R.id.escape_button);
        escapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 110 with no data intent, which differs from the 120 set on save.
                setResult(110);
                finish();
            }
        });
    }
}
