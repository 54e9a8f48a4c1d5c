/*
 * Static helpers that let the screen tests find views by walking the view tree, read the cart back
 * from the database as text, and open home or a product page and wait until their content is in.
 * They build on ShopTest's open, runUntil and run. card, image and all read only what is already
 * in the view hierarchy, so callers wait for the content first.
 */
package com.altavex.asranehshop.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavex.asranehshop.Product;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.ShopTest;
import com.altavex.asranehshop.database.ShopDatabase;

import java.util.ArrayList;
import java.util.List;

/** Helpers shared by the tests of the product screens. */
public abstract class ScreenTest extends ShopTest {

    /** The views with this id under root, in layout order. */
    static List<View> all(View root, int id) {
        // Walks the tree depth-first, root before children, so the order is the layout order; root
        // itself counts when its id matches.
        List<View> found = new ArrayList<>();
        if (root.getId() == id)
            found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(all(((ViewGroup) root).getChildAt(i), id));
        return found;
    }

    /** The home card (ProductAdapter) showing this title. */
    static View card(View root, String title) {
        // Titles must match exactly. With no match the method returns null, and a caller that goes
        // on to findViewById fails with a NullPointerException.
        for (View card : all(root, R.id.card_view))
            if (((TextView) card.findViewById(R.id.cc_tv_title)).getText().toString().equals(title))
                return card;
        return null;
    }

    /** The drawable resource an image view shows. */
    static int image(View view) {
        // The shadow records the resource id the drawable was created from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static String cart(Context context) {
        StringBuilder ids = new StringBuilder();
        // Each cart item becomes "id x quantity" followed by a space, for example "101x3 102x1 ";
        // trim drops the last space, and an empty cart gives "".
        for (Product p : ShopDatabase.getAllCartItems(db()))
            ids.append(p.productId).append('x').append(p.quantity).append(' ');
        return ids.toString().trim();
    }

    /** Opens home and waits until its sections and the categories are in. */
    static MainActivity home() throws Exception {
        final MainActivity main = open(MainActivity.class, new Intent());
        // At least one "more" button means the sections are laid out, and 4 categories means their
        // separate load has arrived too.
        runUntil(() -> !all(main.getWindow().getDecorView(), R.id.cpb_vitrin_more).isEmpty()
                && MainActivity.categories.size() == 4);
        return main;
    }

    /** Opens a product page with the extras a product card gives, and waits for its content. */
    static ViewProductActivity page(long id, String title, long price, long regularPrice) throws Exception {
        final ViewProductActivity page = open(ViewProductActivity.class, new Intent().putExtra("id", id)
                .putExtra("title", title).putExtra("price", price).putExtra("regular_price", regularPrice));
        // The content container becomes visible once the product's data has loaded.
        runUntil(() -> page.findViewById(R.id.ll_product_container).getVisibility() == View.VISIBLE);
        run(800); // the sections come in one after another
        return page;
    }

    static View root(android.app.Activity activity) {
        // The decor view covers the whole window, so messages shown over the content are searched
        // too.
        return activity.getWindow().getDecorView();
    }
}
