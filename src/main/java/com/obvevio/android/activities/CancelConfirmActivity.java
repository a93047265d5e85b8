package com.obvevio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.obvevio.android.R;

/**
 * Asks whether to cancel the running operation. Yes returns 121, the result that callers check
 * under request code 111; no and back return RESULT_CANCELED.
 */
public class CancelConfirmActivity extends Activity {

    /**
     * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell a confirmed cancel
     * from either.
     */
    static final int RESULT_CONFIRMED = 121;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_confirm);

        Button yesButton = findViewById(R.id.cancel_confirm_yes_button);
        yesButton.setOnClickListener(view -> {
            setResult(RESULT_CONFIRMED);
            finish();
        });

        Button noButton = findViewById(R.id.cancel_confirm_no_button);
        // Without setResult the screen returns RESULT_CANCELED, as it does on back.
        noButton.setOnClickListener(view -> finish());
    }
}
