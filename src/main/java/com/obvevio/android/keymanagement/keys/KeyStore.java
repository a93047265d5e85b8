/*
 * Singleton ObjectStore of Key objects under one directory, with lookups by owner, hardware
 * address, serial number, serial suffix and enabled flag. add refuses a key whose serial is
 * already stored, and a successful remove passes a RemovedKey to RemovedKeyStore.
 */
package com.obvevio.android.keymanagement.keys;

import android.content.Context;

import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.utils.securestorage.ObjectStore;

import java.util.List;

public class KeyStore extends ObjectStore<Key> {

    private RemovedKeyStore removedKeys;
    private static KeyStore instance;

    private KeyStore(Context context) {
        super(context);
        this.removedKeys = RemovedKeyStore.getInstance(context);
    }

    /**
     * Synchronized lazy creation; the Context from the first call is the one kept, and later ones
     * are ignored.
     */
    public synchronized static KeyStore getInstance(Context context) {
        if (instance == null) {
            instance = new KeyStore(context);
        }
        return instance;
    }

    private static boolean matchesOwner(User user, Key key) {
        return key.getOwner().getId().equals(user.getId());
    }

    private static boolean matchesHardwareAddress(String hardwareAddress, Key key) {
        return hardwareAddress.equals(key.getHardwareAddress());
    }

    private static boolean matchesSerialSuffix(String serialSuffix, Key key) {
        // Colons are stripped before the test: serial 12:34:56 matches suffix 3456 but not 34:56.
        return key.getSerialNumber().replace(":","").endsWith(serialSuffix);
    }

    private static boolean matchesSerialNumber(String serialNumber, Key key) {
        return key.getSerialNumber().equals(serialNumber);
    }

    @Override
    protected String getDirectoryName() {
        return "everykey/keys/";
    }

    public List<Key> findByOwner(User user) {
        return getAll((key) -> matchesOwner(user, key));
    }

    public Key findByHardwareAddress(String hardwareAddress) {
        return find((key) -> matchesHardwareAddress(hardwareAddress, key));
    }

    public Key findBySerialNumber(String serialNumber) {
        return find((key) -> matchesSerialNumber(serialNumber, key));
    }

    public Key findBySerialSuffix(String serialSuffix) {
        return find((key) -> matchesSerialSuffix(serialSuffix, key));
    }

    public List<Key> findEnabled() {
        return getAll(Key::isEnabled);
    }

    @Override
    public boolean add(Key newKey) {
        // Before adding a new key, check if we already have the key by matching by serial number
        Key key = findBySerialNumber(newKey.getSerialNumber());
        // Only a null result, meaning no stored key has this serial, lets the key through; a
        // duplicate returns false and leaves the store unchanged.
        if (key == null) {
            return super.add(newKey);
        }
        return false;
    }

    @Override
    public boolean remove(Key key) {
        boolean removed = super.remove(key);
        // The RemovedKey is made only when the base store reports a removal, so removing an absent
        // key records nothing.
        if (removed) {
            RemovedKey removedKey = key.toRemovedKey();
            this.removedKeys.add(removedKey);
        }
        return removed;
    }
}
