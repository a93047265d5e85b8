/*
 * Pairing callback whose session is a PairingSession built for the given user, lock id and context
 * with a fixed seven-byte array.
 */
package com.obvevio.android.services.ble;

import android.content.Context;

import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.services.progress.ProgressListener;

public class OtaUpdater extends PairingGattCallback {

    public OtaUpdater(Context context, User user, String lockId, KeyStore keystore, ProgressListener listener) {
        super(context, listener);
        super.session = new PairingSession(user, lockId, context, new byte[] {-1, -2, 0x00, 0x02, 0x04, 0x05, 0x06});

    }
}
