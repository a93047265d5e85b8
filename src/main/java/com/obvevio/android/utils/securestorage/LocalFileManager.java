package com.obvevio.android.utils.securestorage;

import android.content.Context;

import com.obvevio.android.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes SecureObjects by Java serialization, each in its own file under the app's files
 * directory. Names are relative to that directory, with or without a leading "/".
 */
public class LocalFileManager {
    private static final String TAG = LocalFileManager.class.getSimpleName();

    private static LocalFileManager instance;

    private final File filesDir;

    private LocalFileManager(Context context) {
        // Read once; every name resolves against this directory.
        filesDir = context.getFilesDir();
    }

    public static synchronized LocalFileManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalFileManager(context.getApplicationContext());
        }
        return instance;
    }

    private File resolve(String name) {
        // File(dir, name) keeps a name with a leading "/" under dir.
        return new File(filesDir, name);
    }

    public boolean exists(String name) {
        return resolve(name).exists();
    }

    public void saveObject(SecureObject object) throws IOException {
        File file = resolve(object.getFileName());
        File dir = file.getParentFile();
        // The exists check matters because mkdirs returns false for a folder that is already
        // there; names with subfolders get them created here.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // FileOutputStream truncates any earlier file, so a save replaces the object's previous
        // content.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        }
    }

    /**
     * Every object that can be read from the files directly inside directoryName, in file name
     * order. Files that cannot be read are logged and skipped.
     */
    public List<SecureObject> loadObjects(String directoryName) {
        List<SecureObject> objects = new ArrayList<>();
        // listFiles is null when the folder is missing or is not a folder, which yields an empty
        // list.
        File[] files = resolve(directoryName).listFiles();
        if (files == null) {
            return objects;
        }
        // Sorted by path string, so "10" comes before "9".
        Arrays.sort(files);
        for (File file : files) {
            // Subfolders are skipped, not read.
            if (!file.isFile()) {
                continue;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                objects.add((SecureObject) in.readObject());
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                Logger.errorWithThrowable(TAG, "Could not load " + file, e);
            }
        }
        return objects;
    }

    public boolean deleteObject(SecureObject object) {
        // False when the file was missing or could not be removed.
        return resolve(object.getFileName()).delete();
    }
}
