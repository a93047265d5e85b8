/*
 * Shows the pairing instructions for the user id it was started with and hands off to the search
 * screen. start puts that id into the intent, and onCreate reads it back. onCreate then shows a
 * failure banner when the caller flagged a pairing to a different account, styles the search
 * button and hides it in settings repair mode. With AppConfig.autoSearch set, it clicks the button
 * itself after a delay, and onDestroy cancels that pending click. Back opens the login screen
 * instead of finishing.
 */
package com.obvevio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.obvevio.android.AppConfig;
import com.obvevio.android.R;
import com.obvevio.android.activities.base.FeedbackBannerActivity;
import com.obvevio.android.activities.customviews.FontTextView;
import com.obvevio.android.activities.util.DeviceReceiverUtil;

public class PairingInstructionsActivity extends FeedbackBannerActivity {
  private String userId;
  private FontTextView instructionsText;
  private Button searchButton;
  /**
   * Bound to the looper of the thread that builds the activity, so the delayed auto-search click
   * runs there; onDestroy clears everything posted to it.
   */
  private final Handler handler = new Handler();

  /**
   * userId is whatever onCreate read from the intent, null if the caller gave no id.
   */
  private void onSearchClicked(View view) {
    PairingSearchingActivity.start(this, userId);
  }

  public static void start(Context context, String userId) {
    Intent i = new Intent(context, PairingInstructionsActivity.class);
    // The key must match what onCreate reads, and PairingSearchingActivity uses the same key, so
    // extras copied between the two screens keep the user.
    i.putExtra("EXTRA_USER_ID", userId);
    context.startActivity(i);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_pairing_instructions;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Only a confirmed result for request code 111 moves on to the key manager; any other result
    // is ignored.
    if (requestCode == 111 && resultCode == CancelConfirmActivity.RESULT_CONFIRMED) {
      startActivity(new Intent(this, KeyManagerActivity.class));
    }
  }

  @Override
  public void onBackPressed() {
    // super is not called, so back never finishes this screen; it opens login on top of it.
    startActivity(new Intent(this, LoginActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    userId = getIntent().getStringExtra("EXTRA_USER_ID");

    Intent intent = getIntent();
    // The extra defaults to false, so the banner appears only when a caller set it to true.
    if (intent.getBooleanExtra("EXTRA_PAIRED_DIFFERENT_ACCOUNT", false)) {
      showFeedbackRes(R.string.pairing_instructions_pairing_failed, -1);
    }

    Typeface openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

    instructionsText = findViewById(R.id.pairing_instructons);
    searchButton = findViewById(R.id.search_button);
    searchButton.setTypeface(openSansRegular);

    // Of the named modes only SETTINGS_REPAIR changes anything, by hiding the button; the other
    // two and any unknown value leave the screen as it is.
    String specialMode = getIntent().getStringExtra("SPECIAL_MODE_EXTRA");
    if (specialMode != null) {
      switch (specialMode) {
        case "POST_OTA_RE_PAIR":
          break;
        case "DATE_TIME_OFFSET_ONLY":
          break;
        case "SETTINGS_REPAIR":
          searchButton.setVisibility(View.GONE);
          break;
      }
    }
    searchButton.setOnClickListener((view) -> onSearchClicked(view));

    // The delay is 8000 ms, and the click goes through the same listener as a manual tap.
    if (AppConfig.autoSearch) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Start the search automatically after the delay
          searchButton.callOnClick();
        }
      }, 8000L);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // a screen gone before the delay starts no search
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Receivers are registered on every resume; onPause does nothing beyond the base class.
    DeviceReceiverUtil.registerReceivers(this);
  }
}
