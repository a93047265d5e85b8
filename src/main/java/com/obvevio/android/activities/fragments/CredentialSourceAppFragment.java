/*
 * Shows one installed app as a swipeable page: its label in the open text, its icon, and a tap
 * anywhere on the page that launches the app. newInstance packs the package name, label, position
 * and sequence length into a Bundle. The setArguments override copies them into fields, which
 * onCreateView reads to fill the views and to hide the arrows at either end of the sequence. A
 * failed launch is logged and reported through the host BannerFragmentActivity's banner.
 */
package com.obvevio.android.activities.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvevio.android.activities.base.BannerFragmentActivity;
import com.obvevio.android.keymanagement.apps.AppOrigin;
import com.obvevio.android.logging.Logger;

public class CredentialSourceAppFragment extends android.support.v4.app.Fragment {

    private static final String TAG = "CredentialSourceAppFragment";

    private String packageName;  // the package of the app to launch
    private String prettyName;   // the readable app name
    /**
     * -1, the default in setArguments, means no position is known, and then both arrows are
     * hidden.
     */
    private int arrayPos;  // the position in the order of other apps/sites
    private int arrayLen;  // the length of the order of apps/sites
    private View rootView;

    private ImageView leftArrow;
    private ImageView rightArrow;

    public static CredentialSourceAppFragment newInstance(AppOrigin appOrigin, int arrayPos, int arrayLen) {
        CredentialSourceAppFragment fragment = new CredentialSourceAppFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_PACKAGE", appOrigin.getPackageName());
        bundle.putSerializable("EXTRA_PRETTY_NAME", appOrigin.getLabel());
        bundle.putInt("EXTRA_ARRAY_POS", arrayPos);
        bundle.putInt("EXTRA_ARRAY_LEN", arrayLen);
        // The same bundle is fed straight to setArguments, so the fields are filled at construction and the
        // key names here must match those read in setArguments.
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Click handler for the whole page. A missing launch intent is turned into an exception so
     * that it takes the same catch path as any other failure: log, then show the banner. The
     * banner needs the host to be a BannerFragmentActivity, or the cast fails.
     */
    private void launchApp(View view) {
        Intent intent = null;
        try {
            PackageManager manager = this.getContext().getPackageManager();
            intent = manager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                throw new Exception("Package Manager could not find package: " + packageName);
            }

            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Could not launch application", e);
            ((BannerFragmentActivity)this.getActivity()).showFeedback("App not found", -1);
        }
    }

    /**
     * Builds the page; packageName and prettyName must already be set by setArguments, or the label and icon
     * lookup see null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view;
        // container only supplies layout params.
        rootView = inflater.inflate(com.obvevio.android.R.layout.fragment_credential_source_app, container, false /* attachToRoot */);

        TextView openText = rootView.findViewById(com.obvevio.android.R.id.text);

        Logger.debug(TAG, "packageName: " + packageName);
        Logger.debug(TAG, "pretty Name: " + prettyName);
        openText.setText(this.getString(com.obvevio.android.R.string.credential_source_app_open_text, prettyName));

        ImageView iconView = rootView.findViewById(com.obvevio.android.R.id.app_icon);
        try {
            // Throws NameNotFoundException when the package is not installed, and the icon view
            // then keeps whatever the layout gives it.
            Drawable icon = rootView.getContext().getPackageManager().getApplicationIcon(packageName);
            // Clears any color filter so the icon draws in its own colors.
            icon.clearColorFilter();
            iconView.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithThrowable(TAG, "Could not retrieve icon from package.", e);
        }


        rootView.setOnClickListener(this::launchApp);

        leftArrow = rootView.findViewById(com.obvevio.android.R.id.left_arrow);
        rightArrow = rootView.findViewById(com.obvevio.android.R.id.right_arrow);

        // Arrows mark neighbours in the sequence. Traces: pos 0, len 1 hides both; pos 0, len 3
        // hides only the left; pos 2, len 3 hides only the right; pos 1, len 3 shows both. If
        // either value is -1, both are hidden.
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

        return rootView;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            // Keys must match those written in newInstance; missing int keys fall back to -1.
            packageName = args.getString("EXTRA_PACKAGE");
            prettyName = args.getString("EXTRA_PRETTY_NAME");
            arrayPos = args.getInt("EXTRA_ARRAY_POS", -1);
            arrayLen = args.getInt("EXTRA_ARRAY_LEN", -1);
        }
    }
}
