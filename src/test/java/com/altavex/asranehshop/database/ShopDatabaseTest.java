/*
 * Runs the static ShopDatabase and CouponDatabase methods on the app's own SQLite file. Cart,
 * coupon and order inserts reject a duplicate id, reads return rows with their category ids, and
 * updates and deletes work by id. One test records every cursor the database creates to check that
 * cart and order reads close them. The coupon and order tests also check the field mapping of
 * Coupon.fromJson and the parsing of an order's saved JSON, with its item and coupon totals.
 */
package com.altavex.asranehshop.database;

import static com.altavex.asranehshop.ShopTest.db;
import static com.altavex.asranehshop.ShopTest.product;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.altavex.asranehshop.Coupon;
import com.altavex.asranehshop.Order;
import com.altavex.asranehshop.Product;
import com.altavex.asranehshop.database.coupon.CouponDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The cart, coupon and order tables the buying flow keeps its state in, and Order.parse. */
@RunWith(RobolectricTestRunner.class)
public class ShopDatabaseTest {

    /**
     * Joins every field into one string, so a single assertEquals compares them all and shows
     * which one differs.
     */
    private static String describe(Product p) {
        return p.productId + " " + p.title + " " + p.imageUrl + " " + p.price + " " + p.regularPrice + " x" + p.quantity;
    }

    private static String describe(Coupon c) {
        // joinLongs and joinInts give comma-joined ids with no spaces, as the expected string
        // further down shows.
        return c.couponId + " " + c.title + " " + c.discountType + " " + c.amount + " " + c.individualUse + " " + c.usable
                + " " + c.expiryDate + " " + c.expiresAt + " " + c.usagePerUser + " " + c.itemLimit + " " + c.freeShipping
                + " " + c.excludeSaleItems + " " + c.minimumAmount + " " + c.maximumAmount + " [" + Coupon.joinLongs(c.productIds)
                + "] [" + Coupon.joinLongs(c.excludeProductIds) + "] [" + Coupon.joinInts(c.productCategoryIds)
                + "] [" + Coupon.joinInts(c.excludeCategoryIds) + "]";
    }

    @Test
    public void cartRowsKeepTheirFieldsCategoriesAndQuantities() {
        SQLiteDatabase db = db();
        Product rice = product(101, 1690000, 1691000, 2, 11, 13);
        assertTrue(ShopDatabase.insertCartItem(db, rice));
        assertFalse(ShopDatabase.insertCartItem(db, rice)); // one row per product, categories not doubled
        assertTrue(ShopDatabase.insertCartItem(db, product(106, 48000, 49000, 1, 13)));
        ArrayList<Product> cart = ShopDatabase.getAllCartItems(db);
        // Cart reads return rows in insert order, and fields and categories come back unchanged.
        assertEquals(describe(rice), describe(cart.get(0)));
        assertArrayEquals(new int[]{11, 13}, cart.get(0).categoryIds);
        assertEquals(106, cart.get(1).productId);

        // Sets the quantity of the row with this product id.
        assertTrue(ShopDatabase.setCartItemValue(db, 101, 5));
        assertEquals(5, ShopDatabase.getCartItem(db, 101).quantity);
        rice.price = 1600000;
        rice.categoryIds = new int[]{12};
        // The update replaces both the price and the category ids, rather than adding 12 to 11 and
        // 13.
        assertTrue(ShopDatabase.updateCartItem(db, rice));
        assertEquals(describe(rice), describe(ShopDatabase.getCartItem(db, 101)));
        assertArrayEquals(new int[]{12}, ShopDatabase.getCartItem(db, 101).categoryIds);

        assertTrue(ShopDatabase.deleteCartItem(db, 101));
        assertEquals(106, ShopDatabase.getAllCartItems(db).get(0).productId);
        rice.categoryIds = new int[]{14}; // added again with other categories, it keeps only those
        assertTrue(ShopDatabase.insertCartItem(db, rice));
        assertArrayEquals(new int[]{14}, ShopDatabase.getCartItem(db, 101).categoryIds);
        assertTrue(ShopDatabase.clearCart(db));
        assertEquals(0, ShopDatabase.getAllCartItems(db).size());
    }

