// Stand-in for Crashlytics (a crash-report service, not available here): log lines go to the
// Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String message) {
        // Only logcat; the service would keep this for crash reports.
        Log.i("Crashlytics", message);
    }
}
