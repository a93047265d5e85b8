package com.obvevio.android.utils.securestorage;

import android.content.Context;

import com.obvevio.android.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory list of SecureObjects backed by one file per object in getDirectoryName(). Every
 * file of that folder is loaded and decrypted when the store is made; add and remove write
 * through to the files.
 */
public abstract class ObjectStore<T extends SecureObject> {
    private static final String TAG = ObjectStore.class.getSimpleName();

    public interface Matcher<T> {
        boolean matches(T object);
    }

    private final List<T> objects = new ArrayList<>();
    private final LocalFileManager fileManager;

    /**
     * Loads straight into the list, not through add(): subclasses may override add, and their
     * own fields are not set yet while this runs.
     */
    @SuppressWarnings("unchecked")
    protected ObjectStore(Context context) {
        // Both managers are singletons, so all stores share one key and one files directory.
        fileManager = LocalFileManager.getInstance(context);
        KeystoreManager keystore = KeystoreManager.getInstance(context);
        for (SecureObject object : fileManager.loadObjects(getDirectoryName())) {
            try {
                // A file that fails to decrypt is logged and left out of the list; its file stays
                // on disk.
                object.decrypt(keystore);
                // The cast is unchecked, so the folder must hold only T objects.
                objects.add((T) object);
            } catch (IOException e) {
                Logger.errorWithThrowable(TAG, "Could not decrypt " + object.getFileName(), e);
            }
        }
    }

    /**
     * Called from the constructor before subclass fields are set, so implementations must not read
     * them.
     */
    protected abstract String getDirectoryName();

    public synchronized List<T> getAll() {
        // A copy: callers may keep it while the store changes, but the objects themselves are
        // shared.
        return new ArrayList<>(objects);
    }

    /**
     * A null matcher returns every object.
     */
    public synchronized List<T> getAll(Matcher<T> matcher) {
        List<T> result = new ArrayList<>();
        for (T object : objects) {
            if (matcher == null || matcher.matches(object)) {
                result.add(object);
            }
        }
        return result;
    }

    /**
     * Returns the first match in list order, or null when none; unlike getAll, a null matcher
     * throws here.
     */
    public synchronized T find(Matcher<T> matcher) {
        for (T object : objects) {
            if (matcher.matches(object)) {
                return object;
            }
        }
        return null;
    }

    public synchronized boolean hasMatch(Matcher<T> matcher) {
        return find(matcher) != null;
    }

    public synchronized int size() {
        return objects.size();
    }

    /**
     * Saves the object to its file, then keeps it in place of any object held for the same file.
     * Returns false when it cannot be saved.
     */
    public synchronized boolean add(T object) {
        try {
            // Saved before the list changes, so the list never holds an object whose save failed.
            fileManager.saveObject(object);
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "Could not save " + object.getFileName(), e);
            return false;
        }
        for (int i = 0; i < objects.size(); i++) {
            // File name is the identity here; a replaced object keeps its position.
            if (objects.get(i).getFileName().equals(object.getFileName())) {
                objects.set(i, object);
                return true;
            }
        }
        objects.add(object);
        return true;
    }

    /**
     * Returns false for null or an object the store does not hold; otherwise drops it and deletes
     * its file.
     */
    public synchronized boolean remove(T object) {
        // Matches by equals(), not by file name as add() does.
        if (object == null || !objects.remove(object)) {
            return false;
        }
        // The object is already out of the list, so a failed delete still returns true.
        if (!fileManager.deleteObject(object)) {
            Logger.warn(TAG, "Could not delete " + object.getFileName());
        }
        return true;
    }
}
