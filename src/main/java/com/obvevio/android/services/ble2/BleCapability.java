package com.obvevio.android.services.ble2;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.obvevio.android.EverykeyApplication;

/**
 * Tells whether the device can talk to a key over Bluetooth LE.
 */
public final class BleCapability {

    private BleCapability() {
    }

    /**
     * True when the device has a Bluetooth adapter and the Bluetooth LE feature.
     */
    public static boolean isSupported() {
        // getDefaultAdapter is null on devices without Bluetooth; the feature check then rules out
        // adapters without LE.
        return BluetoothAdapter.getDefaultAdapter() != null
                && EverykeyApplication.getContext().getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
