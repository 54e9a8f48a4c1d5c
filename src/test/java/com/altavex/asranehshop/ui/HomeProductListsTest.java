/*
 * Robolectric tests of the product cards on the home screen. A card's cart icon adds its product
 * to the cart or removes it, and the test checks the cart contents, the icon and the card's text
 * after each tap. An add made on a product page opened from home must redraw the home card. A
 * section whose type the home does not know is left out, while the sections around it still show.
 */
package com.altavex.asranehshop.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.altavex.asranehshop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeProductListsTest extends ScreenTest {

    /**
     * These are exact card titles, since card() matches titles with equals.
     */
    static final String TAROM = "برنج طارم محلی ۵ کیلویی", HASHEMI = "برنج هاشمی ممتاز ۱۰ کیلویی";

    /**
     * Returns the drawable resource id of the card's cart icon, to compare with ic_add_to_cart or
     * ic_added_to_cart.
     */
    static int icon(View root, String title) {
        return image(card(root, title).findViewById(R.id.cc_add_to_cart_icon));
    }

    @Test
    public void cardsAddAndRemoveAndFollowCartChangesMadeElsewhere() throws Exception {
        final MainActivity main = home();
        final View root = root(main);
        card(root, TAROM).findViewById(R.id.cc_add_to_cart_icon).performClick();
        runUntil(() -> texts(root).contains("به سبد خرید افزوده شد."));
        // One row of product 102 with quantity 1.
        assertEquals("102x1", cart(main));
        assertEquals(R.drawable.ic_added_to_cart, icon(root, TAROM));
        // the redrawn card shows its own prices, with no regular price left from another product
        assertEquals(TAROM + "\n1,450,000 تومان\n", texts(card(root, TAROM)));

        card(root, TAROM).findViewById(R.id.cc_add_to_cart_icon).performClick();
        runUntil(() -> texts(root).contains("از سبد خرید حذف شد."));
        // An empty cart reads as an empty string.
        assertEquals("", cart(main));
        assertEquals(R.drawable.ic_add_to_cart, icon(root, TAROM));

        // a card opens its product page, whose add redraws the home lists
        card(root, HASHEMI).performClick();
        ViewProductActivity page = (ViewProductActivity) openNext(main);
        runUntil(() -> page.findViewById(R.id.ll_product_container).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.cpb_add_to_cart).performClick();
        // The home card changes while the product page is still open above it.
        runUntil(() -> icon(root, HASHEMI) == R.drawable.ic_added_to_cart);
        assertEquals("101x1", cart(main));
    }

    @Test
    public void aSectionOfAnUnknownTypeIsLeftOut() throws Exception {
        startServer("\"type\": \"banner\"", "\"type\": \"slider\"");
        View root = root(home());
        // The section whose type is now unknown adds no banner image, while the three "more"
        // buttons and the image of the other section still show.
        assertEquals(3, all(root, R.id.cpb_vitrin_more).size());
        assertEquals(1, all(root, R.id.cr_iv_1_1).size());
        assertEquals(0, all(root, R.id.cr_iv_0_banner).size());
    }
}
