package com.obvevio.android.services;

import android.content.Context;
import android.content.Intent;

import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.utils.securestorage.LocalFileManager;
import com.obvevio.android.utils.securestorage.ObjectStore;
import com.obvevio.android.utils.securestorage.SecureObject;

import java.io.IOException;

/**
 * Writes an in-memory object from KeyStore or UserStore back to disk, found by its file name.
 */
public class StorageSynchronizingService {
    private static final String LOG_TAG = StorageSynchronizingService.class.getSimpleName();

    /**
     * Ignores requests missing either extra, or with a type other than Key or User, logging a
     * warning.
     */
    protected static void syncFromIntent(Context context, Intent intent) {
        // check for valid intent to process
        if (intent == null ||
                !intent.hasExtra("SYNC_OBJECT_PATH") ||
                !intent.hasExtra("SYNC_OBJECT_TYPE")) {
            Logger.warn(LOG_TAG, "Invalid storage update request.");
            return;
        }

        // setup search criteria
        String fileName = intent.getStringExtra("SYNC_OBJECT_PATH");
        // The Class object travels as a Serializable extra, so requestSync must put the object's
        // runtime class.
        Class objectClass = (Class)intent.getSerializableExtra("SYNC_OBJECT_TYPE");

        ObjectStore store = null;
        // Uses equals, so subclasses of Key or User are rejected.
        if (objectClass.equals(Key.class)) {
            Logger.debug(LOG_TAG, "updating everykey info.");
            store = KeyStore.getInstance(context);
        } else if (objectClass.equals(User.class)){
            Logger.debug(LOG_TAG, "updating user info.");
            store = UserStore.getInstance(context);
        } else {
            Logger.warn(LOG_TAG, "Invalid type to update: " + objectClass.getSimpleName());
            return;
        }

        // search ObjectStore using matcher
        SecureObject objectToUpdate = store.find((ObjectStore.Matcher<SecureObject>)
                (SecureObject object) -> matchesPath(fileName, object));

        // A null result means no stored object has that file name; nothing is written.
        if (objectToUpdate != null) {
            LocalFileManager fileManager = LocalFileManager.getInstance(context);

            // write the updated result to file system
            try {
                fileManager.saveObject(objectToUpdate);
            } catch (IOException ex) {
                Logger.errorWithThrowable(LOG_TAG, "Failed to save object at " + fileName, ex);
            }
        } else {
            Logger.warn(LOG_TAG, "Could not find object to update " + fileName);
        }
    }

    /**
     * Builds an intent only to carry the fields, then runs the sync right away on the calling
     * thread.
     */
    public static void requestSync(Context context, SecureObject updatedObject) {
        Intent intent = new Intent(context, StorageSynchronizingService.class);
        intent.putExtra("SYNC_OBJECT_PATH", updatedObject.getFileName());
        intent.putExtra("SYNC_OBJECT_TYPE", updatedObject.getClass());
        StorageSynchronizingService.syncFromIntent(context.getApplicationContext(), intent);
    }

    /**
     * A matcher to find an instance of {@link SecureObject} with a specific file name
     *
     * @return true if the object is the one holding the objectPath, otherwise false
     */
    private static boolean matchesPath(String objectPath, SecureObject object) {
        // Throws NullPointerException if a stored object has no file name.
        return object.getFileName().equals(objectPath);
    }
}
