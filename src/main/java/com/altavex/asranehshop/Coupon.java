package com.altavex.asranehshop;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.altavex.asranehshop.database.ShopDatabase;
import com.altavex.asranehshop.database.coupon.CouponDatabase;
import com.altavex.asranehshop.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * کلاس کوپن
 */
@SuppressWarnings("NullableProblems")
public class Coupon {

    private static String TAG = "CouponData";

    /**
     * Must match the "discount_type" strings read in fromJson; comparisons use equals, so case
     * matters.
     */
    private static String PERCENT_TYPE = "percent";
    private static String PERCENT_PRODUCT_TYPE = "percent_product";
    private static String FIXED_PRODUCT_TYPE = "fixed_product";
    private static String FIXED_CART_TYPE = "fixed_cart";

    /**
     * تایتل کوپن
     * <br/>
     * فقط برای نمایش
     */
    public String title;

    /** شناسهٔ کوپن */
    public long couponId;

    /**
     * نوع کوپن
     * <br/>
     * گزینه‌ها: “fixed_cart”, “percent“, “fixed_product“ and “percent_product”
     */
    public String discountType;

    /** میزان تخفیف */
    public long amount;

    /**
     * Is the coupon for individual use?
     * <br/>
     * Set if the coupon cannot be used in conjunction with other coupons.
     */
    public boolean individualUse;

    /** Flag of usability. */
    @SuppressWarnings("SameReturnValue")
    public boolean usable;

    /**
     * Not usable after this date.
     */
    public String expiryDate;

    /** Timestamp of Expiry date, in seconds. */
    public long expiresAt;

    /** How many times can this coupon be used by an individual user? */
    public int usagePerUser;

    /** Maximum number of cart items the coupon applies to; 0 for no limit. */
    public int itemLimit;

    /** Whether the coupon grants free shipping. */
    public boolean freeShipping;

    /** Whether the coupon should not apply to items on sale. */
    public boolean excludeSaleItems;

    /** Minimum spend. */
    public long minimumAmount;

    /** Maximum spend. */
    public long maximumAmount;

    /** Products that the coupon will be applied to. */
    public long[] productIds;

    /** Products that the coupon will not be applied to. */
    public long[] excludeProductIds;

    /** Product categories that the coupon will be applied to. */
    public int[] productCategoryIds;

    /** Product categories that the coupon will not be applied to. */
    public int[] excludeCategoryIds;

    /**
     * Returns the summed discount of all coupons, in cart order, and also writes each coupon's
     * appliedDiscount, so the coupons passed in are modified. The cart total is computed from
     * every product before any filtering.
     */
    public static long calculateDiscount(ArrayList<Product> cartProducts, ArrayList<Coupon> coupons) {
        long cartTotalPrice = 0;
        long cartTotalDiscount = 0;

        for (int i = 0; i < cartProducts.size(); i++) {
            cartTotalPrice += cartProducts.get(i).price * cartProducts.get(i).quantity;
            Log.d(TAG, "totalPrice: " + cartTotalPrice);
        }

        for (int i = 0; i < coupons.size(); i++) {
            Coupon coupon = coupons.get(i);
            // Each coupon filters its own shallow copy of the list, so one coupon's removals and
            // sorting never affect the caller's cart or the next coupon.
            ArrayList<Product> products = (ArrayList<Product>) cartProducts.clone();

            // A fixed_cart coupon grants its full amount regardless of which products are in the
            // cart; only the cap below can reduce it.
            if (coupon.discountType.equals(FIXED_CART_TYPE)) {
                coupon.appliedDiscount = coupon.amount;
            } else {
                if (coupon.excludeSaleItems) {
                    products = removeSaleItems(products);
                }

                products = removeExcludedProducts(products, coupon);
                products = removeExcludedCategories(products, coupon);
                products = filterByProducts(products, coupon);
                products = filterByCategories(products, coupon);
                if (coupon.itemLimit > 0)
                    products = limitItems(products, coupon.itemLimit);

                // percent and percent_product are computed the same way, on the filtered products
                // only. For any other type appliedDiscount is not assigned here and keeps its
                // previous value.
                if (coupon.discountType.equals(PERCENT_TYPE) || coupon.discountType.equals(PERCENT_PRODUCT_TYPE)) {
                    Log.d(TAG, "discount_type: " + PERCENT_TYPE);
                    Log.d(TAG, "products size: " + products.size());
                    long totalPrice = 0;
                    for (int j = 0; j < products.size(); j++) {
                        Product product = products.get(j);
                        totalPrice += product.quantity * product.price;
                        Log.d(TAG, "calculate total price: j = " + j + "; total = " + totalPrice);
                    }
                    // amount is a percentage: a filtered total of 150000 with amount 10 gives
                    // 15000. The result is truncated toward zero.
                    long discountAmount = totalPrice * coupon.amount / 100;
                    coupon.appliedDiscount = discountAmount;
                    Log.d(TAG, "discount_amount: " + discountAmount);
                } else if (coupon.discountType.equals(FIXED_PRODUCT_TYPE)) {
                    long totalOfDiscounts = 0;
                    for (int j = 0; j < products.size(); j++) {
                        Product product = products.get(j);
                        totalOfDiscounts += product.quantity * product.price;
                    }
                    // The amount is applied once to the filtered subtotal, never more than that
                    // subtotal: amount 20000 on a subtotal of 12000 gives 12000.
                    if (coupon.amount <= totalOfDiscounts)
                        coupon.appliedDiscount = coupon.amount;
                    else
                        coupon.appliedDiscount = totalOfDiscounts;
                }
            }

            cartTotalDiscount += coupon.appliedDiscount;

            // The total discount never exceeds the cart's total price
            if (cartTotalDiscount >= cartTotalPrice) {
                long dif = cartTotalDiscount - cartTotalPrice;
                coupon.appliedDiscount -= dif;
                cartTotalDiscount = cartTotalPrice;
            }
        }

        Log.d(TAG, "Discount to return: " + cartTotalDiscount);
        return cartTotalDiscount;
    }

