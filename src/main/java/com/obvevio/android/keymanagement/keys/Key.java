/*
 * Models one paired hardware key: address, name, serial number, firmware version, battery level,
 * status and owner, with its AES key and date/time offset wrapped in SecureData under a
 * KeystoreManager. Instances are made only through KeyBuilder, whose validate checks every
 * required field before the private constructor runs. The persisted setters compare with the
 * current value and ask StorageSynchronizingService to sync only on a real change, while the
 * transient enabled and dirty flags change without a sync. After the object is loaded, decrypt
 * restores the keystore reference and decrypts both secret fields.
 */
package com.obvevio.android.keymanagement.keys;

import com.obvevio.android.EverykeyApplication;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.services.StorageSynchronizingService;
import com.obvevio.android.utils.securestorage.KeystoreManager;
import com.obvevio.android.utils.securestorage.SecureData;
import com.obvevio.android.utils.securestorage.SecureObject;

import java.io.IOException;
import java.util.Arrays;

public class Key implements KeyIdentity, SecureObject {
    private static final String TAG = "Key";

    private String hardwareAddress;
    private String name;
    private SerialNumber serialNumber;
    private short firmwareVersion;
    /**
     * Always 16 bytes once built, because validate rejects any other length.
     */
    private SecureData<byte[]> aesKey;
    private SecureData<Long> dateTimeOffset;
    /**
     * Kept within -1 to 1 by setStatus; every new key starts at 1.
     */
    private int status;
    private User owner;
    /**
     * 0 to 100, or -1 when unknown: -1 is the builder default and the value setBatteryLevel stores
     * for anything out of range.
     */
    private int batteryLevel;
    /**
     * Transient fields are left out of serialized state; keystore is set again by decrypt.
     */
    private transient boolean enabled;
    private transient boolean dirty;
    private transient KeystoreManager keystore;

    private Key(
            KeystoreManager keystore,
            String name,
            String hardwareAddress,
            SerialNumber serialNumber,
            short firmwareVersion,
            byte[] aesKey,
            long dateTimeOffset,
            User owner,
            int batteryLevel) {

        this.keystore = keystore;
        this.name = name;
        this.hardwareAddress = hardwareAddress;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        // Copied so later writes to the caller's array cannot alter the stored key.
        this.aesKey = new SecureData<>(keystore, Arrays.copyOf(aesKey, aesKey.length));
        this.dateTimeOffset = new SecureData<>(keystore, dateTimeOffset);
        this.owner = owner;
        this.batteryLevel = batteryLevel;
        // Every built key starts with status 1, disabled and not dirty; none of these come from
        // the builder.
        status = 1;
        enabled = false;
        dirty = false;
    }

    @Override
    public String getFileName() {
        // Same path prefix as KeyStore's directory, so the serial number alone identifies the
        // file; two keys with one serial share a file.
        return "everykey/keys/" + getSerialNumber();
    }

    @Override
    public void decrypt(KeystoreManager keystore) throws IOException {
        // Stored again because the field is transient; setDateTimeOffset and toRemovedKey wrap new
        // SecureData with it.
        this.keystore = keystore;
        // Each secret is checked for null, so a loaded object lacking one still has the other
        // decrypted instead of throwing.
        if (aesKey != null) {
            aesKey.decrypt(keystore);
        }
        if (dateTimeOffset != null) {
            dateTimeOffset.decrypt(keystore);
        }
    }

    /**
     * Normalizes first, then syncs only on a change: 150 becomes -1, and if the level is already
     * -1 nothing is synced.
     */
    public void setBatteryLevel(int batteryLevel) {
        // out-of-range values are stored as -1
        if (batteryLevel > 100 || batteryLevel < 0) {
            batteryLevel = -1;
        }
        if (batteryLevel != this.batteryLevel) {
            this.batteryLevel = batteryLevel;
            StorageSynchronizingService.requestSync(EverykeyApplication.getContext(), this);
        }
    }

    public void setStatus(int status) {
        // Only -1, 0 and 1 are accepted; anything else throws before state changes or a sync
        // happens.
        if (status < -1 || status > 1) {
            throw new IllegalArgumentException("Invalid key status " + status);
        }
        if (status != this.status) {
            this.status = status;
            StorageSynchronizingService.requestSync(EverykeyApplication.getContext(), this);
        }
    }

