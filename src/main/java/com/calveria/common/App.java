/*
 * Application start-up that hands the application context to DisplayUtils.init before any screen
 * uses it.
 */
package com.calveria.common;

import android.app.Application;

import com.calveria.common.utils.DisplayUtils;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayUtils.init(this);
    }
}
