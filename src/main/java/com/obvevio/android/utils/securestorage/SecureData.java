package com.obvevio.android.utils.securestorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * A value kept encrypted in its stored form: the serialized value is encrypted with the
 * KeystoreManager's cipher under a fresh 12-byte nonce. The plain value is transient, so after
 * loading it is null until decrypt() runs.
 */
public class SecureData<T extends Serializable> implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] nonce;
    private final byte[] ciphertext;
    /**
     * Not serialized: the stored form holds only the nonce and the ciphertext.
     */
    private transient T value;

    public SecureData(KeystoreManager keystore, T value) {
        this.value = value;
        // A fresh 12-byte nonce per instance; a new value needs a new SecureData rather than the
        // old nonce.
        nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        try {
            // The ciphertext is the serialized value plus the 16-byte tag.
            ciphertext = keystore.getCipher(Cipher.ENCRYPT_MODE, nonce).doFinal(toBytes(value));
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Unable to encrypt data.", e);
        }
    }

    public T value() {
        // Null after loading from a file until decrypt() succeeds.
        return value;
    }

    @SuppressWarnings("unchecked")
    public void decrypt(KeystoreManager keystore) throws IOException {
        byte[] plain;
        try {
            // A wrong key or altered ciphertext fails the GCM tag check and surfaces as an
            // IOException.
            plain = keystore.getCipher(Cipher.DECRYPT_MODE, nonce).doFinal(ciphertext);
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to decrypt data.", e);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain))) {
            value = (T) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Unable to read decrypted data.", e);
        }
    }

    private static byte[] toBytes(Serializable value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }
}
