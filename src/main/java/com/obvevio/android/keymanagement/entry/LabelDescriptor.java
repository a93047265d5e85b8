/*
 * Descriptor for a single string: the same StringLabel serves as both primary and secondary label,
 * and getFragment returns null for any position and total.
 */
package com.obvevio.android.keymanagement.entry;

import android.support.v4.app.Fragment;

public class LabelDescriptor extends Descriptor {
    private final Label label;

    public LabelDescriptor(String label_) {
        label = new StringLabel(label_);
    }

    @Override
    public Label getPrimaryLabel() {
        return label;
    }

    @Override
    public Label getSecondaryLabel() {
        return label;
    }

    @Override
    public Fragment getFragment(int position, int total) {
        return null;
    }
}
