/*
 * Sends package broadcasts to the receivers the manifest declares and checks which ones start an
 * activity. Replacing this app's own package must open FirstPageActivity; replacing another
 * package, or adding this one, must start nothing. broadcast() sends a copy of the intent
 * addressed to each matching receiver's class, runs the main looper so onReceive executes, then
 * takes the next started activity from the application's shadow.
 */
package com.altavex.asranehshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.altavex.asranehshop.ui.FirstPageActivity;
import com.altavex.asranehshop.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageInstalledReceiverTest {

    /** Sends the broadcast to the receivers the manifest gives it; returns the activity started, or null. */
    private static Intent broadcast(String action, String packageName) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        // Each receiver gets its own copy so that setting a class name never changes the intent
        // used for the query.
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0))
            context.sendBroadcast(new Intent(intent).setClassName(context, receiver.activityInfo.name));
        // Queued broadcasts are delivered only when the looper runs, so this must come before
        // reading the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void replacingThisAppStartsTheSplashOtherPackagesAndAddingDoNot() {
        // Screens that earlier tests left started keep this static flag set.
        MainActivity.inForeground = false;
        // This package name is the app's own, which is the one case expected to start a screen.
        Intent started = broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.altavex.asranehshop");
        assertEquals(FirstPageActivity.class.getName(), started.getComponent().getClassName());
        assertNull(broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.other"));
        assertNull(broadcast(Intent.ACTION_PACKAGE_ADDED, "com.altavex.asranehshop"));
    }
}
