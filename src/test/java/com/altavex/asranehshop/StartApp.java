/*
 * Starts the app from its launcher intent and prints each screen it reaches, following activities
 * that start others on their own. Each name in -Dtaps is looked up as an id in the app's resources
 * and clicked; if no such view is on the screen and a dialog is showing, it is looked up among
 * Android's ids in that dialog. After each tap the clock runs for up to 3 s, and any activity
 * started in that time is followed. Every screen printed includes the text of a showing dialog.
 */
package com.altavex.asranehshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the shop-server stand-in, then the app the way the launcher does, and prints each screen
 * it reaches: not a test, run by the README's start command. -Dtaps=id,id,... taps those views in
 * turn, by resource id name (button1 and button2 answer a dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ShopTest {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launcher entry is the same intent the home screen would send.
        Activity activity = follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        for (String tap : System.getProperty("taps", "").split(",")) {
            // With no taps set, split gives a single empty string, which is skipped here.
            if (tap.isEmpty())
                continue;
            View view = activity.findViewById(context.getResources().getIdentifier(tap, "id", context.getPackageName()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Dialog buttons such as button1 and button2 carry Android's ids, not the app's, so
            // the dialog is searched under the android package.
            if (view == null && dialog != null && dialog.isShowing())
                view = dialog.findViewById(context.getResources().getIdentifier(tap, "id", "android"));
            System.out.println("-- tap " + tap + (view == null ? ": not on this screen" : ""));
            if (view != null)
                view.performClick();
            // When nothing new starts, the current activity stays and the next tap goes to it.
            Intent next = await(activity, 3000);
            if (next != null)
                activity = follow(next);
        }
    }

    /** Starts an activity, then each activity it starts within a few seconds. */
    private Activity follow(Intent intent) throws Exception {
        while (true) {
            // Keeps opening while each screen starts another within 5 s, as a splash screen
            // leading to the main screen does.
            Activity activity = open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            intent = await(activity, 5000);
            if (intent == null)
                return activity;
        }
    }

    /** Runs the clock until the screen starts another one, then prints the screen. */
    private Intent await(Activity activity, int millis) {
        Intent next = null;
        for (int i = 0; i < millis && next == null; i += 100) {
            run(100);
            next = shadowOf(activity).getNextStartedActivity();
            // Only an intent that names a component can be opened by class, so an implicit one is
            // dropped.
            if (next != null && next.getComponent() == null)
                next = null;
        }
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        // The (?m)^ pattern puts three spaces at the start of every line.
        System.out.print(texts(activity.getWindow().getDecorView()).replaceAll("(?m)^", "   "));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.print("   [dialog]\n" + texts(dialog.getWindow().getDecorView()).replaceAll("(?m)^", "   "));
        return next;
    }
}
