/*
 * Base fragment activity for screens with a timed feedback banner. onCreate inflates the subclass
 * layout, finds the banner wrapper and its text, and builds a Handler with a task that hides the
 * wrapper. Each show method colors the wrapper by status, sets the text, makes both views visible
 * and restarts a 7-second hide timer, so it may only be called after onCreate.
 */
package com.obvevio.android.activities.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvevio.android.R;

public abstract class BannerFragmentActivity extends FragmentActivity {

    private LinearLayout bannerWrapper;
    private TextView bannerText;
    private Handler hideHandler;
    private Runnable hideTask;

    /**
     * Subclasses supply the layout inflated in onCreate; it must hold the feedback_banner_wrapper
     * and feedback_banner views.
     */
    protected abstract int getLayoutId();

    public void showFeedbackRes(int resId, int status) {
        // Status -1 picks the red error color and 0 or 1 the success color; any other value leaves
        // the previous background in place.
        switch (status) {
            case -1:
                bannerWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.ek_feedback_banner_err_red_trans));
                break;
            case 0:
            case 1:
                bannerWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.ek_feedback_banner_success_trans));
                break;
        }

        bannerText.setText(resId);
        bannerText.setVisibility(View.VISIBLE);
        bannerWrapper.setVisibility(View.VISIBLE);

        // Hide after 7s.
        int timeout = 7 * 1000;
        // Dropping the pending hide before reposting restarts the countdown, so a banner shown 5 s
        // after another still stays up its full 7 s instead of vanishing 2 s later.
        hideHandler.removeCallbacks(hideTask);
        hideHandler.postDelayed(hideTask, timeout);
    }

    public void showFeedback(String msg, int status) {
        switch (status) {
            case -1:
                bannerWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.ek_feedback_banner_err_red_trans));
                break;
            case 0:
            case 1:
                bannerWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.ek_feedback_banner_success_trans));
                break;
        }

        bannerText.setText(msg);
        bannerText.setVisibility(View.VISIBLE);
        bannerWrapper.setVisibility(View.VISIBLE);

        // Hide after 7s.
        int timeout = 7 * 1000;
        hideHandler.removeCallbacks(hideTask);
        hideHandler.postDelayed(hideTask, timeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, which would otherwise find nothing.
        setContentView(this.getLayoutId());

        bannerWrapper = findViewById(R.id.feedback_banner_wrapper);
        bannerText = findViewById(R.id.feedback_banner);

        hideHandler = new Handler();
        hideTask = new Runnable() {
            public void run() {
                hideBanner();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void hideBanner() {
        // Only the wrapper is hidden; the text stays VISIBLE and disappears with its parent.
        bannerWrapper.setVisibility(View.GONE);
    }
}
