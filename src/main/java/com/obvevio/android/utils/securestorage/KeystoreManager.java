package com.obvevio.android.utils.securestorage;

import android.content.Context;

import com.obvevio.android.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the AES key that encrypts the app's stored secrets. The key is random, made on first use
 * and kept in a private file of its own under the no-backup files directory, so data written in
 * one process can be read in the next.
 */
public class KeystoreManager {
    private static final String TAG = KeystoreManager.class.getSimpleName();

    private static final String KEY_FILE = "storage_key";
    /**
     * 32 random bytes, which makes the stored key AES-256.
     */
    private static final int KEY_LENGTH = 32;
    /**
     * GCM appends a 16-byte tag, so ciphertext is always 16 bytes longer than the plain input.
     */
    private static final int TAG_LENGTH_BITS = 128;

    private static KeystoreManager instance;

    private final SecretKey key;

    private KeystoreManager(Context context) {
        // getNoBackupFilesDir keeps the key file out of automatic backups.
        File keyFile = new File(context.getNoBackupFilesDir(), KEY_FILE);
        try {
            if (!keyFile.exists()) {
                Logger.debug(TAG, "creating storage key");
                byte[] bytes = new byte[KEY_LENGTH];
                new SecureRandom().nextBytes(bytes);
                Files.write(keyFile.toPath(), bytes);
            }
            // Read back from the file even right after writing it, so the first run and later runs
            // load the key the same way.
            key = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
        } catch (IOException e) {
            throw new IllegalStateException("Unable to load storage key.", e);
        }
    }

    /**
     * Throws IllegalStateException when the key file can be neither read nor made.
     */
    public static synchronized KeystoreManager getInstance(Context context) {
        if (instance == null) {
            // The application context is held, so the singleton does not keep an activity alive.
            instance = new KeystoreManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * An AES/GCM/NoPadding cipher with a 128-bit tag over the given 12-byte nonce, initialised
     * for mode (Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE). Throws IllegalStateException when
     * the cipher cannot be set up.
     */
    public Cipher getCipher(int mode, byte[] nonce) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(TAG_LENGTH_BITS, nonce));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to create cipher.", e);
        }
    }
}