    public void setName(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Invalid key name " + name);
        }
        if (!name.equals(this.name)) {
            this.name = name;
            StorageSynchronizingService.requestSync(EverykeyApplication.getContext(), this);
        }
    }

    public void setDateTimeOffset(long dateTimeOffset) {
        // Compares with the decrypted current value; on a change the old SecureData is replaced by
        // a new one under the stored keystore rather than updated in place.
        if (dateTimeOffset != this.dateTimeOffset.value()) {
            this.dateTimeOffset = new SecureData<>(keystore, dateTimeOffset);
            StorageSynchronizingService.requestSync(EverykeyApplication.getContext(), this);
        }
    }

    public void setFirmwareVersion(short firmwareVersion) {
        if (firmwareVersion != this.firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
            StorageSynchronizingService.requestSync(EverykeyApplication.getContext(), this);
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setHardwareAddress(String hardwareAddress) {
        // The address is checked with the same validator as serial numbers; a failing value throws
        // before any change.
        if (!SerialNumber.isValid(hardwareAddress)) {
            throw new IllegalArgumentException("Invalid hardware address " + hardwareAddress);
        }
        if (!hardwareAddress.equals(this.hardwareAddress)) {
            this.hardwareAddress = hardwareAddress;
            StorageSynchronizingService.requestSync(EverykeyApplication.getContext(), this);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getHardwareAddress() {
        return hardwareAddress;
    }

    @Override
    public String getSerialNumber() {
        // String form of the serial; it names the key's file and is what KeyStore matches its
        // serial and suffix searches against.
        return serialNumber.toString();
    }

    public short getFirmwareVersion() {
        return firmwareVersion;
    }

    public byte[] getAesKey() {
        // Returns a copy, so callers cannot change the stored key through the result.
        byte[] aesKeyArray = aesKey.value();
        return Arrays.copyOf(aesKeyArray, aesKeyArray.length);
    }

    public long getDateTimeOffset() {
        return dateTimeOffset.value();
    }

    public User getOwner() {
        return owner;
    }

    public int getStatus() {
        return status;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RemovedKey toRemovedKey() {
        // Keeps only serial, address and a fresh copy of the AES key, under the same keystore;
        // name, owner, status and the rest are dropped.
        return new RemovedKey(keystore, getSerialNumber(), getHardwareAddress(), getAesKey());
    }

    /**
     * Collects fields through chained setters; build runs validate and throws
     * IllegalStateException on the first missing or bad field.
     */
    public static final class KeyBuilder extends Validator<Key> {

        private KeystoreManager keystore;
        private String serialNumber;
        private byte[] serialBytes;
        private String hardwareAddress = null;
        private String name = null;
        private Short firmwareVersion = null;
        private byte[] aesKey = null;
        private Long dateTimeOffset = null;
        private User owner = null;
        /**
         * Unset battery level defaults to -1, the same unknown value Key uses.
         */
        private int batteryLevel = -1;

        public KeyBuilder setKeystore(KeystoreManager keystore) {
            this.keystore = keystore;
            return this;
        }

        public KeyBuilder setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public KeyBuilder setBatteryLevel(int batteryLevel) {
            this.batteryLevel = batteryLevel;
            return this;
        }

        public KeyBuilder setSerialBytes(byte[] serialBytes) {
            this.serialBytes = serialBytes;
            return this;
        }

        public KeyBuilder setHardwareAddress(String hardwareAddress) {
            this.hardwareAddress = hardwareAddress;
            return this;
        }

        public KeyBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public KeyBuilder setFirmwareVersion(short firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
            return this;
        }

        public KeyBuilder setAesKey(byte[] aesKey) {
            this.aesKey = aesKey;
            return this;
        }

        public KeyBuilder setDateTimeOffset(long dateTimeOffset) {
            this.dateTimeOffset = dateTimeOffset;
            return this;
        }

        public KeyBuilder setOwner(User owner) {
            this.owner = owner;
            return this;
        }

        public KeyBuilder copyFrom(Key key) {
            // Copies every persisted field except status; keystore and serialBytes are left as
            // they were, so a builder without a keystore still fails validate.
            hardwareAddress = key.getHardwareAddress();
            name = key.getName();
            firmwareVersion = key.getFirmwareVersion();
            aesKey = key.getAesKey();
            dateTimeOffset = key.getDateTimeOffset();
            owner = key.getOwner();
            batteryLevel = key.getBatteryLevel();
            serialNumber = key.getSerialNumber();
            return this;
        }

        @Override
        protected void validate() {
            // Null checks come first, so the later isEmpty and length checks never see a null name
            // or AES key.
            if (keystore == null) {
                throw new IllegalStateException("Must provide a keystore for file storage encryption.");
            } else if (name == null) {
                throw new IllegalStateException("Name must be specified.");
            } else if (serialNumber == null && serialBytes == null) {
                throw new IllegalStateException("Serial number must be specified.");
            } else if (firmwareVersion == null) {
                throw new IllegalStateException("Firmware version must be specified.");
            } else if (aesKey == null) {
                throw new IllegalStateException("AES ECB key must be specified.");
            } else if (dateTimeOffset == null) {
                throw new IllegalStateException("Date/Time offset must be specified.");
            } else if (owner == null) {
                throw new IllegalStateException("Owner must be specified.");
            } else if (name.isEmpty()) {
                throw new IllegalStateException("Name cannot be empty.");
            } else if (hardwareAddress != null && !SerialNumber.isValid(hardwareAddress)) {
                throw new IllegalStateException("Invalid hardware address " + hardwareAddress);
            } else if (!SerialNumber.isValid(serialNumber) && !SerialNumber.isValid(serialBytes)) {
                throw new IllegalStateException("Invalid serial number.");
            } else if (aesKey.length != 16) {
                throw new IllegalStateException("Invalid key length " + aesKey.length);
            }
        }

        public Key build() {
            validate();

            // The string form wins whenever it is set; serialBytes is used only when serialNumber
            // is null.
            SerialNumber serialNumberObject = serialNumber == null ? new SerialNumber(serialBytes) : new SerialNumber(serialNumber);
            return new Key(keystore, name, hardwareAddress, serialNumberObject, firmwareVersion, aesKey, dateTimeOffset, owner, batteryLevel);
        }
    }
}
