/*
 * Common identity of a stored and a removed key: serial and hardware address.
 */
package com.obvevio.android.keymanagement.keys;

public interface KeyIdentity {
    String getSerialNumber();
    String getHardwareAddress();
}
