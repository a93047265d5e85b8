/*
 * Holds the feedback banner views found inside a given view and can hide them.
 */
package com.obvevio.android.activities.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvevio.android.R;

public class FeedbackBannerHelper {

    private Context context;

    private TextView bannerText;
    private LinearLayout bannerWrapper;

    private Handler hideHandler;
    private Runnable hideTask;

    private Handler handler;

    /**
     * The view passed in must contain feedback_banner and feedback_banner_wrapper; the Handlers
     * bind to the constructing thread's looper.
     */
    public FeedbackBannerHelper(View view) {
        context = view.getContext();
        bannerText = view.findViewById(R.id.feedback_banner);
        bannerWrapper = view.findViewById(R.id.feedback_banner_wrapper);

        // Init handler for banner hide timeout.
        handler = new Handler();
        hideHandler = new Handler();
        hideTask = this::hide;
    }

    public void hide() {
        // Both views go GONE, unlike the activity bases that hide only the wrapper.
        bannerText.setVisibility(View.GONE);
        bannerWrapper.setVisibility(View.GONE);
    }
}
