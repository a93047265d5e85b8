/*
 * Sets up the shared pairing flow for a first-time pairing. It turns recovery mode on and builds a
 * session that reads the serial (-1) and the firmware version (-2) before running steps 0 to 6.
 * The base class checks for this type when it sends its first-time flag.
 */
package com.obvevio.android.services.ble;

import android.content.Context;

import com.obvevio.android.keymanagement.keys.KeyStore;
import com.obvevio.android.keymanagement.server.User;
import com.obvevio.android.services.progress.ProgressListener;

public class InitialPairingCallback extends PairingGattCallback {
    public InitialPairingCallback(Context context, User owner, String lockId, KeyStore keyStore, ProgressListener listener) {
        super(context, listener);
        setRecoveryMode(true);
        session = new PairingSession(owner, lockId, context, new byte[] {
            -1,
            -2,
            0,
            1,
            2,
            3,
            4,
            5,
            6,
        });
    }
}
