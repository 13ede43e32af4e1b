/*
 * Keeps the application context in a static field once the Application is created, so code without
 * a Context of its own, such as toasts, can reach it.
 */
package org.talvolio.android;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has no other context at hand.
 */
public class SopApplication extends Application {

    /**
     * Public and writable from anywhere; stays null until onCreate runs.
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * The application context; null before onCreate.
     */
    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return getContext();
    }
}
