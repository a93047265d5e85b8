/*
 * All the work is one pass of doSpecificMigration. First the installation id is copied into lock
 * info and its file deleted. Then each uid in the UID_SET preference sends a user-id lookup whose
 * response resolves or creates the owner, saves the key, and clears that uid's old entries. The
 * same response also sets the device password and resets the default preferences. The results for
 * all uids are folded into one flag and released through a CountTrigger, so the caller is told
 * once.
 */
package com.obvevio.android.utils.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.util.Base64;

import com.crypto.aes.util.CryptoUtil;
import com.secure.prefs.store.PreferenceStore;
import com.obvevio.android.api.request.GetUserIdRequest;
import com.obvevio.android.keymanagement.keys.Key;
import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.lock.LockInfo;
import com.obvevio.android.keymanagement.lock.LockManager;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.keymanagement.server.UserOptions;
import com.obvevio.android.keymanagement.server.UserStore;
import com.obvevio.android.logging.Logger;
import com.obvevio.android.services.RESTAPIService;
import com.obvevio.android.utils.CountTrigger;
import com.obvevio.android.utils.securestorage.KeystoreManager;
import com.obvevio.android.utils.securestorage.LocalFileManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves data from the older on-disk layout into the current stores: the INSTALLATION file becomes
 * lock info, and each key listed in the secure preferences becomes a KeyStore entry with its
 * owner resolved by a server lookup of the stored email.
 */
@Keep
public class StorageMigration extends BaseMigration {

    private static final String TAG = StorageMigration.class.getSimpleName();


    private static final String INSTALLATION = "INSTALLATION";
    /**
     * Fixed so the stored marker keeps matching on later runs.
     */
    private static final long MIGRATION_UUID = 3286731366303687071L;
    /**
     * Each KEY_ and USER_ name is appended to a uid to form that field's preference name, for
     * example uid followed by KEY_NAME.
     */
    private static final String KEY_SERIAL_NUMBER = "KEY_SERIAL_NUMBER";
    private static final String KEY_DEVICE_SECRET = "KEY_DEVICE_SECRET";
    private static final String KEY_BATTERY_LEVEL = "KEY_BATTERY_LEVEL";
    private static final String UID_SET = "UID_SET";
    private static final String KEY_FIRMWARE_VERSION = "KEY_FIRMWARE_VERSION";
    private static final String KEY_IV = "KEY_IV";
    private static final String KEY_NAME = "KEY_NAME";
    private static final String KEY_OFFSET = "KEY_OFFSET";
    private static final String KEY_TX_POWER_SETTING = "KEY_TX_POWER_SETTING";
    private static final String KEY_LOCK_ON_WALK = "KEY_LOCK_ON_WALK";
    private static final String KEY_STATUS = "KEY_STATUS";
    private static final String KEY_SECRET = "KEY_SECRET";
    private static final String KEY_IN_RANGE = "KEY_IN_RANGE";
    private static final String USER_EMAIL = "USER_EMAIL";
    private static final String USER_NAME = "USER_NAME";
    private static final String NUM_KEYS = "NUM_KEYS";
    private static final String SERIAL_HISTORY = "SERIAL_HISTORY";

    protected StorageMigration(Context context) {
        super(context, MIGRATION_UUID);
    }


