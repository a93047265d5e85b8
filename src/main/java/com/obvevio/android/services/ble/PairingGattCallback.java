/*
 * Runs a BLE pairing with a watch as a chain of GATT callbacks. onServicesDiscovered looks up the
 * pairing, info and secure characteristics and starts the inner PairingSession. Its handleStepData
 * and advanceStep then work through a fixed step sequence by reads and writes, whose completions
 * come back through onCharacteristicRead and onCharacteristicWrite. Most steps are entered by
 * writing the step number to the control characteristic and move their data through the data
 * characteristic, keeping progress in shared offset, limit and flag fields that setupStepState
 * resets. After the last step the built key goes through vault key lookups and server requests
 * before it is stored and onVerified fires. Subclasses must assign session before any callback
 * arrives.
 */
package com.obvevio.android.services.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.keys.RemovedKey;
import com.obvevio.android.keymanagement.keys.RemovedKeyStore;
import com.obvevio.android.keymanagement.keys.SerialNumber;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.keymanagement.crypto.RsaPublicCrypto;
import com.obvevio.android.keymanagement.crypto.VaultKey;
import com.obvevio.android.keymanagement.crypto.VaultKeyManager;
import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.keymanagement.vault.model.KeyBundle;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.progress.ProgressListener;
import com.obvevio.android.utils.migration.MigrationManager;
import com.obvevio.android.utils.securestorage.KeystoreManager;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Cipher;

import org.bouncycastle.math.ec.ECPoint;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract version of a BluetoothGattCallback, used for transferring data/info to and from a watch to configure a new key
 */
public abstract class PairingGattCallback extends BluetoothGattCallback {
    private static final String TAG = "PairingGattCallback";
    /**
     * Pairing service and its three characteristics: data carries each step's payload, control
     * receives the number of the step being entered, and status is read for the step 4 verdict.
     */
    public static final UUID PAIRING_SERVICE_UUID
            = new UUID(-3664741782726884032L, -7408263162356760576L);
    public static final UUID PAIRING_DATA_UUID
            = new UUID(-3664741782726884032L, -7408263162356760566L);
    public static final UUID PAIRING_CONTROL_UUID
            = new UUID(-3664741782726884032L, -7408263162356760565L);
    public static final UUID PAIRING_STATUS_UUID
            = new UUID(-3664741782726884032L, -7408263162356760564L);

    /**
     * Secure service characteristics; they are looked up during discovery, but handleStepData
     * never reads or writes them.
     */
    public static final UUID SECURE_SERVICE_UUID   = new UUID(26388279070720L, -9223371485494954757L);
    public static final UUID SECURE_CHAR_A_UUID    = new UUID(46179488370688L, -9223371485494954757L);
    public static final UUID SECURE_CHAR_B_UUID    = new UUID(46183783337984L, -9223371485494954757L);

    /**
     * Info service characteristics; handleStepData reads C for the firmware version in step -2 and
     * E for the serial number in step -1.
     */
    public static final UUID INFO_SERVICE_UUID     = new UUID(26431228743680L, -9223371485494954757L);
    public static final UUID INFO_CHAR_A_UUID      = new UUID(46355582029824L, -9223371485494954757L);
    public static final UUID INFO_CHAR_B_UUID      = new UUID(46334107193344L, -9223371485494954757L);
    public static final UUID INFO_CHAR_C_UUID      = new UUID(46342697127936L, -9223371485494954757L);
    public static final UUID INFO_CHAR_D_UUID      = new UUID(46351287062528L, -9223371485494954757L);
    public static final UUID INFO_CHAR_E_UUID      = new UUID(46338402160640L, -9223371485494954757L);


    /**
     * Assigned by subclass constructors; every callback below dereferences it, so it must exist
     * before the connection starts.
     */
    protected PairingSession session;
    /**
     * True from the end of step 2 until the next connection. While it is set, drops are ignored,
     * and the reconnection advances the session instead of rediscovering services.
     */
    protected boolean discovering;
    /**
     * Reconnect attempts, counted over the whole life of this callback object, not per step.
     */
    private int retryCount;
    private boolean recoveryMode;

    protected BluetoothGattCharacteristic dataCharacteristic;
    protected BluetoothGattCharacteristic controlCharacteristic;
    protected BluetoothGattCharacteristic statusCharacteristic;

    protected BluetoothGattCharacteristic infoCharacteristicA;
    protected BluetoothGattCharacteristic infoCharacteristicB;
    protected BluetoothGattCharacteristic infoCharacteristicC;
    protected BluetoothGattCharacteristic infoCharacteristicD;
    protected BluetoothGattCharacteristic infoCharacteristicE;

