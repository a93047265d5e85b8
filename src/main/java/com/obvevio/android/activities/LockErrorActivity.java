/*
 * Screen shown for a lock problem that offers two exits: open the device settings, or continue to
 * the key manager.
 */
package com.obvevio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obvevio.android.R;

public class LockErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_error);
        Button settingsBtn = findViewById(R.id.settings_btn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If starting the security settings screen throws, the general settings screen is
                // opened instead.
                try {
                    Intent myIntent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                    startActivity(myIntent);
                } catch(Exception e){
                    Intent myIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivity(myIntent);
                }
            }
        });
	    
	    Button nextBtn = findViewById(R.id.continue_btn);
	    nextBtn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // Continuing starts the key manager on top without finishing this screen.
			    Intent keyManagerIntent = new Intent(LockErrorActivity.this, KeyManagerActivity.class);
	            startActivity(keyManagerIntent);
		    }
	    });
    }
}
