/*
 * Persists RemovedKey records as a lazily created singleton and finds them by exact serial number;
 * KeyStore fills it when it removes a key.
 */
package com.obvevio.android.keymanagement.keys;

import android.content.Context;

import com.obvevio.android.utils.securestorage.ObjectStore;

/**
 * Singleton store of keys that were removed from KeyStore, kept by serial number.
 */
public class RemovedKeyStore extends ObjectStore<RemovedKey> {

    private static RemovedKeyStore instance;

    private RemovedKeyStore(Context context) {
        super(context);
    }

    /**
     * Synchronized, so concurrent first calls create one instance; later Context arguments are
     * ignored.
     */
    public synchronized static RemovedKeyStore getInstance(Context context) {
        if (instance == null) {
            instance = new RemovedKeyStore(context);
        }
        return instance;
    }

    private static boolean matchesSerialNumber(String serialNumber, RemovedKey key) {
        // Exact string match, unlike KeyStore's suffix search.
        return key.getSerialNumber().equals(serialNumber);
    }

    public RemovedKey findBySerialNumber(String serialNumber) {
        return find((key) -> matchesSerialNumber(serialNumber, key));
    }

    @Override
    protected String getDirectoryName() {
        return "/everykey/removed_keys/";
    }
}
