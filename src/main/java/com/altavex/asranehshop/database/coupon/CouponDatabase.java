/*
 * Stores Coupon objects in the coupons table named by ShopDatabase, creating the table before each
 * insert or read. Scalar fields are written as text with String.valueOf, and list fields as
 * strings from Coupon's join helpers. getAllCoupons undoes this by column position, reading
 * booleans as equality with "true" and lists through the matching parse helpers. Deletes go
 * through ShopDatabase.deleteRow, either for one coupon or for every coupon that getAllCoupons
 * returns.
 */
package com.altavex.asranehshop.database.coupon;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altavex.asranehshop.Coupon;
import com.altavex.asranehshop.database.ShopDatabase;

import java.util.ArrayList;

public class CouponDatabase {
    static String couponLabel = "Coupons";

    /**
     * Returns false when the insert throws, for example when a coupon with the same ID is already
     * stored. The values are bound by position, and getAllCoupons reads them back at indexes 0 to
     * 17, so the two lists must change together.
     */
    public static boolean insertCoupon(SQLiteDatabase db, Coupon coupon) {
        try {
            db.execSQL("CREATE TABLE IF  NOT EXISTS "+ShopDatabase.couponsTable+" (ID INTEGER PRIMARY KEY, coupon_title TEXT, discount_type TEXT, coupon_amount INTEGER, individual_use TEXT, usability TEXT, expiry_date TEXT, date_expires INTEGER, usage_limit_per_user INTEGER, limit_usage_to_x_items INTEGER, free_shipping TEXT, exclude_sale_items TEXT, minimum_amount INTEGER, maximum_amount INTEGER, product_ids TEXT, exclude_product_ids TEXT, product_categories TEXT, exclude_product_categories TEXT);");
            db.execSQL("INSERT INTO "+ShopDatabase.couponsTable+" (ID, coupon_title, discount_type, coupon_amount, individual_use, usability, expiry_date, date_expires, usage_limit_per_user, limit_usage_to_x_items, free_shipping, exclude_sale_items, minimum_amount, maximum_amount, product_ids, exclude_product_ids, product_categories, exclude_product_categories) VALUES (" +
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {
                            String.valueOf(coupon.couponId),
                            String.valueOf(coupon.title),
                            String.valueOf(coupon.discountType),
                            String.valueOf(coupon.amount),
                            String.valueOf(coupon.individualUse),
                            String.valueOf(coupon.usable),
                            String.valueOf(coupon.expiryDate),
                            String.valueOf(coupon.expiresAt),
                            String.valueOf(coupon.usagePerUser),
                            String.valueOf(coupon.itemLimit),
                            String.valueOf(coupon.freeShipping),
                            String.valueOf(coupon.excludeSaleItems),
                            String.valueOf(coupon.minimumAmount),
                            String.valueOf(coupon.maximumAmount),
                            Coupon.joinLongs(coupon.productIds),
                            Coupon.joinLongs(coupon.excludeProductIds),
                            Coupon.joinInts(coupon.productCategoryIds),
                            Coupon.joinInts(coupon.excludeCategoryIds)});
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes coupons one by one using the IDs currently stored, and keeps going after a failure.
     * Returns false if any delete failed, and true when there are no coupons.
     */
    public static boolean deleteAllCoupons(SQLiteDatabase db) {
        ArrayList<Coupon> coupons = getAllCoupons(db);
        boolean deleted = true;
        for (int i = 0; i < coupons.size(); i++) {
            boolean deleteCoupon = ShopDatabase.deleteRow(db, ShopDatabase.couponsTable, coupons.get(i).couponId);
            if (!deleteCoupon)
                deleted = false;
        }
        return deleted;
    }

    /**
     * Matches on couponId alone, and returns true even when no stored coupon has that ID.
     */
    public static boolean deleteCoupon(SQLiteDatabase db, Coupon coupon) {
        boolean deleted = ShopDatabase.deleteRow(db, ShopDatabase.couponsTable, coupon.couponId);
        return deleted;
    }

    /**
     * Reads every stored coupon in cursor order. If a row fails to convert, the exception ends the
     * loop, the coupons read before it are returned, and the cursor is closed in finally.
     */
    public static ArrayList<Coupon> getAllCoupons(SQLiteDatabase db) {
        ArrayList<Coupon> coupons = new ArrayList<>();
        Cursor c = null;
        try {
            db.execSQL("CREATE TABLE IF  NOT EXISTS "+ShopDatabase.couponsTable+" (ID INTEGER PRIMARY KEY, coupon_title TEXT, discount_type TEXT, coupon_amount INTEGER, individual_use TEXT, usability TEXT, expiry_date TEXT, date_expires INTEGER, usage_limit_per_user INTEGER, limit_usage_to_x_items INTEGER, free_shipping TEXT, exclude_sale_items TEXT, minimum_amount INTEGER, maximum_amount INTEGER, product_ids TEXT, exclude_product_ids TEXT, product_categories TEXT, exclude_product_categories TEXT);");
            c = db.rawQuery("SELECT * FROM " + ShopDatabase.couponsTable, null);
            if (c.moveToFirst()) {
                do {
                    Coupon coupon = new Coupon();
                    coupon.couponId = c.getLong(0);
                    coupon.title = c.getString(1);
                    coupon.discountType = c.getString(2);
                    coupon.amount = c.getLong(3);
                    // Booleans were written with String.valueOf, which gives "true" or "false", so
                    // comparing with "true" restores them; any other text reads as false.
                    coupon.individualUse = c.getString(4).equals("true");
                    coupon.usable = c.getString(5).equals("true");
                    coupon.expiryDate = c.getString(6);
                    coupon.expiresAt = c.getLong(7);
                    coupon.usagePerUser = c.getInt(8);
                    coupon.itemLimit = c.getInt(9);
                    coupon.freeShipping = c.getString(10).equals("true");
                    coupon.excludeSaleItems = c.getString(11).equals("true");
                    coupon.minimumAmount = c.getLong(12);
                    coupon.maximumAmount = c.getLong(13);
                    // Each list column goes through the parse helper that matches its join helper:
                    // longs for product ids and ints for category ids.
                    coupon.productIds = Coupon.parseLongs(c.getString(14));
                    coupon.excludeProductIds = Coupon.parseLongs(c.getString(15));
                    coupon.productCategoryIds = Coupon.parseInts(c.getString(16));
                    coupon.excludeCategoryIds = Coupon.parseInts(c.getString(17));
                    coupons.add(coupon);
                } while (c.moveToNext());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null)
                c.close();
        }
        return coupons;
    }
}
