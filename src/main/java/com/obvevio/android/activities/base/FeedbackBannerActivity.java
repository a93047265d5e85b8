/*
 * Base activity with a feedback banner, delayed feedback and a key store fetched in onCreate.
 * onCreate inflates the subclass layout, finds the banner views and creates two Handlers: one runs
 * the 7-second auto-hide, the other runs delayed shows and finish. showFeedback colors the text by
 * status and arms the auto-hide, while showBanner does the same without a timer, leaving the
 * banner up until hideBanner.
 */
package com.obvevio.android.activities.base;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.activities.customviews.FontTextView;
import com.obvevio.android.keymanagement.keys.KeyStore;

public abstract class FeedbackBannerActivity extends Activity {

    protected KeyStore keyManager;
    protected LinearLayout bannerWrapper;
    protected TextView bannerText;
    private Handler hideHandler;
    private Runnable hideTask;
    private Handler delayHandler;

    protected abstract int getLayoutId();

    public void showFeedbackRes(int resId, int status) {
        showFeedback(getString(resId), status);
    }

    /**
     * Each call posts its own task, which nothing here cancels, so two calls within the delay show
     * both messages in turn, the later one staying.
     */
    public void showFeedbackResDelayed(final int resId, final int status, int millis) {
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFeedbackRes(resId, status);
            }
        }, millis);
    }

    public void showFeedback(String message, int status) {
        switch (status) {
            case -1:
                // Unlike the fragment base, the color goes on the text view rather than the
                // wrapper; status values other than -1, 0 and 1 keep the old color.
                bannerText.setBackgroundColor(ContextCompat.getColor(this, R.color.ek_feedback_banner_err_red_trans));
                break;
            case 0:
            case 1:
                bannerText.setBackgroundColor(ContextCompat.getColor(this, R.color.ek_feedback_banner_success_trans));
                break;
        }

        bannerText.setTypeface(null, Typeface.ITALIC);
        bannerText.setText(message);
        bannerText.setVisibility(View.VISIBLE);
        bannerWrapper.setVisibility(View.VISIBLE);

        // Hide after 7s.
        int timeout = 7 * 1000;
        hideHandler.removeCallbacks(hideTask);
        hideHandler.postDelayed(hideTask, timeout);
    }

    public void showFeedbackAndFinish(String message, final int status, final long millis) {
        this.showFeedback(message, status);

        // The finish runs apart from the hide timer: with millis of 2000 the activity closes while
        // the banner would still have 5 s left.
        delayHandler.postDelayed(this::finish, millis);
    }

    public void showBannerRes(int resId, int status) {
        showBanner(getString(resId), status);
    }

    /**
     * No hide is posted here, though one still pending from an earlier showFeedback will hide this
     * banner when it fires.
     */
    public void showBanner(String message, int status) {
        switch (status) {
            case -1:
                bannerText.setBackgroundColor(ContextCompat.getColor(this, R.color.ek_feedback_banner_err_red_trans));
                break;
            case 0:
            case 1:
                bannerText.setBackgroundColor(ContextCompat.getColor(this, R.color.ek_feedback_banner_success_trans));
                break;
        }

        bannerText.setTypeface(null, Typeface.ITALIC);
        bannerText.setText(message);
        bannerText.setVisibility(View.VISIBLE);
        bannerWrapper.setVisibility(View.VISIBLE);
    }

    public void hideBanner() {
        bannerWrapper.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(this.getLayoutId());

        keyManager = KeyStore.getInstance(this);

        bannerWrapper = findViewById(R.id.feedback_banner_wrapper);
        // The cast requires the layout's feedback_banner view to be a FontTextView; any other type
        // throws ClassCastException here.
        bannerText = (FontTextView) findViewById(R.id.feedback_banner);

        hideHandler = new Handler();
        hideTask = new Runnable() {
            public void run() {
                hideBanner();
            }
        };

        delayHandler = new Handler();
    }
}