    /**
     * Clears every default preference except the EULA flag, whose old value (false if absent) is
     * written back in the same edit. This also removes any success markers that BaseMigration
     * keeps there.
     */
    private void clearDefaultPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean eulacceptedState = preferences.getBoolean("eulaFlag", false);
        preferences.edit().clear().putBoolean("eulaFlag", eulacceptedState).apply();
    }

    /**
     * Reads the whole file into a buffer sized from its length and decodes it with the platform
     * default charset; static synchronized serializes these reads across instances.
     */
    private synchronized static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int)f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }


    /**
     * Removes every per-uid field the migration reads, plus the TX power, status and in-range
     * entries, in one commit. The uid itself is not removed from UID_SET.
     */
    private void removeKey(String uid, PreferenceStore preferences) {
        PreferenceStore.PreferenceEditor editor = preferences.edit();
        editor.remove(uid + KEY_SERIAL_NUMBER);
        editor.remove(uid + KEY_DEVICE_SECRET);
        editor.remove(uid + KEY_BATTERY_LEVEL);
        editor.remove(uid + KEY_FIRMWARE_VERSION);
        editor.remove(uid + KEY_IV);
        editor.remove(uid + KEY_NAME);
        editor.remove(uid + KEY_OFFSET);
        editor.remove(uid + KEY_TX_POWER_SETTING);
        editor.remove(uid + KEY_LOCK_ON_WALK);
        editor.remove(uid + KEY_STATUS);
        editor.remove(uid + KEY_SECRET);
        editor.remove(uid + KEY_IV);
        editor.remove(uid + KEY_DEVICE_SECRET);
        editor.remove(uid + KEY_IN_RANGE);
        editor.remove(uid + USER_EMAIL);
        editor.remove(uid + USER_NAME);
        editor.commit();
    }

    @Override
    protected boolean checkSpecificConditions(Context context) {
        // Only the INSTALLATION file decides; the uid entries in the secure preferences are not
        // checked.
        return LocalFileManager.getInstance(context).exists(INSTALLATION);
    }

    @Override
    protected void doSpecificMigration(BaseMigration.MigrationCallback callback) {
        try {
            // With no INSTALLATION file this step is skipped and the key migration below still
            // runs.
            if (LocalFileManager.getInstance(ctx).exists(INSTALLATION)) {
                String installationId;
                installationId = readInstallationFile(new File(ctx.getFilesDir(), INSTALLATION));
                // The file's text becomes the first LockInfo value with an empty second one. It is
                // written before the delete, so a failed delete leaves both copies and stops
                // before any key is touched.
                LockManager.writeLockInfo(ctx, new LockInfo(installationId, ""));
                if (!new File(ctx.getFilesDir(), INSTALLATION).delete()) {
                    Logger.error(TAG, "Could not remove old installation file.");
                    callback.onMigrationComplete(false);
                    return;
                }
            }

        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "Couldn't load lock installation data.", e);
            callback.onMigrationComplete(false);
            return;
        }

        final UserStore userStore = UserStore.getInstance(ctx);

        final KeyStore keyStore = KeyStore.getInstance(ctx);

        // The old per-uid key data is read from this store, not from the default preferences.
        PreferenceStore preferences = new PreferenceStore(ctx.getApplicationContext());

        // Every key found here sends its own request; the callback is called once, after the last
        // response, with failure if any key failed. An empty set reports success once, after the
        // loop.
        final Set<String> uids = preferences.getStringSet(UID_SET, new HashSet<String>());
        // Sized to the uid count, with one advance per response.
        final CountTrigger trigger = new CountTrigger(uids.size());
        // A one-element array because the lambda can only capture effectively final locals.
        final boolean[] allMigrated = {true};
        final BaseMigration.MigrationCallback keyCallback = success -> {
            allMigrated[0] &= success;
            if (trigger.advance()) {
                callback.onMigrationComplete(allMigrated[0]);
            }
        };
        for (final String uid : uids) {
            // All fields are read now, before the request, and captured by its response callback;
            // absent strings default to null and absent numbers to 0, -1 or false as passed.
            String serialNumber = preferences.getString(uid + KEY_SERIAL_NUMBER, null);
            String name = preferences.getString(uid + KEY_NAME, null);
            boolean lockOnWalk = preferences.getBoolean(uid + KEY_LOCK_ON_WALK, false);
            int firmwareVersion = preferences.getInt(uid + KEY_FIRMWARE_VERSION, 0);
            byte[] aesKey = Base64.decode(preferences.getString(uid + KEY_SECRET, ""), Base64.DEFAULT);
            long dateTimeOffset = preferences.getLong(uid + KEY_OFFSET, -1);
            int batteryLevel = preferences.getInt(uid + KEY_BATTERY_LEVEL, -1);
            byte[] deviceSecretBytes = Base64.decode(preferences.getString(uid + KEY_DEVICE_SECRET, ""), Base64.DEFAULT);
            byte[] iv = Base64.decode(preferences.getString(uid + KEY_IV, ""), Base64.DEFAULT);

            final String userEmail = preferences.getString(uid + USER_EMAIL, null);
            final String userName = preferences.getString(uid + USER_NAME, null);
            GetUserIdRequest userIdRequest = new GetUserIdRequest(userEmail);

            // Responses may arrive in any order, and each one handles only the fields captured for
            // its own uid.
            RESTAPIService.sendWithCallback(ctx, userIdRequest, new RESTAPIService.JsonCallback() {
                @Override
                public void onResponse(JSONObject object) {
                    try {
                        // A missing status or userId throws JSONException and counts as a failed
                        // key.
                        int status = object.getInt("status");

                        User owner = null;
                        if (status >= 0) {
                            final String userId = object.getString("userId");
                            boolean needSave = true;
                            // A user already in the UserStore with the returned id is reused, so
                            // no duplicate is added.
                            if (userStore.hasMatch(new UserStore.Matcher<User>() {
                                @Override
                                public boolean matches(User user) {
                                    return user.getId().toString().equals(userId);
                                }
                            })) {
                                owner = userStore.find(new UserStore.Matcher<User>() {
                                    @Override
                                    public boolean matches(User user) {
                                        return user.getId().toString().equals(userId);
                                    }
                                });
                                needSave = false;
                            }

                            if (needSave) {

                                // The key's old lock-on-walk flag becomes the new user's enabled
                                // option.
                                UserOptions userOptions = new UserOptions.UserOptionsBuilder()
                                        .setEnabled(lockOnWalk).build();
                                User.UserBuilder userBuilder = new User.UserBuilder()
                                        .setName(userName)
                                        .setEmail(userEmail)
                                        .setOptions(userOptions)
                                        .setId(userId);
                                // owner is assigned inside the condition, so a built user that
                                // is not stored is reset to null below and the key is saved
                                // without an owner.
                                if (!(userBuilder.isValid() && userStore.add(owner = userBuilder.build()))) {
                                    Logger.debug(TAG, "User data is invalid. " + userBuilder.getError());
                                    owner = null;
                                }
                            }

                            // The firmware version is narrowed to a short, keeping only its low 16
                            // bits.
                            Key.KeyBuilder keyBuilder = new Key.KeyBuilder()
                                    .setKeystore(KeystoreManager.getInstance(ctx))
                                    .setSerialNumber(serialNumber)
                                    .setName(name)
                                    .setAesKey(aesKey)
                                    .setDateTimeOffset(dateTimeOffset)
                                    .setFirmwareVersion((short) firmwareVersion)
                                    .setOwner(owner)
                                    .setBatteryLevel(batteryLevel);

                            // Old entries are removed only after the new key is saved; a failed
                            // save keeps the old data and is reported as failure.
                            boolean keySaved = keyBuilder.isValid() && keyStore.add(keyBuilder.build());
                            if (keySaved) {
                                removeKey(uid, preferences);
                            }

                            // The device password is decrypted and set whether or not the key was
                            // saved, and its bytes are read as UTF-16LE; a null or empty result
                            // leaves the password unset.
                            byte[] devicePasswordBytes =  CryptoUtil.runCipher(aesKey, Cipher.DECRYPT_MODE, deviceSecretBytes, iv, null);
                            if (devicePasswordBytes != null && devicePasswordBytes.length > 0) {
                                String pass = new String(
                                        devicePasswordBytes,
                                        StandardCharsets.UTF_16LE);
                                LockManager.getInstance(ctx).setDevicePassword(pass);
                            }

                            // Runs once per successful lookup, so the default preferences, markers
                            // included, are cleared each time.
                            clearDefaultPreferences();

                            keyCallback.onMigrationComplete(keySaved);
                        } else {
                            // A negative status skips this key entirely, and its old entries stay
                            // in place.
                            Logger.error(TAG, "unable to fetch userId cannot migrate storage");
                            keyCallback.onMigrationComplete(false);
                        }


                    } catch (JSONException | IllegalStateException e) {
                        // IllegalStateException is caught along with JSON errors, so either one
                        // fails only this key and still advances the trigger.
                        Logger.errorWithThrowable(TAG, "Migration failed.", e);
                        keyCallback.onMigrationComplete(false);
                    }
                }
            });
        }
        // The loop sent nothing, so no response will ever advance the trigger; this is the only
        // report in that case.
        if (uids.isEmpty()) {
            callback.onMigrationComplete(true);
        }
    }

}
