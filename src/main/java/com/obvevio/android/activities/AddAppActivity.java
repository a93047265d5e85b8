package com.obvevio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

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
    private ArrayAdapter<AppEntry> adapter;

    /**
     * The two lists are filled in step, so index i of one matches index i of the other.
     */
    public static void start(Activity activity, ArrayList<AppOrigin> current) {
        ArrayList<String> packages = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (AppOrigin app : current) {
            packages.add(app.getPackageName());
            labels.add(app.getLabel());
        }

        Intent intent = new Intent(activity, AddAppActivity.class);
        intent.putStringArrayListExtra("EXTRA_APP_PACKAGES", packages);
        intent.putStringArrayListExtra("EXTRA_APP_PRETTY_NAMES", labels);
        // Request code 0; the caller tells this result apart by that code.
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_app);

        ArrayList<String> currentPackages = getIntent().getStringArrayListExtra("EXTRA_APP_PACKAGES");
        ArrayList<String> currentLabels = getIntent().getStringArrayListExtra("EXTRA_APP_PRETTY_NAMES");

        List<AppEntry> entries = new ArrayList<>();
        // Package names that are already in entries; add returns false for a repeat.
        Set<String> listed = new HashSet<>();
        PackageManager pm = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(launcherIntent, 0)) {
            // An app with several launcher activities is listed once.
            if (listed.add(info.activityInfo.packageName)) {
                entries.add(new AppEntry(info.activityInfo.packageName, info.loadLabel(pm).toString()));
            }
        }
        // Apps of the current selection that are not launchable here stay in the list, so Done
        // keeps them.
        for (int i = 0; i < currentPackages.size(); i++) {
            if (listed.add(currentPackages.get(i))) {
                // currentLabels must be at least as long as currentPackages. The label comes from
                // the passed list, not from the package manager.
                entries.add(new AppEntry(currentPackages.get(i), currentLabels.get(i)));
            }
        }
        // Sorted by label, ignoring case. The checked positions below are set after the sort, so
        // they match the adapter's order.
        Collections.sort(entries, (a, b) -> a.label.compareToIgnoreCase(b.label));

        // Each row is a CheckedTextView and the layout sets multiple choice, so the list shows the
        // checked state itself.
        adapter = new ArrayAdapter<>(this, R.layout.layout_add_app_item, entries);
        appList = findViewById(R.id.add_app_list);
        appList.setAdapter(adapter);

        // On recreation the list restores the user's own checks. Only the first start seeds them
        // from the current selection.
        if (savedInstanceState == null) {
            for (int i = 0; i < entries.size(); i++) {
                if (currentPackages.contains(entries.get(i).packageName)) {
                    appList.setItemChecked(i, true);
                }
            }
        }

        Button doneButton = findViewById(R.id.add_app_done_button);
        doneButton.setOnClickListener(view -> done());

        // Without setResult the picker returns RESULT_CANCELED.
        Button cancelButton = findViewById(R.id.add_app_cancel_button);
        cancelButton.setOnClickListener(view -> finish());
    }

    private void done() {
        ArrayList<String> packages = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // Positions follow the sorted adapter, so the result lists come back in label order rather
        // than in the input order.
        SparseBooleanArray checked = appList.getCheckedItemPositions();
        for (int i = 0; i < adapter.getCount(); i++) {
            // get returns false for any position that was never checked.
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

        AppEntry(String packageName, String label) {
            this.packageName = packageName;
            this.label = label;
        }

        /**
         * The text the adapter shows in the row.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
