/*
 * Keeps a JSON map from package name to HashEntry (package name, display label and certificate
 * hash), persisted as hash_db.js in the app's files directory. The singleton loads the file once
 * at construction. scanInstalledPackages adds an entry for each package installed by
 * com.android.vending that has none yet, and store rewrites the whole file after each change.
 * getEntry and getEntries map stored JSON back to HashEntry and turn any failure into
 * HashNotFoundException. A missing or unreadable file starts the database empty.
 */
package com.obvevio.android.utils.hash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.common.io.Files;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.utils.json.JsonMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HashDatabase {
    private static final String TAG = HashDatabase.class.getSimpleName();

    private static HashDatabase instance;
    private Context context;

    /**
     * In-memory copy of the database, written back to the file in full by store.
     */
    private JSONObject hashes;

    private HashDatabase(Context context) {
        this.context = context.getApplicationContext();

        File dbFile = new File(this.context.getFilesDir(), "hash_db.js");
        if (dbFile.exists()) {
            hashes = loadFromFile();
        } else {
            hashes = new JSONObject();
        }
    }

    public static HashDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new HashDatabase(context);
        }

        return instance;
    }

    /**
     * Lines are joined without separators, which leaves standard JSON intact because a raw line
     * break can only be whitespace between tokens. Any read or parse failure returns an empty
     * object, so the next store overwrites a corrupted file.
     */
    private JSONObject loadFromFile() {
        try {
            File dbFile = new File(context.getFilesDir(), "hash_db.js");
            BufferedReader br = new BufferedReader(new FileReader(dbFile));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            String dbString = sb.toString();
            br.close();
            return new JSONObject(dbString);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.debug(TAG, "hash db is corrupted...");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Overwrites the file with the full map in UTF-8; a write error is only printed, leaving
     * memory and disk out of step.
     */
    private void saveToFile() {
        try {
            File dbFile = new File(context.getFilesDir(), "hash_db.js");
            Files.write(hashes.toString(), dbFile, Charset.forName("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing package name, a value that is not an object and a mapping error are all reported
     * the same way.
     */
    public HashEntry getEntry(String packageName) throws HashNotFoundException {
        try {
            return JsonMapper.fromJson(hashes.getJSONObject(packageName), HashEntry.class);
        } catch (Exception e) {
            throw new HashNotFoundException();
        }
    }

    /**
     * Only packages whose installer is com.android.vending and that have no entry yet are hashed
     * and stored. Existing entries are never refreshed, so a package keeps its first recorded
     * hash. Every other package is just logged.
     */
    public void scanInstalledPackages() {
        PackageManager packageManager = context.getPackageManager();
        packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        List<PackageInfo> installedPackages=null;
        // Above P the query also requests signing certificates. From N through P it adds
        // MATCH_UNINSTALLED_PACKAGES, which includes apps removed with their data kept, and on M
        // and below no flags are passed. CertificateHasher fetches signatures on its own either
        // way.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
            installedPackages = packageManager.getInstalledPackages(PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.MATCH_UNINSTALLED_PACKAGES);
        } else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            installedPackages = packageManager.getInstalledPackages(0);
        } else {
            installedPackages = packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES);
        }
        for (PackageInfo packageInfo : installedPackages) {

            String installerPackageName = packageManager.getInstallerPackageName(packageInfo.packageName);
            Logger.debug(TAG, "package: " + packageInfo.packageName + " installed by: " + installerPackageName);

            boolean contains = true;
            try {
                // JSONObject.get throws JSONException for a missing key, which is how absence is
                // detected here.
                hashes.get(packageInfo.packageName);
            } catch (JSONException e) {
                contains = false;
            }

            if ("com.android.vending".equals(installerPackageName) && !contains) {
                Logger.debug(TAG, "new package installed from play store: " + packageInfo.packageName);
                HashEntry entry;
                try {
                    // A hashing failure, such as a package that cannot be found, skips only this
                    // package and the scan continues.
                    entry = new HashEntry(
                            packageInfo.packageName,
                            packageManager.getApplicationLabel(packageInfo.applicationInfo).toString(),
                            CertificateHasher.computeCertHash(context, packageInfo.packageName));
                    store(entry);
                } catch (Exception e) {
                    Logger.debug(TAG, "unable to hash cert for package: " + packageInfo.packageName);
                    e.printStackTrace();
                }
            } else {
                String message = "com.android.vending".equals(installerPackageName) ? "already have a hash for package: " : "new package installed from untrusted source: ";
                Logger.debug(TAG, message + packageInfo.packageName);
            }


        }
    }

    /**
     * Replaces any entry already stored under the same package name, then rewrites the file; a
     * mapping error leaves the database unchanged.
     */
    public void store(HashEntry hashEntry) {
        try {
            JSONObject jsonEntry = JsonMapper.toJson(hashEntry);
            hashes.put(hashEntry.getPackageName(), jsonEntry);
            saveToFile();
            Logger.debug(TAG, "stored package: " + hashEntry.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts either an array of entries or a single entry object under the name and always
     * returns a list; an empty array gives an empty list.
     */
    public List<HashEntry> getEntries(String packageName) throws HashNotFoundException {
        try {
            JSONArray hashArray = hashes.optJSONArray(packageName);
            if (hashArray == null) {
                // store keeps a single entry object under each package name
                hashArray = new JSONArray().put(hashes.getJSONObject(packageName));
            }
            List<HashEntry> hashEntryList = new ArrayList<>();
            for (int i = 0; i < hashArray.length(); i++) {
                JSONObject hashEntry = hashArray.getJSONObject(i);
                hashEntryList.add(JsonMapper.fromJson(hashEntry, HashEntry.class));
            }

            return hashEntryList;
        } catch (Exception e) {
            throw new HashNotFoundException();
        }
    }
}
