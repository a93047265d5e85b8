/*
 * Wraps an RSA public key with a SHA512withRSA Signature set up for verification and an
 * RSA/ECB/PKCS1Padding Cipher set up for encryption. It picks the platform default provider on
 * Android P and later and "BC" otherwise. Instances come from the static factories: create builds
 * a public-only object, and createWithPrivate returns an RsaPrivateCrypto when a private key is
 * also given, so callers cast the result for signing or decryption. Setup failures become a logged
 * null rather than an exception.
 */
package com.obvevio.android.keymanagement.crypto;

import android.os.Build;

import com.obvevio.android.logging.Logger;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaPublicCrypto {
    private final static String TAG = "RsaPublicCrypto";

    /**
     * Private, so RsaPrivateCrypto keeps its own decrypt-mode cipher in a separate field, and
     * encrypt always uses this encrypt-mode one.
     */
    private Cipher cipher;
    private Signature signature;
    private RSAPublicKey publicKey;

    protected RsaPublicCrypto(RSAPublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        this.publicKey = publicKey;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.signature = Signature.getInstance("SHA512withRSA");
            signature.initVerify(publicKey);

            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } else {
            this.signature = Signature.getInstance("SHA512withRSA", "BC");
            signature.initVerify(publicKey);

            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        }
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
    }

    public static RsaPublicCrypto create(RSAPublicKey key) {
        return createWithPrivate(key, null);
    }

    /**
     * A null public key throws; a null private key gives a plain RsaPublicCrypto; otherwise the
     * subclass is built. The four checked exceptions of the constructors all extend
     * GeneralSecurityException and turn into a null return.
     */
    public static RsaPublicCrypto createWithPrivate(RSAPublicKey publicKey, RSAPrivateKey privateKey) {
        if (publicKey == null) {
            throw new IllegalArgumentException("Public key must not be null.");
        }
        try {
            return privateKey == null ? new RsaPublicCrypto(publicKey) : new RsaPrivateCrypto(publicKey, privateKey);
        } catch (GeneralSecurityException e) {
            Logger.errorWithThrowable(TAG, "Failed to create rsa crypto provider.", e);
            return null;
        }
    }

    /**
     * PKCS#1 v1.5 padding takes at most the modulus size minus 11 bytes. A 4096-bit key gives 512
     * - 11 = 501 bytes, so a 32-byte AES key fits; longer input fails and returns null.
     */
    public byte[] encrypt(byte[] data) {
        try {
            cipher.update(data);
            return cipher.doFinal();
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Logger.errorWithThrowable(TAG, "RSA encryption failed.", e);
            return null;
        }
    }
}
