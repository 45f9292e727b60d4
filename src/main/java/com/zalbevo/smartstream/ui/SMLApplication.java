/*
 * Keeps a static reference to the running application, set in onCreate, so code without a Context
 * can reach it; getInstance returns null before then.
 */
package com.zalbevo.smartstream.ui;

import android.app.Application;

public class SMLApplication extends Application {

    private static SMLApplication instance;

    public static SMLApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
