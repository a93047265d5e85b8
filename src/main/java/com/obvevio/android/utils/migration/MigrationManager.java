/*
 * Process-wide holder for the two migrations. The storage migration is created up front and run on
 * demand, while the credential migration exists only after prepareMigration supplies a user and a
 * key. Both run paths call doSpecificMigration directly, and the storage path decides from
 * checkSpecificConditions alone.
 */
package com.obvevio.android.utils.migration;

import android.content.Context;

import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class MigrationManager {
    private static final String TAG = MigrationManager.class.getSimpleName();

    private static MigrationManager instance;
    private Context appContext;
    private List<Object> pendingMigrations;
    private CredentialMigration migration;
    private StorageMigration storageMigration;

    /**
     * Synchronized so that concurrent first calls create a single instance; the context passed on
     * later calls is ignored.
     */
    public synchronized static MigrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new MigrationManager(context);
        }
        return instance;
    }

    /**
     * Logs the storage result and forwards it unchanged.
     */
    private static void notifyResult(BaseMigration.MigrationCallback callback, boolean success) {
        if (success) {
            Logger.debug(TAG, "storage migration was good");
        } else {
            Logger.debug(TAG, "storage migration was bad");
        }
        callback.onMigrationComplete(success);
    }

    private MigrationManager(Context context) {
        appContext = context.getApplicationContext();
        migration = null;
        // Receives the raw context, and the base constructor keeps only its application context.
        storageMigration = new StorageMigration(context);
        pendingMigrations = new ArrayList<>();
    }

    public void prepareMigration(User user, Key key) {
        // Replaces any earlier prepared migration, so the last user and key given are the ones
        // used.
        migration = new CredentialMigration(appContext, user, key);
    }

    public void performMigration(BaseMigration.MigrationCallback callback) {
        // Without a prior prepareMigration there is nothing to do, so success is reported at once.
        if (migration == null) {
            Logger.debug(TAG, "No migrations to perform exiting successfully...");
            callback.onMigrationComplete(true);
            return;
        }
        migration.doSpecificMigration(callback);
    }

    /**
     * Runs only while the INSTALLATION file exists. The callback fires once, after the last stored
     * key response.
     */
    public void runStorageMigration(final BaseMigration.MigrationCallback callback) {
        if (storageMigration.checkSpecificConditions(appContext)) {
            Logger.debug(TAG, "needs storage migration");
            storageMigration.doSpecificMigration(new BaseMigration.MigrationCallback() {
                @Override
                public void onMigrationComplete(boolean success) {
                    notifyResult(callback, success);
                }
            });
        } else {
            Logger.debug(TAG, "NO needs storage migration");
            callback.onMigrationComplete(true);
        }
    }
}