    /**
     * code is 0 on success and 1 to 13 for the first failed check; message is shown to the user
     * and englishMessage is logged. Being a non-static inner class, each instance belongs to a
     * Coupon.
     */
    public class ValidationResult{
        public boolean valid;
        int code;
        public String message;
        String englishMessage;
        Coupon coupon;
    }

    /**
     * ایجاد یک کپی از این کوپن
     * @return آبجکت کوپن جدید
     */
    private Coupon copy() {
        // Array fields are assigned, not duplicated, so the copy shares them with this coupon.
        // appliedDiscount and discountTax are not copied.
        Coupon coupon = new Coupon();

        coupon.title = title;
        coupon.couponId = couponId;
        coupon.discountType = discountType;
        coupon.amount = amount;
        coupon.individualUse = individualUse;
        coupon.usable = usable;
        coupon.expiryDate = expiryDate;
        coupon.expiresAt = expiresAt;
        coupon.usagePerUser = usagePerUser;
        coupon.itemLimit = itemLimit;
        coupon.freeShipping = freeShipping;
        coupon.excludeSaleItems = excludeSaleItems;
        coupon.minimumAmount = minimumAmount;
        coupon.maximumAmount = maximumAmount;
        coupon.productIds = productIds;
        coupon.excludeProductIds = excludeProductIds;
        coupon.productCategoryIds = productCategoryIds;
        coupon.excludeCategoryIds = excludeCategoryIds;

        return coupon;
    }

