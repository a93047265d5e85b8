package com.obvevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.obvevio.android.AppTest;
import com.obvevio.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The screens no caller opens still work when an Intent names them. */
public class UnopenedScreensTest extends AppTest {

  @Test
  public void passwordAccountAndLockErrorScreensWork() {
    PasswordAccountActivity account = Robolectric.buildActivity(PasswordAccountActivity.class,
        new Intent(app, PasswordAccountActivity.class)).setup().get();
    // innerText gathers all the text under the decor view, so the check does not depend on which
    // view holds the message.
    assertTrue(shadowOf(account.getWindow().getDecorView()).innerText()
        .contains(app.getString(R.string.password_account_text)));
    account.onBackPressed();
    assertTrue(account.isFinishing());

    LockErrorActivity lockError = Robolectric.buildActivity(LockErrorActivity.class,
        new Intent(app, LockErrorActivity.class)).setup().get();
    // Settings opens the system security settings, and continue goes on to the key manager.
    lockError.findViewById(R.id.settings_btn).performClick();
    assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    lockError.findViewById(R.id.continue_btn).performClick();
    nextStarted(KeyManagerActivity.class);
  }
}
