package com.obvevio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.keymanagement.apps.AppOrigin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the launchable apps with multiple choice, the current ones checked. Done returns
 * RESULT_OK with the parallel String lists EXTRA_APP_PACKAGES and EXTRA_APP_PRETTY_NAMES.
 */
public class AddAppActivity extends Activity {

    private ListView appList;
    private AppAdapter adapter;

    public static void start(Activity activity, ArrayList<AppOrigin> current) {
        ArrayList<String> packages = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        if (current != null) {
            for (AppOrigin app : current) {
                packages.add(app.getPackageName());
                labels.add(app.getLabel());
            }
        }

        Intent intent = new Intent(activity, AddAppActivity.class);
        intent.putStringArrayListExtra("EXTRA_APP_PACKAGES", packages);
        intent.putStringArrayListExtra("EXTRA_APP_PRETTY_NAMES", labels);
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_app);

        ArrayList<String> currentPackages = getIntent().getStringArrayListExtra("EXTRA_APP_PACKAGES");
        ArrayList<String> currentLabels = getIntent().getStringArrayListExtra("EXTRA_APP_PRETTY_NAMES");

        List<AppEntry> entries = loadLaunchableApps();

        // Apps of the current selection that are not launchable here stay in the list, so Done
        // keeps them.
        Set<String> listed = new HashSet<>();
        for (AppEntry entry : entries) {
            listed.add(entry.packageName);
        }
        if (currentPackages != null) {
            for (int i = 0; i < currentPackages.size(); i++) {
                String packageName = currentPackages.get(i);
                if (listed.add(packageName)) {
                    String label = currentLabels != null && i < currentLabels.size() ? currentLabels.get(i) : null;
                    entries.add(new AppEntry(packageName, label != null ? label : packageName, null));
                }
            }
        }
        Collections.sort(entries, (a, b) -> a.label.compareToIgnoreCase(b.label));

        adapter = new AppAdapter(entries);
        appList = (ListView) findViewById(R.id.add_app_list);
        appList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        appList.setAdapter(adapter);

        if (savedInstanceState == null && currentPackages != null) {
            for (int i = 0; i < entries.size(); i++) {
                if (currentPackages.contains(entries.get(i).packageName)) {
                    appList.setItemChecked(i, true);
                }
            }
        }

        Button doneButton = (Button) findViewById(R.id.add_app_done_button);
        doneButton.setOnClickListener(view -> done());

        Button cancelButton = (Button) findViewById(R.id.add_app_cancel_button);
        cancelButton.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private List<AppEntry> loadLaunchableApps() {
        PackageManager pm = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<AppEntry> entries = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcherIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            // An app with several launcher activities is listed once.
            if (seen.add(packageName)) {
                CharSequence label = info.loadLabel(pm);
                entries.add(new AppEntry(packageName, label != null ? label.toString() : packageName, info));
            }
        }
        return entries;
    }

    private void done() {
        ArrayList<String> packages = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        SparseBooleanArray checked = appList.getCheckedItemPositions();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (checked.get(i)) {
                AppEntry entry = adapter.getItem(i);
                packages.add(entry.packageName);
                labels.add(entry.label);
            }
        }

        Intent result = new Intent();
        result.putStringArrayListExtra("EXTRA_APP_PACKAGES", packages);
        result.putStringArrayListExtra("EXTRA_APP_PRETTY_NAMES", labels);
        setResult(RESULT_OK, result);
        finish();
    }

    private static final class AppEntry {
        final String packageName;
        final String label;
        final ResolveInfo info;
        Drawable icon;

        AppEntry(String packageName, String label, ResolveInfo info) {
            this.packageName = packageName;
            this.label = label;
            this.info = info;
        }
    }

    /**
     * Each row is a CheckedTextView, so the list shows the checked state itself; the icon is its
     * left drawable, loaded when the row is first shown.
     */
    private final class AppAdapter extends ArrayAdapter<AppEntry> {
        private final int iconSize;

        AppAdapter(List<AppEntry> entries) {
            super(AddAppActivity.this, 0, entries);
            iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                    getResources().getDisplayMetrics());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.layout_add_app_item, parent, false));

            AppEntry entry = getItem(position);
            if (entry.icon == null) {
                PackageManager pm = getPackageManager();
                entry.icon = entry.info != null ? entry.info.loadIcon(pm) : pm.getDefaultActivityIcon();
            }
            entry.icon.setBounds(0, 0, iconSize, iconSize);
            row.setCompoundDrawables(entry.icon, null, null, null);
            row.setText(entry.label);
            return row;
        }
    }
}
