/*
 * Shows one website origin as a swipeable page, and a tap opens the site in whichever app handles
 * a view intent. newInstance turns the origin into a navigable URL and a readable label and stores
 * them in a Bundle with the position and sequence length. setArguments copies them to fields, and
 * onCreateView uses them for the text, the arrows and the click handler. If no app can open the
 * URL, the host's banner reports it.
 */
package com.obvevio.android.activities.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvevio.android.activities.base.BannerFragmentActivity;
import com.obvevio.android.keymanagement.vault.apps.web.WebOrigin;

public class CredentialSourceWebsiteFragment extends android.support.v4.app.Fragment {

    private static final String TAG = "CredentialSourceWebsiteFragment";

    private String navigateUrl;  // the URL to the web page
    private String prettyUrl;    // the readable URL
    private int arrayPos;  // the position in the order of other apps/sites
    private int arrayLen;  // the length of the order of apps/sites
    private View rootView;

    private ImageView leftArrow;
    private ImageView rightArrow;

    public static CredentialSourceWebsiteFragment newInstance(WebOrigin webOrigin, int arrayPosition, int arrayLength) {
        CredentialSourceWebsiteFragment fragment = new CredentialSourceWebsiteFragment();
        Bundle bundle = new Bundle();
        String webStr = webOrigin.toString().toLowerCase();
      bundle.putString("EXTRA_NAVIGATE_URL", webStr.startsWith("http") ? webStr : "http://" + webStr);
        bundle.putString("EXTRA_PRETTY_URL", webOrigin.toLabel().getText());
        bundle.putInt("EXTRA_ARRAY_POS", arrayPosition);
        bundle.putInt("EXTRA_ARRAY_LEN", arrayLength);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * resolveActivity returns null when no installed activity handles ACTION_VIEW for this URI, so
     * the banner is shown instead. It uses rootView's context, so it works only after
     * onCreateView.
     */
    private void openWebsite(View view) {
        Uri uri = Uri.parse(navigateUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(rootView.getContext().getPackageManager()) != null) {
            rootView.getContext().startActivity(intent);
        } else {
            ((BannerFragmentActivity)this.getActivity()).showFeedback("Page not found", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(com.obvevio.android.R.layout.fragment_credential_source_websites, container, false /* attachToRoot */);

        TextView urlText = rootView.findViewById(com.obvevio.android.R.id.url_text);
        urlText.setText(rootView.getContext().getString(com.obvevio.android.R.string.credential_source_website_open_text, prettyUrl));

        leftArrow = rootView.findViewById(com.obvevio.android.R.id.left_arrow);
        rightArrow = rootView.findViewById(com.obvevio.android.R.id.right_arrow);

        // Same arrow rule as the app page: hide the left arrow at position 0 and the right one at
        // the last position. Both are hidden for a one-item sequence or when either value is -1.
        if (arrayPos != -1 && arrayLen != -1) {
            if (arrayPos == 0) {
                leftArrow.setVisibility(View.INVISIBLE);
                if (arrayLen == arrayPos + 1) {
                    rightArrow.setVisibility(View.INVISIBLE);
                }
            } else if (arrayPos + 1 == arrayLen) {
                rightArrow.setVisibility(View.INVISIBLE);
            }
        } else {
            rightArrow.setVisibility(View.INVISIBLE);
            leftArrow.setVisibility(View.INVISIBLE);
        }

        rootView.setOnClickListener(this::openWebsite);

        return rootView;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            navigateUrl = args.getString("EXTRA_NAVIGATE_URL");
            prettyUrl = args.getString("EXTRA_PRETTY_URL");
            arrayPos = args.getInt("EXTRA_ARRAY_POS", -1);
            arrayLen = args.getInt("EXTRA_ARRAY_LEN", -1);
        }
    }
}
