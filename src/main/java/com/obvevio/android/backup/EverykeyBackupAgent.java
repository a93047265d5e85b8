package com.obvevio.android.backup;

import android.app.backup.BackupAgentHelper;

/**
 * The backup agent for this app.
 */
public class EverykeyBackupAgent extends BackupAgentHelper {

    /**
     * Registers no backup helpers, so this agent has nothing to back up.
     */
    @Override
    public void onCreate() {
    }
}
