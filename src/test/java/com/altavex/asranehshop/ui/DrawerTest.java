/*
 * Robolectric tests that the navigation drawer works the same way on every screen. check opens the
 * drawer through Taps and makes sure back only closes it. It then taps each entry of ITEMS in
 * order and records one token for each tap. It compares the joined tokens with the expected string
 * and finishes by tapping exit. A token is the started activity's simple class name plus the path
 * of its url extra, or the path a web view on the screen newly loaded, or "-" when neither
 * happened.
 */
package com.altavex.asranehshop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.webkit.WebView;

import com.altavex.asranehshop.Taps;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.ShopTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends ShopTest {

    /** The drawer's items but exit, in menu order. */
    private static final String[] ITEMS = {"صفحه اصلی", "سبد خرید", "تکمیل خرید", "سفارش‌ها", "درباره ما", "تماس با ما"};

    @Test
    public void everyScreensItemsOpenWhatTheyNameBackClosesTheDrawerAndExitTheTask() throws Exception {
        final MainActivity main = open(MainActivity.class, new Intent());
        // The drawer layout's text holds the "more" label only once home has loaded, so the taps
        // run against a finished screen.
        assertTrue(runUntil(() -> texts(main.findViewById(R.id.drawer_layout)).contains("بیشتر")));
        // The tokens follow ITEMS: home, cart, checkout and orders screens, then the about and
        // contact pages, both opened as WebviewActivity with those paths.
        String all = "MainActivity ViewCartActivity CheckOutActivity ViewOrdersActivity WebviewActivity/abtu/ WebviewActivity/cntu/";
        check(main, all);
        check(open(ViewProductActivity.class, new Intent().putExtra("id", 101L).putExtra("title", "برنج")), all);
        check(open(ViewCartActivity.class, new Intent()), all);
        check(open(ViewOrdersActivity.class, new Intent()), all);
        check(open(CategoriesActivity.class, new Intent().putExtra("category_id", 11L)), all);
        // The web page screen loads about and contact into its own WebView, so those taps give a
        // bare path and no class name.
        check(open(WebviewActivity.class, new Intent().putExtra("message", "<p>سلام</p>")),
                "MainActivity ViewCartActivity CheckOutActivity ViewOrdersActivity /abtu/ /cntu/");
        // Contact us has no home and about-us cases: those only close the drawer.
        check(open(ContactUsActivity.class, new Intent()),
                "- ViewCartActivity CheckOutActivity ViewOrdersActivity - ContactUsActivity");
    }

    /**
     * Opens the drawer, checks that back closes it and stays, taps each item, and ends with exit.
     * Each tap gives the screen it started, with its web page, or the page loaded in place, or -.
     */
    private void check(Activity screen, String expected) {
        assertTrue(Taps.openDrawer(screen).isDrawerOpen(GravityCompat.START));
        screen.onBackPressed();
        // settleDrawer lets the closing animation finish before the state is read.
        assertFalse(Taps.settleDrawer(screen).isDrawerOpen(GravityCompat.START));
        // Back closed only the drawer; the screen did not finish.
        assertFalse(screen.isFinishing());
        List<String> opened = new ArrayList<>();
        for (String item : ITEMS) {
            WebView web = screen.findViewById(R.id.webView1);
            // The URL from before the tap is kept, so that a page that was already shown is not
            // taken for a new load.
            String before = web == null ? null : shadowOf(web).getLastLoadedUrl();
            Taps.tapDrawer(screen, item);
            // getNextStartedActivity removes the intent it returns, so each tap reads only the
            // start it caused.
            Intent next = shadowOf(screen).getNextStartedActivity();
            String here = web == null ? null : shadowOf(web).getLastLoadedUrl();
            // The regex strips the package and leaves the simple class name.
            opened.add(next != null ? next.getComponent().getClassName().replaceAll(".*\\.", "")
                    + (next.hasExtra("url") ? Uri.parse(next.getStringExtra("url")).getPath() : "")
                    : here != null && !here.equals(before) ? Uri.parse(here).getPath() : "-");
        }
        // The screen's class name is used as the failure message, so a mismatch shows which screen
        // broke.
        assertEquals(screen.getClass().getSimpleName(), expected, String.join(" ", opened));
        // A tap such as home may have marked the screen as finishing. Resetting that flag means
        // the next check proves that exit itself finishes the screen.
        shadowOf(screen).resetIsFinishing();
        Taps.openDrawer(screen);
        Taps.tapDrawer(screen, "خروج");
        assertTrue(screen.isFinishing());
    }
}
