package com.obvevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obvevio.android.AppTest;
import com.obvevio.android.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubserver.ServerStandIn;

/** An unknown email leads to the registration form, its security questions, and the confirmation screen. */
public class RegisterActivityAltTest extends AppTest {

  /** Taps the question row, then the choice and save in the chooser, and hands its result back to the form. */
  private SecurityQuestionChooserActivity choose(RegisterActivityAlt form, int questionRow, int choice) {
    form.findViewById(questionRow).performClick();
    Intent request = nextStarted(SecurityQuestionChooserActivity.class);
    SecurityQuestionChooserActivity chooser =
        Robolectric.buildActivity(SecurityQuestionChooserActivity.class, request).setup().get();
    // A choice of 0 taps no row, so save is pressed with nothing chosen.
    if (choice != 0) {
      chooser.findViewById(choice).performClick();
    }
    chooser.findViewById(R.id.save_security_question_dialog_button).performClick();
    ShadowActivity result = shadowOf(chooser);
    // The result is handed back only when the chooser finished. A refused save leaves the chooser
    // open and the form untouched.
    if (chooser.isFinishing()) {
      shadowOf(form).receiveResult(request, result.getResultCode(), result.getResultIntent());
    }
    return chooser;
  }

  /**
   * Opens the form directly, as login would hand it over, with this email and an empty password.
   */
  private RegisterActivityAlt openForm(String email) {
    return Robolectric.buildActivity(RegisterActivityAlt.class,
        new Intent(app, RegisterActivityAlt.class).putExtra("EXTRA_EMAIL", email).putExtra("EXTRA_PASSWORD", ""))
        .setup().get();
  }

  /** Name, password twice, birth date, and two questions picked through the chooser with their answers. */
  private void fill(RegisterActivityAlt form) {
    type(form, R.id.register_name, "Ann Lee");
    type(form, R.id.register_password, "password1");
    type(form, R.id.register_password_confirm, "password1");
    type(form, R.id.register_dob, "1990-05-17");
    // Question 1 takes the generic_q1 row and question 2 the generic_q3 row. The server checks
    // further down rely on this.
    choose(form, R.id.register_question_1, R.id.generic_q1_ll);
    choose(form, R.id.register_question_2, R.id.generic_q3_ll);
    type(form, R.id.register_answer_1, "Rex");
    type(form, R.id.register_answer_2, "Elm School");
  }

  @Test
  public void unknownEmailRegistersAndOpensConfirmation() throws Exception {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    type(login, R.id.login_email, "new@b.example");
    login.findViewById(R.id.submit_button).performClick();
    // The login answer arrives through a request, so the test waits, bounded by 3000, until a next
    // screen has been started.
    settle(3000, () -> shadowOf(app).peekNextStartedActivity() != null);
    RegisterActivityAlt form = follow(RegisterActivityAlt.class);
    assertEquals("new@b.example", text(form, R.id.register_email));

    fill(form);
    form.findViewById(R.id.register_submit_button).performClick();
    settle(3000, () -> shadowOf(app).peekNextStartedActivity() != null);

    RegisterConfirmationActivity confirmation = follow(RegisterConfirmationActivity.class);
    assertTrue(text(confirmation, R.id.register_confirmation_text).contains("new@b.example"));
    ServerStandIn.UserView user = server.user("new@b.example");
    // The new account stays unconfirmed, and exactly this confirmation mail sits first in the
    // outbox.
    assertFalse(user.confirmed());
    assertEquals("Ann Lee", user.name());
    assertEquals("1990-05-17", user.dob());
    JSONArray security = user.security();
    // The generic_q1 row picked in fill maps to index 0 of register_generic_questions.
    assertEquals(app.getResources().getStringArray(R.array.register_generic_questions)[0],
        security.getJSONObject(0).getString("question"));
    assertEquals("Elm School", security.getJSONObject(1).getString("answer"));
    assertEquals(new ServerStandIn.Mail("new@b.example", "confirmation", null, -1), server.outbox().get(0));
  }

  @Test
  public void chooserRefusesAnEmptyChoiceTakesACustomOneAndEscapeKeepsTheRow() {
    RegisterActivityAlt form = openForm("new@b.example");
    // Saving with nothing chosen keeps the chooser open and shows the no-question banner.
    SecurityQuestionChooserActivity chooser = choose(form, R.id.register_question_2, 0);
    assertFalse(chooser.isFinishing());
    assertEquals(app.getString(R.string.security_questions_chooser_feedback_no_q),
        text(chooser, R.id.security_chooser_feedback_banner));
    // Picking the custom row but leaving its text blank is refused too, with a different banner.
    chooser.findViewById(R.id.custom_q_ll).performClick();
    chooser.findViewById(R.id.save_security_question_dialog_button).performClick();
    assertFalse(chooser.isFinishing());
    assertEquals(app.getString(R.string.security_questions_chooser_feedback_blank_q),
        text(chooser, R.id.security_chooser_feedback_banner));
    type(chooser, R.id.user_defined_security_question, "Favourite tree?");
    chooser.findViewById(R.id.save_security_question_dialog_button).performClick();
    // A save ends with code 120. The escape further down ends with 110 and no result intent.
    assertEquals(120, shadowOf(chooser).getResultCode());
    shadowOf(form).receiveResult(chooser.getIntent(), 120, shadowOf(chooser).getResultIntent());
    assertEquals("Favourite tree?", text(form, R.id.register_question_2));

    form.findViewById(R.id.register_question_2).performClick();
    Intent again = nextStarted(SecurityQuestionChooserActivity.class);
    // Reopening the row passes the current custom question back to the chooser.
    assertEquals("Favourite tree?", again.getStringExtra("CUSTOM_QUESTION"));
    SecurityQuestionChooserActivity escaped =
        Robolectric.buildActivity(SecurityQuestionChooserActivity.class, again).setup().get();
    // Another row is picked and then escaped, so the pick is discarded and the row keeps the
    // custom question.
    escaped.findViewById(R.id.generic_q2_ll).performClick();
    escaped.findViewById(R.id.escape_button).performClick();
    assertEquals(110, shadowOf(escaped).getResultCode());
    shadowOf(form).receiveResult(again, 110, null);
    assertEquals("Favourite tree?", text(form, R.id.register_question_2));
  }

  @Test
  public void formErrorsAndTakenEmailShowInTheBanner() {
    RegisterActivityAlt form = openForm("new@b.example");
    fill(form);
    // A blank name and a mismatched confirmation together. The banner holds the password mismatch
    // message and no service is started.
    type(form, R.id.register_name, "");
    type(form, R.id.register_password_confirm, "password2");
    form.findViewById(R.id.register_submit_button).performClick();
    assertNull(shadowOf(app).peekNextStartedService());
    assertEquals(app.getString(R.string.error_passwords_not_match), banner(form));

    // A confirmed account already owns this email. The form stays open, the banner says so and no
    // mail is sent.
    server.addUser("a@b.example", "password1", "Ann Lee", true);
    type(form, R.id.register_email, "a@b.example");
    type(form, R.id.register_password_confirm, "password1");
    form.findViewById(R.id.register_submit_button).performClick();
    settle();
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(app.getString(R.string.error_email_associated_with_diff_acct), banner(form));
    assertTrue(server.outbox().isEmpty());
  }
}
