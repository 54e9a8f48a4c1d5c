/*
 * Robolectric tests of the FirstPageActivity splash screen, which waits and then hands over to the
 * main screen, a web page or a product page, chosen by the extras it was started with. splashOpens
 * advances the paused main looper in 100 ms steps until an activity start appears. It then checks
 * the elapsed time and that the splash is finishing, and returns the started intent for the tests
 * to examine. A separate test recreates the splash during the wait and makes sure the main screen
 * is still started only once.
 */
package com.altavex.asranehshop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstPageActivityTest {

    /** Runs the clock in 100 ms steps until the splash hands over, and checks it took 3.5 s. */
    private Intent splashOpens(Intent intent) {
        // The main looper is paused, so SystemClock moves only when idleFor advances it; the
        // difference measures looper time.
        long start = SystemClock.uptimeMillis();
        Activity splash = Robolectric.buildActivity(FirstPageActivity.class, intent).setup().get();
        // The loop gives up after at most 100 steps, which is 10 s. peekNextStartedActivity does
        // not remove the intent, so the following getNextStartedActivity still returns it.
        for (int i = 0; i < 100 && shadowOf(splash).peekNextStartedActivity() == null; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only the lower bound is checked; stopping on 100 ms steps can run up to one step past
        // 3500 ms.
        assertTrue(SystemClock.uptimeMillis() - start >= 3500);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void aSplashRecreatedDuringTheWaitOpensMainOnce() {
        ActivityController<FirstPageActivity> splash = Robolectric.buildActivity(FirstPageActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The first instance is destroyed in the middle of the wait and replaced.
        splash.recreate();
        // 5000 ms is more than the 3.5 s wait, so the delayed hand-over has run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // The first read removed the only start, so a second one would mean both instances handed
        // over.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void plainLaunchOpensMainAfterTheSplash() {
        Intent next = splashOpens(new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void urlOrMessageOpensTheWebPage() {
        Intent next = splashOpens(new Intent().putExtra("url", "http://shop.example/abtu/"));
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://shop.example/abtu/", next.getStringExtra("url"));
        // A url extra opens the web page and also sets from_notification to true.
        assertTrue(next.getBooleanExtra("from_notification", false));

        next = splashOpens(new Intent().putExtra("message", "<b>hi</b>"));
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        // The message extra, HTML included, reaches the web page unchanged.
        assertEquals("<b>hi</b>", next.getStringExtra("message"));
    }

    @Test
    public void onlyAnIdOpensTheProductWithItsExtras() {
        // Every product extra reaches the product page with the same value, including the long
        // prices and the is_product flag.
        Intent next = splashOpens(new Intent().putExtra("id", 12L).putExtra("title", "T")
                .putExtra("price", 900L).putExtra("regular_price", 1000L).putExtra("is_product", true));
        assertEquals(ViewProductActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(12L, next.getLongExtra("id", 0));
        assertEquals("T", next.getStringExtra("title"));
        assertEquals(900L, next.getLongExtra("price", 0));
        assertEquals(1000L, next.getLongExtra("regular_price", 0));
        assertTrue(next.getBooleanExtra("is_product", false));
    }
}
