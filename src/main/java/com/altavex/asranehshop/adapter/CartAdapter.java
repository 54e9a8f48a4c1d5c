/*
 * Binds a list of Product entries into rows of up to two product cards. Each card has an image, a
 * title, prices, a tap target that opens ViewProductActivity, and a cart icon that adds or removes
 * the product. Cart changes go through ShopDatabase helpers on a database handle opened for that
 * one operation. They are then announced through ViewCartActivity's static dispatch methods and
 * reported with a right-to-left Snackbar or a failure Toast. A cart-icon click swaps the icon for
 * a progress bar, waits 500 ms on a Handler, runs the add or remove, and then restores the icon.
 */
package com.altavex.asranehshop.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.altavex.asranehshop.R;
import com.altavex.asranehshop.Product;
import com.altavex.asranehshop.database.ShopDatabase;
import com.altavex.asranehshop.ui.ViewCartActivity;
import com.altavex.asranehshop.ui.ViewProductActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Each row shows up to two products from one Product entry: the plain fields describe the first
 * card and the second* fields the second. An itemNumber of 1 means the row's own Product; any
 * other value means Product.secondProductOf of it.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.ProductViewHolder> {

    /**
     * The empty initializer is replaced by the constructor argument, so the adapter works on the
     * caller's list object itself and sees later changes to it after refresh.
     */
    private ArrayList<Product> items = new ArrayList<>();
    /**
     * Used to open the shop database, to start ViewProductActivity and ViewCartActivity, and to
     * show Toasts.
     */
    private Context context;


    public CartAdapter(Context context, ArrayList<Product> items) {

        super();
        this.context = context;
        this.items = items;
    }


    /**
     * Runs the delete synchronously on the calling thread. On success it shows a long Snackbar
     * anchored to the clicked view; on failure it shows a short Toast. position is the adapter
     * position captured when the row was bound.
     */
    private void showRemoveResult(View view, final int position, int itemNumber) {

        if (removeFromCart(position, itemNumber)) {

            Snackbar snackbar = Snackbar.make(view, "از سبد خرید حذف شد.", Snackbar.LENGTH_LONG);
            // Forces right-to-left layout on the Snackbar's view so it matches the direction of
            // its message text.
            ViewCompat.setLayoutDirection(snackbar.getView(), ViewCompat.LAYOUT_DIRECTION_RTL);
            snackbar.show();

        } else {
            Toast.makeText(context, "مشکلی پیش آمد. مجدداْ امتحان کنید.", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadImage(ImageView imageView, final String url) {

        String baseUrl = "";
        String imageName = "";
        if (url != null && url.contains("/")) {

            imageName = Uri.encode(url.substring(url.lastIndexOf("/") + 1));
            baseUrl = url.substring(0, url.lastIndexOf("/") + 1);
        }

        if (imageName.isEmpty()) {

            imageView.setImageResource(R.drawable.image_template);

        } else {

            // The template drawable stays as the placeholder while loading, and noFade swaps in
            // the loaded image without a crossfade. A failed load is only logged, with the URL as
            // passed in.
            Picasso.with(imageView.getContext())
                    .load(baseUrl + imageName)
                    .placeholder(R.drawable.image_template)
                    .noFade()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            Log.e("PICASSO", " Image load failed (" + url + ")");
                        }
                    });
        }
    }

    /**
     * Returns false, and notifies no one, when the delete reports failure. The product is looked
     * up again by position on every call. The database handle is closed before returning.
     */
    private boolean removeFromCart(final int position, int itemNumber) {

        Product currentItem = itemNumber == 1 ? items.get(position) : Product.secondProductOf(items.get(position));
        // Opens the app-private shop database file, creating it if needed, so each cart operation
        // gets a fresh handle.
        SQLiteDatabase database = context.openOrCreateDatabase(ShopDatabase.databaseFileName, Context.MODE_PRIVATE, null);

        // The delete is keyed on productId alone.
        if (ShopDatabase.deleteCartItem(database, currentItem.productId)) {

            database.close();
            // Notify ViewCartActivity
            ViewCartActivity.dispatchItemRemoved(currentItem);
            return true;

        } else {
            database.close();
            return false;
        }
    }

    /**
     * Writes the given quantity onto the chosen product. When itemNumber is 1, that is the Product
     * held in the adapter's list, so the list entry changes too. Inserts the cart row if it is
     * missing and updates it otherwise, then closes the database handle.
     */
    private boolean updateCart(int quantity, int position, int itemNumber) {

        Product currentItem = itemNumber == 1 ? items.get(position) : Product.secondProductOf(items.get(position));
        // The quantity is written to the in-memory product before the database call, so the object
        // keeps the new value whatever the write returns.
        currentItem.quantity = quantity;
        SQLiteDatabase database = context.openOrCreateDatabase(ShopDatabase.databaseFileName, Context.MODE_PRIVATE, null);

        try {
            if (ShopDatabase.hasCartItem(database, currentItem)) {

                return ShopDatabase.updateCartItem(database, currentItem);

            } else {

                return ShopDatabase.insertCartItem(database, currentItem);
            }
        } finally {
            database.close();
        }
    }

    /**
     * Stores the product with quantity 1 through updateCart. A product already in the cart has its
     * row overwritten with quantity 1 rather than incremented. On success it dispatches the change
     * and shows a Snackbar whose action opens the cart screen.
     */
    private void addToCart(View view, final int position, final int itemNumber) {

        // Resolved here for the dispatch, and resolved again inside updateCart. For itemNumber 1
        // both lookups give the same list entry, which then carries quantity 1.
        final Product currentItem = itemNumber == 1 ? items.get(position) : Product.secondProductOf(items.get(position));

        if (updateCart(1, position, itemNumber)) {

            // Notify ViewCartActivity
            ViewCartActivity.dispatchItemChanged(currentItem);

            Snackbar snackbar = Snackbar.make(view, "به سبد خرید افزوده شد.", Snackbar.LENGTH_LONG);
            // setAction returns the Snackbar, so the reassignment keeps the configured instance.
            snackbar = snackbar.setAction("نمایش", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, ViewCartActivity.class);
                    context.startActivity(intent);
                }
            });
            ViewCompat.setLayoutDirection(snackbar.getView(), ViewCompat.LAYOUT_DIRECTION_RTL);
            snackbar.show();

        } else {
            Toast.makeText(context, "مشکلی پیش آمد. مجدداْ امتحان کنید.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fields ending in 1 belong to the first card and fields ending in 2 to the second. All of
     * them are looked up once per inflated custom_row_02 row.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {

        TextView title1, price1, regularPrice1;
        ImageView image1, cartIcon1;
        ProgressBar cartProgress1;
        LinearLayout container1;

        TextView title2, price2, regularPrice2;
        ImageView image2, cartIcon2;
        ProgressBar cartProgress2;
        LinearLayout container2;

        ProductViewHolder(View rootView) {

            super(rootView);

            // Bind the ui elements of the first item
            title1 = rootView.findViewById(R.id.cr_tv_2_title_1);
            image1 = rootView.findViewById(R.id.cr_iv_2_1);
            regularPrice1 = rootView.findViewById(R.id.cr_tv_2_regular_price_1);
            price1 = rootView.findViewById(R.id.cr_tv_2_price_1);
            container1 = rootView.findViewById(R.id.cr_ll_2_1);
            cartIcon1 = rootView.findViewById(R.id.cr_add_to_cart_icon_1);
            cartProgress1 = rootView.findViewById(R.id.cr_add_to_cart_progress_1);

            // Bind the ui elements of the second item
            title2 = rootView.findViewById(R.id.cr_tv_2_title_2);
            image2 = rootView.findViewById(R.id.cr_iv_2_2);
            regularPrice2 = rootView.findViewById(R.id.cr_tv_2_regular_price_2);
            price2 = rootView.findViewById(R.id.cr_tv_2_price_2);
            container2 = rootView.findViewById(R.id.cr_ll_2_2);
            cartIcon2 = rootView.findViewById(R.id.cr_add_to_cart_icon_2);
            cartProgress2 = rootView.findViewById(R.id.cr_add_to_cart_progress_2);
        }
    }

    /**
     * Counts Product entries, not products, because one row can show two.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_row_02, parent, false);
        return new ProductViewHolder(view);
    }

    /**
     * Fills the first card from the entry's plain fields and the second card from its second*
     * fields. Every listener captures holder, position and currentItem, so a click acts on
     * whatever entry this holder was last bound to. Each cart icon takes one of three states:
     * cannot-add when the price is 0 or the product is out of stock, added when it is in the cart,
     * and add otherwise.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final ProductViewHolder holder, final @SuppressLint("RecyclerView") int position) {

        final Product currentItem = items.get(position);

        holder.title1.setText(currentItem.title);

        // The struck-through, faded regular price is set only when the sale price is lower, and
        // cleared otherwise, as a rebound row may still show another product's.
        if (currentItem.price < currentItem.regularPrice) {

            holder.regularPrice1.setText(Product.formatPrice(currentItem.regularPrice) + " تومان");
            // OR-ing in STRIKE_THRU keeps any paint flags the TextView already has. For example, a
            // price of 120000 with a regular price of 150000 shows both, with 150000 struck
            // through at 0.6 alpha.
            holder.regularPrice1.setPaintFlags(holder.regularPrice1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.regularPrice1.setAlpha(0.6f);
        } else
            holder.regularPrice1.setText("");
        // The formatted price always gets the currency suffix, whether or not a regular price is
        // shown.
        holder.price1.setText(Product.formatPrice(currentItem.price) + " تومان");
        loadImage(holder.image1, currentItem.imageUrl);

        holder.container1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the card's product as extras under the keys "id", "image", "title",
                // "price" and "regular_price".
                Intent intent = new Intent(context, ViewProductActivity.class);
                intent.putExtra("id", currentItem.productId);
                intent.putExtra("image", currentItem.imageUrl);
                intent.putExtra("title", currentItem.title);
                intent.putExtra("price", currentItem.price);
                intent.putExtra("regular_price", currentItem.regularPrice);
                context.startActivity(intent);
            }
        });

        // Sync cart add icon; an unavailable product drops the cart listener of a rebound row
        if (currentItem.price == 0 || !currentItem.inStock) {

            holder.cartIcon1.setImageResource(R.drawable.ic_cannot_add_to_cart);
            holder.cartIcon1.setOnClickListener(null);

        } else if (Product.isInCart(currentItem, context)) {

            holder.cartIcon1.setImageResource(R.drawable.ic_added_to_cart);
            // In this state, a tap removes the product from the cart.
            holder.cartIcon1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    holder.cartIcon1.setVisibility(View.GONE);
                    holder.cartProgress1.setVisibility(View.VISIBLE);

                    // A Handler built with no arguments uses the current thread's Looper. A click
                    // runs on the UI thread, so the delayed Runnable also runs there and can touch
                    // the views.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // The clicked view v anchors the result Snackbar.
                            showRemoveResult(v, position, 1);

                            // The icon keeps its added drawable and its removing listener until
                            // the row is bound again, for example by refresh.
                            holder.cartIcon1.setVisibility(View.VISIBLE);
                            holder.cartProgress1.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            });

        } else {

            holder.cartIcon1.setImageResource(R.drawable.ic_add_to_cart);
            holder.cartIcon1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    holder.cartIcon1.setVisibility(View.GONE);
                    holder.cartProgress1.setVisibility(View.VISIBLE);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Passes itemNumber 1, so the list entry itself gets quantity 1.
                            addToCart(v, position, 1);

                            // Unlike the second card, this icon keeps its add drawable until the
                            // row is bound again.
                            holder.cartIcon1.setVisibility(View.VISIBLE);
                            holder.cartProgress1.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            });
        }

        if (currentItem.secondTitle.equals("") || currentItem.secondTitle == null) {

            // INVISIBLE rather than GONE keeps the second card's space, so the first card keeps
            // the same width in the row.
            holder.container2.setVisibility(View.INVISIBLE);

        } else {

            // Contains two items in a row
            holder.container2.setVisibility(View.VISIBLE);

            holder.title2.setText(currentItem.secondTitle);

            if (currentItem.secondPrice < currentItem.secondRegularPrice) {

                holder.regularPrice2.setText(Product.formatPrice(currentItem.secondRegularPrice) + " تومان");
                holder.regularPrice2.setPaintFlags(holder.regularPrice2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.regularPrice2.setAlpha(0.6f);
            } else
                holder.regularPrice2.setText("");
            holder.price2.setText(Product.formatPrice(currentItem.secondPrice) + " تومان");
            loadImage(holder.image2, currentItem.secondImageUrl);

            holder.container2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, ViewProductActivity.class);
                    // Same extra keys as the first card, filled from the second* fields.
                    intent.putExtra("id", currentItem.secondProductId);
                    intent.putExtra("title", currentItem.secondTitle);
                    intent.putExtra("image", currentItem.secondImageUrl);
                    intent.putExtra("price", currentItem.secondPrice);
                    intent.putExtra("regular_price", currentItem.secondRegularPrice);
                    context.startActivity(intent);
                }
            });

            // Sync cart add icon; an unavailable product drops the cart listener of a rebound row
            if (currentItem.secondPrice == 0 || !currentItem.secondInStock) {

                holder.cartIcon2.setImageResource(R.drawable.ic_cannot_add_to_cart);
                holder.cartIcon2.setOnClickListener(null);

            } else if (Product.isInCart(Product.secondProductOf(currentItem), context)) {

                holder.cartIcon2.setImageResource(R.drawable.ic_added_to_cart);
                holder.cartIcon2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        holder.cartIcon2.setVisibility(View.GONE);
                        holder.cartProgress2.setVisibility(View.VISIBLE);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // itemNumber 2 makes removeFromCart resolve the second product
                                // from this row's entry.
                                showRemoveResult(v, position, 2);

                                holder.cartIcon2.setVisibility(View.VISIBLE);
                                holder.cartProgress2.setVisibility(View.GONE);
                            }
                        }, 500);
                    }
                });

            } else {

                holder.cartIcon2.setImageResource(R.drawable.ic_add_to_cart);
                holder.cartIcon2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        holder.cartIcon2.setVisibility(View.GONE);
                        holder.cartProgress2.setVisibility(View.VISIBLE);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                addToCart(v, position, 2);

                                // The second card switches to the added icon as soon as the
                                // product is in the cart. Its click listener changes only on the
                                // next bind.
                                if (Product.isInCart(Product.secondProductOf(currentItem), context))
                                    holder.cartIcon2.setImageResource(R.drawable.ic_added_to_cart);
                                holder.cartIcon2.setVisibility(View.VISIBLE);
                                holder.cartProgress2.setVisibility(View.GONE);
                            }
                        }, 500);
                    }
                });
            }
        }
    }

    /**
     * Rebinds every row, so the cart icons follow a change made on another screen.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
