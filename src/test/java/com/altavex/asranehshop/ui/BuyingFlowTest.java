/*
 * Exercises the cart, coupon, checkout and order screens under Robolectric against the server that
 * ShopTest starts and stops. Each test seeds the cart straight into the database, then drives the
 * screens with clicks, touch events on the quantity wheels and dialog buttons. Each test checks
 * what is shown and also what ShopDatabase and CouponDatabase hold afterwards, so a screen that
 * stops writing to storage fails even when its display looks right. sendCoupon and submit reset
 * the toast record and wait for the next toast. answer presses a confirmation button, and order
 * runs a whole checkout to reach the order page.
 */
package com.altavex.asranehshop.ui;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.altavex.asranehshop.Coupon;
import com.altavex.asranehshop.Order;
import com.altavex.asranehshop.Product;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.ShopTest;
import com.altavex.asranehshop.database.ShopDatabase;
import com.altavex.asranehshop.database.coupon.CouponDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The buying flow: cart, coupons, checkout, the order's page and the orders list, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BuyingFlowTest extends ShopTest {

    /**
     * The toast the coupon dialog shows when a code is accepted; every successful sendCoupon is
     * compared against it.
     */
    private static final String APPLIED = "کوپن با موفقیت اعمال شد.";

    /** Puts a product in the cart as the product page stores it, with its categories. */
    private static void inCart(long id, String title, long price, long regularPrice, int quantity, int... categories) {
        // product() from ShopTest builds the row, and the title is set separately because cart
        // rows and orders display it; insertCartItem must report success before any screen opens.
        Product product = product(id, price, regularPrice, quantity, categories);
        product.title = title;
        assertTrue(ShopDatabase.insertCartItem(db(), product));
    }

    /**
     * Reads the quantity back from the database rather than the picker, so it proves the change
     * was stored; row follows the stored order.
     */
    private static int storedQuantity(int row) {
        return ShopDatabase.getAllCartItems(db()).get(row).quantity;
    }

    /**
     * Titles are joined with spaces in stored order; with no coupon stored the result is empty,
     * which the tests use to check that every coupon was removed.
     */
    private static String storedCoupons() {
        StringBuilder titles = new StringBuilder();
        for (Coupon coupon : CouponDatabase.getAllCoupons(db()))
            titles.append(coupon.title).append(' ');
        return titles.toString().trim();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static View row(Activity activity, int list, int position) {
        // getChildAt counts laid-out rows, so the index matches the item position only while every
        // row is on screen, as it is in these short lists.
        return ((RecyclerView) activity.findViewById(list)).getChildAt(position);
    }

    /** The cart gives each row's quantity picker the row's position as its id. */
    private static NumberPicker picker(Activity cart, int position) {
        return (NumberPicker) row(cart, R.id.rv_view_cart_items, position).findViewById(position);
    }

    private static void touch(NumberPicker picker, long time, int action, float y) {
        // Both time arguments are equal, x is fixed at 10 and metaState is 0; only the action, the
        // time and y vary between calls.
        picker.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10, y, 0));
    }

    /** Lets the picker's wheel scroll to rest, as drawing frames would. */
    private static void settle(NumberPicker picker) {
        // Five rounds of 100 ms of scheduled work, each followed by computeScroll, step the
        // scroller to its end before the caller reads the value.
        for (int i = 0; i < 5; i++) {
            run(100);
            picker.computeScroll();
        }
    }

    /** A tap on the wheel's lower or upper item: one up or one down. */
    private static void tap(NumberPicker picker, boolean up) {
        long time = SystemClock.uptimeMillis();
        // Up presses 5 px above the bottom edge, on the item below the middle, and down presses 5
        // px below the top; a short tap there moves the wheel one step.
        float y = up ? picker.getHeight() - 5 : 5;
        touch(picker, time, MotionEvent.ACTION_DOWN, y);
        touch(picker, time + 10, MotionEvent.ACTION_UP, y);
        settle(picker);
    }

    /** A slow drag of the wheel upwards, past the next larger number. */
    private static void dragUp(NumberPicker picker) {
        long time = SystemClock.uptimeMillis();
        touch(picker, time, MotionEvent.ACTION_DOWN, 80);
        // Twelve moves of 5 px, 50 ms apart, carry the finger from 75 to 20, which is 60 px
        // counting the press at 80.
        for (int y = 75; y >= 20; y -= 5)
            touch(picker, time += 50, MotionEvent.ACTION_MOVE, y);
        // The release comes a full second after the last move, so it carries no speed to fling
        // with and the wheel only settles; the test expects exactly one step up.
        touch(picker, time + 1000, MotionEvent.ACTION_UP, 20);
        settle(picker);
    }

    /** Presses a button of the open yes/no dialog and returns the question it asked. */
    private static String answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read before a button is pressed, since pressing dismisses the dialog.
        String question = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // button1 is the positive button and button2 the negative one; any value other than
        // BUTTON_POSITIVE presses negative.
        dialog.findViewById(button == BUTTON_POSITIVE ? android.R.id.button1 : android.R.id.button2).performClick();
        run(200);
        return question;
    }

    /** The coupon dialog opened last; its progress dialog may have been shown after it. */
    private static Dialog couponDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog back, so a later progress dialog is skipped; if no
        // coupon dialog was shown, the index drops below zero and get throws.
        for (int i = shown.size() - 1; ; i--)
            if (shown.get(i) instanceof GetCouponDialog)
                return shown.get(i);
    }

    /** Types the code into the open coupon dialog, sends it and returns the message shown. */
    private static String sendCoupon(String code) throws Exception {
        // Clearing the toast record first means the wait below ends only on a toast from this
        // send, not on one left from before.
        ShadowToast.reset();
        Dialog dialog = couponDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_coupon)).setText(code);
        dialog.findViewById(R.id.b_coupon_send).performClick();
        assertTrue(runUntil(() -> ShadowToast.getLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    private static void fill(Activity checkout, String firstName, String lastName, String address, String mobile) {
        ((EditText) checkout.findViewById(R.id.et_checkout_firstname)).setText(firstName);
        ((EditText) checkout.findViewById(R.id.et_checkout_lastname)).setText(lastName);
        ((EditText) checkout.findViewById(R.id.et_checkout_address)).setText(address);
        ((EditText) checkout.findViewById(R.id.et_checkout_phone)).setText(mobile);
    }

    /** Sends the checkout form and returns the toast it ends with. */
    private static String submit(Activity checkout) throws Exception {
        // Reset for the same reason as in sendCoupon: a toast from an earlier submit must not end
        // the wait.
        ShadowToast.reset();
        click(checkout, R.id.b_checkout_submit);
        assertTrue(runUntil(() -> ShadowToast.getLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    /** Orders the stored cart from a new checkout form and opens the order's page. */
    private static Activity order(String firstName) throws Exception {
        // A fresh checkout shows whatever the cart and coupon tables hold, so earlier inCart calls
        // and coupon sends decide what is ordered.
        CheckOutActivity checkout = open(CheckOutActivity.class, new Intent());
        fill(checkout, firstName, "رضایی", "خیابان امام", "09121234567");
        submit(checkout);
        // After its toast the checkout starts the order page; the test waits for that start before
        // opening it.
        assertTrue(runUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null));
        return openNext(checkout);
    }

    @Test
    public void cartShowsItsRowsAndStoresPickedQuantitiesAndRemovals() throws Exception {
        inCart(101, "برنج", 1690000, 1850000, 1, 11);
        inCart(106, "زردچوبه", 48000, 48000, 2, 13);
        ViewCartActivity cart = open(ViewCartActivity.class, new Intent());
        String shown = texts(cart.getWindow().getDecorView());
        // Rice is on sale, so its row shows the regular price, the price and the line total;
        // turmeric's prices are equal, so one price shows, with a total of 2 × 48,000 = 96,000.
        assertTrue(shown, shown.contains("برنج\n1,850,000 تومان\n1,690,000 تومان\nمجموع: 1,690,000 تومان\n"));
        assertTrue(shown, shown.contains("زردچوبه\n48,000 تومان\nمجموع: 96,000 تومان\n"));
        // 1,690,000 + 96,000 = 1,786,000; the coupon block stays hidden while no coupon is stored.
        assertEquals("1,786,000 تومان", text(cart, R.id.tv_view_cart_total_price_value));
        assertEquals(View.GONE, cart.findViewById(R.id.rl_view_cart_coupon).getVisibility());
        ImageView image = row(cart, R.id.rv_view_cart_items, 0).findViewById(R.id.iv_cart_rounded);
        // The row image counts as loaded once Picasso has put its own drawable in the view.
        assertTrue(runUntil(() -> image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")));
        shadowOf(cart).clickMenuItem(R.id.cart_insert_coupon);
        assertEquals(APPLIED, sendCoupon("cart100")); // 100,000 off from 1,000,000 up

        // Turmeric goes from 2 to 3: its line is 3 × 48,000 = 144,000, and the payable sum is
        // 1,690,000 + 144,000 − 100,000 = 1,734,000.
        tap(picker(cart, 1), true);
        assertEquals(3, storedQuantity(1));
        assertEquals("مجموع: 144,000 تومان", ((TextView) row(cart, R.id.rv_view_cart_items, 1).findViewById(R.id.tv_cart_total_price)).getText().toString());
        assertEquals("1,734,000 تومان", text(cart, R.id.tv_view_cart_checkable_value));
        // Rice goes from 1 to 2: 3,380,000 + 144,000 − 100,000 = 3,424,000.
        dragUp(picker(cart, 0));
        assertEquals(2, storedQuantity(0));
        assertEquals("3,424,000 تومان", text(cart, R.id.tv_view_cart_checkable_value));

        // Without the rice the cart is under the coupon's minimum, and the coupon goes with it.
        row(cart, R.id.rv_view_cart_items, 0).findViewById(R.id.iv_cart_close).performClick();
        assertEquals("\"برنج\" از سبد خرید حذف شود؟", answer(BUTTON_POSITIVE));
        assertEquals(1, ShopDatabase.getAllCartItems(db()).size());
        assertEquals(1, ((RecyclerView) cart.findViewById(R.id.rv_view_cart_items)).getChildCount());
        // The row left at position 0 must be the turmeric, so the rice's regular price must no
        // longer appear in it.
        assertFalse(texts(row(cart, R.id.rv_view_cart_items, 0)).contains("1,850,000"));
        assertEquals("", storedCoupons());
        assertEquals(View.GONE, cart.findViewById(R.id.rl_view_cart_coupon).getVisibility());
        // 144,000 is under cart100's 1,000,000 minimum, so the full sum is payable.
        assertEquals("144,000 تومان", text(cart, R.id.tv_view_cart_checkable_value));

        click(cart, R.id.b_cart_to_checkout);
        assertEquals(CheckOutActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quantityThatBreaksAStoredCouponAsksToDropIt() throws Exception {
        inCart(106, "زردچوبه", 48000, 48000, 3, 13);
        ViewCartActivity cart = open(ViewCartActivity.class, new Intent());
        shadowOf(cart).clickMenuItem(R.id.cart_insert_coupon);
        assertEquals(APPLIED, sendCoupon("off10"));
        // 3 × 48,000 = 144,000, and 10 % of that is 14,400.
        assertEquals("14,400 تومان", text(cart, R.id.tv_view_cart_coupon_value));

        // 2 × 48,000 is under the coupon's minimum spend: "no" puts the quantity back.
        tap(picker(cart, 0), false);
        // The question names both the minimum and the code; the wheel value is checked as well,
        // since the wheel had already moved to 2.
        assertEquals("کمترین میزان استفاده از کوپن 100,000 تومان است. آیا کوپن off10 حذف شود؟", answer(BUTTON_NEGATIVE));
        assertEquals(3, storedQuantity(0));
        assertEquals(3, picker(cart, 0).getValue());
        // 144,000 − 14,400 = 129,600, the same as before the tap.
        assertEquals("129,600 تومان", text(cart, R.id.tv_view_cart_checkable_value));

        tap(picker(cart, 0), false);
        // Yes keeps the new quantity and deletes the coupon, leaving 2 × 48,000 = 96,000 payable.
        answer(BUTTON_POSITIVE);
        assertEquals(2, storedQuantity(0));
        assertEquals("", storedCoupons());
        assertEquals(View.GONE, cart.findViewById(R.id.rl_view_cart_coupon).getVisibility());
        assertEquals("96,000 تومان", text(cart, R.id.tv_view_cart_checkable_value));
    }

    @Test
    public void couponDialogStoresValidCouponsRefusesOthersAndRemovesThem() throws Exception {
        inCart(101, "برنج", 1690000, 1850000, 1, 11);
        inCart(106, "زردچوبه", 48000, 48000, 2, 13);
        ViewCartActivity cart = open(ViewCartActivity.class, new Intent());
        shadowOf(cart).clickMenuItem(R.id.cart_insert_coupon);
        assertEquals(APPLIED, sendCoupon("off10")); // 10 % of what is not on sale
        // The rice is on sale, which leaves the turmeric's 96,000; 10 % of that is 9,600.
        assertEquals("9,600 تومان", text(cart, R.id.tv_view_cart_coupon_value));

        shadowOf(cart).clickMenuItem(R.id.cart_insert_coupon);
        assertEquals("کوپن قبلاْ استفاده شده.", sendCoupon("off10"));
        assertEquals("کد تخفیف «nocode» معتبر نیست.", sendCoupon("nocode"));
        // An unknown code keeps the dialog open for another try, but an expired code closes it;
        // neither is stored.
        assertTrue(couponDialog().isShowing());
        assertEquals("کوپن منقضی شده است.", sendCoupon("nowruz1400"));
        assertFalse(couponDialog().isShowing());
        assertEquals("off10", storedCoupons());

        shadowOf(cart).clickMenuItem(R.id.cart_insert_coupon);
        assertEquals(APPLIED, sendCoupon("rice15")); // 15 % of the rice
        // 15 % of 1,690,000 is 253,500, and with off10's 9,600 the discount is 263,100, leaving
        // 1,786,000 − 263,100 = 1,522,900.
        assertEquals("263,100 تومان", text(cart, R.id.tv_view_cart_coupon_value));
        assertEquals("1,522,900 تومان", text(cart, R.id.tv_view_cart_checkable_value));

        shadowOf(cart).clickMenuItem(R.id.cart_insert_coupon);
        // Lets the dialog fill its list of stored coupons before the list is read.
        run(200);
        Dialog dialog = couponDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("off10\nrice15\n"));
        ((RecyclerView) dialog.findViewById(R.id.applied_coupons_list)).getChildAt(0)
                .findViewById(R.id.move_coupon_to_trash).performClick();
        run(1200);
        assertEquals("rice15", storedCoupons());
        // With off10 gone, only rice15's 253,500 is left as the discount.
        assertEquals("253,500 تومان", text(cart, R.id.tv_view_cart_coupon_value));
        // the row left, redrawn, takes its trash too
        ((RecyclerView) dialog.findViewById(R.id.applied_coupons_list)).getChildAt(0)
                .findViewById(R.id.move_coupon_to_trash).performClick();
        run(1200);
        assertEquals("", storedCoupons());

        // two rows' trash tapped within a second drop both
        shadowOf(cart).clickMenuItem(R.id.cart_insert_coupon);
        sendCoupon("off10");
        shadowOf(cart).clickMenuItem(R.id.cart_insert_coupon);
        sendCoupon("rice15");
        shadowOf(cart).clickMenuItem(R.id.cart_insert_coupon);
        run(200);
        RecyclerView list = couponDialog().findViewById(R.id.applied_coupons_list);
        list.getChildAt(0).findViewById(R.id.move_coupon_to_trash).performClick();
        // The second tap uses the row as it was laid out before the first removal took effect.
        list.getChildAt(1).findViewById(R.id.move_coupon_to_trash).performClick();
        run(1200);
        assertEquals("", storedCoupons());
        // The dialog's own adapter must be empty too, not only the database.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void individualUseCouponReplacesTheOthersOnCheckout() throws Exception {
        inCart(105, "زعفران", 640000, 690000, 1, 13);
        inCart(106, "زردچوبه", 48000, 48000, 3, 13);
        CheckOutActivity checkout = open(CheckOutActivity.class, new Intent());
        click(checkout, R.id.b_checkout_coupon);
        assertEquals(APPLIED, sendCoupon("off10"));
        click(checkout, R.id.b_checkout_coupon);
        assertEquals(APPLIED, sendCoupon("saffron50"));
        assertEquals("saffron50", storedCoupons());
        // saffron50 takes a flat 50,000 off, and storing it cleared off10.
        assertEquals("50,000 تومان", text(checkout, R.id.tv_checkout_coupon_value));
        // A coupon after an individual-use one replaces it as well.
        click(checkout, R.id.b_checkout_coupon);
        assertEquals(APPLIED, sendCoupon("off10"));
        assertEquals("off10", storedCoupons());
        // The saffron is on sale, so off10 takes 10 % of the turmeric's 144,000 = 14,400, and
        // 640,000 + 144,000 − 14,400 = 769,600.
        assertEquals("769,600 تومان", text(checkout, R.id.tv_checkout_checkable_value));
    }

    @Test
    public void orderGoesToTheShopAsJsonIsMarkedProcessingAndSaved() throws Exception {
        // The checkout form is expected to prefill its fields from these stored preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("firstname", "مریم").putString("lastname", "رضایی")
                .putString("address", "خیابان امام").putString("mobile", "09121234567").apply();
        inCart(101, "برنج", 1690000, 1850000, 1, 11);
        inCart(106, "زردچوبه", 48000, 48000, 2, 13);
        ViewCartActivity cart = open(ViewCartActivity.class, new Intent());
        click(cart, R.id.b_cart_to_checkout);
        Activity checkout = openNext(cart);
        click(checkout, R.id.b_checkout_coupon);
        assertEquals(APPLIED, sendCoupon("off10"));
        assertTrue(texts(checkout.getWindow().getDecorView()).contains(
                "مجموع\nتعداد\nنام محصول\n1,690,000 تومان\n1\nبرنج\n96,000 تومان\n2\nزردچوبه\n"));
        assertEquals("مریم", text(checkout, R.id.et_checkout_firstname));
        assertEquals("09121234567", text(checkout, R.id.et_checkout_phone));
        ((Spinner) checkout.findViewById(R.id.spinner_checkout_city)).setSelection(2);

        // Taken just before submitting, so the list holds only this order's requests.
        List<String> answers = relayPosts();
        assertEquals("سفارش شما با شماره 2051 ثبت شد.", submit(checkout));
        Intent next = shadowOf(checkout).getNextStartedActivity();
        assertEquals(OrderResultActivity.class.getName(), next.getComponent().getClassName());
        // The order page receives the order as a JSON array in the json_data extra, and its first
        // element is the order.
        JSONObject order = new JSONArray(next.getStringExtra("json_data")).getJSONObject(0);
        assertEquals("شیراز", order.getString("_billing_city"));
        assertEquals("cod", order.getString("_payment_method"));
        // 1,690,000 + 96,000 − 9,600 = 1,776,400, sent as plain digits.
        assertEquals("1776400", order.getString("_order_total"));
        assertEquals("{\"order_item_name\":\"زردچوبه\",\"_product_id\":\"106\",\"qty\":\"2\",\"line_subtotal\":\"96000\",\"line_total\":\"96000\"}",
                order.getJSONArray("order_items").getJSONObject(1).toString());
        assertEquals("{\"order_item_name\":\"off10\",\"discount_amount\":\"9600\",\"discount_amount_tax\":\"0\"}",
                order.getJSONArray("coupons").getJSONObject(0).toString());
        // Two requests follow, the first carrying the on-hold status and the second the processing
        // status.
        assertTrue(runUntil(() -> answers.size() == 2));
        assertTrue(answers.get(0), answers.get(0).contains("\"status\":\"wc-on-hold\""));
        assertTrue(answers.get(1), answers.get(1).contains("\"status\":\"wc-processing\""));

        // A successful order finishes both the checkout and the cart screens, empties the cart and
        // coupon tables, and saves the order under the shop's number and total.
        assertTrue(checkout.isFinishing());
        assertTrue(cart.isFinishing());
        assertEquals(0, ShopDatabase.getAllCartItems(db()).size());
        assertEquals("", storedCoupons());
        Order saved = ShopDatabase.getOrders(db()).get(0);
        assertEquals(2051, saved.orderId);
        assertEquals(1776400, saved.orderTotal);
    }

    @Test
    public void emptyCartOrFormErrorsStopTheOrderAndResetClearsTheForm() throws Exception {
        CheckOutActivity empty = open(CheckOutActivity.class, new Intent());
        // With the cart empty the submit stops on a toast, whatever the form holds.
        assertEquals("سبد خرید شما خالی است.", submit(empty));

        inCart(106, "زردچوبه", 48000, 48000, 2, 13);
        CheckOutActivity checkout = open(CheckOutActivity.class, new Intent());
        EditText firstName = checkout.findViewById(R.id.et_checkout_firstname), lastName = checkout.findViewById(R.id.et_checkout_lastname),
                address = checkout.findViewById(R.id.et_checkout_address), mobile = checkout.findViewById(R.id.et_checkout_phone);
        // Each field fails a different check: a two-letter first name, an empty last name, a
        // one-word address and a four-digit phone.
        fill(checkout, "مر", "", "کوچه", "9121");
        assertEquals("09", mobile.getText().toString()); // the "09" stays
        click(checkout, R.id.b_checkout_submit);
        assertEquals("نام وارد شده بسیار کوتاه است.", firstName.getError().toString());
        assertEquals("نام خانوادگی را وارد نمایید.", lastName.getError().toString());
        assertEquals("نشانی را به درستی وارد نمایید.", address.getError().toString());
        assertEquals("شماره موبایل را به درستی وارد نمایید.", mobile.getError().toString());
        // Whitespace alone counts as empty for the first name and the address, with messages other
        // than the too-short ones.
        fill(checkout, " ", "رض", " ", "0912123456");
        click(checkout, R.id.b_checkout_submit);
        assertEquals("لطفا نام خود را وارد نمایید.", firstName.getError().toString());
        assertEquals("نام خانوادگی بسیار کوتاه است.", lastName.getError().toString());
        assertEquals("نشانی را وارد نمایید.", address.getError().toString());
        // The names and the address now pass, but a ten-digit mobile does not, so nothing starts
        // and the form stays visible.
        fill(checkout, "مریم", "رضایی", "خیابان امام", "0912123456");
        click(checkout, R.id.b_checkout_submit);
        run(500);
        assertNull(shadowOf(checkout).getNextStartedActivity());
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.rl_checkout_content).getVisibility());

        // Reset clears the three text fields, puts the phone back to its prefix, and stores an
        // empty first name instead of removing the key.
        click(checkout, R.id.b_checkout_reset);
        assertEquals("", firstName.getText().toString() + lastName.getText() + address.getText());
        assertEquals("09", mobile.getText().toString());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(checkout).getString("firstname", null));
    }

    @Test
    public void refusedOrUnsentOrderLeavesTheFormForAnotherTry() throws Exception {
        inCart(104, "لوبیا قرمز", 110000, 110000, 1, 12);
        CheckOutActivity checkout = open(CheckOutActivity.class, new Intent());
        fill(checkout, "مریم", "رضایی", "خیابان امام", "09121234567");
        // The server refuses the order because a product is out of stock, and the toast names that
        // product.
        assertEquals("محصول «لوبیا قرمز ۹۰۰ گرمی» موجود نیست.", submit(checkout));
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.rl_checkout_content).getVisibility());
        // Neither the refusal nor a failed connection touches the form, the cart or the orders
        // table.
        stopServer();
        assertEquals("ارتباط با سرور برقرار نشد.", submit(checkout));
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.rl_checkout_content).getVisibility());
        assertNull(shadowOf(checkout).getNextStartedActivity());
        assertEquals(1, ShopDatabase.getAllCartItems(db()).size());
        assertEquals(0, ShopDatabase.getOrders(db()).size());

        // Once restarted, the server accepts the same form, and the order still gets the first
        // number, 2051.
        startServer("\"outofstock\"", "\"instock\"");
        assertEquals("سفارش شما با شماره 2051 ثبت شد.", submit(checkout));
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void orderPageAndOrdersListNewestFirstOpenAndDelete() throws Exception {
        inCart(106, "زردچوبه", 48000, 48000, 2, 13);
        // The first order, 2 × 48,000 = 96,000 of turmeric, gets number 2051.
        order("علی");
        inCart(101, "برنج", 1690000, 1850000, 1, 11);
        inCart(106, "زردچوبه", 48000, 48000, 3, 13);
        CheckOutActivity withCoupon = open(CheckOutActivity.class, new Intent());
        click(withCoupon, R.id.b_checkout_coupon);
        // The coupon sent on this screen is stored, so the new checkout that order opens includes
        // it.
        assertEquals(APPLIED, sendCoupon("off10"));
        Activity page = order("مریم");
        String shown = texts(page.getWindow().getDecorView());
        // Order 2052: 1,690,000 + 3 × 48,000 = 1,834,000, less off10's 10 % of 144,000 = 14,400,
        // leaves 1,819,600; the date is matched only by pattern.
        assertTrue(shown, shown.matches("(?s).*سفارش شما با شماره 2052 ثبت شد.\n2052\nشماره سفارش:\n\\d{4}/\\d{2}/\\d{2}\nتاریخ:\n"
                + "1,690,000 تومان\n1\nبرنج\n144,000 تومان\n3\nزردچوبه\n1,834,000 تومان\nمجموع:\n14,400 تومان\nتخفیف:\n"
                + "1,819,600 تومان\nقابل پرداخت:\nمریم\nرضایی\n09121234567\nخیابان امام\n"));

        ViewOrdersActivity orders = open(ViewOrdersActivity.class, new Intent());
        shown = texts(orders.getWindow().getDecorView());
        // Newest first: 2052 above 2051, each with full name, date and a total written without
        // separators.
        assertTrue(shown, shown.matches("(?s).*\n2052\nمریم رضایی\n[0-9/]{10}\n1819600 تومان\n2051\nعلی رضایی\n[0-9/]{10}\n96000 تومان\n"));
        row(orders, R.id.rv_view_orders, 1).findViewById(R.id.rl_cr_order).performClick();
        shown = texts(openNext(orders).getWindow().getDecorView());
        assertTrue(shown, shown.contains("2051\nشماره سفارش:") && shown.contains("96,000 تومان\nقابل پرداخت:\nعلی\n"));
        // The order without a coupon shows no discount line.
        assertFalse(shown, shown.contains("تخفیف:"));

        row(orders, R.id.rv_view_orders, 0).findViewById(R.id.iv_order_delete).performClick();
        // The question carries the order number; yes removes the order from the list and the
        // database, leaving 2051.
        assertEquals("آیا سفارش 2052 از لیست صورتحسابها حذف شود؟", answer(BUTTON_POSITIVE));
        assertEquals(1, ((RecyclerView) orders.findViewById(R.id.rv_view_orders)).getChildCount());
        ArrayList<Order> left = ShopDatabase.getOrders(db());
        assertEquals(1, left.size());
        assertEquals(2051, left.get(0).orderId);
    }
}
