/*
 * Robolectric tests of ViewProductActivity, the product page. They cover its prices, the
 * collapsible body, rating, gallery, comments, similar products, and the quantity picker with the
 * cart badge. They also cover the coupon check on add, out-of-stock and banner pages, the
 * HTTPS-only product request, and the retry view after a failed load. badge reads the counter
 * view's private count field by reflection. The test follows that count as the page, its similar
 * cards and the cart screen above it change the cart.
 */
package com.altavex.asranehshop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altavex.asranehshop.Coupon;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.database.coupon.CouponDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewProductActivityTest extends ScreenTest {

    static int badge(ViewProductActivity page) {
        // The badge counts cart rows and not units: 101x3 gives 1, and adding one similar product
        // makes 2.
        return ReflectionHelpers.getField(page.findViewById(R.id.countet_fab_scrolling), "count");
    }

    @Test
    public void productPageShowsItsPartsAndAddsTheChosenQuantity() throws Exception {
        final ViewProductActivity page = page(101, "برنج هاشمی ممتاز ۱۰ کیلویی", 1690000, 1850000);
        assertEquals("برنج هاشمی ممتاز ۱۰ کیلویی", text(page, R.id.tv_product_title));
        TextView regular = page.findViewById(R.id.tv_product_regular_price);
        // Prices are shown with thousands separators and the toman unit.
        assertEquals("1,850,000 تومان", regular.getText().toString());
        // The regular price differs from the price, so it is struck through.
        assertTrue((regular.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("1,690,000 تومان", text(page, R.id.tv_product_price));
        // the body is cut at 300 characters until "more" is tapped
        assertTrue(!text(page, R.id.tv_product_content).contains("نگهداری"));
        page.findViewById(R.id.tv_product_more_content).performClick();
        assertTrue(text(page, R.id.tv_product_content).contains("نگهداری: در ظرف دربسته و دور از رطوبت."));
        assertEquals("کمتر", text(page, R.id.tv_product_more_content));
        page.findViewById(R.id.tv_product_more_content).performClick();
        assertTrue(!text(page, R.id.tv_product_content).contains("نگهداری"));

        assertEquals(4.5f, ((RatingBar) page.findViewById(R.id.ratingBar)).getRating(), 0); // half-star steps
        // The text keeps two decimals while the bar above rounds, so 4.33 shows as 4.5 stars.
        assertEquals("4.33", text(page, R.id.tv_view_product_rating_average));
        assertEquals(3, ((RecyclerView) page.findViewById(R.id.rv_gallery)).getAdapter().getItemCount());
        assertTrue(texts(page.findViewById(R.id.rv_comments)).startsWith("رضا\n"));
        View similar = page.findViewById(R.id.rv_similarProducts);
        // Each similar card shows its title and one price; these two have no regular price line.
        assertEquals("برنج طارم محلی ۵ کیلویی\n1,450,000 تومان\nبرنج دودی ۵ کیلویی\n2,100,000 تومان\n", texts(similar));

        NumberPicker picker = page.findViewById(R.id.np_product_value);
        assertEquals(1, picker.getMinValue());
        // An in-stock product's picker runs from 1 to 200.
        assertEquals(200, picker.getMaxValue());
        assertEquals(0, badge(page));
        picker.setValue(3);
        page.findViewById(R.id.cpb_add_to_cart).performClick();
        runUntil(() -> texts(root(page)).contains("به سبد خرید افزوده شد."));
        assertEquals("101x3", cart(page));
        // Three units of one product still make a single row, so the badge shows 1.
        assertEquals(1, badge(page));
        // a similar card adds and removes its product, and the badge follows both
        card(similar, "برنج طارم محلی ۵ کیلویی").findViewById(R.id.cc_add_to_cart_icon).performClick();
        runUntil(() -> badge(page) == 2);
        card(similar, "برنج طارم محلی ۵ کیلویی").findViewById(R.id.cc_add_to_cart_icon).performClick();
        runUntil(() -> texts(root(page)).contains("از سبد خرید حذف شد."));
        // Removing the similar product leaves only the three units of 101.
        assertEquals("101x3", cart(page));
        assertEquals(1, badge(page));
        // a removal in the cart screen above lowers the page's badge
        ViewCartActivity cartScreen = open(ViewCartActivity.class, new Intent());
        ((RecyclerView) cartScreen.findViewById(R.id.rv_view_cart_items)).getChildAt(0).findViewById(R.id.iv_cart_close).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(200);
        // The page below updates its badge from the removal.
        assertEquals(0, badge(page));

        // a similar product opens its own page in place of this one
        card(similar, "برنج دودی ۵ کیلویی").performClick();
        // The page finishes and starts product 108's page in its place.
        assertTrue(page.isFinishing());
        assertEquals(108L, shadowOf(page).getNextStartedActivity().getLongExtra("id", 0));
    }

    @Test
    public void aStoredCouponTheNewCartBreaksIsRemovedOnlyOnYes() throws Exception {
        ViewProductActivity page = page(106, "زردچوبه ۲۵۰ گرمی", 48000, 48000);
        // off10 asks for a 100,000 toman cart; one 48,000 turmeric is less
        CouponDatabase.insertCoupon(db(), Coupon.fromJson(new JSONObject(
                "{id:301,coupon_title:off10,usability:true,expiry_date:'',discount_type:percent,coupon_amount:10,individual_use:false,"
                + "free_shipping:false,exclude_sale_items:true,minimum_amount:100000,product_ids:[],exclude_product_ids:[],"
                + "product_categories:[],exclude_product_categories:[]}")));
        View add = page.findViewById(R.id.cpb_add_to_cart);
        add.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The add would break the stored coupon, so the dialog asks whether to remove off10 by
        // name.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("آیا کوپن off10 حذف شود؟"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(1000);
        // Answering no keeps the coupon and drops the add, with a failure toast.
        assertEquals("متاسفانه محصول به سبد خرید اضافه نشد.", ShadowToast.getTextOfLatestToast());
        assertEquals("", cart(page));

        add.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1000);
        assertEquals("106x1", cart(page));
        // Yes adds one unit and deletes the coupon.
        assertEquals(0, CouponDatabase.getAllCoupons(db()).size());
    }

    @Test
    public void outOfStockCannotBeAddedAndABannerShowsOnlyItsBody() throws Exception {
        ViewProductActivity page = page(104, "لوبیا قرمز ۹۰۰ گرمی", 110000, 110000);
        assertEquals("ناموجود", text(page, R.id.cpb_add_to_cart));
        // Out of stock, the add button reads as unavailable and the picker's maximum falls to 0.
        assertEquals(0, ((NumberPicker) page.findViewById(R.id.np_product_value)).getMaxValue());
        page.findViewById(R.id.cpb_add_to_cart).performClick();
        run(1000);
        // The tap adds nothing to the cart.
        assertEquals("", cart(page));

        final MainActivity main = home();
        // The first banner image on home opens a product page for the banner.
        all(root(main), R.id.cr_iv_0_banner).get(0).performClick();
        final ViewProductActivity banner = (ViewProductActivity) openNext(main);
        runUntil(() -> banner.findViewById(R.id.ll_product_container).getVisibility() == View.VISIBLE);
        // The banner page shows only a heading and its body, without prices, picker or other
        // sections.
        assertEquals("توضیحات\nارسال رایگان برای سفارش های بالای سه میلیون تومان در شهرهای گیلان.", texts(root(banner)).trim());
    }

    @Test
    public void theProductRequestWithTheShopsKeyGoesOverHttpsOnly() throws Exception {
        System.setProperty("http.proxyPort", "1"); // plain HTTP reaches nothing
        ViewProductActivity page = page(102, "برنج طارم محلی ۵ کیلویی", 1450000, 1450000);
        // The body still loads, so the product request did not go over plain HTTP.
        assertTrue(text(page, R.id.tv_product_content).startsWith("طارم محلی مازندران"));
    }

    @Test
    public void aFailedLoadShowsTheRetryViewWhichReloads() throws Exception {
        stopServer();
        // The page is opened directly instead of through page(), because page() waits for content
        // that never comes while the server is stopped.
        final ViewProductActivity page = open(ViewProductActivity.class, new Intent().putExtra("id", 102L)
                .putExtra("title", "برنج طارم محلی ۵ کیلویی").putExtra("price", 1450000L).putExtra("regular_price", 1450000L));
        final TextView retry = page.findViewById(R.id.tv_tryAgain_view_procuct);
        runUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("عدم اتصال به اینترنت", retry.getText().toString());
        // While the retry view shows, the content stays hidden.
        assertEquals(View.GONE, page.findViewById(R.id.ll_product_container).getVisibility());

        startServer();
        retry.performClick();
        runUntil(() -> page.findViewById(R.id.ll_product_container).getVisibility() == View.VISIBLE);
        // A successful reload hides the retry view again.
        assertEquals(View.GONE, retry.getVisibility());
        assertTrue(text(page, R.id.tv_product_content).startsWith("طارم محلی مازندران"));
    }
}
