/*
 * Drives the app's Firebase push handling under Robolectric. One test runs a token refresh, then
 * browses, comments and orders, and checks that the shop's requests carry the refreshed token. The
 * other tests feed message data to the messaging service and read back the one notification it
 * posts. push clears the notification manager before each delivery, so it sees only that
 * delivery's result. tap follows a notification's intent through the splash screen to the screen
 * it hands over to. Relayed posts, logs and toasts are read through Robolectric shadows and the
 * helpers inherited from ShopTest.
 */
package com.altavex.asranehshop.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;

import com.altavex.asranehshop.Taps;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.ShopTest;
import com.altavex.asranehshop.ui.FirstPageActivity;
import com.altavex.asranehshop.ui.MainActivity;
import com.altavex.asranehshop.ui.ViewProductActivity;
import com.altavex.asranehshop.ui.WebviewActivityTest;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ShopTest {

    /**
     * True when a single relayed post holds both fragments, so a field name and the token must
     * travel in the same request; an empty list gives false.
     */
    private static boolean posted(List<String> posts, String what, String token) {
        for (String post : posts)
            if (post.contains(what) && post.contains(token))
                return true;
        return false;
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text))
                return true;
        return false;
    }

    /**
     * The latest toast's text is null until a toast has been shown, so it is checked for null
     * before contains is called on it.
     */
    private static boolean toasted(String text) {
        return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text);
    }

    @Test
    public void mainSubscribesToNewsAndCommentsAndOrdersSendTheRefreshedToken() throws Exception {
        // Taken before any screen opens, so the list gathers every post the app makes during this
        // test.
        final List<String> posts = relayPosts();
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        // The posts are form-encoded, so the token is looked for as this key=value pair; it is
        // read after the refresh, so it is the token the service handled.
        String token = "firebase_token=" + FirebaseInstanceId.getInstance().getToken();

        final MainActivity main = open(MainActivity.class, new Intent());
        // Topic subscription finishes asynchronously, so the test waits for the activity's
        // completion log before checking the messaging library's own log for the news topic.
        assertTrue(runUntil(() -> logged("MainActivity", "Firebase subscribeToTopic: Done")));
        assertTrue(logged("FirebaseMessaging", "subscribed to topic news"));
        assertTrue(runUntil(() -> Taps.find(main.getWindow().getDecorView(), "برنج طارم محلی ۵ کیلویی") != null));
        Taps.tap(main.getWindow().getDecorView(), "برنج طارم محلی ۵ کیلویی");
        final Activity product = openNext(main);
        assertTrue(runUntil(() -> texts(product.getWindow().getDecorView()).contains("ثبت نظر")));

        product.findViewById(R.id.b_new_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_get_comment_user_name)).setText("مهسا");
        ((EditText) dialog.findViewById(R.id.dialog_get_comment_comment)).setText("دانه ها بلند و خوش عطر بود.");
        ((RatingBar) dialog.findViewById(R.id.dialog_get_comment_ratingBar_user_rate)).setRating(4);
        dialog.findViewById(R.id.dialog_get_comment_send_comment).performClick();
        assertTrue(runUntil(() -> toasted("نظر شما ثبت شد")));
        // The confirmation toast comes after the request, so the post is checked only once the
        // toast has shown.
        assertTrue(posted(posts, "comment_content=", token));

        product.findViewById(R.id.cpb_add_to_cart).performClick();
        run(1000);
        Taps.openDrawer(product);
        Taps.tapDrawer(product, "تکمیل خرید");
        Activity checkout = openNext(product);
        ((EditText) checkout.findViewById(R.id.et_checkout_firstname)).setText("مهسا");
        ((EditText) checkout.findViewById(R.id.et_checkout_lastname)).setText("کریمی");
        ((EditText) checkout.findViewById(R.id.et_checkout_phone)).setText("09121234567");
        ((EditText) checkout.findViewById(R.id.et_checkout_address)).setText("رشت، خیابان سعدی");
        checkout.findViewById(R.id.b_checkout_submit).performClick();
        assertTrue(runUntil(() -> toasted("سفارش شما با شماره")));
        assertTrue(posted(posts, "order_items", token));
    }

    /** Hands a push's data to the messaging service; gives the notification it posts, or null. */
    private static Notification push(String... data) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling everything first means the list read afterwards holds only what this delivery
        // posted.
        manager.cancelAll();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "/topics/news");
        // Arguments are taken as key, value pairs; an odd count makes data[i + 1] run past the
        // array.
        for (int i = 0; i < data.length; i += 2)
            intent.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // With nothing posted this gives null, which the tests read as the message not being
        // shown.
        return posted.isEmpty() ? null : posted.get(0);
    }

    /** Taps the notification and lets the splash it opens hand over; gives the next screen. */
    private static Activity tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FirstPageActivity.class.getName(), next.getComponent().getClassName());
        final Activity splash = open(FirstPageActivity.class, next);
        // The splash hands over only after some scheduled work, so the test waits until it has
        // started its next activity and then opens that activity.
        assertTrue(runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null));
        return openNext(splash);
    }

    @Test
    public void emptyAndFirstMessagesPostNothing() {
        assertNull(push());
        // The first message with data posts nothing, and an identical second one is shown, so the
        // service keeps state between deliveries within one test.
        assertNull(push("notification_title", "خبر", "message", "<p>خبر</p>"));
        assertNotNull(push("notification_title", "خبر", "message", "<p>خبر</p>"));
    }

    @Test
    public void aNotificationsTapOpensItsProductOrPage() throws Exception {
        push("notification_title", "خبر"); // the first after install, not shown
        Notification notification = push("post_type", "product", "id", "105", "post_title", "زعفران سرگل یک مثقالی",
                "price", "640000", "regular_price", "690000", "notification_title", "زعفران با تخفیف");
        // The title comes from the app, not from notification_title, which becomes the
        // notification's text instead.
        assertEquals("news", notification.getChannelId());
        assertEquals("فروشگاه نمونه", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("زعفران با تخفیف", notification.extras.getString(Notification.EXTRA_TEXT));
        final Activity product = tap(notification);
        assertTrue(product instanceof ViewProductActivity);
        assertTrue(runUntil(() -> texts(product.getWindow().getDecorView()).contains("زعفران سرگل قائنات در بسته خاتم.")));

        Activity page = tap(push("url", "http://shop.example/cntu/", "notification_title", "تماس با ما"));
        assertTrue(WebviewActivityTest.shown((WebView) page.findViewById(R.id.webView1)).contains("ساعت پاسخگویی"));
        // A push with only message HTML shows that HTML in the web view exactly as it was sent.
        page = tap(push("message", "<p>ارسال رایگان تا جمعه</p>", "notification_title", "ارسال رایگان"));
        assertEquals("<p>ارسال رایگان تا جمعه</p>", WebviewActivityTest.shown((WebView) page.findViewById(R.id.webView1)));
    }
}
