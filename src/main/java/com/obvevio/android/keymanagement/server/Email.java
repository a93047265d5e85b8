package com.obvevio.android.keymanagement.server;

import android.util.Patterns;

import java.io.Serializable;

/**
 * A user's email address.
 */
public final class Email implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String address;

    public Email(String address) {
        // Kept as given; isValid is not applied here.
        this.address = address;
    }

    public static boolean isValid(String address) {
        // Null is invalid; otherwise the whole string, not just part of it, must match Android's
        // EMAIL_ADDRESS pattern.
        return address != null && Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    @Override
    public String toString() {
        return address;
    }
}
