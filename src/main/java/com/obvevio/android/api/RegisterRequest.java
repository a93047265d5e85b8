/*
 * Builds the body of a PUT to /api/register from sign-up input and validates it locally before
 * sending. The constructor normalizes the input: it formats the birth date as yyyy-MM-dd and packs
 * each non-blank question, with its answer, into a SecurityQuestion entry sent under the security
 * key. validate then checks the stored fields and records the string resource id of each problem
 * in errors. getErrors returns that list, and JsonIgnore keeps it out of the JSON.
 */
package com.obvevio.android.api;

import android.text.format.DateFormat;

import com.obvevio.android.R;
import com.obvevio.android.keymanagement.server.Email;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.utils.json.JsonIgnore;
import com.obvevio.android.utils.json.JsonModel;
import com.obvevio.android.utils.json.JsonName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RegisterRequest implements ApiRequest {

    @JsonName(value = "email")
    private String email;
    @JsonName(value = "password")
    private String password;
    @JsonName(value = "passwordConfirm")
    private String passwordConfirm;
    @JsonName(value = "name")
    private String name;
    @JsonName(value = "dob")
    private String dob;
    /**
     * Holds only the entries whose question text was non-empty, in their original relative order.
     */
    @JsonName(value = "security")
    private SecurityQuestion[] securityQuestions;
    @JsonName(value = "privKey")
    private String privKey;
    @JsonIgnore
    private List<Integer> errors;

    public RegisterRequest(String email, String password, String passwordConfirm, String name,
                           Date dob, String[] questions, String[] answers, String privKey) {
        this.email = email;
        this.password = password;
        this.passwordConfirm = passwordConfirm;
        this.name = name;
        if (dob != null) {
            // A null dob leaves the field null, which validate later reports as error_inv_date.
            // Otherwise the date becomes a four-digit year, two-digit month and two-digit day
            // joined by hyphens.
            this.dob = (String) DateFormat.format("yyyy-MM-dd", dob);
        }
        // Logs the formatted date, or null, through Logger, which writes only while its enabled
        // flag is true.
        Logger.debug(RegisterRequest.class.getSimpleName(), "DATE: " + this.dob);
        List<SecurityQuestion> securityQuestions = new ArrayList<>();
        // questions and answers must be non-null with answers at least as long as questions. Blank
        // questions are dropped, so later indexes shift down.
        for (int i = 0; i < questions.length; i++) {
            if (!questions[i].isEmpty()) {
                securityQuestions.add(new SecurityQuestion(questions[i], answers[i]));
            }
        }
        // The presized array has the same length as the list, so toArray fills it in place and
        // returns it.
        this.securityQuestions = new SecurityQuestion[securityQuestions.size()];
        this.securityQuestions = securityQuestions.toArray(this.securityQuestions);
        this.privKey = privKey;
        this.errors = new ArrayList<>();
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public String getPath() {
        return "/api/register";
    }

    @Override
    public String getQuery() {
        return "";
    }

    /**
     * Checks every rule even after one fails, so all messages are gathered in a single pass.
     * Errors are appended and never cleared, so each call adds to the ids that earlier calls
     * recorded.
     */
    public boolean validate() {
        boolean isValid = true;

        if (this.email == null || !Email.isValid(this.email)) {
            isValid = false;
            this.errors.add(R.string.error_invalid_email);
        }

        // Length is checked first, and the confirmation is compared only when the password is long
        // enough. So a 5-character password yields error_invalid_password_length alone, never
        // error_passwords_not_match as well.
        if (this.password == null || this.password.equals("") || this.password.length() < 8) {
            isValid = false;
            this.errors.add(R.string.error_invalid_password_length);
        } else if (!this.password.equals(this.passwordConfirm)) {
            isValid = false;
            this.errors.add(R.string.error_passwords_not_match);
        }

        // dob is null only when the constructor received a null date.
        if (this.dob == null) {
            isValid = false;
            this.errors.add(R.string.error_inv_date);
        }

        // The first two security questions must be filled in
        if (this.securityQuestions.length < 2
                || this.securityQuestions[0].isIncomplete() || this.securityQuestions[1].isIncomplete()) {
            isValid = false;
            this.errors.add(R.string.error_not_enough_sec_q);
        }

        // Adds error_question_same_as_answer at most once, because the loop stops at the first
        // entry whose question equals its answer or which is incomplete. With questions {"A","B"}
        // and answers {"x",""}, the second entry is incomplete. That case adds both
        // error_not_enough_sec_q and this message.
        for (SecurityQuestion question : this.securityQuestions) {
            if (question.isQuestionSameAsAnswer() || question.isIncomplete()) {
                isValid = false;
                this.errors.add(R.string.error_question_same_as_answer);
                break;
            }
        }

        return isValid;
    }

    public List<Integer> getErrors() {
        return this.errors;
    }

    /**
     * Pairs one question with its answer for the security array. The no-argument constructor
     * leaves both fields null.
     */
    private static final class SecurityQuestion implements JsonModel, Serializable {

        @JsonName(value = "question")
        private String question;
        @JsonName(value = "answer")
        private String answer;

        SecurityQuestion() { }

        SecurityQuestion(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }

        /**
         * True when either text is empty. Since the outer constructor drops empty questions, this
         * is true for entries built there only when the answer is empty.
         */
        boolean isIncomplete() {
            return this.question.isEmpty() || this.answer.isEmpty();
        }

        /**
         * The comparison is exact and case-sensitive, so "Blue" and "blue" count as different.
         */
        boolean isQuestionSameAsAnswer() {
            return this.question.equals(this.answer);
        }
    }
}