    @Test
    public void cartAndOrderReadsCloseTheirCursors() {
        final List<Cursor> cursors = new ArrayList<>();
        // This cursor factory keeps every cursor the handle creates, so all of them can be checked
        // after the reads.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(ShopDatabase.databaseFileName,
                Context.MODE_PRIVATE, (database, driver, table, query) -> {
                    Cursor cursor = new SQLiteCursor(driver, table, query);
                    cursors.add(cursor);
                    return cursor;
                });
        assertTrue(ShopDatabase.insertCartItem(db, product(101, 1000, 1000, 1, 11)));
        // Arguments are order id, date, Jalali date, time, total and the order's JSON.
        assertTrue(ShopDatabase.saveOrder(db, 2051, "2024-03-01", "1402/12/11", "10:00:00", 1000, "[]"));
        assertEquals(101, ShopDatabase.getCartItem(db, 101).productId);
        assertEquals(1, ShopDatabase.getAllCartItems(db).size());
        assertEquals(1, ShopDatabase.getOrders(db).size());
        for (Cursor cursor : cursors)
            assertTrue(cursor.isClosed());
    }

    @Test
    public void couponsFromTheShopSurviveTheTableAndAreDeleted() throws Exception {
        SQLiteDatabase db = db();
        // Shop keys map to fields: id to couponId, usability to usable, date_expires to expiresAt,
        // limit_usage_to_x_items to itemLimit, usage_limit_per_user to usagePerUser, and the four
        // id arrays to product and category ids.
        Coupon rice15 = Coupon.fromJson(new JSONObject("{\"id\":302,\"coupon_title\":\"rice15\",\"usability\":true,"
                + "\"expiry_date\":\"2099-12-31\",\"date_expires\":4102345800,\"discount_type\":\"percent_product\","
                + "\"coupon_amount\":15,\"individual_use\":true,\"usage_limit_per_user\":1,\"limit_usage_to_x_items\":2,"
                + "\"free_shipping\":true,\"exclude_sale_items\":true,\"minimum_amount\":100000,\"maximum_amount\":5000000,"
                + "\"product_ids\":[101,102],\"exclude_product_ids\":[105],\"product_categories\":[11],"
                + "\"exclude_product_categories\":[12,13]}"));
        Coupon off10 = Coupon.fromJson(new JSONObject("{\"id\":301,\"coupon_title\":\"off10\",\"usability\":false,"
                + "\"expiry_date\":\"\",\"discount_type\":\"percent\",\"coupon_amount\":10,\"individual_use\":false,"
                + "\"free_shipping\":false,\"exclude_sale_items\":false,\"product_ids\":[],\"exclude_product_ids\":[],"
                + "\"product_categories\":[],\"exclude_product_categories\":[]}"));
        // The fields appear in describe's order; the four bracketed lists are the included and
        // excluded products and categories.
        assertEquals("302 rice15 percent_product 15 true true 2099-12-31 4102345800 1 2 true true 100000 5000000 [101,102] [105] [11] [12,13]",
                describe(rice15));
        assertTrue(CouponDatabase.insertCoupon(db, rice15));
        // A second insert with id 302 is rejected.
        assertFalse(CouponDatabase.insertCoupon(db, rice15));
        assertTrue(CouponDatabase.insertCoupon(db, off10));
        ArrayList<Coupon> stored = CouponDatabase.getAllCoupons(db);
        // off10 (301) comes back before rice15 (302), although it was inserted after it.
        assertEquals(describe(off10), describe(stored.get(0)));
        assertEquals(describe(rice15), describe(stored.get(1)));

        assertTrue(CouponDatabase.deleteCoupon(db, off10));
        assertEquals(302, CouponDatabase.getAllCoupons(db).get(0).couponId);
        assertTrue(CouponDatabase.deleteAllCoupons(db));
        assertEquals(0, CouponDatabase.getAllCoupons(db).size());
    }

    @Test
    public void savedOrdersComeBackNewestFirstWithTheirParsedJson() {
        SQLiteDatabase db = db();
        String first = "[{\"_billing_first_name\":\"علی\",\"_billing_last_name\":\"رضایی\",\"_billing_city\":\"تهران\","
                + "\"_billing_address_1\":\"خیابان امام\",\"_billing_phone\":\"09121234567\",\"_billing_email\":\"\","
                + "\"post_excerpt\":\"note\",\"_billing_postcode\":\"0\",\"_payment_method_title\":\"پرداخت در محل\","
                + "\"order_items\":[{\"order_item_name\":\"برنج\",\"_product_id\":\"101\",\"qty\":\"2\",\"line_total\":\"3380000\"},"
                + "{\"order_item_name\":\"زردچوبه\",\"_product_id\":\"106\",\"qty\":\"3\",\"line_total\":\"144000\"}],"
                + "\"coupons\":[{\"order_item_name\":\"off10\",\"discount_amount\":\"14400\",\"discount_amount_tax\":\"0\"},"
                + "{\"order_item_name\":\"cart100\",\"discount_amount\":\"100000\",\"discount_amount_tax\":\"0\"}]}]";
        assertTrue(ShopDatabase.saveOrder(db, 2051, "2024-03-01", "1402/12/11", "10:00:00", 3409600, first));
        assertTrue(ShopDatabase.saveOrder(db, 2052, "2024-03-02", "1402/12/12", "11:00:00", 0, first.replace("علی", "مریم")));
        // 2051 is already saved, so the insert is rejected whatever the other values are.
        assertFalse(ShopDatabase.saveOrder(db, 2051, "2024-03-03", "1402/12/13", "12:00:00", 0, first));

        // Newest first: 2052, with the name replaced, comes before 2051.
        ArrayList<Order> orders = ShopDatabase.getOrders(db);
        assertEquals(2, orders.size());
        assertEquals("مریم", orders.get(0).billingFirstName);
        Order order = orders.get(1);
        assertEquals(2051, order.orderId);
        assertEquals("2024-03-01 1402/12/11 3409600", order.orderDate + " " + order.orderJalaliDate + " " + order.orderTotal);
        assertEquals("علی رضایی تهران خیابان امام 09121234567 note",
                order.billingFirstName + " " + order.billingLastName + " " + order.billingCity + " "
                        + order.billingAddress + " " + order.billingPhone + " " + order.postExcerpt);
        // The item's price is line_total divided by qty: 3,380,000 / 2 = 1,690,000.
        assertEquals("101 برنج 1690000 x2", order.items.get(0).productId + " " + order.items.get(0).title + " "
                + order.items.get(0).price + " x" + order.items.get(0).quantity);
        // itemsTotal sums the line totals, 3,380,000 + 144,000 = 3,524,000, and couponsTotal sums
        // the discounts, 14,400 + 100,000 = 114,400. Their difference is the saved total of
        // 3,409,600.
        assertEquals(3524000, order.itemsTotal);
        assertEquals(114400, order.couponsTotal);
    }
}
