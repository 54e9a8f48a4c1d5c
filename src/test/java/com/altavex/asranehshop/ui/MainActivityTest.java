/*
 * Robolectric tests of MainActivity, the home screen. They cover how it loads sections, categories
 * and slides, and the update prompt raised when the server reports a newer or essential version.
 * They also cover the retry text shown after a failure, the cart refresh that drops products and
 * coupons the server no longer has, the info icon, and the changelog shown after an upgrade.
 * shownDialog returns the latest dialog only while it is a showing AlertDialog, and answer waits
 * for that dialog before tapping a button. The tests read MainActivity's static lists and
 * preferences directly to check what a load left behind.
 */
package com.altavex.asranehshop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.altavex.asranehshop.Coupon;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.ShopTest;
import com.altavex.asranehshop.database.ShopDatabase;
import com.altavex.asranehshop.database.coupon.CouponDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ShopTest {

    /**
     * This is the application context; it is used for the default preferences and the package
     * manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static boolean homeShown(MainActivity main) {
        // Home counts as shown once the content text holds a product title.
        return texts(main.findViewById(R.id.main_content)).contains("برنج هاشمی ممتاز");
    }

    private static TextView retryText(Activity main) {
        return (TextView) main.findViewById(R.id.main_tv_refresh);
    }

    /** Waits for the update prompt and taps one of its buttons. */
    private static void answer(int button) throws Exception {
        // runUntil returns whether the condition came true, so a prompt that never appears fails
        // the test here.
        assertTrue(runUntil(() -> shownDialog() != null));
        shownDialog().getButton(button).performClick();
        // Gives the work started by the click 100 ms to run.
        run(100);
    }

    private static AlertDialog shownDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Returns null for other dialog types and for dismissed dialogs, so callers can poll until
        // a prompt appears.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void homeLoadsWithSectionsCategoriesAndSlides() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent());
        assertTrue(runUntil(() -> homeShown(main)));
        assertTrue(texts(main.findViewById(R.id.main_content)).contains("ادویه و زعفران"));
        // categories is static and filled later than the sections, so the test waits for all 4
        // before reading the first one.
        assertTrue(runUntil(() -> MainActivity.categories.size() == 4));
        assertEquals("برنج", MainActivity.categories.get(0).title);

        // The first slide shows after 900 ms and the next one 5 s later; each opens its page.
        run(1000);
        main.findViewById(R.id.main_imageSwitcher).performClick();
        Intent slide = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewProductActivity.class.getName(), slide.getComponent().getClassName());
        assertEquals(501, slide.getLongExtra("id", 0));
        // The default given is true, so false proves the slide set is_product to false.
        assertFalse(slide.getBooleanExtra("is_product", true));
        // Five more seconds bring the next slide, which opens product 101.
        run(5000);
        main.findViewById(R.id.main_imageSwitcher).performClick();
        assertEquals(101, shadowOf(main).getNextStartedActivity().getLongExtra("id", 0));
    }

    @Test
    public void newerVersionPromptsAndNoShowsRetryThenHome() throws Exception {
        // The server now offers version 19, above the installed 18 recorded by the fresh-install
        // test.
        startServer("\"version\": 18", "\"version\": 19");
        MainActivity main = open(MainActivity.class, new Intent());
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Declining stores the offered version under new_version.
        assertEquals(19, PreferenceManager.getDefaultSharedPreferences(context).getInt("new_version", 0));
        // After a no, the retry text replaces home until it is tapped.
        assertEquals("تلاش دوباره", retryText(main).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_iv_refresh).getVisibility());

        retryText(main).performClick();
        assertTrue(runUntil(() -> homeShown(main)));
    }

    @Test
    public void essentialVersionAboveTheInstalledOneClosesOnNo() throws Exception {
        // The essential version 19 is above the installed 18, so no closes the app. In the
        // previous test the essential version stays at 15, which is not above 18, so no only shows
        // the retry text.
        startServer("\"version\": 18, \"version_name\": \"1.18\", \"essential_version\": 15",
                "\"version\": 20, \"version_name\": \"1.20\", \"essential_version\": 19");
        MainActivity main = open(MainActivity.class, new Intent());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void yesDownloadsTheUpdateAndDeletesAFileNotSignedByThisApp() throws Exception {
        startServer("\"version\": 18", "\"version\": 19");
        MainActivity main = open(MainActivity.class, new Intent());
        answer(AlertDialog.BUTTON_POSITIVE);
        // The request asks for two permissions, and write to storage is the second of them.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);

        // The permissions are granted on the shadow application first, and then the result is
        // delivered by hand with request code 1.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The update-failed toast shows that the download was rejected; the next line checks that
        // the saved file was removed as well.
        assertTrue(runUntil(() -> "آپدیت انجام نشد! بعداً تلاش کنید.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app_update.apk").exists());
        // A failed update leaves the retry text in place of home.
        assertEquals("تلاش دوباره", retryText(main).getText().toString());
    }

    @Test
    public void noConnectionShowsRetryAndTappingReloads() throws Exception {
        stopServer();
        MainActivity main = open(MainActivity.class, new Intent());
        assertTrue(runUntil(() -> retryText(main).getVisibility() == View.VISIBLE));
        // The no-internet text is shown in place of home.
        assertEquals("عدم اتصال به اینترنت", retryText(main).getText().toString());

        startServer();
        main.findViewById(R.id.main_iv_refresh).performClick();
        assertTrue(runUntil(() -> homeShown(main)));
    }

    private static Coupon coupon(long id) throws Exception {
        // org.json reads unquoted keys and single quotes, so this lenient JSON parses. Every
        // coupon built here is a fixed-cart coupon of 1000 with no product limits; only the id
        // changes.
        return Coupon.fromJson(new JSONObject("{id: " + id + ", coupon_title: 'c',"
                + " usability: true, expiry_date: '', discount_type: 'fixed_cart', coupon_amount: 1000,"
                + " individual_use: false, free_shipping: false, exclude_sale_items: false, product_ids: [],"
                + " exclude_product_ids: [], product_categories: [], exclude_product_categories: []}"));
    }

    @Test
    public void retryAfterAFailedCartRefreshShowsTheHomeOnce() throws Exception {
        // The stand-in fails on coupon 302's date, so the cart refresh's coupon request fails.
        startServer("\"2099-12-31\"", "\"-\"");
        ShopDatabase.insertCartItem(db(), product(101, 0, 0, 0));
        // One cart item and coupon 302 make the cart refresh ask the server about that coupon.
        CouponDatabase.insertCoupon(db(), coupon(302));
        MainActivity main = open(MainActivity.class, new Intent());
        assertTrue(runUntil(() -> retryText(main).getVisibility() == View.VISIBLE));
        // The section count after the first attempt, kept for comparison after the retry.
        int sections = MainActivity.sections.size();

        retryText(main).performClick();
        assertTrue(runUntil(() -> retryText(main).getVisibility() == View.VISIBLE));
        // After the retry, the products and sections have the same size as before, so nothing was
        // appended twice.
        assertEquals(3, MainActivity.products.size());
        assertEquals(sections, MainActivity.sections.size());
    }

    @Test
    public void cartRefreshDropsWhatTheServerNoLongerHas() throws Exception {
        SQLiteDatabase db = db();
        for (long id : new long[]{101, 999})
            ShopDatabase.insertCartItem(db, product(id, 0, 0, 0));
        CouponDatabase.insertCoupon(db, coupon(998));

        MainActivity main = open(MainActivity.class, new Intent());
        // The refresh must remove the unknown product and the unknown coupon, and keep product
        // 101.
        assertTrue(runUntil(() -> ShopDatabase.getAllCartItems(db).size() == 1
                && CouponDatabase.getAllCoupons(db).isEmpty()));
        assertEquals(101, ShopDatabase.getAllCartItems(db).get(0).productId);
        assertTrue(homeShown(main));
    }

    @Test
    public void infoIconOpensTheBannerInfo() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent());
        // imageUrl is set once the info arrives from the server, so the tap waits for it.
        assertTrue(runUntil(() -> main.imageUrl != null));
        main.findViewById(R.id.iv_ic_info).performClick();
        Activity info = openNext(main);
        assertTrue(info instanceof DeveloperInfoActivity);
        assertTrue(info.getIntent().getStringExtra("image").endsWith("/android/images/altavex-banner.png"));

        info.findViewById(R.id.iv_info).performClick();
        // Tapping the image starts a view of the vendor's address as the intent data.
        assertEquals("http://vendor.example/", shadowOf(info).getNextStartedActivity().getDataString());
    }

    @Test
    public void infoIconTappedBeforeTheInfoArrivedShowsNoImageAndNoLink() throws Exception {
        // With no server the info never arrives, so imageUrl stays null when the icon is tapped.
        stopServer();
        MainActivity main = open(MainActivity.class, new Intent());
        main.findViewById(R.id.iv_ic_info).performClick();
        Activity info = openNext(main);
        assertEquals(View.GONE, info.findViewById(R.id.iv_info).getVisibility());
        // Without the info, the image is hidden and has no click listener.
        assertFalse(info.findViewById(R.id.iv_info).hasOnClickListeners());
    }

    @Test
    public void freshInstallRecordsItsVersionAndTheNextUpgradeShowsTheChangelog() throws Exception {
        open(MainActivity.class, new Intent());
        // A fresh install shows no changelog.
        assertTrue(shownDialog() == null);
        assertEquals(18, PreferenceManager.getDefaultSharedPreferences(context).getInt("last_installed_version", 0));

        // The shadow package info is raised to versionCode 19, so the second open sees an upgrade
        // from the recorded 18.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 19;
        open(MainActivity.class, new Intent());
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("رفع باگهای گزارش شده"));
        // The recorded version follows the installed one after the changelog shows.
        assertEquals(19, PreferenceManager.getDefaultSharedPreferences(context).getInt("last_installed_version", 0));
    }

    @Test
    public void changelogShowsAfterAnUpgradeFromARecordedVersion() throws Exception {
        // 16 is below the installed 18, so opening home shows the changelog and then records 18.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_installed_version", 16).commit();
        MainActivity main = open(MainActivity.class, new Intent());
        AlertDialog changelog = shownDialog();
        assertTrue(changelog != null);
        assertTrue(texts(changelog.getWindow().getDecorView()).contains("بهبود عملکرد نوتیفیکیشن"));
        assertEquals(18, PreferenceManager.getDefaultSharedPreferences(context).getInt("last_installed_version", 0));
    }
}
