/*
 * Home screen that pages through the stored keys, one page per key plus a trailing empty page,
 * with a row of indicators under the pager. onCreate inflates the pager into the base layout's
 * display area and shows a licence dialog while the eulaFlag preference is unset. When the adapter
 * has only the trailing page, meaning no keys are stored, onCreate opens login. onResume removes a
 * key named in the launching intent and makes the adapter rebuild every page. Back opens the home
 * screen instead of closing this activity.
 */
package com.obvevio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvevio.android.R;
import com.obvevio.android.activities.base.DashboardBottomActivity;
import com.obvevio.android.activities.fragments.EmptyHomepageFragment;
import com.obvevio.android.activities.fragments.KeyHomepageFragment;
import com.obvevio.android.keymanagement.keys.KeyStore;

public class KeyManagerActivity extends DashboardBottomActivity {

    protected LinearLayout indicatorLayout;
    private ViewPager viewPager;

    private KeyPagerAdapter pagerAdapter;
    private static final String TAG = KeyManagerActivity.class.getSimpleName();

    /**
     * Rebuilds the whole row on each page change: one dot per key with the current one filled,
     * then, if any key exists, an add-key icon that turns bold on the trailing page. 20 dp dots
     * and 10 dp margins are converted to pixels with rounding; at density 2.0 a dot is (int) 40.5
     * = 40 px with a 20 px left margin.
     */
    private void updateIndicators(final int position, final KeyStore keyStore) {
        indicatorLayout.removeAllViews();
        final float scale = getResources().getDisplayMetrics().density;
        final int dotSizePixels = (int) (scale * 20 + 0.5f);
        final int marginLeftPixels = (int) (scale * 10 + 0.5f);
        for (int i = 0; i < keyStore.size(); i++) {
            final ImageView imageView = new ImageView(this);
            imageView.setImageResource(i == position ? R.drawable.dot_filled : R.drawable.dot_empty);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSizePixels, dotSizePixels);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.leftMargin = marginLeftPixels;
            imageView.setLayoutParams(params);
            indicatorLayout.addView(imageView);
        }
        // With no keys only the empty page exists, so no indicator is drawn.
        if (keyStore.size() >= 1) {
            final ImageView imageView = new ImageView(this);
            imageView.setImageResource(position < keyStore.size() ? R.drawable.add_key_unbold : R.drawable.add_key_bold);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSizePixels, dotSizePixels);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.leftMargin = marginLeftPixels;
            imageView.setLayoutParams(params);
            indicatorLayout.addView(imageView);
        }
    }

    @Override
    public void onBackPressed() {
        // Opening the home screen in a new task sends the app to the background without finishing
        // this activity.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout displayArea = this.findViewById(R.id.display_area);

        final LayoutInflater inflater = LayoutInflater.from(this);
        displayArea.addView(inflater.inflate(R.layout.fragment_key_pager, null));

        indicatorLayout = findViewById(R.id.bubble_indexer);

        viewPager = displayArea.findViewById(R.id.viewpager);

        final KeyStore keyStore = KeyStore.getInstance(this);
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("eulaFlag", false)) {
            EulaDialog.create(this, getString(R.string.eula_text), getString(R.string.eula_title),
                    new Runnable() {
                        @Override
                        public void run() {
                            // Calling onResume again after the dialog reapplies any pending key
                            // removal.
                            onResume();
                        }
                    }, "eulaFlag").show();
        }

        pagerAdapter = new KeyPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // The page listener fires only on later changes, so the first indicators are drawn here
        // for page 0.
        updateIndicators(0, keyStore);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                updateIndicators(position, keyStore);
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        // This screen's own bottom-bar button is made inert.
        keyManagerButton.setClickable(false);

        // getCount is the key count plus one, so 1 means no keys; the intent's extras go along
        // with KEY_MANAGER_REGISTER set.
        if (pagerAdapter.getCount() == 1) {
            final Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtras(this.getIntent());
            intent.putExtra("KEY_MANAGER_REGISTER", true);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final KeyStore keyStore = KeyStore.getInstance(this);
        // The extra is not cleared here, so every onResume with this intent runs the lookup and
        // removal again.
        if (getIntent().hasExtra("EXTRA_EVERYKEY_TO_REMOVE")) {
            keyStore.remove(keyStore.findBySerialNumber(getIntent().getStringExtra("EXTRA_EVERYKEY_TO_REMOVE")));
            if (pagerAdapter != null) {
                // Together with getItemPosition returning POSITION_NONE, this recreates every page
                // from the updated store.
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Positions below the key count get a KeyHomepageFragment holding that key's serial number;
     * the last position gets an EmptyHomepageFragment.
     */
    private class KeyPagerAdapter extends FragmentStatePagerAdapter {

        private KeyStore keyStore;

        public KeyPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            keyStore = KeyStore.getInstance(context);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged rebuild all of them, so a
            // removed key's page disappears.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position >= keyStore.size()) {
                fragment = new EmptyHomepageFragment();
            } else {
                fragment = KeyHomepageFragment.newInstance();
                Bundle bundle = new Bundle();
                // Page order follows the list from getAll(null).
                bundle.putString("EXTRA_EVERYKEY_SERIAL_NUMBER",keyStore.getAll(null).get(position).getSerialNumber());
                fragment.setArguments(bundle);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // With two keys the count is 3: pages 0 and 1 show keys and page 2 is the empty page.
            if(keyStore != null)
                return keyStore.size() + 1;
            else return 0;
        }
    }

}
