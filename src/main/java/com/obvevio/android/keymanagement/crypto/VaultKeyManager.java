/*
 * Keeps one process-wide instance that fetches, decrypts and caches each owner's VaultKey, and
 * moves an owner to vault storage when they have no RSA key yet. getVaultKey answers from the
 * cache by owner id or tries the owner's keys one after another: fetchNextVaultKey sends a
 * request, and handleVaultKeyResponse either caches the result, moves on with the same iterator,
 * or on status -62 calls requestKeyStatus. That starts a callback chain through
 * handleRsaKeyStatus, handleMigrationResponse and onMigrationDone, which creates and uploads a new
 * key bundle when needed and runs MigrationManager. The pendingMigrations counter lets a new chain
 * start only while no other is open. Static helpers generate key bundles, AES keys and PEM text.
 */
package com.obvevio.android.keymanagement.crypto;

import android.content.Context;
import android.util.Base64;

import com.crypto.aes.util.CryptoUtil;
import com.obvevio.android.EverykeyApplication;
import com.obvevio.android.api.request.GetVaultKeyRequest;
import com.obvevio.android.api.request.GetVaultPublicKeyRequest;
import com.obvevio.android.api.request.SetVaultKeyRequest;
import com.obvevio.android.api.response.vault.PublicKeyResponse;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.keymanagement.vault.model.KeyBundle;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.RESTAPIService;
import com.obvevio.android.utils.json.JsonMapper;
import com.obvevio.android.utils.migration.MigrationManager;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.json.JSONException;
import org.json.JSONObject;

public class VaultKeyManager {

    private final static String TAG = "VaultKeyManager";

    private Context context;
    private final KeyStore keyStore;
    private final String lockId;
    /**
     * Cache of decrypted vault keys by owner user id. Entries are only added, by the two response
     * handlers, and are read by getVaultKey and fetchPublicKey.
     */
    private final Map<UUID, VaultKey> vaultKeys;
    /**
     * Counts open migration chains: handleVaultKeyResponse raises it from 0 to 1, and each end of
     * the chain lowers it again (existing RSA key, failed upload, JSON error, finished migration).
     */
    private int pendingMigrations;

    private static VaultKeyManager instance;