    protected BluetoothGattCharacteristic secureCharacteristicA;
    protected BluetoothGattCharacteristic secureCharacteristicB;

    /**
     * Receives onProgress and onError as (step, code) pairs, reported from GATT callbacks and from
     * the server request callbacks alike.
     */
    protected ProgressListener listener;
    private Context context;

    PairingGattCallback(Context context, ProgressListener listener) {
        this.listener = listener;
        this.context = context;
        this.retryCount = 0;

        recoveryMode = false;
    }

    /**
     * While discovering is set, a drop is expected and ignored. Before step 3 (steps -1, -2, 0, 1,
     * 2) up to five reconnects are tried on the same BluetoothGatt. Once they are used up, or
     * during steps 3 to 5, a drop reports code 6 and closes the client. A drop at step 6 takes
     * neither branch and nothing is reported.
     */
    private void handleConnectionFailure(BluetoothGatt gatt, int status) {
        if (discovering) { return; }

        if (session.getCurrentStep() < 3 && retryCount < 5) {
            retryCount += 1;
            gatt.connect();
            return;
        }

        if (session.getCurrentStep() < 0x06) {
            listener.onError(session.getCurrentStep(), 6);
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * The first connection starts service discovery, whose callback starts the session. If
     * discovering is set, the link came back after step 2, so the flag is cleared and the session
     * moves past step 3. This is the only call that leaves step 3.
     */
    private void handleConnected(BluetoothGatt gatt, int status) {
        if (!discovering) {
             gatt.discoverServices();
        }
        else {
            discovering = false;
            session.advanceStep(gatt);
        }
    }

    public void setRecoveryMode(boolean value) {
        recoveryMode = value;
    }

    /**
     * A successful read hands the bytes read to the current step. A failed read reports code 5
     * with the current step and closes the client, which ends pairing.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            session.handleStepData(gatt, characteristic.getValue());
        }
        else {
            listener.onError(session.getCurrentStep(), 5);
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * A successful write hands the bytes just written back to the current step, which treats the
     * call only as a signal to continue; payloads are taken only from reads. A failed write at
     * step 3 is only logged, since the session waits there for the reconnect. At any other step it
     * reports code 4 and closes.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            session.handleStepData(gatt, characteristic.getValue());
        }
        else {
            if (session.getCurrentStep() == 3) {
                Logger.debug(PairingGattCallback.class.getSimpleName(), "waiting for key gen...");
            }
            else {
                listener.onError(session.getCurrentStep(), 4);
                gatt.disconnect();
                gatt.close();
            }
        }
    }

    /**
     * Any state other than connected, whatever the status value, is handled as a drop.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            handleConnected(gatt, status);
        }
        else {
            handleConnectionFailure(gatt, status);
        }
    }

    /**
     * All three services are checked before deciding, so a device missing several of them produces
     * one error with step -3 per missing service before the link closes.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        boolean requiredServicesMissing = false;
        // got services, now look up the characteristics we need
        BluetoothGattService service = gatt.getService(SECURE_SERVICE_UUID);
        if (service != null) {
            secureCharacteristicA = service.getCharacteristic(SECURE_CHAR_A_UUID);
            secureCharacteristicB = service.getCharacteristic(SECURE_CHAR_B_UUID);
        }
        else {
            requiredServicesMissing = true;
            listener.onError(-3, 2);
        }

        service = gatt.getService(INFO_SERVICE_UUID);
        if (service != null) {
            infoCharacteristicA = service.getCharacteristic(INFO_CHAR_A_UUID);
            infoCharacteristicB = service.getCharacteristic(INFO_CHAR_B_UUID);
            infoCharacteristicC = service.getCharacteristic(INFO_CHAR_C_UUID);
            infoCharacteristicD = service.getCharacteristic(INFO_CHAR_D_UUID);
            infoCharacteristicE = service.getCharacteristic(INFO_CHAR_E_UUID);
        }
        else {
            requiredServicesMissing = true;
            listener.onError(-3, 1);
        }

        service = gatt.getService(PAIRING_SERVICE_UUID);
        if (service != null) {
            dataCharacteristic = service.getCharacteristic(PAIRING_DATA_UUID);
            controlCharacteristic = service.getCharacteristic(PAIRING_CONTROL_UUID);
            statusCharacteristic = service.getCharacteristic(PAIRING_STATUS_UUID);
        }
        else {
            requiredServicesMissing = true;
            listener.onError(-3, 3);
        }

        if (requiredServicesMissing) {
            // disconnect from the device!
            gatt.disconnect();
            gatt.close();
            return;
        }
        else {
            // Null data starts the first step of the sequence; for the serial step (-1) that
            // issues the read of info characteristic E.
            session.handleStepData(gatt, (byte[])null);
        }
    }


    /**
     * Holds one pairing's step cursor, per-step counters, crypto material and the key being built.
     * It is an inner class, so its handlers use the outer callback's characteristics, listener and
     * context directly.
     */
    public class PairingSession {

        /**
         * The first entry of stepSequence becomes the current step and its counters are reset; an
         * empty array would throw here. The 64-byte buffer receives the watch's public key in step
         * 0, and the 16-byte one receives the step 2 data.
         */
        protected PairingSession(User owner, String lockId, Context context, byte[] stepSequence) {
            super();
            this.owner = owner;
            this.lockId = lockId;

            keyStore = KeyStore.getInstance(context);
            removedKeyStore = RemovedKeyStore.getInstance(context);

            uuidResolver = UserStore.getInstance(context);
            vaultManager = VaultKeyManager.getInstance(context);

            // Collects the serial, address, firmware version, session key and clock offset as
            // steps finish. advanceStep builds the Key from it after the last step.
            pairingState = new Key.KeyBuilder();
            pairingState.setKeystore(KeystoreManager.getInstance(context));

            keyMigrator = MigrationManager.getInstance(context);

            responseBuffer = new byte[0x40];
            shortBuffer = new byte[0x10];
            // local state vars
            random = new SecureRandom();

            this.stepSequence = stepSequence;
            stepCount = 0;
            currentStep = stepSequence[stepCount];
            setupStepState();
        }

        /**
         * Completes step -1 with the server's reply. A negative status reports code 8 for -42 and
         * code 7 otherwise, then closes. Success parses the EC private key and derives the public
         * key that step 1 sends. Any exception, such as a missing field, reports code 7 and closes
         * the client.
         */
        private void handleKeyResponse(BluetoothGatt gatt, JSONObject response) {
            try {
                int status = response.getInt("status");
                if (status < 0) {
                    if (status == -42) {
                        listener.onError(-1, 8);
                    }
                    else {
                        listener.onError(-1, 7);
                    }
                    gatt.disconnect();
                    gatt.close();
                    return;
                }

                privateKey = com.crypto.aes.util.CryptoUtil.parsePrivateKey(response.getString("privKey"));

                ECPoint publicParams = com.crypto.aes.util.CryptoUtil.publicPoint(privateKey);
                encodedPrivateKey = privateKey.getD().toByteArray();
                // getEncoded(false) gives the uncompressed point, a 0x04 prefix byte followed by X
                // and Y. Dropping that first byte leaves X then Y, which step 1 writes in 16-byte
                // chunks.
                publicKey = Arrays.copyOfRange(publicParams.getEncoded(false), 1, publicParams.getEncoded(false).length);
                // From step -1, advanceStep moves on without a control write and runs the next
                // step itself.
                advanceStep(gatt);
            }
            catch (Exception e) {
                listener.onError(-1, 7);
                gatt.disconnect();
                gatt.close();
            }
        }

        /**
         * Stores finalKey, first looking for an earlier key with the same serial among the active
         * keys and then among the removed ones. If one is found, the server gets the old and new
         * AES keys. Only a nonnegative status removes the old entry from the store it came from; a
         * negative status or bad JSON keeps it and still adds the new key. Every path enables the
         * stored key, calls onVerified and closes the client.
         */
        private void syncExistingKey(Key finalKey, BluetoothGatt gatt, UUID loginId) {
            Key oldKey = keyStore.findBySerialNumber(finalKey.getSerialNumber());
            RemovedKey removedKey = null;
            if (oldKey != null) {
                removedKey = oldKey.toRemovedKey();
            }
            else {
                removedKey = removedKeyStore.findBySerialNumber(finalKey.getSerialNumber());
            }

            if (removedKey != null) {
                // removedKey is assigned more than once above, so the lambda needs this
                // single-assignment copy to capture it.
                RemovedKey finalRemovedKey = removedKey;
                RestRequests.post2ndPairInfo(context,
                        removedKey.getAesKey(),
                        loginId.toString(),
                        removedKey.getSerialNumber(),
                        lockId,
                        finalKey.getAesKey(),
                        pairInfoResponse -> {

                            try {
                                int status = pairInfoResponse.getInt("status");
                                if (status >= 0) {
                                    Logger.debug(TAG, "sync complete");
                                    if (oldKey != null) {
                                        keyStore.remove(oldKey);
                                    }
                                    else {
                                        removedKeyStore.remove(finalRemovedKey);
                                    }

                                    keyStore.add(finalKey);
                                    // The key is looked up again after adding, so the enabled flag
                                    // is set on the object the store holds rather than on
                                    // finalKey.
                                    Key storedKey = keyStore.findBySerialNumber(finalKey.getSerialNumber());
                                    storedKey.setEnabled(true);

                                    listener.onVerified();
                                    gatt.disconnect();
                                    gatt.close();
                                    return;
                                }
                            }
                            catch(JSONException e) {
                                // fall through and save the new key anyway
                            }

                            keyStore.add(finalKey);
                            Key storedKey = keyStore.findBySerialNumber(finalKey.getSerialNumber());
                            storedKey.setEnabled(true);

                            listener.onVerified();
                            gatt.disconnect();
                            gatt.close();
                        });
            }
            else {
                Logger.debug(TAG, "no old key saving...");
                keyStore.add(finalKey);
                Key storedKey = keyStore.findBySerialNumber(finalKey.getSerialNumber());
                storedKey.setEnabled(true);
                listener.onVerified();
                gatt.disconnect();
                gatt.close();

            }
        }

        /**
         * Status -13 counts as success alongside nonnegative values. On success the key is stored
         * through syncExistingKey, and a migration then starts only when this callback is an
         * OtaUpdater; its outcome is only logged. Any other status, or any exception, reports code
         * 7 with step 7 and closes the client.
         */
        private void onPairResponse(Key finalKey, BluetoothGatt gatt, UUID loginId, JSONObject credResponse) {
            Logger.debug(TAG, "got pair response");
            try {
                int status = credResponse.getInt("status");

                // success!
                if (status >= 0 || status == -13) {
                    Logger.debug(TAG, "pairing api successfule, checking migration/bg pair");

                    syncExistingKey(finalKey, gatt, loginId);
                    if (PairingGattCallback.this instanceof OtaUpdater) {
                        keyMigrator.performMigration(result -> logMigrationResult(result));
                    }
                }
                else {
                    Logger.debug(TAG, "error in pairing from the api: " + status);
                    listener.onError(7, 7);
                    gatt.disconnect();
                    gatt.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
                listener.onError(7, 7);
                gatt.disconnect();
                gatt.close();
            }
        }

        /**
         * Third hop of the vault chain: with the public key and the legacy key in hand, it fetches
         * the key's own vault key and passes all three to pairWithVault.
         */
        private void fetchVaultKeys(Key finalKey, RsaPublicCrypto vaultPublicKey, UUID loginId, BluetoothGatt gatt, VaultKey legacyKey) {
            vaultManager.fetchVaultKey(finalKey, finalVaultKey -> {
                pairWithVault(vaultPublicKey, finalKey, legacyKey, loginId, gatt, finalVaultKey);
            });
        }

        /**
         * Second hop: fetches the owner's legacy vault key, then continues in fetchVaultKeys.
         */
        private void fetchVaultKey(Key finalKey, UUID loginId, BluetoothGatt gatt, RsaPublicCrypto vaultPublicKey) {
            vaultManager.getVaultKey(finalKey.getOwner(), finalLegacyKey -> {
                fetchVaultKeys(finalKey, vaultPublicKey, loginId, gatt, finalLegacyKey);
            });
        }

        /**
         * Three cases: no vault public key creates a fresh KEK and bundle and marks the key for
         * migration; first time pairing needs an existing KEK to rewrap and fails without one;
         * other pairings rewrap the KEK they can read and otherwise upload none.
         */
        private void pairWithVault(RsaPublicCrypto vaultPublicKey, Key finalKey, VaultKey legacyKey, UUID loginId, BluetoothGatt gatt, VaultKey vaultKey) {
            // Only the case without a vault public key fills bundle. The rewrap cases send
            // encryptedKek alone, and the last branch can send neither when both vault keys are
            // null.
            KeyBundle bundle = null;
            EncryptedPayload encryptedKek = null;
            boolean requiresMigration = false;

            if (vaultPublicKey == null) {
                Logger.debug(TAG, "no public key creating vault key");
                byte[] kek = VaultKeyManager.generateAesKey();
                bundle = VaultKeyManager.createKeyBundle(kek);
                // The new KEK is wrapped under the AES session key derived in step 2, the same key
                // stored on finalKey.
                encryptedKek = EncryptedPayload.encrypt(kek, finalKey.getAesKey());
                requiresMigration = true;
            }
            else if (PairingGattCallback.this instanceof InitialPairingCallback){
                if (legacyKey != null || vaultKey != null) {
                    // When both are present, the legacy key is used.
                    VaultKey keyToUse = legacyKey == null ? vaultKey : legacyKey;
                    Logger.debug(TAG, "we have a vault key reencrypting KEK for 1st time pair");
                    // we have a vault key, lets get that kek for our rewrap
                    encryptedKek = EncryptedPayload.encrypt(keyToUse.getKek(), finalKey.getAesKey());
                }
                else {
                    Logger.debug(TAG, "user has a vault key but we have no access to the KEK");
                    listener.onError(7, 7);
                    gatt.disconnect();
                    gatt.close();
                    return;
                }
            }
            else {
                Logger.debug(TAG, "have a vault key, dont know if i need to migrate or not, but can complete the pair");
                if (legacyKey != null || vaultKey != null) {
                    // the re-pair gave the key a new session key, so the KEK is rewrapped under it
                    VaultKey keyToUse = legacyKey == null ? vaultKey : legacyKey;
                    encryptedKek = EncryptedPayload.encrypt(keyToUse.getKek(), finalKey.getAesKey());
                }
            }

            // Only the fresh-KEK case prepares a migration for the owner, and it does so before
            // postPair is sent, whatever the server later answers.
            if (requiresMigration) {
                Logger.debug(TAG, "needs migration");
                keyMigrator.prepareMigration(finalKey.getOwner(), finalKey);
            }

            // The first-time flag is true only for InitialPairingCallback; the reply continues in
            // onPairResponse.
            RestRequests.postPair(context,
                    loginId.toString(),
                    finalKey.getSerialNumber(),
                    finalKey.getFirmwareVersion(),
                    finalKey.getName(),
                    lockId,
                    PairingGattCallback.this instanceof InitialPairingCallback,
                    encryptedKek,
                    bundle,
                    credResponse -> onPairResponse(finalKey, gatt, loginId, credResponse));
        }

        private void logMigrationResult(boolean result) {
            Logger.debug(TAG, "migration was successful: " + result);
        }

        /**
         * First hop after the last step: fetches the owner's vault public key by user id. A null
         * result makes pairWithVault create a new KEK.
         */
        private void checkVaultKey(Key finalKey, BluetoothGatt gatt, UUID loginId) {
            vaultManager.fetchPublicKey(finalKey.getOwner().getId(), finalVaultPublicKey -> {
                fetchVaultKey(finalKey, loginId, gatt, finalVaultPublicKey);
            });
        }


        protected byte getCurrentStep() {
            return currentStep;
        }

        /**
         * Leaving step -1 moves on without telling the watch and runs the next step at once with
         * null data. From any other step it moves to the next index, resets that step's counters
         * and writes the new step number to the control characteristic; that write's completion
         * then runs the step. After the last index it builds the key and starts the vault chain.
         */
        protected void advanceStep(BluetoothGatt gatt) {
            if (currentStep == -1) {
                stepCount += 1;
                currentStep = stepSequence[stepCount];

                setupStepState();
                handleStepData(gatt, (byte[])null);
            }
            else {
                if (stepCount + 1 < stepSequence.length) {
                    stepCount += 1;
                    currentStep = stepSequence[stepCount];

                    setupStepState();

                    // Step 3 exchanges no data, so its progress is reported on entry; the session
                    // then waits for the reconnect that handleConnected turns into the next step.
                    if (currentStep == 3) {
                        listener.onProgress(3, 0);
                    }
                    controlCharacteristic.setValue(new byte[] {currentStep});
                    gatt.writeCharacteristic(controlCharacteristic);
                }
                else {
                    // Owner and name are set only here, just before validation. A failed isValid
                    // or a missing cached login id reports code 7 with step 7 and closes the
                    // client.
                    pairingState.setOwner(owner);
                    pairingState.setName(owner.getName());

                    UUID loginId = uuidResolver.getCachedId(owner);
                    if (!pairingState.isValid() || loginId == null) {
                        listener.onError(7, 7);
                        gatt.disconnect();
                        gatt.close();
                        return;
                    }

                    Key finalKey = pairingState.build();

                    // This is the id of the key's owner, the user set just above.
                    UUID finalUserID = uuidResolver.getCachedId(finalKey.getOwner());
                    checkVaultKey(finalKey, gatt, finalUserID);
                }
            }
        }

        /**
         * Runs the current step once per call: with null at step start, then with the bytes from
         * each completed read or write. Each case uses the counters that setupStepState reset to
         * choose between the next read, the next write or finishing, and finishing calls
         * advanceStep. Failures report code 7 and disconnect.
         */
        protected void handleStepData(BluetoothGatt gatt, byte[] data) {
            byte[] result = null;
            BluetoothGattCharacteristic characteristic;

            switch (currentStep) {
                case 1:
                    // send our public key in 16 byte chunks
                    if (writeOffset < writeLimit) {
                        // writeLimit 64 gives four writes at offsets 0, 16, 32 and 48; copyOfRange
                        // pads with zeros if publicKey ends before a chunk does.
                        dataCharacteristic.setValue(Arrays.copyOfRange(publicKey, writeOffset, writeOffset + 0x10));
                        writeOffset += 0x10;
                        gatt.writeCharacteristic(dataCharacteristic);
                    }
                    else {
                        // Runs on the write completion after the fourth chunk.
                        listener.onProgress(1, 0);
                        advanceStep(gatt);
                    }
                    break;
                case 0:
                    // receive the watch's public key in 16 byte chunks
                    if (needsRead) {
                        needsRead = false;
                        characteristic = dataCharacteristic;
                        gatt.readCharacteristic(characteristic);
                    }
                    else {
                        // Rejects a missing chunk or one that would overflow the 64-byte buffer at
                        // the current offset. chunkOffset then grows by 16 whatever the chunk's
                        // length, so four reads cover offsets 0 to 63 and reaching chunkLimit 64
                        // ends the step.
                        if (data == null || chunkOffset < 0 || data.length > responseBuffer.length - chunkOffset) {
                            listener.onError(0, 7);
                            gatt.disconnect();
                            gatt.close();
                            return;
                        }
                        System.arraycopy(data, 0, responseBuffer, chunkOffset, data.length);
                        chunkOffset += 0x10;

                        if (chunkOffset == chunkLimit) {
                            // advanceStep has already sent the next step number by the time
                            // progress for step 0 is reported.
                            advanceStep(gatt);
                            listener.onProgress(0, 0);
                        }
                        else {
                            characteristic = dataCharacteristic;
                            gatt.readCharacteristic(characteristic);
                        }
                    }
                    break;
                case 2:
                    // receive the confirmation code and derive the session key
                    if (needsRead) {
                        needsRead = false;
                        characteristic = dataCharacteristic;
                        gatt.readCharacteristic(characteristic);
                    }
                    else {
                        // Up to 16 bytes are copied over the start of shortBuffer; a shorter read
                        // leaves the rest of the buffer unchanged.
                        if (data == null || data.length > shortBuffer.length) {
                            listener.onError(2, 7);
                            gatt.disconnect();
                            gatt.close();
                            return;
                        }
                        System.arraycopy(data, 0, shortBuffer, 0, data.length);
                        listener.onProgress(2, 0);
                        // Set before advancing, so the drop during step 3 is ignored by
                        // handleConnectionFailure and the reconnect resumes the sequence.
                        discovering = true;
                        // Combines the watch's public key in responseBuffer, the step 2 bytes and
                        // the private key from handleKeyResponse. A null result reports step 3
                        // with code 7.
                        sessionKey = com.crypto.aes.util.CryptoUtil.deriveSessionKey(responseBuffer, shortBuffer, privateKey);
                        if (sessionKey != null) {
                            Logger.debug(TAG, "created valid encryption key");
                            listener.onProgress(2, 0);
                            pairingState.setAesKey(sessionKey);

                        }
                        else {
                            Logger.debug(TAG, "failed to make encryption key");
                            listener.onError(3, 7);
                            gatt.disconnect();
                            gatt.close();
                            return;
                        }

                        advanceStep(gatt);
                    }
                    break;
                case 3:
                    // Reached when the step 3 control write succeeds; this step is left only in
                    // handleConnected.
                    listener.onProgress(3, 0);
                    break;
                case 4:
                    // remote key validation
                    if (needsRead) {
                        needsRead = false;
                        characteristic = dataCharacteristic;
                        gatt.readCharacteristic(characteristic);
                    }
                    else if (writeOffset < writeLimit) {
                        peerData = data;
                        result = com.crypto.aes.util.CryptoUtil.crypt(sessionKey, Cipher.DECRYPT_MODE, peerData);

                        dataCharacteristic.setValue(result);
                        writeOffset += 0x10;
                        gatt.writeCharacteristic(dataCharacteristic);
                    }
                    else {
                        // -1 means the status read is not yet issued; -2 marks it as pending, so
                        // the read's completion lands in the branch below.
                        if (kvfResult == -1) {
                            kvfResult = -2;
                            characteristic = statusCharacteristic;
                            gatt.readCharacteristic(characteristic);
                        }
                        else {
                            if (data == null || data.length < 1) {
                                listener.onError(4, 7);
                                gatt.disconnect();
                                return;
                            }
                            kvfResult = data[0];
                            if (kvfResult == 1) {
                                Logger.debug(TAG, "kvf success!");
                                listener.onProgress(4, 1);

                                advanceStep(gatt);
                            }
                            else {
                                Logger.debug(TAG, "kvf failed...");
                                listener.onError(4, 7);
                                gatt.disconnect();
                            }
                        }
                    }
                    break;
                case 5:
                    // local key validation with a random challenge
                    if (writeOffset < writeLimit) {
                        randomChallenge = new byte[16];
                        random.nextBytes(randomChallenge);

                        result = com.crypto.aes.util.CryptoUtil.crypt(sessionKey, Cipher.ENCRYPT_MODE, randomChallenge);
                        dataCharacteristic.setValue(result);
                        writeOffset += 0x10;

                        gatt.writeCharacteristic(dataCharacteristic);
                    }
                    else {
                        if (needsRead) {
                            needsRead = false;
                            characteristic = dataCharacteristic;
                            gatt.readCharacteristic(characteristic);
                        }
                        else {
                            if (chunkOffset < chunkLimit) {
                                if (!Arrays.equals(data, randomChallenge))  {
                                    listener.onError(5, 7);
                                    gatt.disconnect();
                                    return;
                                }
                                listener.onProgress(5, 1);

                                advanceStep(gatt);
                            }
                        }
                    }
                    break;
                case 6:
                    // encrypted challenge, the answer carries the watch's time
                    if (writeOffset < writeLimit) {
                        byte[] randomBlock = new byte[16];
                        random.nextBytes(randomBlock);

                        challengeSeed = Arrays.copyOfRange(randomBlock, 6, 6+8);
                        result = com.crypto.aes.util.CryptoUtil.crypt(sessionKey, Cipher.ENCRYPT_MODE, randomBlock);
                        if (result == null) {
                            listener.onError(6, 7);
                            gatt.disconnect();
                            gatt.close();
                            return;
                        }
                        writeOffset += 0x10;

                        dataCharacteristic.setValue(result);
                        gatt.writeCharacteristic(dataCharacteristic);
                    }
                    else {
                        if (needsRead) {
                            needsRead = false;
                            characteristic = dataCharacteristic;
                            gatt.readCharacteristic(characteristic);
                        }
                        else {
                            if (chunkOffset < chunkLimit) {
                                chunkOffset += 0x10;
                                result = com.crypto.aes.util.CryptoUtil.crypt(sessionKey, Cipher.DECRYPT_MODE, data);
                                if (result == null) {
                                    listener.onError(6, 7);
                                    gatt.disconnect();
                                    gatt.close();
                                    return;
                                }

                                byte[] respChallengeSeed = Arrays.copyOfRange(result, 6, 6+8);
                                if (Arrays.equals(challengeSeed, respChallengeSeed)) {
                                    // construct the timestamp
                                    byte day = result[0];
                                    byte month = result[1];
                                    int year = Byte.valueOf(result[2]).intValue() + 2000;

                                    byte hours = result[3];
                                    byte minutes = result[4];
                                    byte seconds = result[5];
                                    month -= 1;
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(year, month, day, hours, minutes, seconds);
                                    long timeAtWatch = calendar.getTimeInMillis();
                                    long currentTime = System.currentTimeMillis();
                                    // The stored offset is phone time minus watch time in
                                    // milliseconds, positive when the watch clock is behind. The
                                    // watch time is read in the phone's default time zone.
                                    long timeDiff = currentTime - timeAtWatch;

                                    pairingState.setDateTimeOffset(timeDiff);
                                    listener.onProgress(6, 0);

                                    advanceStep(gatt);
                                }
                                else {
                                    listener.onError(6, 7);
                                    gatt.disconnect();
                                    gatt.close();
                                }
                            }
                        }
                    }
                    break;
                case -2:
                    // firmware version
                    if (needsRead) {
                        needsRead = false;
                        characteristic = infoCharacteristicC;
                        gatt.readCharacteristic(characteristic);
                    }
                    else {
                        if (data == null || data.length < 2) {
                            listener.onError(-2, 7);
                            gatt.disconnect();
                            gatt.close();
                            return;
                        }
                        // The two bytes are little-endian: for data {0x05, 0x01} the swapped
                        // buffer reads big-endian as 0x0105, which is version 261.
                        ByteBuffer buff = ByteBuffer.wrap(new byte[] { data[1], data[0] });
                        short version = buff.getShort();

                        listener.onProgress(-2, version);

                        pairingState.setFirmwareVersion(version);
                        advanceStep(gatt);
                    }
                    break;
                case -1:
                    // serial number of the device

                    if (needsRead) {
                        Logger.debug(PairingGattCallback.class.getSimpleName(), "about to read serial number");
                        needsRead = false;
                        characteristic = infoCharacteristicE;
                        gatt.readCharacteristic(characteristic);
                    }
                    else {
                        // check the reported serial and our user ID
                        listener.onProgress(-1, 0);
                        UUID loginId = uuidResolver.getCachedId(owner);

                        // The serial bytes must be valid and the owner must have a cached login id
                        // before the server call.
                        if (!SerialNumber.isValid(data) || loginId == null) {
                            listener.onError(-1, 7);
                            gatt.disconnect();
                            gatt.close();
                            return;
                        }

                        pairingState.setHardwareAddress(gatt.getDevice().getAddress());

                        SerialNumber serialNumber = new SerialNumber(data);
                        pairingState.setSerialBytes(data);

                        // The reply carries the private key; handleKeyResponse parses it and
                        // advances out of step -1.
                        RestRequests.postInitiatePair(context,
                            loginId.toString(),
                            serialNumber.toString(),
                            PairingGattCallback.this instanceof InitialPairingCallback,
                            keyResponse -> handleKeyResponse(gatt, keyResponse));
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Case 6 has no break and falls into case 2, so step 6 sets both write and read limits to
         * 16 and sets needsRead. Step 3 and any unlisted value reset nothing, leaving the counters
         * from the previous step.
         */
        protected void setupStepState() {
            Logger.debug(PairingGattCallback.class.getSimpleName(), "Setting up state vars for: " + currentStep);
            switch (currentStep) {
                case -2:
                case -1:
                    needsRead = true;
                    break;
                case 6:
                    // randomly generate an encrypted challenge to be sent
                    writeOffset = 0;
                    writeLimit = 0x10;
                case 2:
                    chunkOffset = 0;
                    chunkLimit = 0x10;

                    needsRead = true;
                    break;
                case 0:
                    chunkOffset = 0;
                    chunkLimit = 0x40;

                    needsRead = true;
                    break;
                case 1:
                    writeOffset = 0;
                    writeLimit = 0x40;
                    break;
                case 5:
                    chunkOffset = 0;
                    chunkLimit = 0x10;

                    writeOffset = 0;
                    writeLimit = 0x10;

                    kvfResult = -1;
                    needsRead = true;
                    break;
                case 4:
                    chunkOffset = 0;
                    chunkLimit = 0x10;

                    writeOffset = 0;
                    writeLimit = 0x10;

                    kvfResult = -1;
                    needsRead = true;
                    break;
                case 3:
                default:
                    break;
            }
        }

        // byte array of all step indices in order
        protected byte[] stepSequence;
        // the current step and its index in stepSequence
        protected byte currentStep;
        /**
         * Index of currentStep in stepSequence; advanceStep treats moving past the last index as
         * the end of pairing.
         */
        protected int stepCount;
        // flag to know if we still need to do a read in this step
        protected boolean needsRead;

        // up to 64 bytes of response data
        protected byte[] responseBuffer;
        // up to 16 bytes of challenge data
        protected byte[] shortBuffer;

        /**
         * Bytes 6 to 13 of the step 6 random block, compared with the same bytes of the watch's
         * decrypted reply.
         */
        protected byte[] challengeSeed;

        // data provided at construction
        protected User owner;
        protected String lockId;

        protected KeyStore keyStore;
        protected RemovedKeyStore removedKeyStore;
        protected UserStore uuidResolver;
        protected VaultKeyManager vaultManager;

        protected Key.KeyBuilder pairingState;
        protected MigrationManager keyMigrator;

        // pairing transaction traits
        protected SecureRandom random;
        protected byte[] encodedPrivateKey;
        /**
         * Set by handleKeyResponse and used in step 2 to derive the session key.
         */
        private org.bouncycastle.crypto.params.ECPrivateKeyParameters privateKey;
        protected byte[] publicKey;
        /**
         * Derived in step 2, used for every encrypt and decrypt in steps 4 to 6, and stored as the
         * key's AES key.
         */
        protected byte[] sessionKey;
        protected byte[] peerData;
        protected byte[] randomChallenge;

        /**
         * Step 4 progress: -1 before the status read, -2 while it is pending, then the status byte
         * received.
         */
        protected int kvfResult;
        /**
         * Read progress and its end, in bytes, for the current step; writeOffset and writeLimit do
         * the same for writes, and each exchange moves 16 bytes.
         */
        protected int chunkOffset;
        protected int chunkLimit;
        protected int writeOffset;
        protected int writeLimit;
    }
}
