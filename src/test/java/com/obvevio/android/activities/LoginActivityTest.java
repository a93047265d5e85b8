package com.obvevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.obvevio.android.AppTest;
import com.obvevio.android.R;
import com.obvevio.android.activities.fragments.EmptyHomepageFragment;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.UUID;

import stubserver.ServerStandIn;

/** The email screen, the password screen, and the pairing instructions for the signed-in user. */
public class LoginActivityTest extends AppTest {

  /** Types into the field and taps the submit button, then runs the server calls until a screen opens. */
  private void submit(Activity activity, int field, String text) {
    type(activity, field, text);
    activity.findViewById(R.id.submit_button).performClick();
    // Peeks rather than takes, so follow or nextStarted can still take the screen.
    settle(3000, () -> shadowOf(app).peekNextStartedActivity() != null);
  }

  private LoginActivity openLogin() {
    return Robolectric.buildActivity(LoginActivity.class).setup().get();
  }

  @Test
  public void signInOpensPairingForTheStoredUser() throws Exception {
    String annId = server.addUser("a@b.example", PASSWORD, "Ann Lee", true);
    submit(openLogin(), R.id.login_email, "a@b.example");
    submit(follow(LoginPasswordActivity.class), R.id.login_password, PASSWORD);

    assertEquals(annId, follow(PairingInstructionsActivity.class).getIntent().getStringExtra("EXTRA_USER_ID"));
    User ann = UserStore.getInstance(app).findByIdString(annId);
    assertEquals("Ann Lee", ann.getName());
    // The signed-in user is kept in a file named by their id under everykey/users.
    assertTrue(new File(app.getFilesDir(), "everykey/users/" + annId).isFile());
    assertNotNull(UserStore.getInstance(app).getCachedId(ann));
    // The server ties this phone's lock id to A's id.
    assertEquals(annId, server.lock(LockManager.getInstance(app).getLockId()).getString("userId"));
  }

  @Test
  public void refusalsAndFailuresShowInTheBanner() {
    server.addUser("a@b.example", PASSWORD, "Ann Lee", true);
    LoginActivity login = openLogin();
    // An address without @ is refused on the phone: no service starts and the banner shows the
    // invalid-email message.
    type(login, R.id.login_email, "a.b.example");
    login.findViewById(R.id.submit_button).performClick();
    assertNull(shadowOf(app).peekNextStartedService());
    assertEquals(app.getString(R.string.error_invalid_email), banner(login));

    submit(login, R.id.login_email, "a@b.example");
    LoginPasswordActivity password = follow(LoginPasswordActivity.class);
    // A too-short password is likewise refused before any request.
    type(password, R.id.login_password, "short");
    password.findViewById(R.id.submit_button).performClick();
    assertNull(shadowOf(app).peekNextStartedService());
    assertEquals(app.getString(R.string.error_invalid_password), banner(password));

    // a second message 5 s later keeps its own 7 s, past the first one's
    idleFor(5000);
    type(password, R.id.login_password, "password2");
    password.findViewById(R.id.submit_button).performClick();
    settle(1000, () -> banner(password).equals(app.getString(R.string.error_feedback_login_fail_generic)));
    // 2.5 s on is 7.5 s after the first message: past its 7 s, still within the second's.
    idleFor(2500);
    // A failed sign-in opens no screen.
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(app.getString(R.string.error_feedback_login_fail_generic), banner(password));
    assertEquals(View.VISIBLE, password.findViewById(R.id.feedback_banner_wrapper).getVisibility());

    // With the server stopped the email screen shows the connection error and stays put.
    server.stop();
    submit(login, R.id.login_email, "a@b.example");
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(app.getString(R.string.error_feedback_connection_error), banner(login));
  }

  @Test
  public void unconfirmedEmailOpensConfirmation() {
    String annId = server.addUser("a@b.example", PASSWORD, "Ann Lee", false);
    submit(openLogin(), R.id.login_email, "a@b.example");
    Intent confirmation = nextStarted(RegisterConfirmationActivity.class);
    assertEquals("a@b.example", confirmation.getStringExtra("EXTRA_EMAIL"));
    assertEquals(annId, confirmation.getStringExtra("EXTRA_USER_ID"));
    // Exactly one mail, a confirmation to A.
    assertEquals(new ServerStandIn.Mail("a@b.example", "confirmation", null, -1), server.outbox().get(0));
  }

  @Test
  public void addKeyPageAsksToSignInAndARecentLoginSkipsThePassword() {
    String annId = server.addUser("a@b.example", PASSWORD, "Ann Lee", true);
    User ann = storeUser("a@b.example", "Ann Lee", UUID.fromString(annId));
    // A remembered login id lets the email submit skip the password screen.
    UserStore.getInstance(app).remember(ann, UUID.randomUUID());

    // A bare FragmentActivity hosts the fragment, so only its own add-key click is exercised.
    FragmentActivity keyManager = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    keyManager.getSupportFragmentManager().beginTransaction()
        .add(android.R.id.content, new EmptyHomepageFragment()).commitNow();
    keyManager.findViewById(R.id.add_new_key_layout_clickable).performClick();
    LoginActivity login = follow(LoginActivity.class);
    String message = login.getIntent().getStringExtra("FEEDBACK_BANNER_MSG");
    assertNotNull(message);
    assertEquals(message, banner(login));

    submit(login, R.id.login_email, "a@b.example");
    assertEquals(annId, nextStarted(PairingInstructionsActivity.class).getStringExtra("EXTRA_USER_ID"));
  }
}
