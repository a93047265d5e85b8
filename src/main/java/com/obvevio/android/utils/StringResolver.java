/*
 * Resolves string resources by ID from the application context, which is held only weakly.
 */
package com.obvevio.android.utils;

import android.content.Context;

import com.obvevio.android.EverykeyApplication;

import java.lang.ref.WeakReference;

public class StringResolver {

    private static WeakReference<Context> contextRef;

    public static String getString(int id) {

        // The reference is created only once; if the context is later collected, every later call
        // returns null.
        if (contextRef == null) {
            contextRef = new WeakReference<Context>(EverykeyApplication.getContext());
        }
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        return context.getString(id);
    }

}
