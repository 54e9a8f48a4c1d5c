/*
 * Checks Coupon.validate and Coupon.calculateDiscount against hand-built coupons and a small cart
 * built with ShopTest.product. The validation test changes one coupon field at a time and asserts
 * the numeric code of the rule that rejects the coupon, or 0 when no rule does. The discount test
 * asserts what each discount type gives and how several coupons share one cart total. The
 * validation test fills MainActivity.categories so that a rejection message can name a category.
 */
package com.altavex.asranehshop;

import static com.altavex.asranehshop.ShopTest.product;
import static org.junit.Assert.assertEquals;

import com.altavex.asranehshop.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the coupon dialog and the totals rest on: Coupon.validate and Coupon.calculateDiscount. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    /**
     * Arguments are id, price, regular price, quantity and category ids; a price below the regular
     * price is what makes a product on sale.
     */
    private static final Product RICE = product(101, 1690000, 1850000, 1, 11);       // on sale
    private static final Product TAROM = product(102, 1450000, 1450000, 1, 11);
    private static final Product LENTILS = product(103, 89000, 95000, 2, 12);         // on sale
    private static final Product TURMERIC = product(106, 48000, 48000, 2, 13);

    /**
     * Builds a usable coupon with no limits. The id is 300 plus the amount, and every id list is
     * an empty array rather than null.
     */
    private static Coupon coupon(String type, long amount) {
        Coupon coupon = new Coupon();
        coupon.couponId = 300 + amount;
        coupon.title = type;
        coupon.discountType = type;
        coupon.amount = amount;
        coupon.usable = true;
        coupon.productIds = new long[0];
        coupon.excludeProductIds = new long[0];
        coupon.productCategoryIds = new int[0];
        coupon.excludeCategoryIds = new int[0];
        return coupon;
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Validates against an empty list of already-applied coupons. With true as the third argument,
     * a coupon already in that list fails with code 3; with false it passes.
     */
    private static int code(Coupon coupon, Product... cart) {
        return coupon.validate(list(cart), new ArrayList<Coupon>(), true).code;
    }

    @Test
    public void validateGivesTheCodeOfTheFirstRuleThatFails() {
        Coupon coupon = coupon("percent", 10);
        // An empty cart fails with code 2.
        assertEquals(0, code(coupon, RICE, TURMERIC));
        assertEquals(2, code(coupon));
        assertEquals(3, coupon.validate(list(RICE), list(coupon), true).code);
        assertEquals(0, coupon.validate(list(RICE), list(coupon), false).code);

        // RICE at 1,690,000 plus two TURMERIC at 48,000 comes to exactly 1,786,000 and passes, so
        // the minimum is inclusive. RICE alone falls short and fails with code 4, and the message
        // shows the minimum with thousands separators.
        coupon.minimumAmount = 1786000;
        assertEquals(0, code(coupon, RICE, TURMERIC));
        assertEquals("کمترین میزان استفاده از کوپن 1,786,000 تومان است.", coupon.validate(list(RICE), list(), true).message);
        assertEquals(4, code(coupon, RICE));
        // The coupon is now also below its minimum, yet code 1 comes back: the earlier rule's code
        // wins.
        coupon.usable = false;
        assertEquals(1, code(coupon, RICE));

        coupon = coupon("percent", 10);
        // RICE alone equals the 1,690,000 maximum and passes. Adding TURMERIC gives 1,786,000,
        // which is over the maximum, so the code is 5.
        coupon.maximumAmount = 1690000;
        assertEquals(0, code(coupon, RICE));
        assertEquals(5, code(coupon, RICE, TURMERIC));
        coupon = coupon("percent", 10);
        // expiresAt is in epoch seconds: one minute ago fails with 6, and an hour ahead passes.
        coupon.expiresAt = System.currentTimeMillis() / 1000 - 60;
        assertEquals(6, code(coupon, RICE));
        coupon.expiresAt = System.currentTimeMillis() / 1000 + 3600;
        assertEquals(0, code(coupon, RICE));

        coupon = coupon("fixed_product", 50000);
        // No product in the cart is listed (105 or 106) gives 7; adding TURMERIC, id 106, lets the
        // coupon pass.
        coupon.productIds = new long[]{105, 106};
        assertEquals(7, code(coupon, RICE));
        assertEquals(0, code(coupon, RICE, TURMERIC));

        coupon = coupon("fixed_cart", 100000);
        // With both cart products excluded the code is 8. With one excluded, the code is 9 when
        // RICE comes first and 0 when TAROM comes first. Changing the type to percent makes the
        // RICE-first cart pass.
        coupon.excludeProductIds = new long[]{106, 101};
        assertEquals(8, code(coupon, RICE, TURMERIC));
        assertEquals(0, code(coupon, TAROM, RICE));
        assertEquals(9, code(coupon, RICE, TAROM));
        coupon.discountType = "percent";
        assertEquals(0, code(coupon, RICE, TAROM));

        coupon = coupon("percent", 10);
        // With sale items excluded, a cart holding LENTILS gives 10, while RICE with TURMERIC
        // passes.
        coupon.excludeSaleItems = true;
        assertEquals(10, code(coupon, RICE, LENTILS));
        assertEquals(0, code(coupon, RICE, TURMERIC));

        coupon = coupon("percent", 10);
        // RICE (11) and LENTILS (12) match neither category 14 nor 13, so the code is 12; TURMERIC
        // (13) makes the cart pass.
        coupon.productCategoryIds = new int[]{14, 13};
        assertEquals(12, code(coupon, RICE, LENTILS));
        assertEquals(0, code(coupon, RICE, TURMERIC));

        // Gives category 12 its title, which the code-13 message quotes.
        MainActivity.categories = new ArrayList<>();
        ItemData legumes = new ItemData();
        legumes.id = 12;
        legumes.title = "حبوبات";
        MainActivity.categories.add(legumes);
        coupon = coupon("fixed_cart", 100000);
        coupon.excludeCategoryIds = new int[]{13, 12};
        // Every cart product is in an excluded category, so the code is 11. With only LENTILS
        // excluded the code is 13, and RICE alone passes.
        assertEquals(11, code(coupon, LENTILS, TURMERIC));
        Coupon.ValidationResult result = coupon.validate(list(LENTILS, RICE), list(), true);
        assertEquals(13, result.code);
        assertEquals("کوپن با دسته بندی \"حبوبات\" همخوانی ندارد.", result.message);
        assertEquals(0, code(coupon, RICE));
        // A percent coupon passes the same mixed cart that fixed_cart rejects with 13.
        coupon.discountType = "percent";
        assertEquals(0, code(coupon, LENTILS, RICE));
    }

    @Test
    public void discountOfEachTypeAndTheCapAtTheCartTotal() {
        // 1,690,000 + 1,450,000 + 2 × 89,000 + 2 × 48,000 = 3,414,000.
        ArrayList<Product> cart = list(RICE, TAROM, LENTILS, TURMERIC); // 3,414,000
        Coupon percent = coupon("percent", 10);
        percent.excludeSaleItems = true;
        percent.excludeProductIds = new long[]{102};
        // Sale items (RICE, LENTILS) and TAROM are excluded, leaving TURMERIC's 96,000; 10% of
        // that is 9,600.
        assertEquals(9600, Coupon.calculateDiscount(cart, list(percent)));
        percent = coupon("percent", 10);
        percent.excludeCategoryIds = new int[]{11};
        // Excluding category 11 leaves LENTILS 178,000 plus TURMERIC 96,000; 10% of 274,000 is
        // 27,400.
        assertEquals(27400, Coupon.calculateDiscount(cart, list(percent)));

        Coupon perProduct = coupon("percent_product", 15);
        perProduct.productCategoryIds = new int[]{11};
        perProduct.itemLimit = 1; // the cheaper one
        // Of RICE and TAROM, the limit of one item takes the cheaper TAROM: 15% of 1,450,000 is
        // 217,500.
        assertEquals(217500, Coupon.calculateDiscount(cart, list(perProduct)));

        Coupon fixedProduct = coupon("fixed_product", 50000);
        fixedProduct.productIds = new long[]{106};
        assertEquals(50000, Coupon.calculateDiscount(cart, list(fixedProduct)));
        fixedProduct.amount = 200000; // never more than the products it covers
        // TURMERIC's line is 2 × 48,000 = 96,000, so a 200,000 amount is capped there.
        assertEquals(96000, Coupon.calculateDiscount(cart, list(fixedProduct)));

        Coupon fixedCart = coupon("fixed_cart", 100000);
        fixedCart.excludeProductIds = new long[]{101, 102, 103, 106};
        // fixed_cart gives its full amount even with every product excluded. With three coupons
        // the amounts add up: 100,000 + 96,000 + 217,500.
        assertEquals(100000, Coupon.calculateDiscount(cart, list(fixedCart)));
        assertEquals(100000 + 96000 + 217500, Coupon.calculateDiscount(cart, list(fixedCart, fixedProduct, perProduct)));

        fixedCart.amount = 3400000;
        // 217,500 plus 3,400,000 would exceed the 3,414,000 cart. The total is capped at the cart,
        // and fixedCart, applied last, gets only the 3,196,500 that is left.
        assertEquals(3414000, Coupon.calculateDiscount(cart, list(perProduct, fixedCart)));
        assertEquals(217500, perProduct.appliedDiscount);
        assertEquals(3414000 - 217500, fixedCart.appliedDiscount);
        assertEquals(list(RICE, TAROM, LENTILS, TURMERIC), cart); // each coupon sorts and filters its own copy
    }
}