    /**
     * از روی آبجکت جیسون، یک کوپن جدید ایجاد می‌کند.
     * @param jCoupon آبجکت جیسون کوپن
     * @return کوپن جدید
     * @throws JSONException
     */
    public static Coupon fromJson(JSONObject jCoupon) throws JSONException {
        Coupon coupon = new Coupon();

        // getX calls throw JSONException when a key is missing; optX calls give 0 instead, and 0
        // means "no limit" or "no expiry" in validate and calculateDiscount.
        coupon.couponId = jCoupon.getLong("id");
        coupon.title = jCoupon.getString("coupon_title");
        coupon.usable = jCoupon.getBoolean("usability");
        coupon.expiryDate = jCoupon.getString("expiry_date");
        coupon.expiresAt = jCoupon.optLong("date_expires");
        coupon.discountType = jCoupon.getString("discount_type");
        coupon.amount = jCoupon.optLong("coupon_amount");
        coupon.individualUse = jCoupon.getBoolean("individual_use");
        coupon.usagePerUser = jCoupon.optInt("usage_limit_per_user");
        coupon.itemLimit = jCoupon.optInt("limit_usage_to_x_items");
        coupon.freeShipping = jCoupon.getBoolean("free_shipping");
        coupon.excludeSaleItems = jCoupon.getBoolean("exclude_sale_items");
        coupon.minimumAmount = jCoupon.optLong("minimum_amount");
        coupon.maximumAmount = jCoupon.optLong("maximum_amount");

        // All four id arrays are required; a missing one makes the whole coupon fail to parse.
        JSONArray jProductIds = jCoupon.getJSONArray("product_ids");
        coupon.productIds = new long[jProductIds.length()];
        for(int i = 0; i < jProductIds.length(); i++)
            coupon.productIds[i] = jProductIds.getLong(i);

        JSONArray jExcludeProductIds = jCoupon.getJSONArray("exclude_product_ids");
        coupon.excludeProductIds = new long[jExcludeProductIds.length()];
        for(int i = 0; i < jExcludeProductIds.length(); i++)
            coupon.excludeProductIds[i] = jExcludeProductIds.getLong(i);

        JSONArray jProductCategories = jCoupon.getJSONArray("product_categories");
        coupon.productCategoryIds = new int[jProductCategories.length()];
        for(int i = 0; i < jProductCategories.length(); i++)
            coupon.productCategoryIds[i] = jProductCategories.getInt(i);

        JSONArray jExcludeProductCategories = jCoupon.getJSONArray("exclude_product_categories");
        coupon.excludeCategoryIds = new int[jExcludeProductCategories.length()];
        for(int i = 0; i < jExcludeProductCategories.length(); i++)
            coupon.excludeCategoryIds[i] = jExcludeProductCategories.getInt(i);

        return coupon;
    }

    /**
     * از روی آرایهٔ int، ایدی‌ها را به صورت رشتهٔ پارس شده، با کاما جدا می‌کند.
     * @param ids ایدی‌ها
     * @return رشتهٔ پارس شده
     */
    public static String joinInts(int[] ids) {
        // Produces e.g. "4,7,9" from {4, 7, 9}, and "" for an empty array; parseInts reverses it.
        String result = "";
        for(int i = 0; i < ids.length - 1; i++)
            result += ids[i] + ",";
        result += ids.length > 0 ? ids[ids.length - 1] : "";
        return result;
    }

    /**
     * از روی آرایهٔ long، ایدی‌ها را به صورت رشتهٔ پارس شده، با کاما جدا می‌کند.
     * @param ids ایدی‌ها
     * @return رشتهٔ پارس شده
     */
    public static String joinLongs(long[] ids) {
        // Same format as joinInts, e.g. {12, 30} gives "12,30"; parseLongs reverses it.
        String result = "";
        for(int i = 0; i < ids.length - 1; i++)
            result += ids[i] + ",";
        result += ids.length > 0 ? ids[ids.length - 1] : "";
        return result;
    }

    /**
     * از روی شناسهٔ کتگوری، تایتل کتگوری را پیدا می‌کند.
     * @param categoryId شناسهٔ کتگوری
     * @return تایتل کتگوری
     */
    private String getCategoryName(int categoryId) {
        // Matches categoryId against each entry's id in MainActivity.categories;
        // returns null when no entry matches.
        ArrayList<ItemData> categories = MainActivity.categories;
        String categoryName = null;
        for (int i = 0; i < categories.size(); i++)
            if (categoryId == categories.get(i).id) {
                categoryName = categories.get(i).title;
                break;
            }
        return categoryName;
    }

    /**
     * Coupons that fail validation are deleted from the database as well as dropped from the
     * returned list. showAlreadyUsed is false because every coupon is itself in the list being
     * checked.
     */
    public static ArrayList<Coupon> getUsableCoupons(SQLiteDatabase database) {
        ArrayList<Product> products = ShopDatabase.getAllCartItems(database);
        ArrayList<Coupon> coupons = CouponDatabase.getAllCoupons(database);

        int i = 0;
        while (i < coupons.size()) {
            ValidationResult result = coupons.get(i).validate(products, coupons, false);
            if (result.valid) {
                Log.d(TAG, "Coupon " + coupons.get(i).title + " is still usable");
                // The index advances only when the coupon is kept, since remove shifts the next
                // coupon into slot i.
                i++;
            } else {
                Coupon coupon = coupons.get(i);
                Log.d(TAG, "getUsableCoupons: Coupon " + coupon.title + " is unusable!");
                CouponDatabase.deleteCoupon(database, coupon);
                coupons.remove(i);
            }
        }
        return coupons;
    }

