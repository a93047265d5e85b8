package com.crypto.aes.util;

import android.content.Context;

import com.obvevio.android.EverykeyApplication;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.keys.RemovedKey;
import com.obvevio.android.keymanagement.keys.RemovedKeyStore;
import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.utils.json.JsonMapper;
import com.obvevio.android.utils.securestorage.KeystoreManager;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static AES and P-256 helpers. Every cipher method returns null instead of throwing, so callers
 * test the result.
 */
public final class CryptoUtil {

    private static final String TAG = CryptoUtil.class.getSimpleName();

    private static final int GCM_TAG_BITS = 128;
    private static final int BLOCK_SIZE = 16;
    private static final int COORDINATE_SIZE = 32;

    /**
     * Built once when the class loads; parsePrivateKey ties every key to it, so publicPoint and
     * deriveSessionKey work on P-256.
     */
    private static final ECDomainParameters P256 = createDomain();

    private CryptoUtil() {
    }

    private static ECDomainParameters createDomain() {
        X9ECParameters curve = CustomNamedCurves.getByName("secp256r1");
        return new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
    }

    /**
     * AES/GCM/NoPadding with a 128-bit tag; mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE and
     * aad is applied only when non-null. A null or empty key or data, a missing nonce or a failed
     * tag check gives null.
     */
    public static byte[] runCipher(byte[] key, int mode, byte[] data, byte[] nonce, byte[] aad) {
        // Empty data is refused as well as null, so even an empty plaintext gives null rather than
        // a bare tag.
        if (key == null || key.length == 0 || data == null || data.length == 0
                || nonce == null || nonce.length == 0) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length is given in bits. On decrypt the last 16 bytes of data are the tag,
            // so data shorter than that fails and gives null.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, nonce));
            // Decrypt must be given the same aad as encrypt, or the tag check fails.
            if (aad != null) {
                cipher.updateAAD(aad);
            }
            // Encrypt output is the ciphertext followed by the 16-byte tag. For example, 32 bytes
            // in gives 48 bytes out, and decrypting those 48 gives back 32.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            Logger.warnWithThrowable(TAG, "GCM cipher failed", e);
            return null;
        }
    }

    /**
     * One AES/ECB/NoPadding pass over a 16-byte block: mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
     */
    public static byte[] crypt(byte[] key, int mode, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            // With NoPadding, a block whose length is not a multiple of 16 fails and gives null.
            return cipher.doFinal(block);
        } catch (GeneralSecurityException | RuntimeException e) {
            Logger.warnWithThrowable(TAG, "ECB cipher failed", e);
            return null;
        }
    }

    /**
     * The private scalar d on P-256, given as hex.
     */
    public static ECPrivateKeyParameters parsePrivateKey(String privKey) {
        // Radix 16. Text that is not a number in that radix throws NumberFormatException, which is
        // not caught here.
        return new ECPrivateKeyParameters(new BigInteger(privKey, 16), P256);
    }

    /**
     * The public point G·d, normalized.
     */
    public static ECPoint publicPoint(ECPrivateKeyParameters key) {
        // normalize lets the affine X and Y be read straight from the point.
        return key.getParameters().getG().multiply(key.getD()).normalize();
    }

    /**
     * First 16 bytes of SHA-256(x ‖ code), x being the ECDH shared x coordinate as 32 bytes
     * big-endian. peerXY is the peer's public point as 64 bytes X‖Y. Null on failure, for example
     * a point that is not on the curve.
     */
    public static byte[] deriveSessionKey(byte[] peerXY, byte[] code, ECPrivateKeyParameters own) {
        try {
            ECDomainParameters domain = own.getParameters();
            // Parsed as unsigned, so a leading byte of 0x80 or more still gives a positive
            // coordinate.
            BigInteger x = new BigInteger(1, Arrays.copyOfRange(peerXY, 0, COORDINATE_SIZE));
            BigInteger y = new BigInteger(1, Arrays.copyOfRange(peerXY, COORDINATE_SIZE, 2 * COORDINATE_SIZE));
            // Coordinates that are not on the curve throw here, and the catch turns that into
            // null.
            ECPoint peerPoint = domain.getCurve().validatePoint(x, y);
            ECPublicKeyParameters peerKey = new ECPublicKeyParameters(peerPoint, domain);

            ECDHBasicAgreement agreement = new ECDHBasicAgreement();
            agreement.init(own);
            // The shared x is left-padded with zeros to 32 bytes, so the hash input has the same
            // length whatever its value.
            byte[] shared = BigIntegers.asUnsignedByteArray(COORDINATE_SIZE, agreement.calculateAgreement(peerKey));

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(shared);
            // code is hashed after the shared secret, so swapping the two updates gives a
            // different key. A null code throws, and the catch turns that into null.
            digest.update(code);
            // Keeps 16 of the 32 digest bytes, which is an AES-128 key.
            return Arrays.copyOf(digest.digest(), BLOCK_SIZE);
        } catch (GeneralSecurityException | RuntimeException e) {
            Logger.warnWithThrowable(TAG, "could not derive session key", e);
            return null;
        }
    }

    /**
     * Each element of data is an EncryptedPayload of the key's previous AES key under its current
     * one. A 16-byte result is stored as the serial's removed-key record, replacing an older one;
     * elements that fail are skipped. A null key does nothing.
     */
    public static void syncWebCredentials(KeyStore keys, Key key, JSONArray data) {
        if (key == null) {
            return;
        }
        Context context = EverykeyApplication.getContext();
        RemovedKeyStore removedKeys = RemovedKeyStore.getInstance(context);
        // data must not be null, because data.length() is called outside the try.
        for (int i = 0; i < data.length(); i++) {
            try {
                EncryptedPayload payload = JsonMapper.fromJson(data.getJSONObject(i), EncryptedPayload.class);
                byte[] oldAesKey = payload.decryptRaw(key.getAesKey());
                // Only a 16-byte result is taken as an AES key; any other length is skipped.
                if (oldAesKey == null || oldAesKey.length != BLOCK_SIZE) {
                    Logger.debug(TAG, "skipping pair info element " + i);
                    continue;
                }
                // Copies every field of the current key and swaps in only the old AES key, so the
                // record keeps the key's serial.
                RemovedKey removedKey = new Key.KeyBuilder()
                        .copyFrom(key)
                        .setKeystore(KeystoreManager.getInstance(context))
                        .setAesKey(oldAesKey)
                        .build()
                        .toRemovedKey();
                removedKeys.add(removedKey);
            } catch (JSONException | RuntimeException e) {
                Logger.warnWithThrowable(TAG, "skipping pair info element " + i, e);
            }
        }
    }
}
