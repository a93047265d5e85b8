/*
 * Shows the empty homepage, whose add-new-key area opens the login screen with a banner message
 * that asks the user to log in with the account for the new device.
 */
package com.obvevio.android.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvevio.android.R;
import com.obvevio.android.activities.LoginActivity;

// EmptyHomepageFragment shows the empty homepage with an option to add a new key
public class EmptyHomepageFragment extends android.support.v4.app.Fragment {
    public EmptyHomepageFragment(){}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_empty_homepage, container, false);

        LinearLayout addNewKeyLayout = rootView.findViewById(R.id.add_new_key_layout_clickable);
        // The whole layout acts as the button, so a tap anywhere in it starts the login flow.
        addNewKeyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), LoginActivity.class);
                // The message travels as the FEEDBACK_BANNER_MSG extra for the login screen to
                // show as a banner.
                i.putExtra("FEEDBACK_BANNER_MSG", "Please login with the account you would like to associate with the new ExampleDevice");
                startActivity(i);
            }
        });

        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
