package com.obvevio.android.keymanagement.entry;

import android.support.v4.app.e;

/**
 * Implementations supply a primary and secondary label, plus an optional fragment for the given
 * pair of ids.
 */
public abstract class Descriptor {
    public abstract Label getLabel();

    public abstract Label getSecondaryLabel();

    public abstract e getFragment(int from, int to);
}