    /**
     * Synchronized so only one instance is created; the context passed on the first call is the
     * one kept.
     */
    public static synchronized VaultKeyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VaultKeyManager(context);
        }
        return instance;
    }

    private VaultKeyManager(Context context) {
        this.keyStore = KeyStore.getInstance(context);
        // The lock id is read once and sent with every vault key request and upload.
        this.lockId = LockManager.getInstance(context).getLockId();
        this.vaultKeys = new HashMap<>();
        this.context = context;
        this.pendingMigrations = 0;
    }


    /**
     * Generates an RSA key pair and a random CEK, encrypts the CEK with the
     * public key (base64 encoded) and the private key PEM with the given KEK
     */
    public static KeyBundle createKeyBundle(byte[] kek) {
        KeyPairGenerator kpg;
        byte[] cekBytes;
        try {
            kpg = KeyPairGenerator.getInstance("RSA");
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            // A 256-bit AES key, so the CEK is 32 bytes.
            kg.init(256);
            cekBytes = kg.generateKey().getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        // With a 4096-bit modulus the encrypted CEK is 512 bytes, which base64 turns into 684
        // characters plus the line breaks Base64.DEFAULT adds.
        kpg.initialize(4096);
        KeyPair keyPair = kpg.genKeyPair();

        String publicKey = toPublicPem((RSAPublicKey)keyPair.getPublic());
        String privateKey =
                toPrivatePem((RSAPublicKey)keyPair.getPublic(), (RSAPrivateKey)keyPair.getPrivate());
        // Base64 of the RSA-encrypted CEK, the format VaultKey decodes with Base64.DEFAULT.
        String encryptedCek =
                Base64.encodeToString(
                        ((RsaPrivateCrypto) RsaPublicCrypto.createWithPrivate(
                                (RSAPublicKey)keyPair.getPublic(),
                                (RSAPrivateKey)keyPair.getPrivate()))
                                .encrypt(cekBytes),
                        Base64.DEFAULT);

        // UTF-16LE is the encoding VaultKey uses to read the decrypted PEM back.
        byte[] privatePemBytes = privateKey.getBytes(StandardCharsets.UTF_16LE);
        // Only the private key is encrypted with the KEK. The KEK itself is not in the bundle, and
        // the caller wraps it separately.
        EncryptedPayload encryptedPrivateKey = EncryptedPayload.encrypt(privatePemBytes, kek);

        return new KeyBundle(publicKey, encryptedPrivateKey, encryptedCek);
    }

    /**
     * Writes the public key as PEM text through Bouncy Castle; returns null if writing fails.
     */
    public static String toPublicPem(RSAPublicKey publicKey) {
        try {
            PemObject pemObject = new JcaMiscPEMGenerator(publicKey).generate();

            StringWriter stringWriter = new StringWriter();
            PemWriter pemWriter = new PemWriter(stringWriter);
            pemWriter.writeObject(pemObject);
            pemWriter.flush();

            return stringWriter.toString();
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "Failed to generate PEM string.", e);
            return null;
        }
    }

    public static String toPrivatePem(RSAPublicKey publicKey, RSAPrivateKey privateKey) {
        try {
            // The key is rebuilt as a CRT key with both primes, so the PEM holds a full key pair
            // that VaultKey can parse back with PEMParser.
            RSAPrivateCrtKey privateCrtKey = toCrtKey(publicKey, privateKey);
            PemObject pemObject = new JcaMiscPEMGenerator(privateCrtKey).generate();
            StringWriter stringWriter = new StringWriter();
            PemWriter pemWriter = new PemWriter(stringWriter);
            pemWriter.writeObject(pemObject);
            pemWriter.flush();
            return stringWriter.toString();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
            Logger.errorWithThrowable(TAG, "Failed to generate PEM.", e);
            return null;
        }
    }

    // recovers a prime factor of n from the public and private exponents
    private static BigInteger factorModulus(BigInteger e, BigInteger d, BigInteger n) {
        // e·d − 1 is a multiple of the group exponent of n; it is split as 2^t · r with r odd.
        BigInteger k = e.multiply(d).subtract(BigInteger.ONE);
        int t = k.getLowestSetBit();
        BigInteger r = k.shiftRight(t);
        // Tries bases 2, 3, 4, … until one gives a square root of 1 other than ±1. Example: n =
        // 55, e = 3, d = 7 gives k = 20, t = 2, r = 5. Base 2 gives y = 32, then 32² mod 55 = 34
        // and 34² mod 55 = 1, so the factor is gcd(33, 55) = 11.
        for (int base = 2; true; base++) {
            BigInteger y = BigInteger.valueOf(base).modPow(r, n);
            // Once y is 1 or n − 1, every further square is 1 and reveals nothing, so the inner
            // loop stops and the next base is tried.
            for (int i = 1; i <= t && !y.equals(BigInteger.ONE)
                    && !y.equals(n.subtract(BigInteger.ONE)); i++) {
                BigInteger x = y.multiply(y).mod(n);
                if (x.equals(BigInteger.ONE)) {
                    // x = y² ≡ 1 with y ≠ ±1 means n divides (y − 1)(y + 1) but neither factor
                    // alone, so the gcd is a proper factor of n.
                    return y.subtract(BigInteger.ONE).gcd(n);
                }
                y = x;
            }
        }
    }

    private static RSAPrivateCrtKey toCrtKey(RSAPublicKey publicKey, RSAPrivateKey privateKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        BigInteger e = publicKey.getPublicExponent();
        BigInteger d = privateKey.getPrivateExponent();
        BigInteger n = publicKey.getModulus();

        BigInteger p = factorModulus(e, d, n);
        BigInteger q = n.divide(p);
        // Swapped so p is the smaller prime; in the example above p = 5 and q = 11.
        if (p.compareTo(q) > 0) {
            BigInteger t = p;
            p = q;
            q = t;
        }
        // CRT exponents and coefficient: for p = 5, q = 11, d = 7 these are dp = 7 mod 4 = 3, dq =
        // 7 mod 10 = 7 and q⁻¹ mod p = 1, since 11 ≡ 1 mod 5.
        BigInteger dp = d.mod(p.subtract(BigInteger.ONE));
        BigInteger dq = d.mod(q.subtract(BigInteger.ONE));
        BigInteger inverseQ = q.modInverse(p);
        RSAPrivateCrtKeySpec privateKeySpec = new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, inverseQ);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return (RSAPrivateCrtKey) keyFactory.generatePrivate(privateKeySpec);
    }

    /**
     * Same 256-bit AES generation as in createKeyBundle, used here for new KEKs; a missing AES
     * algorithm is rethrown unchecked.
     */
    public static byte[] generateAesKey() {
        try {
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(256);
            return kg.generateKey().getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public interface VaultKeyCallback {
        /**
         * Receives null whenever no vault key could be obtained.
         */
        void onVaultKeyCallback(VaultKey key);
    }

    public interface PublicKeyCallback {
        void onPublicKeyFetched(RsaPublicCrypto crypto);
    }

    /**
     * Does nothing when the fetched vault key is null. Otherwise it runs the cipher to encrypt
     * that key's KEK under keyToDecrypt's AES key with a fresh random 12-byte IV.
     */
    private static void rewrapKek(Key keyToDecrypt, VaultKey vaultKey) {
        if (vaultKey != null) {
            byte[] kekToEncrypt = vaultKey.getKek();
            byte[] iv = new byte[12];
            SecureRandom random = new SecureRandom();
            random.nextBytes(iv);
            CryptoUtil.runCipher(
                    keyToDecrypt.getAesKey(),
                    Cipher.ENCRYPT_MODE,
                    kekToEncrypt,
                    iv,
                    null);
        }
    }

    /**
     * Handles one step of trying an owner's keys in turn: success caches and returns, -62 starts
     * migration and calls back null, other errors move to the next key.
     */
    private void handleVaultKeyResponse(Key key, VaultKeyCallback callback, Iterator<Key> iter, JSONObject jo) {
        try {
            int status = jo.getInt("status");
            // Any non-negative status counts as success. The KEK and the vaultKey's privateKey and
            // CEK are read from the response, and a VaultKey that fails to decrypt throws into the
            // catch below.
            if (status >= 0) {
                EncryptedPayload kek = JsonMapper.fromJson(jo.getJSONObject("KEK"), EncryptedPayload.class);
                JSONObject privkey = jo.getJSONObject("vaultKey");
                EncryptedPayload pk = JsonMapper.fromJson(privkey.getJSONObject("privateKey"), EncryptedPayload.class);
                String cek = privkey.getString("CEK");
                VaultKey vaultKey = new VaultKey(key, kek, pk, cek);
                vaultKeys.put(key.getOwner().getId(), vaultKey);
                callback.onVaultKeyCallback(vaultKey);
            } else if (status == -62) {
                Logger.warn(TAG, "no RSA key need to check and create then migrate: " + pendingMigrations);

                // A chain starts only on a -62 that arrives while no other chain is open; later
                // ones just log.
                if (pendingMigrations == 0) {
                    pendingMigrations++;
                    requestKeyStatus(lockId, key);
                }
                // The callback gets null at once and the remaining keys are not tried; the
                // migration continues through its own callbacks.
                callback.onVaultKeyCallback(null);
            } else {
                Logger.warn(TAG, "Network error when getting RSA key: " + status);
                fetchNextVaultKey(iter, callback);
            }
        } catch (Exception e) {
            // Parse or decrypt failures are treated like a bad status: the next key is tried.
            e.printStackTrace();
            fetchNextVaultKey(iter, callback);
        }
    }

    /**
     * Single-key version of handleVaultKeyResponse. It caches on success, but it never tries other
     * keys or starts a migration, and every failure gives a null callback.
     */
    private void handleKeyResponse(Key key, VaultKeyCallback callback, JSONObject jo) {
        try {
            int status = jo.getInt("status");
            if (status >= 0) {
                EncryptedPayload kek = JsonMapper.fromJson(jo.getJSONObject("KEK"), EncryptedPayload.class);
                JSONObject privkey = jo.getJSONObject("vaultKey");
                EncryptedPayload pk = JsonMapper.fromJson(privkey.getJSONObject("privateKey"), EncryptedPayload.class);
                String cek = privkey.getString("CEK");
                VaultKey vaultKey = new VaultKey(key, kek, pk, cek);
                vaultKeys.put(key.getOwner().getId(), vaultKey);
                callback.onVaultKeyCallback(vaultKey);
            } else {
                Logger.warn(TAG, "Network error when getting RSA key: " + status);
                callback.onVaultKeyCallback(null);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Error parsing JSON");
            callback.onVaultKeyCallback(null);
        }
    }

    private void handleRsaKeyStatus(Key key, String lockId, JSONObject jo) {
        try {
            int status = jo.getInt("status");
            // Status 0 means the owner already has an RSA public key, so no new bundle is made.
            if (status == 0) {
                List<Key> owningKeys =
                        KeyStore.getInstance(context).findByOwner(key.getOwner());
                for (Key keyToEncrypt : owningKeys) {
                    // Serial numbers tell the triggering key apart from the owner's other keys.
                    if (!keyToEncrypt.getSerialNumber().equals(key.getSerialNumber())) {
                        // fetch the vault key of the other key and re-encrypt its KEK
                        Logger.debug(TAG, "would create new KEK crypto text for this key");
                        fetchVaultKey(
                                keyToEncrypt, (vaultKey) -> rewrapKek(key, vaultKey));
                    }
                }
                // No migration runs for an existing key, so this one is over.
                pendingMigrations--;
            } else {
                // With no RSA key yet, a new KEK and key bundle are made. The KEK is encrypted
                // with this key's AES key, which is how VaultKey later unwraps it, and the result
                // is uploaded.
                byte[] kek = generateAesKey();
                KeyBundle keyBundle = createKeyBundle(kek);
                SetVaultKeyRequest sk = new SetVaultKeyRequest(
                        lockId, key.getOwner().getEmail(),
                        EncryptedPayload.encrypt(kek, key.getAesKey()),
                        keyBundle,
                        key.getSerialNumber()
                );

                RESTAPIService.sendWithCallback(
                        this.context, sk, (response) -> handleMigrationResponse(key, response));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed status ends the chain, so the counter is released.
            pendingMigrations--;
        }
    }

    /**
     * On status 0 the upload worked, and MigrationManager is prepared for this owner and key; its
     * completion reaches onMigrationDone, which releases the counter. Any other status or a JSON
     * error releases it here.
     */
    private void handleMigrationResponse(Key key, JSONObject jo) {
        try {
            int status = jo.getInt("status");
            if (status == 0) {
                Logger.debug(TAG, "we made a key lol, does other stuff work now?");
                MigrationManager mm = MigrationManager.getInstance(this.context);
                User user = key.getOwner();
                mm.prepareMigration(user, key);
                mm.performMigration((migrated) -> onMigrationDone(migrated));
            } else {
                Logger.debug(TAG, "unable to migrate to vault");
                pendingMigrations--;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            pendingMigrations--;
        }
    }

    /**
     * A response without a public key, or a failed RsaPublicCrypto creation, delivers null.
     */
    private static void deliverPublicKey(
            PublicKeyCallback callback, PublicKeyResponse response) {
        RSAPublicKey rsaPublicKey = response.getPublicKey();
        callback.onPublicKeyFetched(rsaPublicKey == null ? null : RsaPublicCrypto.create(rsaPublicKey));
    }

    /** make sure RSA key is created for all users before fetching. */
    private void requestKeyStatus(String lockId, Key key) {
        // The answer goes to handleRsaKeyStatus, which decides between reusing the existing RSA
        // key and creating one.
        GetVaultPublicKeyRequest gp = new GetVaultPublicKeyRequest(key.getOwner().getId());
        RESTAPIService.sendWithCallback(
                this.context, gp, (jo) -> handleRsaKeyStatus(key, lockId, jo));
    }

    /**
     * Walks the iterator asynchronously: each response handler calls back into this method with
     * the same iterator, so keys are tried strictly one after another. An exhausted iterator,
     * including an empty one, gives a null callback.
     */
    private void fetchNextVaultKey(
            Iterator<Key> iter, VaultKeyCallback callback) {
        if (iter.hasNext()) {
            // try the next key
            Key key = iter.next();
            GetVaultKeyRequest request =
                new GetVaultKeyRequest(
                lockId, key.getSerialNumber(), key.getOwner().getId().toString());
            RESTAPIService.sendWithCallback(
                    EverykeyApplication.getContext(),
                    request,
                    (jo) -> handleVaultKeyResponse(key, callback, iter, jo));
        } else {
            callback.onVaultKeyCallback(null);
        }
    }

    /**
     * Always sends a request, skipping the cache, and handles the answer for this key alone.
     */
    public void fetchVaultKey(Key key, VaultKeyCallback callback) {
        GetVaultKeyRequest request =
                new GetVaultKeyRequest(
                        lockId, key.getSerialNumber(), key.getOwner().getId().toString());
        RESTAPIService.sendWithCallback(
                EverykeyApplication.getContext(),
                request,
                (jo) -> handleKeyResponse(key, callback, jo));
    }

    public void getVaultKey(User owner, VaultKeyCallback callback) {
        // A cached key is delivered synchronously, before this method returns.
        if (vaultKeys.containsKey(owner.getId())) {
            callback.onVaultKeyCallback(vaultKeys.get(owner.getId()));
        } else {
            List<Key> possibleKeys = new ArrayList<>();
            // Collects every stored key whose owner equals the given owner, in the store's order.
            for (Key key : keyStore.getAll(null)) {
                if (key.getOwner().equals(owner)) {
                    possibleKeys.add(key);
                }
            }
            fetchNextVaultKey(possibleKeys.iterator(), callback);
        }
    }

    /**
     * Migration completion decrements the counter; an existing RSA key or a failed upload
     * decrements it where it ends.
     */
    private void onMigrationDone(boolean migrated) {
        Logger.debug(TAG, "we migrated creds: " + migrated);
        pendingMigrations--;
    }

    public void fetchPublicKey(UUID userId, PublicKeyCallback callback) {
        if (vaultKeys.containsKey(userId)) {
            // A cached vault key gives a fresh public crypto without a request.
            callback.onPublicKeyFetched(vaultKeys.get(userId).getPublicCrypto());
        } else {
            GetVaultPublicKeyRequest gp = new GetVaultPublicKeyRequest(userId);
            // Otherwise the server's public key is fetched and wrapped by deliverPublicKey.
            RESTAPIService.sendWithTypedCallback(
                    EverykeyApplication.getContext(),
                    gp,
                    (PublicKeyResponse response) -> deliverPublicKey(callback, response));
        }
    }
}