    /**
     * Keeps only the cheapest products, up to the given number.
     */
    private static ArrayList<Product> limitItems(ArrayList<Product> products, int value) {
        // Sorts the given list in place by ascending price and keeps the first value entries. The
        // limit counts list entries, not their quantities.
        Collections.sort(products, new PriceComparator());
        while (products.size() > value) {
            Log.d(TAG, "limitItems: " + products.get(value).title + " removed");
            products.remove(value);
        }
        return products;
    }

    /**
     * Builds coupons from a JSON array.
     */
    public static ArrayList<Coupon> parseCoupons(JSONArray jCoupons) throws JSONException {
        // One malformed entry throws and no coupons are returned.
        ArrayList<Coupon> coupons = new ArrayList<>();
        for (int i = 0; i < jCoupons.length(); i++) {
            Coupon coupon = Coupon.fromJson(jCoupons.getJSONObject(i));
            coupons.add(coupon);
        }
        return coupons;
    }

    /**
     * از روی رشتهٔ واردشده، ایدی‌های آن را می‌سازد و در یک آرایه long برمی‌گرداند
     * @param data رشته
     * @return آرایهٔ ایدی‌ها
     */
    public static long[] parseLongs(String data) {
        // "" gives an empty array; a non-numeric piece such as in "1,,2" throws
        // NumberFormatException, and null input throws NullPointerException.
        long[] result;
        if (!data.equals("")) {
            String[] strings = data.split(",");
            result = new long[strings.length];
            for (int i = 0; i < strings.length; i++) {
                if (!data.equals(""))
                    result[i] = Long.parseLong(strings[i]);
            }
        } else
            result = new long[0];
        return result;
    }

    /**
     * Keeps only products that belong to one of the coupon's categories, if it has any.
     */
    private static ArrayList<Product> filterByCategories(ArrayList<Product> products, Coupon coupon) {
        int i = 0;
        while (i < products.size()) {
            // With no category ids the list is returned unchanged; otherwise a product stays if
            // any of its categoryIds equals one of the coupon's category ids.
            if (coupon.productCategoryIds.length > 0) {
                boolean match = false;
                Product product = products.get(i);
                for (int j = 0; !match && j < product.categoryIds.length; j++)
                    for (int productCategoryId : coupon.productCategoryIds)
                        if (product.categoryIds[j] == productCategoryId)
                            match = true;
                if (!match) {
                    Log.d(TAG, "filterByCategories: " + products.get(i).title + " removed");
                    products.remove(i);
                } else
                    i++;
            } else
                break;
        }
        return products;
    }

    /**
     * از روی رشتهٔ واردشده، ایدی‌های آن را می‌سازد و در یک آرایه int برمی‌گرداند
     * @param data رشته
     * @return آرایهٔ ایدی‌ها
     */
    public static int[] parseInts(String data) {
        // Same rules as parseLongs: "" gives an empty array, non-numeric pieces throw
        // NumberFormatException.
        int[] result;
        if (!data.equals("")) {
            String[] strings = data.split(",");
            result = new int[strings.length];
            for (int i = 0; i < strings.length; i++) {
                if (!data.equals(""))
                    result[i] = Integer.parseInt(strings[i]);
            }
        } else
            result = new int[0];
        return result;
    }

    /**
     * Keeps only the coupon's products, if it lists any.
     */
    private static ArrayList<Product> filterByProducts(ArrayList<Product> products, Coupon coupon) {
        Log.d(TAG, "filterByProducts: coupon.product_ids.length = " + coupon.productIds.length);
        Product product;
        int i = 0;
        while (i < products.size()) {
            // With no product ids the list is returned unchanged; otherwise only products whose
            // productId is listed remain.
            if (coupon.productIds.length > 0) {
                boolean match = false;
                product = products.get(i);
                for (int j = 0; !match && j < coupon.productIds.length; j++) {
                    if (product.productId == coupon.productIds[j]) {
                        match = true;
                    }
                }
                if (!match) {
                    Log.d(TAG, "filterByProducts: " + products.get(i).title + " removed");
                    products.remove(i);
                } else
                    i++;
            } else
                break;
        }
        return products;
    }

