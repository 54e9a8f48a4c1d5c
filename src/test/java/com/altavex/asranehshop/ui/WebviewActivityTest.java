/*
 * Drives WebviewActivity under Robolectric through three paths: pages opened from the drawer with
 * the loading dialog and back navigation, a failed load and its retry prompt, and opening with no
 * network. Robolectric's WebView only records what it was asked to load. So shown fetches the
 * recorded URL for real, and finish plays out the end of a load. Each test has to call finish
 * after every load whose outcome it checks, because the activity reacts only then.
 */
package com.altavex.asranehshop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.altavex.asranehshop.Taps;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.ShopTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest extends ShopTest {

    /**
     * What the web view shows. Robolectric's WebView loads nothing, so the test fetches its URL
     * through the stand-in as the real one would; inline HTML is shown as given.
     */
    public static String shown(WebView web) throws IOException {
        // A null last URL means the view got loadData rather than loadUrl, so the inline HTML of
        // that call is returned instead of being fetched.
        String url = shadowOf(web).getLastLoadedUrl();
        if (url == null)
            return shadowOf(web).getLastLoadData().data;
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes next() throw.
            return in.useDelimiter("\\A").next();
        }
    }

    /** Ends the web view's load: the page joins its history and the client hears it finished. */
    private static void finish(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        // The pushed entry gives the view a page to go back to; the back-press steps below count
        // on two such entries.
        shadowOf(web).pushEntryToHistory(url);
        // The client is the one the activity installed, so this runs the activity's own
        // end-of-load handling, which the dialog and prompt assertions observe.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void aboutAndContactShowTheStandInsPagesAndBackStepsThroughThem() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent());
        Taps.openDrawer(main);
        Taps.tapDrawer(main, "درباره ما");
        WebviewActivity web = (WebviewActivity) openNext(main);
        WebView view = web.findViewById(R.id.webView1);
        // The loading dialog is up as soon as the page is asked for, and only the finished load
        // below takes it down.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(view).contains("عرضه برنج، حبوبات و زعفران"));
        finish(view);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Taps.openDrawer(web);
        Taps.tapDrawer(web, "تماس با ما");
        Taps.settleDrawer(web);
        assertTrue(shown(view).contains("ساعت پاسخگویی: ۹ تا ۱۷"));
        finish(view);
        // Two finished loads left two history entries: the first back press goes back inside the
        // WebView and keeps the activity, the second finds nothing left and finishes it.
        web.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aFailedLoadKeepsTheRetryPromptUntilAnotherPageLoads() throws Exception {
        WebviewActivity web = open(WebviewActivity.class, new Intent().putExtra("url", "http://shop.example/cntu/"));
        WebView view = web.findViewById(R.id.webView1);
        View text = web.findViewById(R.id.tv_tryAgain_webview);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, sent through the four-argument form of
        // onReceivedError.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "http://shop.example/cntu/");
        finish(view); // the failed page, then the blank one put in its place
        finish(view);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        // Both visibilities are joined into one string and checked at once: VISIBLE is 0 and GONE
        // is 8, so "08" means prompt shown, page hidden.
        assertEquals("" + View.VISIBLE + View.GONE, "" + text.getVisibility() + view.getVisibility());

        Taps.openDrawer(web);
        Taps.tapDrawer(web, "درباره ما");
        finish(view);
        // A finished load of another page turns this round: "80" hides the prompt and shows the
        // page.
        assertEquals("" + View.GONE + View.VISIBLE, "" + text.getVisibility() + view.getVisibility());
    }

    @Test
    public void withoutNetworkTheRetryPromptShowsAndTappingItLoadsAgain() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved to be restored for the retry; a null active network is what makes
        // the activity see no connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebviewActivity web = open(WebviewActivity.class, new Intent().putExtra("url", "http://shop.example/cntu/"));
        WebView view = web.findViewById(R.id.webView1);
        View text = web.findViewById(R.id.tv_tryAgain_webview), icon = web.findViewById(R.id.iv_tryAgain_webview);
        // "008": text and icon shown, page hidden.
        assertEquals("" + View.VISIBLE + View.VISIBLE + View.GONE, "" + text.getVisibility() + icon.getVisibility() + view.getVisibility());
        icon.performClick();
        // A retry while still offline keeps the prompt and loads nothing, so the last URL stays
        // null.
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNull(shadowOf(view).getLastLoadedUrl());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        text.performClick();
        assertTrue(shown(view).contains("ساعت پاسخگویی"));
        finish(view);
        // "880": both prompt views hidden and the page shown once the load finishes.
        assertEquals("" + View.GONE + View.GONE + View.VISIBLE, "" + text.getVisibility() + icon.getVisibility() + view.getVisibility());
    }
}
