/*
 * At startup, creates the process-wide FirebaseAnalytics instance in a static field, unless
 * AppConfig.useLocalServer is set, in which case the field stays null.
 */
package com.altavex.asranehshop.application;

import android.app.Application;

import com.altavex.asranehshop.AppConfig;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MyApplication extends Application {

    public static FirebaseAnalytics analytics;


    @Override
    public void onCreate() {
        super.onCreate();

        if (!AppConfig.useLocalServer) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
    }
}
