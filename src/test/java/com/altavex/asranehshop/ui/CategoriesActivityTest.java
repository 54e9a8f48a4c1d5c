/*
 * Opens one home section's more button and checks the category screen it reaches. It covers the
 * tab strip and selected tab, a page whose single row holds two product cards, a card's add/remove
 * cart toggle, and the card tap that opens a product. It ends by opening the screen with a
 * category id no tab has. Screen helpers such as home, root, all, texts, image and cart come from
 * ScreenTest.
 */
package com.altavex.asranehshop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavex.asranehshop.CartItemListener;
import com.altavex.asranehshop.Product;
import com.altavex.asranehshop.R;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoriesActivityTest extends ScreenTest {

    @Test
    public void moreOpensTheSectionsCategoryWhoseCardsAddRemoveAndOpen() throws Exception {
        final MainActivity main = home();
        // Every section has a more button; only the one whose sibling name view holds this
        // section's title is clicked.
        for (View more : all(root(main), R.id.cpb_vitrin_more))
            if (((TextView) ((View) more.getParent()).findViewById(R.id.tv_vitrin_name)).getText().toString().equals("حبوبات"))
                more.performClick();
        // The click starts the category screen asynchronously, so the test waits for the start
        // before opening it.
        runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        final CategoriesActivity screen = (CategoriesActivity) openNext(main);

        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.viewpagertab)).getChildAt(0);
        // The strip holds four tabs, and the last is an image rather than a title.
        assertEquals(4, tabs.getChildCount());
        assertTrue(tabs.getChildAt(3) instanceof ImageView);
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // The section's own category is the second tab, index 1.
        assertEquals(1, pager.getCurrentItem());
        final View page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(1).getView();
        runUntil(() -> !texts(page).isEmpty());
        // lentils and the out-of-stock red beans share one row
        assertEquals(1, ((RecyclerView) page).getAdapter().getItemCount());
        assertEquals("عدس درشت ۹۰۰ گرمی\n95,000 تومان\n89,000 تومان\nلوبیا قرمز ۹۰۰ گرمی\n110,000 تومان\n", texts(page));
        // Slot 1 holds the out-of-stock product and shows the cannot-add icon; slot 2 is product
        // 103.
        assertEquals(R.drawable.ic_cannot_add_to_cart, image(page.findViewById(R.id.cr_add_to_cart_icon_1)));

        page.findViewById(R.id.cr_add_to_cart_icon_2).performClick();
        runUntil(() -> texts(root(screen)).contains("به سبد خرید افزوده شد."));
        // cart() reports id x quantity, so 103x1 is one unit of product 103.
        assertEquals("103x1", cart(screen));
        assertEquals(R.drawable.ic_added_to_cart, image(page.findViewById(R.id.cr_add_to_cart_icon_2)));
        final StringBuilder told = new StringBuilder();
        // The listener is set through a static setter and cleared right after the removal, so it
        // does not reach other tests; only the removal is expected to call it.
        ViewCartActivity.setMainListener(new CartItemListener() {
            public void onItemAdded(Product product) { told.append("added ").append(product.productId); }
            public void onItemRemoved(Product product) { told.append("removed ").append(product.productId); }
        });
        page.findViewById(R.id.cr_add_to_cart_icon_2).performClick();
        runUntil(() -> texts(root(screen)).contains("از سبد خرید حذف شد."));
        ViewCartActivity.setMainListener(null);
        assertEquals("", cart(screen));
        assertEquals("removed 103", told.toString());

        page.findViewById(R.id.cr_ll_2_2).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewProductActivity.class.getName(), next.getComponent().getClassName());
        // Tapping the card body opens the product page with the product's id in the id extra.
        assertEquals(103L, next.getLongExtra("id", 0));

        // an id no category has opens the last tab
        CategoriesActivity other = open(CategoriesActivity.class, new Intent().putExtra("category_id", 99L));
        assertEquals(3, ((ViewPager) other.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
