/*
 * Runs as background JobIntentService work that attaches the Android app behind an autofill to a
 * stored vault credential. onHandleWork reads the credential id, package name and hash-update flag
 * from the intent extras, then loads the entry and its owner. Only when the flag is set and the
 * entry, package and owner are all present does saveCredential run. saveCredential rebuilds the
 * entry with an app usage carrying the app's label and, if it can be computed, its certificate
 * hash, then writes it back through EntryStore.
 */
package com.obvevio.android.services.autofill;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.JobIntentService;

import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.keymanagement.entry.EntryStore;
import com.obvevio.android.keymanagement.vault.Vault;
import com.obvevio.android.keymanagement.vault.model.ApkSignature;
import com.obvevio.android.keymanagement.vault.model.AppUsage;
import com.obvevio.android.keymanagement.vault.model.Credential;
import com.obvevio.android.keymanagement.vault.model.Usage;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.utils.hash.CertificateHasher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AutofillCredUpdateJobIntentService extends JobIntentService {

    private static final String TAG = AutofillCredUpdateJobIntentService.class.getSimpleName();

    public static void startUpdate(Context context, Intent intent) {
        // Every enqueue uses the same job id, as JobIntentService requires for one service class.
        enqueueWork(context, AutofillCredUpdateJobIntentService.class, 7847, intent);

    }

    /**
     * Copies the vault entry and its credential into builders so the stored object is replaced by
     * a rebuilt one. If the credential fails validation, nothing is written.
     */
    private void saveCredential(Vault previousCred, User user, String packageName) {
        Vault.VaultBuilder vaultBuilder = new Vault.VaultBuilder();
        vaultBuilder.copyFrom(previousCred);
        Credential.Builder credBuilder = new Credential.Builder();
        credBuilder.copyFrom(previousCred.getData());

        String signature = null;
        // Any failure while hashing leaves signature null. A new usage is then created without a
        // signature, and an existing usage keeps the signature it already had.
        try {
            signature = CertificateHasher.computeCertHash(this, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppUsage appUsage = (AppUsage) previousCred.getItem("credAndroid");

        // Recorded before appUsage is replaced below, so it tells whether the entry had an app
        // usage on arrival.
        boolean isNew = appUsage == null;


        String niceName;
        try {
            // If the package is not installed, the package name itself becomes the shown name.
            niceName = AutofillSearch.getAppLabel(this, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(TAG, "unable to find pretty name for: " + packageName);
            niceName = packageName;
        }

        if(appUsage == null) {
            if(signature != null) {
                appUsage = new AppUsage(packageName, niceName, new ApkSignature(signature));
            } else {
                appUsage = new AppUsage(packageName, niceName);
            }
        } else {
            // For an existing usage, the object returned by getItem is changed in place and is not
            // added to the list again.
            if(signature != null) {
                appUsage.setSignature(new ApkSignature(signature));
            }
            appUsage.setPrettyName(niceName);
        }

        List<Usage> usages = new ArrayList<>();
        // A new app usage goes first so that AutofillSearch.pickAppUsageFirst finds it ahead of any
        // URL credential.
        if(isNew) usages.add(appUsage);
        // The usages end up as the new app usage (if any) followed by all existing items. For
        // example, an entry holding only a URL credential ends up as [app usage, URL credential].
        usages.addAll(previousCred.getItems());

        credBuilder.setUsages(usages.toArray(new Usage[usages.size()]));

        // A credential that fails validation ends the update here, and the entry in the store
        // stays as it was.
        if(credBuilder.isValid()) {
            vaultBuilder.setData(credBuilder.build());
        } else {
            Logger.debug(TAG, "invalid cred: " + credBuilder.getError());
            return;
        }


        if(!vaultBuilder.isValid()) {
            Logger.debug(TAG, "invalid vault entry: " + vaultBuilder.isValid());
        }

        Vault updatedCred = vaultBuilder.build();

        // The rebuilt entry is written under the owner found in onHandleWork.
        EntryStore.getInstance(this).updateEntry(updatedCred, user);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        EntryStore entryStore = EntryStore.getInstance(this);
        UserStore userStore = UserStore.getInstance(this);

        Logger.debug(TAG, "" + intent.getStringExtra("EXTRA_AUTOFILL_CRED_ID"));
        Logger.debug(TAG, "" + intent.getStringExtra("EXTRA_AUTOFILL_PACKAGENAME"));
        Logger.debug(TAG, intent.getBooleanExtra("EXTRA_AUTOFILL_CRED_NEEDS_HASH_UPDATE", false) + "");

        // The three extras are read again after logging, and the update uses these copies.
        String credId = intent.getStringExtra("EXTRA_AUTOFILL_CRED_ID");
        String packageName = intent.getStringExtra("EXTRA_AUTOFILL_PACKAGENAME");
        boolean needsHashUpdate = intent.getBooleanExtra("EXTRA_AUTOFILL_CRED_NEEDS_HASH_UPDATE", false);
        // UUID.fromString throws on a null or malformed id, so a missing credential id ends the
        // work with an exception.
        Vault vault = entryStore.getEntry(UUID.fromString(credId));
        User user = null;

        if (vault != null) {
            user = userStore.findByIdString(vault.getOwnerId());
        }

        // All four conditions must hold, and otherwise the work does nothing.
        if (needsHashUpdate && vault != null && packageName != null && user != null) {

            saveCredential(vault, user, packageName);

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.verbose(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand");
        // Each start command also enqueues the same intent as work before handing over to
        // JobIntentService.
        startUpdate(this, intent);
        return super.onStartCommand(intent, flags, startId);
    }
}
