/*
 * Binds product cards to a RecyclerView and lets each card open the product, or add it to or
 * remove it from the cart kept in the shop database. onBindViewHolder fills in the title, prices
 * and image, then picks one of three cart-icon states from the price, the stock flag and
 * Product.isInCart. A tap on the icon shows the progress bar for 500 ms. Then saveCartQuantity or
 * removeFromCart opens the database, writes to it and closes it. On success ViewCartActivity is
 * told of the change and a snackbar appears; on failure a toast appears. The products list is held
 * by reference and indexed by the bound position.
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
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder>
{
    /**
     * When true, a card tap finishes ViewProductActivity.currentInstance before it starts a new
     * ViewProductActivity.
     */
    private boolean fromCart;
    private Context context;

    /**
     * The constructor replaces this with the caller's own list, not a copy, so the caller's later
     * changes show after a notify call.
     */
    private ArrayList<Product> products = new ArrayList<>();

    private final LayoutInflater inflater;

    /**
     * Caches the views of one inflated custom_card layout, so each bind only sets values on them.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder
    {
        TextView title, price, regularPrice;
        ImageView image, cartIcon;
        ProgressBar progress;

        CardView card;

        ProductViewHolder(View itemView)
        {
            super(itemView);

            title = itemView.findViewById(R.id.cc_tv_title);
            regularPrice = itemView.findViewById(R.id.cc_tv_regular_price);
            price = itemView.findViewById(R.id.cc_tv_price);
            image = itemView.findViewById(R.id.cc_iv);
            cartIcon = itemView.findViewById(R.id.cc_add_to_cart_icon);
            progress = itemView.findViewById(R.id.cc_add_to_cart_progress);

            card = itemView.findViewById(R.id.card_view);
        }
    }

    public ProductAdapter(Context context, boolean fromCart, ArrayList<Product> products)
    {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.products = products;
        this.fromCart = fromCart;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = inflater.inflate(R.layout.custom_card, parent, false);
        return new ProductViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final ProductViewHolder holder, @SuppressLint("RecyclerView") final int position)
    {
        // The click handlers below keep this position and read the list again with it when they
        // run.
        final Product product = products.get(position);

        holder.title.setText(product.title);
        // The struck-through regular price is shown only for a discount, e.g. price 900 against
        // regular 1000. Equal or higher prices clear it, as a rebound holder may still show another
        // product's.
        if(product.price < product.regularPrice)
        {
            holder.regularPrice.setText(product.getFormattedRegularPrice() + " تومان");
            holder.regularPrice.setPaintFlags(holder.regularPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.regularPrice.setAlpha(0.6f);
        }
        else
            holder.regularPrice.setText("");
        holder.price.setText(product.getFormattedPrice() + " تومان");

        // A URL without a usable file name shows the template image and makes no network load.
        loadImage(holder.image, product.imageUrl);

        // The listener is set again on each bind, so a recycled card opens the product it now
        // shows.
        holder.card.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(fromCart) ViewProductActivity.currentInstance.finish();
                Intent intent = new Intent(context, ViewProductActivity.class);
                intent.putExtra("id", product.productId);
                intent.putExtra("title", product.title);
                intent.putExtra("image", product.imageUrl);
                intent.putExtra("price", product.price);
                intent.putExtra("regular_price", product.regularPrice);
                context.startActivity(intent);
            }
        });


        // A zero price or an out-of-stock product gets the unavailable icon and no cart click
        // listener, dropping the one a rebound holder may still have.
        if(product.price == 0 || !product.inStock)
        {
            holder.cartIcon.setImageResource(R.drawable.ic_cannot_add_to_cart);
            holder.cartIcon.setOnClickListener(null);
            return;
        }

        // Product.isInCart is checked on every bind, so a rebind after a cart change shows the
        // current state.
        if(Product.isInCart(product, context))
        {
            holder.cartIcon.setImageResource(R.drawable.ic_added_to_cart);
            // Tapping the added icon removes the product from the cart.
            holder.cartIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // The icon is swapped for the progress bar for 500 ms before the removal runs.
                    // It is swapped back afterwards whatever the result.
                    holder.cartIcon.setVisibility(View.GONE);
                    holder.progress.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showRemoveFeedback(v, position);
                            holder.cartIcon.setVisibility(View.VISIBLE);
                            holder.progress.setVisibility(View.GONE);

                        }
                    }, 500);
                }
            });
        }
        else
        {
            holder.cartIcon.setImageResource(R.drawable.ic_add_to_cart);
            holder.cartIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // This is the same 500 ms swap as the remove path, here before quantity 1 is
                    // saved.
                    holder.cartIcon.setVisibility(View.GONE);
                    holder.progress.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            addToCartWithFeedback(v, position);
                            // The added icon is set once the product is in the cart.
                            if(Product.isInCart(product, context))
                                holder.cartIcon.setImageResource(R.drawable.ic_added_to_cart);
                            holder.cartIcon.setVisibility(View.VISIBLE);
                            holder.progress.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            });
        }



    }

    /**
     * Runs removeFromCart for the position and reports the result: a snackbar on success, a short
     * toast on failure.
     */
    private void showRemoveFeedback(View v, int position)
    {
        if(removeFromCart(position))
        {
            Snackbar snackbar = Snackbar.make(v, "از سبد خرید حذف شد.", Snackbar.LENGTH_LONG);
            View snackBarView = snackbar.getView();
            // The snackbar view is laid out right to left to match its message.
            ViewCompat.setLayoutDirection(snackBarView, ViewCompat.LAYOUT_DIRECTION_RTL);
            snackbar.show();
        }
        else
        {
            Toast.makeText(context, "مشکلی پیش آمد. مجددا\u0652 امتحان کنید.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount()
    {
        return products.size();
    }

    /**
     * Splits the URL at its last slash and encodes the name after it, so img/a b.jpg loads as img/
     * plus a%20b.jpg. A null URL, one with no slash or one ending in a slash gives an empty name,
     * and the template image is shown instead.
     */
    private void loadImage(ImageView image, String imageUrl)
    {
        // Only the file name part of the URL is encoded
        String extension = "";
        if (imageUrl != null && imageUrl.contains("/"))
        {
            extension = Uri.encode(imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
            imageUrl = imageUrl.substring(0, imageUrl.lastIndexOf("/") + 1);
        }
        if (extension.isEmpty())
        {
            image.setImageResource(R.drawable.image_template);
            return;
        }
        // Picasso shows the template while loading and skips its fade-in.
        Picasso.with(image.getContext())
                .load(imageUrl + extension)
                .placeholder(R.drawable.image_template)
                .noFade()
                .into(image, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {

                    }

                    @Override
                    public void onError()
                    {

                    }
                });
    }

    /**
     * Writes the quantity into the shared Product from the list, then updates the existing cart
     * row or inserts a new one. Returns the result of that database call, after closing the handle.
     */
    private boolean saveCartQuantity(int quantity, int position)
    {
        Product product = products.get(position);
        // The quantity stays on the Product object in the list even if the database call below
        // fails.
        product.quantity = quantity;

        SQLiteDatabase database = context.openOrCreateDatabase(ShopDatabase.databaseFileName, Context.MODE_PRIVATE, null);
        // When hasCartItem finds a row, that row is updated and no second one is inserted.
        boolean saved = ShopDatabase.hasCartItem(database, product) ? ShopDatabase.updateCartItem(database, product) : ShopDatabase.insertCartItem(database, product);
        database.close();
        return saved;
    }

    /**
     * Saves quantity 1 for the product at the position. Only after a successful save is
     * ViewCartActivity told of the change and a snackbar shown, with an action that opens the
     * cart.
     */
    private void addToCartWithFeedback(View v, int position)
    {
        final Product product = products.get(position);
        if(saveCartQuantity(1, position))
        {
            ViewCartActivity.dispatchItemChanged(product);
            Snackbar snackbar = Snackbar.make(v, "به سبد خرید افزوده شد.", Snackbar.LENGTH_LONG)
                    .setAction("نمایش", new View.OnClickListener()
                    {
                            @Override
                            public void onClick(View view)
                            {
                                Intent cartIntent = new Intent(context, ViewCartActivity.class);
                                context.startActivity(cartIntent);
                            }
                    });
            View snackBarView = snackbar.getView();
            ViewCompat.setLayoutDirection(snackBarView, ViewCompat.LAYOUT_DIRECTION_RTL);
            snackbar.show();
        }
        else
        {
            Toast.makeText(context, "مشکلی پیش آمد. مجددا\u0652 امتحان کنید.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the cart row by product id and closes the database on both outcomes. Only a
     * successful delete calls ViewCartActivity.dispatchItemRemoved, after the close, and returns
     * true to showRemoveFeedback.
     */
    private boolean removeFromCart(int position)
    {
        Product product = products.get(position);
        SQLiteDatabase database = context.openOrCreateDatabase(ShopDatabase.databaseFileName, Context.MODE_PRIVATE, null);
        if(ShopDatabase.deleteCartItem(database, product.productId))
        {
            database.close();
            ViewCartActivity.dispatchItemRemoved(product);
            return true;
        }
        database.close();
        return false;
    }
}