    /** محاسبهٔ مجموع تخفیف‌های اعمال شده بر روی سبد خرید */
    private long discountOf(ArrayList<Product> items) {
        // Works on a copy so calculateDiscount does not overwrite this coupon's own
        // appliedDiscount.
        return discountOfCoupon(items, copy());
    }

    /** محاسبهٔ تخفیف اعمالی توسط این کوپن بر روی سبد خرید */
    private static long discountOfCoupon(ArrayList<Product> items, Coupon coupon) {
        ArrayList<Coupon> coupons = new ArrayList<>();
        coupons.add(coupon);
        long discount = calculateDiscount(items, coupons);
        return discount;
    }

    /**
     * Removes products that are on sale.
     */
    private static ArrayList<Product> removeSaleItems(ArrayList<Product> products) {
        int i = 0;
        while (i < products.size()) {
            Product product = products.get(i);
            // A product counts as on sale only when its price is below its regular price; equal
            // prices are kept.
            if (product.price < product.regularPrice) {
                Log.d(TAG, "removeSaleItems: " + products.get(i).title + " removed");
                products.remove(i);
            } else
                i++;
        }
        return products;
    }

    public long noDiscount(ArrayList<Product> items) {
        // Always 0, whatever the items.
        return 0;
    }

    private static class PriceComparator implements Comparator<Product> {
        @Override
        public int compare(Product o1, Product o2) {
            // The price difference is cast to int, so prices must differ
            // by less than the int range for the order to hold.
            return comparePrice(o1, o2);
        }

        private int comparePrice(Product o1, Product o2) {
            return (int) (o1.price - o2.price);
        }
    }

    /**
     * Removes products that belong to one of the coupon's excluded categories.
     */
    private static ArrayList<Product> removeExcludedCategories(ArrayList<Product> products, Coupon coupon) {
        for (int i = 0; i < coupon.excludeCategoryIds.length; i++) {
            int j = 0;
            // The index advances only when nothing was removed, because remove shifts the next
            // product into slot j.
            while (j < products.size()) {
                Product product = products.get(j);
                boolean match = false;
                for (int categoryId : product.categoryIds)
                    if (categoryId == coupon.excludeCategoryIds[i])
                        match = true;
                if (match) {
                    Log.d(TAG, "removeExcludedCategories: " + products.get(j).title + " removed");
                    products.remove(j);
                } else
                    j++;
            }
        }
        return products;
    }

    /**
     * Removes the coupon's excluded products.
     */
    private static ArrayList<Product> removeExcludedProducts(ArrayList<Product> products, Coupon coupon) {
        for (int j = 0; j < coupon.excludeProductIds.length; j++) {
            int i = 0;
            // Every occurrence of each excluded id is removed, including duplicate cart entries.
            while (i < products.size()) {
                Product product = products.get(i);
                if (product.productId == coupon.excludeProductIds[j]) {
                    Log.d(TAG, "removeExcludedProducts: " + products.get(i).title + " removed");
                    products.remove(i);
                } else
                    i++;
            }
        }
        return products;
    }

    /**
     * True when the coupon lists no products, or when at least one cart product is listed.
     */
    private boolean hasApplicableProduct(ArrayList<Product> products) {
        boolean validApplicableProduct = false;
        if (this.productIds.length > 0) {
            for (long productId : this.productIds) {
                for (int i = 0; i < products.size(); i++) {
                    Product product = products.get(i);
                    if (productId == product.productId) {
                        Log.d(TAG, "One product found in selected products.");
                        return true;
                    }
                }
            }
        } else
            validApplicableProduct = true;
        return validApplicableProduct;
    }

