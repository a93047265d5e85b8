/*
 * Minimal record of a removed key: its serial, hardware address and AES key, the key held through
 * SecureData and decrypted again with decrypt after loading.
 */
package com.obvevio.android.keymanagement.keys;

import com.obvevio.android.utils.securestorage.KeystoreManager;
import com.obvevio.android.utils.securestorage.SecureData;
import com.obvevio.android.utils.securestorage.SecureObject;

import java.io.IOException;

public class RemovedKey implements KeyIdentity, SecureObject {
    private String serialNumber;
    private String hardwareAddress;
    private SecureData<byte[]> aesKey;

    /**
     * Package-private, so made from within this package, as by Key.toRemovedKey.
     */
    RemovedKey(KeystoreManager keystore, String serialNumber, String hardwareAddress, byte[] aesKey) {
        this.serialNumber = serialNumber;
        this.hardwareAddress = hardwareAddress;
        this.aesKey = new SecureData<>(keystore, aesKey);
    }

    @Override
    public void decrypt(KeystoreManager keystore) throws IOException {
        this.aesKey.decrypt(keystore);
    }

    public byte[] getAesKey() {
        return aesKey.value();
    }

    @Override
    public String getHardwareAddress() {
        return hardwareAddress;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getFileName() {
        // One file per serial number in the removed-keys directory.
        return "/everykey/removed_keys/" + serialNumber;
    }


}
