/*
 * Base class for display labels. Labels sort by text ignoring case, and toString returns that
 * text.
 */
package com.obvevio.android.keymanagement.entry;

import java.io.Serializable;
import java.util.Objects;

public abstract class Label implements Serializable, Comparable {
    public abstract String getText();

    /**
     * If both texts are the same reference, including both null, the result is 0. If only one text
     * is null, the comparator throws.
     */
    public int compareLabel(Label other) {
        return Objects.compare(this.getText(), other.getText(),
                String.CASE_INSENSITIVE_ORDER);
    }

    public int compareTo(Object label) {
        return compareLabel((Label) label);
    }

    @Override
    public String toString() {
        return getText();
    }
}