    /**
     * Matches by couponId only, so a coupon finds itself if it is already in the list.
     */
    private boolean isAlreadyUsed(ArrayList<Coupon> coupons) {
        boolean result = false;
        for (int i = 0; i < coupons.size(); i++) {
            Coupon item = coupons.get(i);
            if (this.couponId == item.couponId) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Use this to calculate the value of the discount a coupon would give when applied to a shopping cart.
     */
    public long getDiscount(ArrayList<Product> products) {
        return discountOf(products);
    }

    /** Check if coupon is valid. */
    public ValidationResult validate(ArrayList<Product> cartProducts, ArrayList<Coupon> coupons, boolean showAlreadyUsed) {
        // Checks run in a fixed order and the first failure is returned, so reordering them
        // changes which code and message the user sees. result.coupon is a copy, not this coupon.
        ValidationResult result = new ValidationResult();
        result.valid = false;
        result.coupon = this.copy();

        if (cartProducts.size() == 0) {
            result.code = 2;
            result.message = "سبد خرید خالی است.";
            result.englishMessage = "Cart is empty!";
            return result;
        }
        if (isAlreadyUsed(coupons) && showAlreadyUsed) {
            result.code = 3;
            result.message = "کوپن قبلاْ استفاده شده.";
            result.englishMessage = "Coupon already is used.";
            return result;
        }
        if (!usable) {
            result.code = 1;
            result.message = "کوپن منقضی شده است.";
            result.englishMessage = "Coupon is not usable.";
            return result;
        }
        // Both limits compare against the undiscounted cart total; 0 disables a limit.
        if (minimumAmount > 0 && getTotalPrice(cartProducts) < minimumAmount) {
            result.code = 4;
            result.message = "کمترین میزان استفاده از کوپن " + Product.formatPrice(minimumAmount) + " تومان است.";
            result.englishMessage = "Total price is less than minimum amount of coupon.";
            return result;
        }
        if (maximumAmount > 0 && getTotalPrice(cartProducts) > maximumAmount) {
            result.code = 5;
            result.message = "بیشترین میزان استفاده از کوپن " + Product.formatPrice(maximumAmount) + " تومان است.";
            result.englishMessage = "Total price is more than maximum amount of coupon.";
            return result;
        }
        // expiresAt is in seconds, so it is multiplied by 1000 to get milliseconds for Date.
        if (expiresAt > 0 && new Date().after(new Date(expiresAt * 1000L))) {
            result.code = 6;
            result.message = "کوپن منقضی شده است.";
            result.englishMessage = "Coupon was expired in " + new Date(expiresAt * 1000L);
            return result;
        }
        if (!hasApplicableProduct(cartProducts)) {
            result.code = 7;
            result.message = "کوپن با محتویات سبد خرید شما همخوانی ندارد.";
            result.englishMessage = "Coupon can not apply on this cart products.";
            return result;
        }
        if (excludeProductIds.length > 0) {
            String productTitle = "";
            boolean match = false;
            boolean found = false;
            int productIndex = 0;
            int excludeIndex = 0;
            // Looks for a cart product that is not excluded
            while(!found && productIndex < cartProducts.size() && excludeIndex < excludeProductIds.length)
            {
                // Compares one product with one excluded id at a time. On a match it moves to the
                // next product and restarts the id list; found becomes true once a product has
                // been compared with every id without a match. For a cart [A, B] with A excluded,
                // A matches, B passes, and match stays true.
                if (cartProducts.get(productIndex).productId == excludeProductIds[excludeIndex])
                {
                    productTitle = cartProducts.get(productIndex).title;
                    match = true;
                    excludeIndex = 0;
                    productIndex ++;
                }
                else
                    excludeIndex ++;
                if (excludeIndex == excludeProductIds.length)
                    found = true;
            }
            if (!found) {
                result.code = 8;
                result.message = "کوپن با محتویات سبد خرید شما همخوانی ندارد.";
                result.englishMessage = "All cart products are in coupon inExclude products.";
                return result;
            }
            // match reflects only products checked before the first non-excluded one. For
            // fixed_cart, an excluded product in that range rejects the coupon.
            if (discountType.equals(FIXED_CART_TYPE) && match)
            {
                result.code = 9;
                result.message = "کوپن با محصول \"" + productTitle + "\" همخوانی ندارد.";
                result.englishMessage = "Coupon can not apply on product \"" + productTitle + "\".";
                return result;
            }
        }
        if (excludeSaleItems) {
            boolean exclude = false;
            for (int productIndex = 0; productIndex < cartProducts.size() && !exclude; productIndex ++) {
                Product product = cartProducts.get(productIndex);
                // Passes if at least one product is at its regular price.
                if (product.price == product.regularPrice)
                    exclude = true;
            }
            if (!exclude) {
                result.code = 10;
                result.message = "کوپن با محتویات سبد خرید شما همخوانی ندارد و شامل محصولات تخفیف خورده نمی شود.";
                result.englishMessage = "Coupon can not apply on in sale products.";
                return result;
            }
        }
        // Passes if at least one cart product has one of its categoryIds among the coupon's category
        // ids.
        if (productCategoryIds.length > 0) {
            boolean match = false;
            for (int categoryIndex = 0; categoryIndex < productCategoryIds.length && !match; categoryIndex++)
                for (int productIndex = 0; productIndex < cartProducts.size() && !match; productIndex++) {
                    Product product = cartProducts.get(productIndex);
                    for (int optIndex = 0; optIndex < product.categoryIds.length && !match; optIndex ++) {
                        if (productCategoryIds[categoryIndex] == product.categoryIds[optIndex]) {
                            match = true;
                            break;
                        }
                    }
                }

            if (!match) {
                result.code = 12;
                result.message = "کوپن با محتویات سبد خرید شما همخوانی ندارد.";
                result.englishMessage = "Coupon can not apply on this product categories.";
                return result;
            }
        }
        if (excludeCategoryIds.length > 0) {
            boolean found = false;
            int catIndex = 0;
            int productIndex = 0;
            int excludeIndex = 0;
            int lastUnusableCategory = 0;
            // Looks for a cart product outside the excluded categories
            while(!found && productIndex < cartProducts.size())
            {
                Product product = cartProducts.get(productIndex);
                boolean match = false;
                int[] categoryIds = product.categoryIds;
                for (catIndex = 0; catIndex < categoryIds.length && !match; catIndex++)
                    if (categoryIds[catIndex] == excludeCategoryIds[excludeIndex]) {
                        lastUnusableCategory = categoryIds[catIndex];
                        match = true;
                    }
                if (match) {
                    productIndex ++;
                    excludeIndex = 0;
                }
                else
                    excludeIndex ++;
                if (excludeIndex == excludeCategoryIds.length)
                    found = true;
            }
            if (!found)
            {
                result.code = 11;
                result.message = "کوپن با محتویات سبد خرید شما همخوانی ندارد.";
                result.englishMessage = "All cart product categories are in coupon exclude categories.";
                return result;
            }
            // lastUnusableCategory stays 0 when no product was in an excluded category, so
            // fixed_cart coupons are rejected only after such a match.
            if (discountType.equals(FIXED_CART_TYPE) && lastUnusableCategory > 0) {
                String category = getCategoryName(lastUnusableCategory);
                // Falls back to the generic message when the category title is not found.
                if (category == null) {
                    result.message = "کوپن با محتویات سبد خرید شما همخوانی ندارد.";
                } else {
                    result.message = "کوپن با دسته بندی \"" + category + "\" همخوانی ندارد.";
                }
                result.code = 13;
                result.englishMessage = "Cart products are in coupon inExclude products.";
                return result;
            }
        }
        result.code = 0;
        result.message = "کوپن با موفقیت اعمال شد.";
        result.englishMessage = "Coupon applied successfully.";
        result.valid = true;
        return result;
    }

    /** Shows the validation message and returns whether the coupon is valid. */
    public boolean showValidation(ArrayList<Product> cartProducts, ArrayList<Coupon> coupons, Context context, boolean showAlreadyUsed)
    {
        ValidationResult result = this.validate(cartProducts, coupons, showAlreadyUsed);
        // The user sees the Persian message; only the English one is logged.
        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
        Log.d(TAG, result.englishMessage);
        return result.valid;
    }

    /** Gets total price of cart. */
    private long getTotalPrice(ArrayList<Product> products) {
        // Same formula as the cart total in calculateDiscount: price times quantity over all
        // products.
        long totalPrice = 0;
        for (int i = 0; i < products.size(); i++)
            totalPrice += products.get(i).price * products.get(i).quantity;
        return totalPrice;
    }

    /** محاسبهٔ تخفیف‌های اعمال شده توسط این کوپن بر روی سبد خرید */
    long appliedDiscount;

    long discountTax;
}
