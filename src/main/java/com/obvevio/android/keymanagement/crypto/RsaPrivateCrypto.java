/*
 * Adds private-key operations to RsaPublicCrypto: SHA512withRSA signing and RSA/ECB/PKCS1Padding
 * decryption. The constructor first lets the superclass set up its verify and encrypt objects for
 * the public key. It then builds its own Signature and Cipher bound to the private key, using the
 * platform default provider on Android P and later and the "BC" provider before that. Each
 * instance holds one Signature and one Cipher that every call reuses, so calls on one instance
 * share that state. Failures in sign or decrypt are logged and come back as null.
 */
package com.obvevio.android.keymanagement.crypto;

import android.os.Build;

import com.obvevio.android.logging.Logger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * provides signing and decryption on supported keys
 */
public class RsaPrivateCrypto extends RsaPublicCrypto {
    private final static String TAG = "RsaPrivateCrypto";

    /**
     * Initialized once for signing; sign() resets it after each signature, so the next call starts
     * fresh.
     */
    private Signature signature;
    private Cipher cipher;
    private RSAPrivateKey privateKey;

    protected RsaPrivateCrypto(RSAPublicKey publicKey,
                               RSAPrivateKey privateKey)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        super(publicKey);

        this.privateKey = privateKey;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.signature = Signature.getInstance("SHA512withRSA");
            signature.initSign(privateKey);

            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } else {
            this.signature = Signature.getInstance("SHA512withRSA", "BC");
            signature.initSign(privateKey);

            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        }
        // Set to decrypt mode once here; doFinal returns the cipher to this initialized state,
        // which lets decrypt be called repeatedly.
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
    }

    public byte[] sign(byte[] data) {
        try {
            signature.update(data);
            return signature.sign();
        } catch (SignatureException e) {
            Logger.errorWithThrowable(TAG, "Signing failed.", e);
            return null;
        }
    }

    public byte[] decrypt(byte[] data) {
        try {
            // The output of update is ignored because an RSA cipher buffers its input and yields
            // the whole plaintext from doFinal.
            cipher.update(data);
            return cipher.doFinal();
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Logger.warnWithThrowable(TAG, "RSA decryption failed.", e);
            return null;
        }
    }
}
