/*
 * Keeps one lock identity, a random UUID plus a device password, in a file named LockInfo under
 * the app's files directory, encrypted with a cipher from KeystoreManager. The first getInstance
 * call builds the singleton, which either decrypts the existing file or creates a new identity
 * with an empty password and writes it. writeLockInfo stores the pair as JSON encrypted under a
 * fresh 12-byte nonce, with nonce and ciphertext Base64-encoded in an outer JSON object, and
 * loadLockInfo reverses these steps. Accessors read the cached LockInfo.
 */
package com.obvevio.android.keymanagement.lock;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Base64;

import com.obvevio.android.utils.securestorage.KeystoreManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class LockManager {

    private static String TAG = LockManager.class.getSimpleName();

    private Context ctx;

    private static LockManager singleton;

    /**
     * Cache of the file's contents; once the singleton exists, writeLockInfo replaces it after
     * each successful write.
     */
    private LockInfo mLockInfo;

    private LockManager(Context context) {
        ctx = context.getApplicationContext();

        // A file that exists but can't be read or decrypted fails construction with a
        // RuntimeException rather than minting a new lock id.
        if(new File(context.getFilesDir(), "LockInfo").exists()) {
            mLockInfo = loadLockInfo(ctx);
            if(mLockInfo == null) {
                throw new RuntimeException("unable to load lock info!");
            }
        } else {
            // singleton is still null during construction, so writeLockInfo can't refresh the
            // cache; it is set here directly.
            mLockInfo= new LockInfo(UUID.randomUUID().toString(), "");
            if(!writeLockInfo(ctx, mLockInfo)) {
                throw new RuntimeException("unable to write lock info!");
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls ignore the
     * context passed in.
     */
    public static synchronized LockManager getInstance(Context context) {
        if (singleton == null) {
            singleton = new LockManager(context);
        }

        return singleton;
    }


    /**
     * Returns null after printing the stack trace on an I/O, JSON or decryption failure.
     */
    private static LockInfo loadLockInfo(Context context) {
        try {
            File toRead = new File(context.getFilesDir(), "LockInfo");

            BufferedReader inBr = new BufferedReader(new FileReader(toRead));
            StringBuilder buf = new StringBuilder();

            String s = "";

            // Lines are joined without separators; JSONObject.toString escapes the newlines
            // Base64.DEFAULT inserts, so the stored JSON is a single line.
            while((s = inBr.readLine()) != null) {
                buf.append(s);
            }

            inBr.close();
            s = buf.toString();

            JSONObject o = new JSONObject(s);
            byte[] nonce = Base64.decode(o.getString("nonce"), Base64.DEFAULT);
            byte[] ciphertext = Base64.decode(o.getString("encryptedData"), Base64.DEFAULT);

            KeystoreManager manager = KeystoreManager.getInstance(context);
            // This must be the nonce saved next to this ciphertext; writeLockInfo writes both into
            // one object.
            Cipher cipher = manager.getCipher(Cipher.DECRYPT_MODE, nonce);

            byte[] plaintext = cipher.doFinal(ciphertext);
            String jsonClear = new String(plaintext);
            JSONObject clearJson = new JSONObject(jsonClear);

            String lockId = clearJson.getString("lockId");
            String pass = clearJson.getString("devicePassword");

            return new LockInfo(lockId, pass);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns true only when the file was written; each caught exception returns false and leaves
     * the cached LockInfo unchanged.
     */
    public static boolean writeLockInfo(Context context, LockInfo lInfo) {
        JSONObject outStore = new JSONObject();

        try {
            byte[] iv = new byte[12];
            SecureRandom r = new SecureRandom();
            r.nextBytes(iv);
            outStore.put("nonce", Base64.encodeToString(iv, Base64.DEFAULT));

            JSONObject toEncrypt = new JSONObject();
            toEncrypt.put("lockId", lInfo.getLockId());
            toEncrypt.put("devicePassword", lInfo.getDevicePassword());

            String toEncryptString = toEncrypt.toString();
            KeystoreManager m = KeystoreManager.getInstance(context);
            Cipher c = m.getCipher(Cipher.ENCRYPT_MODE, iv);

            byte[] ciphertext = c.doFinal(toEncryptString.getBytes());

            outStore.put("encryptedData", Base64.encodeToString(ciphertext, Base64.DEFAULT));
            File toWrite = new File(context.getFilesDir(), "LockInfo");
            FileWriter out = new FileWriter(toWrite);
            out.write(outStore.toString());
            out.flush();
            out.close();
            // Keeps the singleton's cache in step with the file, even when another caller writes
            // through this static method.
            if (singleton != null) {
                singleton.mLockInfo = lInfo;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public String getDevicePassword() {
        return mLockInfo.getDevicePassword();
    }

    public String getLockId() {
        return mLockInfo.getLockId();
    }

    public LockInfo getLockInfo() {
        return mLockInfo;
    }

    /**
     * Mutates the cached LockInfo in place, then re-encrypts the whole pair under a new nonce.
     */
    public void setDevicePassword(String devicePassword) {
        mLockInfo.setDevicePassword(devicePassword);
        writeLockInfo(ctx, mLockInfo);
    }
}
