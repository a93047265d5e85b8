/*
 * Displays the password account layout and nothing more: creation and destruction are logged, and
 * back simply closes the screen.
 */
package com.obvevio.android.activities;

import android.app.Activity;
import android.os.Bundle;

import com.obvevio.android.R;
import com.obvevio.android.logging.Logger;

public class PasswordAccountActivity extends Activity {
  private static final String TAG = PasswordAccountActivity.class.getSimpleName();

  @Override
  public void onBackPressed() {
    // super is not called; finish alone ends this screen, so back returns to whatever screen lies
    // beneath it in the task.
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.debug(TAG, "onCreate()");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_password_account);
  }

  @Override
  protected void onDestroy() {
    Logger.debug(TAG, "onDestroy()");
    super.onDestroy();
  }
}
