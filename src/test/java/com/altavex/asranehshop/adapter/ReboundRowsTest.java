/*
 * Checks that ProductAdapter and CartAdapter reset per-row state when one holder is reused for a
 * different item. Each holder is bound to position 0, a discounted product in stock, and then to
 * position 1, an unavailable or full-price one. The test then checks that the regular-price texts
 * are blank and that tapping the cart icons adds nothing to the cart table.
 */
package com.altavex.asranehshop.adapter;

import static com.altavex.asranehshop.ShopTest.db;
import static com.altavex.asranehshop.ShopTest.product;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.altavex.asranehshop.Product;
import com.altavex.asranehshop.ShopTest;
import com.altavex.asranehshop.database.ShopDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** A row that scrolling rebinds from a discounted product in stock to an unavailable one at full price. */
@RunWith(RobolectricTestRunner.class)
public class ReboundRowsTest {

    /**
     * Creates one holder and attaches its view under a FrameLayout set as the activity's content,
     * then binds it to position 0 and then 1, the way a recycled row is rebound while scrolling.
     */
    private static <H extends RecyclerView.ViewHolder> H rebound(RecyclerView.Adapter<H> adapter, Activity activity) {
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        H holder = adapter.onCreateViewHolder(parent, 0);
        parent.addView(holder.itemView);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        return holder;
    }

    /**
     * CartAdapter rows show two products, so the second product's fields are copied into the
     * first's second* fields.
     */
    private static Product pair(Product first, Product second) {
        first.secondProductId = second.productId;
        first.secondTitle = second.title;
        first.secondPrice = second.price;
        first.secondRegularPrice = second.regularPrice;
        first.secondInStock = second.inStock;
        return first;
    }

    @Test
    public void keepsNoRegularPriceNorCartTapOfTheProductBefore() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Price 900 against a regular price of 1000 makes both products discounted.
        Product sale = product(101, 900, 1000, 1), sale2 = product(102, 900, 1000, 1);
        sale.inStock = sale2.inStock = true;
        // gone never has inStock set; free is in stock but has a price of 0.
        Product gone = product(103, 800, 800, 1), free = product(104, 0, 0, 1);
        free.inStock = true;

        ProductAdapter.ProductViewHolder card = rebound(new ProductAdapter(activity, false,
                new ArrayList<>(Arrays.asList(sale, gone))), activity);
        // The card now shows gone, so this tap must not add a cart row.
        card.cartIcon.performClick();
        ShopTest.run(1000);

        CartAdapter.ProductViewHolder row = rebound(new CartAdapter(activity,
                new ArrayList<>(Arrays.asList(pair(sale, sale2), pair(gone, free)))), activity);
        // Both halves now show products whose price equals their regular price, so neither may
        // keep the crossed-out regular price from before.
        assertEquals("", row.regularPrice1.getText().toString());
        assertEquals("", row.regularPrice2.getText().toString());
        row.cartIcon1.performClick();
        row.cartIcon2.performClick();
        ShopTest.run(1000);
        // An empty table shows that none of the three taps reached the cart.
        assertEquals(0, ShopDatabase.getAllCartItems(db()).size());
    }
}
