package com.obvevio.android.utils.securestorage;

import android.content.Context;

import com.obvevio.android.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
    private static final int KEY_LENGTH = 32;
    private static final int TAG_LENGTH_BITS = 128;

    private static KeystoreManager instance;

    private final SecretKey key;

    private KeystoreManager(Context context) {
        File keyFile = new File(context.getNoBackupFilesDir(), KEY_FILE);
        key = new SecretKeySpec(keyFile.exists() ? readKey(keyFile) : createKey(keyFile), "AES");
    }

    /**
     * Throws IllegalStateException when the key file can be neither read nor made.
     */
    public static synchronized KeystoreManager getInstance(Context context) {
        if (instance == null) {
            instance = new KeystoreManager(context.getApplicationContext());
        }
        return instance;
    }

    private static byte[] readKey(File keyFile) {
        byte[] bytes = new byte[KEY_LENGTH];
        try (FileInputStream in = new FileInputStream(keyFile)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            if (read != KEY_LENGTH || in.read() != -1) {
                throw new IllegalStateException("Storage key file is corrupted.");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read storage key.", e);
        }
        return bytes;
    }

    private static byte[] createKey(File keyFile) {
        Logger.debug(TAG, "creating storage key");
        byte[] bytes = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(bytes);
        File dir = keyFile.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create " + dir);
        }
        try (FileOutputStream out = new FileOutputStream(keyFile)) {
            out.write(bytes);
            out.getFD().sync();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write storage key.", e);
        }
        return bytes;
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
