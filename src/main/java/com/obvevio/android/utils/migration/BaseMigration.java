/*
 * Base for one-time migrations: a subclass supplies the precondition check and the migration work,
 * while this class keeps a success marker in the default shared preferences under the migration's
 * number. needsMigration reports false once that entry is non-zero. doMigrate wraps the caller's
 * callback so the marker is written before the caller hears of a success.
 */
package com.obvevio.android.utils.migration;

import android.content.Context;
import android.preference.PreferenceManager;

public abstract class BaseMigration {

    /**
     * Used as a decimal string for the marker's preference name, so each subclass needs its own
     * value to keep the markers apart.
     */
    private final long mMigrationUUID;
    protected Context ctx;

    protected BaseMigration(Context context, long migrationUUID) {
        mMigrationUUID = migrationUUID;
        ctx = context.getApplicationContext();
    }

    protected abstract boolean checkSpecificConditions(Context context);

    protected void doMigrate(final BaseMigration.MigrationCallback callback) {
        doSpecificMigration(new BaseMigration.MigrationCallback() {
            @Override
            public void onMigrationComplete(boolean success) {
                if (success) {
                    PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                            .putInt(Long.toString(mMigrationUUID), 2001000018).apply();
                }
                callback.onMigrationComplete(success);
            }
        });
    }

    protected abstract void doSpecificMigration(BaseMigration.MigrationCallback callback);

    public boolean needsMigration(Context context) {
        // A migration whose success marker is stored is not needed again.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(Long.toString(mMigrationUUID), 0) == 0
                && checkSpecificConditions(context);
    }

    public interface MigrationCallback {
        void onMigrationComplete(boolean success);
    }

}
