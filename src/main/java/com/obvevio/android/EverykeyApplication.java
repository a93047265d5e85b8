package com.obvevio.android;

import android.app.Application;
import android.content.Context;

/**
 * The application class named in the manifest; keeps itself in a static field so code without a
 * Context of its own can reach the application context.
 */
public class EverykeyApplication extends Application {

    private static EverykeyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static EverykeyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        // instance is set only in onCreate, so calling this before the application is created
        // throws NullPointerException.
        return instance.getApplicationContext();
    }
}
