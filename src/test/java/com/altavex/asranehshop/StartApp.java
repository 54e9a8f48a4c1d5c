package com.altavex.asranehshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app the way the launcher does and prints each screen it reaches: not a test, run by
 * the README's start command. -Dtaps=id,id,... taps those views in turn, by resource id name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = open(intent);
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty())
                continue;
            View view = activity.findViewById(context.getResources().getIdentifier(tap, "id", context.getPackageName()));
            System.out.println("-- tap " + tap + (view == null ? ": not on this screen" : ""));
            if (view != null)
                view.performClick();
            Intent next = run(activity, 3000);
            if (next != null)
                activity = open(next);
        }
    }

    /** Starts an activity, then follows each activity it starts within a few seconds. */
    private Activity open(Intent intent) throws Exception {
        while (true) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = run(activity, 5000);
            if (intent == null)
                return activity;
        }
    }

    /** Runs the clock (and lets the network answer) until the screen starts another one. */
    private Intent run(Activity activity, int millis) throws InterruptedException {
        for (int i = 0; i < millis; i += 100) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                print(activity);
                return next;
            }
        }
        print(activity);
        return null;
    }

    private void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(activity.getWindow().getDecorView());
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
