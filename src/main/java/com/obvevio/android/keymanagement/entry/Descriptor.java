package com.obvevio.android.keymanagement.entry;

import android.support.v4.app.Fragment;

/**
 * Implementations supply a primary and secondary label, plus an optional fragment for the given
 * position and total.
 */
public abstract class Descriptor {
    public abstract Label getPrimaryLabel();

    public abstract Label getSecondaryLabel();

    public abstract Fragment getFragment(int position, int total);
}
