/*
 * Unwraps one owner's vault key material in its constructor, in a fixed order where each step
 * needs the previous result. The KEK is decrypted with the AES key of the given key entry. The KEK
 * then decrypts the private key PEM, which is read as UTF-16LE text and parsed into an RSA key
 * pair. The resulting RsaPrivateCrypto decrypts the base64 CEK. Any failed step throws
 * IllegalStateException, so a constructed instance holds a KEK, a key pair and a CEK.
 */
package com.obvevio.android.keymanagement.crypto;

import android.os.Build;
import android.util.Base64;

import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.vault.model.EncryptedPayload;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class VaultKey {
    private byte[] kek;
    private byte[] cek;
    private RsaPrivateCrypto privateCrypto;
    private RsaPublicCrypto publicCrypto;
    private RSAPublicKey publicKey;
    private RSAPrivateKey privateKey;
    private Key keyEntry;

    public VaultKey(Key keyEntry, EncryptedPayload kek, EncryptedPayload encryptedPrivateKey, String encryptedCek) {
        this.keyEntry = keyEntry;
        this.kek = kek.decryptRaw(keyEntry.getAesKey());

        // decryptRaw signals failure with null, meaning the entry's AES key does not open this
        // KEK.
        if (this.kek == null) {
            throw new IllegalStateException("could not decrypt KEK");
        }

        try {
            byte[] unencryptedPrivateKey = encryptedPrivateKey.decryptRaw(this.kek);
            // UTF-16LE matches how createKeyBundle encodes the PEM before encrypting it.
            String privatePem = new String(unencryptedPrivateKey, StandardCharsets.UTF_16LE);
            StringReader sr = new StringReader(privatePem);
            PEMParser pr = new PEMParser(sr);
            KeyPair keyPair;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
                // The PEM must parse to a key pair, as an RSA private key PEM does; any other
                // object fails the cast and is caught below.
                keyPair = converter.getKeyPair((PEMKeyPair)pr.readObject());
            } else {
                JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
                keyPair = converter.getKeyPair((PEMKeyPair)pr.readObject());
            }
            publicKey = (RSAPublicKey) keyPair.getPublic();
            privateKey = (RSAPrivateKey) keyPair.getPrivate();

            privateCrypto = (RsaPrivateCrypto) RsaPublicCrypto.createWithPrivate(publicKey, privateKey);
            publicCrypto = RsaPublicCrypto.create(publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("could not decrypt vault key");
        }

        // The CEK arrives as base64 text of the RSA ciphertext, so it is decoded before being
        // decrypted with the private key.
        this.cek = privateCrypto.decrypt(Base64.decode(encryptedCek, Base64.DEFAULT));

        if (this.cek == null) {
            throw new IllegalStateException("could not decrypt CEK");
        }
    }

    public byte[] getKek() {
        return kek;
    }

    public byte[] getCek() {
        return cek;
    }

    /**
     * Builds a new RsaPublicCrypto on each call, so callers do not share its cipher; the result is
     * null if creation fails.
     */
    public RsaPublicCrypto getPublicCrypto() {
        return RsaPublicCrypto.create(publicKey);
    }

    public RsaPrivateCrypto getPrivateCrypto() {
        return privateCrypto;
    }

    public User getOwner() {
        return keyEntry.getOwner();
    }
}
