/*
 * Label with a fixed text. Equality and hash follow that text; a null text is allowed and hashes
 * to 0.
 */
package com.obvevio.android.keymanagement.entry;

import java.util.Objects;

public class StringLabel extends Label {
    private final String value;

    public StringLabel(String value_) {
        value = value_;
    }

    @Override
    public String getText() {
        return value;
    }

    /**
     * Only another StringLabel can be equal, so a different Label subclass with the same text is
     * not equal even though compareLabel returns 0.
     */
    public boolean equals(Object obj) {
        return (obj instanceof StringLabel)
                && Objects.equals(value, ((StringLabel) obj).value);
    }

    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
