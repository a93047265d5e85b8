package com.obvevio.android.services.autofill.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.autofill.Dataset;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvevio.android.R;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.services.autofill.AutofillCredUpdateJobIntentService;
import com.obvevio.android.services.autofill.MetaDataset;
import com.obvevio.android.activities.base.FeedbackBannerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.O)
public class AutofillAuthActivity extends FeedbackBannerActivity {
    private final static String logTag = AutofillAuthActivity.class.getSimpleName();
    private Dataset nullDataset;
    private String autofillPackageName;
    private Map<String, MetaDataset> credentialsById;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_autofill_auth;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(logTag, "onCreate()");
        Bundle extras = getIntent().getExtras();
        Logger.debug(logTag, extras.toString());

        loadCredentials();
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);

        Logger.debug(logTag, "onNewIntent()");
        // This logs the extras of the previous intent, since setIntent(i) has not yet run. It
        // throws if that intent carried no extras.
        Logger.debug(logTag, getIntent().getExtras().toString());

        setIntent(i);

        loadCredentials();
    }

    private void loadCredentials() {
        Intent i = getIntent();
        if(i.getBooleanExtra("EXTRA_SHOW_WARNING", false)){
            showBannerRes(R.string.autofill_auth_warning_feedback, 1);
        }

        // Returned as the authentication result when the user backs out without choosing a
        // credential.
        nullDataset = i.getParcelableExtra("EXTRA_NULL_DATASET");
        autofillPackageName = i.getStringExtra("EXTRA_AUTOFILL_PACKAGENAME");
        ArrayList<String> credIds = i.getExtras().getStringArrayList("EXTRA_KEYSET");
        Logger.debug(logTag, "credIds: "+credIds.size());
        // Rereads the same list through the Intent accessor. Both reads require EXTRA_KEYSET to be
        // present.
        credIds = i.getStringArrayListExtra("EXTRA_KEYSET");
        Logger.debug(logTag, "credIds: "+credIds.size());
        ArrayList<Dataset> datasets = new ArrayList<>();
        credentialsById = new HashMap<>();
        List<Vault> entries = new ArrayList<>();
        EntryStore entryStore = EntryStore.getInstance(this);
        for(String credId : credIds){
            // Per-credential extras are keyed by the credential id plus a fixed suffix, e.g.
            // "<uuid>EXTRA_DATASET".
            Dataset dataset = i.getParcelableExtra(credId+"EXTRA_DATASET");
            // A missing EXTRA_HAS_HASH flag counts as hashed.
            boolean hasHash = i.getBooleanExtra(credId+"EXTRA_HAS_HASH", true);
            MetaDataset metaDataset = new MetaDataset(credId, dataset, hasHash);
            // Credentials without a dataset are left out of both the map and the list, so every
            // listed entry has a map entry to look up on selection.
            if(dataset != null) {
                credentialsById.put(credId, metaDataset);
                // Credential ids must be UUID strings, otherwise UUID.fromString throws. An
                // unknown id is left out of the list.
                Vault e = entryStore.getEntry(UUID.fromString(credId));
                if(e == null) continue;
                entries.add(e);
                Logger.debug(logTag, e.getDisplayName()+":"+e.getData().getUsername());
            }else{
                Logger.debug(logTag, "credId: "+credId+" returned null dataset");
            }
        }

        CredentialAdapter adapter = new CredentialAdapter(this, entries);
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, nullDataset);
        setResult(Activity.RESULT_OK, i);

        super.onBackPressed();
    }

    private class CredentialAdapter extends ArrayAdapter<Vault>{
        CredentialAdapter(Context context, List<Vault> entries) {
            // The layout is passed to the adapter, but getView inflates it itself and binds the
            // user name field.
            super(context, R.layout.exported_autofill_list_item);
            addAll(entries);
        }

        private void onCredentialSelected(Vault e, View view){
            MetaDataset ds = credentialsById.get(e.getVaultId().toString());
            Intent i = new Intent();
            // The chosen dataset is handed back to the autofill framework as the authentication
            // result before the activity finishes.
            i.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, ds.getDataset());
            setResult(Activity.RESULT_OK, i);

            // Only unlocked datasets queue a background update that records the selection for the
            // requesting package.
            if(!ds.hasHash()) {
                Intent intent = new Intent("ACTION_AUTOFILL_CRED_SELECT");
                intent.putExtra("EXTRA_AUTOFILL_CRED_ID", e.getVaultId().toString());
                intent.putExtra("EXTRA_AUTOFILL_PACKAGENAME", autofillPackageName);
                intent.putExtra("EXTRA_AUTOFILL_CRED_NEEDS_HASH_UPDATE", true);
                AutofillCredUpdateJobIntentService.startUpdate(AutofillAuthActivity.this, intent);
            }

            finish();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Vault item = getItem(position);
            if(view == null){
                view = LayoutInflater.from(getContext()).inflate(R.layout.exported_autofill_list_item, parent, false);
            }

            TextView textView = view.findViewById(R.id.autofill_user_name);
            textView.setText(item.getData().getUsername());

            // The listener is rebound on every call because recycled rows are reused for different
            // positions.
            view.setOnClickListener((v)->onCredentialSelected(item, v));

            return view;
        }
    }
}
