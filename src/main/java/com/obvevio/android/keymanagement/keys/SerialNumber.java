package com.obvevio.android.keymanagement.keys;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A key's six-byte serial number, written as upper-case hex pairs joined by colons
 * (XX:XX:XX:XX:XX:XX), the same form as a Bluetooth hardware address.
 */
public final class SerialNumber implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Pattern FORMAT = Pattern.compile("([0-9A-F]{2}:){5}[0-9A-F]{2}");

    private final String text;

    /**
     * Any length is accepted; only six bytes yield the XX:XX:XX:XX:XX:XX form that isValid(String)
     * accepts.
     */
    public SerialNumber(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // %02X prints a byte as unsigned upper-case hex, so (byte) -1 gives "FF" and 10 gives
            // "0A".
            sb.append(String.format("%02X", bytes[i]));
        }
        text = sb.toString();
    }

    /**
     * The text is kept as given; nothing checks it against FORMAT here.
     */
    public SerialNumber(String text) {
        this.text = text;
    }

    public static boolean isValid(String text) {
        return text != null && FORMAT.matcher(text).matches();
    }

    public static boolean isValid(byte[] bytes) {
        return bytes != null && bytes.length == 6;
    }

    @Override
    public String toString() {
        return text;
    }
}
