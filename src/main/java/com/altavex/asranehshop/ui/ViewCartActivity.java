/*
 * Shows the shopping cart stored in a local SQLite database as a list in which each row's quantity
 * can be changed or the row removed, and keeps the total, the coupon discount and the amount
 * payable up to date. onCreate opens the database, and onStart reloads the cart items and coupons
 * from it, recomputes the totals and builds a fresh CartAdapter over the loaded list. Each
 * quantity change or removal writes to the database, updates the shared static lists and
 * recomputes the totals. Static listener slots let other screens hear when an item leaves the
 * cart, and a drawer menu and a checkout button lead to other screens.
 */
package com.altavex.asranehshop.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.LayoutDirection;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavex.asranehshop.AppConfig;
import com.altavex.asranehshop.CartItemListener;
import com.altavex.asranehshop.Coupon;
import com.altavex.asranehshop.CouponListListener;
import com.altavex.asranehshop.Product;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.database.ShopDatabase;
import com.altavex.asranehshop.database.coupon.CouponDatabase;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ViewCartActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * True from onStart until finish() runs; nothing else in this class changes it.
     */
    public static boolean isForeground;
    @SuppressLint("StaticFieldLeak")
    static ViewCartActivity activity;
    static String TAG = "ViewCartActivity";
    /**
     * Opened in onCreate. The static dispatch methods also use it, so they rely on an instance
     * having been created first.
     */
    static SQLiteDatabase database;
    /**
     * Replaced wholesale in onStart. Because setupRecyclerView then hands this same list to a new
     * adapter, the adapter's items and this field refer to one list, and index positions in one
     * match the other.
     */
    static ArrayList<Product> cartItems = new ArrayList<>();
    /**
     * Replaced by onStart, by the coupon dialog listener and by dispatchItemRemoved, and shrunk in
     * place when checkInvalidCoupons deletes a coupon.
     */
    static ArrayList<Coupon> coupons = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    static CartAdapter adapter;
    /**
     * Null until allocateTopListeners runs. Slots are filled by index and may stay null; the
     * dispatch loops skip null slots.
     */
    private static CartItemListener[] topListeners;
    private static CartItemListener[] bottomListeners;
    private static CartItemListener mainListener;
    DrawerLayout drawerLayout;
    Button checkoutButton;
    /**
     * Tracks the state the checkout button is heading to, so that repeated scroll events asking
     * for the same state do not restart the animation.
     */
    boolean buttonShown = true;

    private void loadImage(ImageView imageView, String targetProductUrl) {
        String folderPath = "";
        String fileName = "";
        if (targetProductUrl != null && targetProductUrl.contains("/")) {
            fileName = Uri.encode(targetProductUrl.substring(targetProductUrl.lastIndexOf("/") + 1));
            folderPath = targetProductUrl.substring(0, targetProductUrl.lastIndexOf("/") + 1);
        }

        // An empty name covers a null URL, a URL without "/", and one ending in "/". All of these
        // show the template image without a network load.
        if (fileName.isEmpty()) {
            imageView.setImageResource(R.drawable.image_template);
            return;
        }

        // The placeholder shows while loading; both callbacks are empty, so success and failure
        // need no extra handling here.
        Picasso.with(imageView.getContext())
                .load(folderPath + fileName)
                .placeholder(R.drawable.image_template)
                .noFade()
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {

                    }
                });
    }

    public static void setMainListener(CartItemListener listener) {
        mainListener = listener;
    }

    /**
     * Ignored until allocateTopListeners has run. The index must be below the allocated size, or
     * Java throws ArrayIndexOutOfBoundsException.
     */
    public static void setTopListener(CartItemListener listener, int index) {
        if (topListeners != null)
            topListeners[index] = listener;
    }

    /**
     * Notifies every non-null top slot, then every bottom slot, then the main listener, all
     * through onItemRemoved. Unlike dispatchItemRemoved, it leaves the coupon list untouched.
     */
    public static void dispatchItemChanged(Product product) {
        if (topListeners != null) {
            for (int i = 0; i < topListeners.length; i++) {
                if (topListeners[i] != null)
                    topListeners[i].onItemRemoved(product);
            }
        }
        if (bottomListeners != null) {
            for (int i = 0; i < bottomListeners.length; i++) {
                if (bottomListeners[i] != null)
                    bottomListeners[i].onItemRemoved(product);
            }
        }
        if (mainListener != null)
            mainListener.onItemRemoved(product);
    }

    @SuppressLint("SetTextI18n")
    private void updateTotals(ArrayList<Product> cartItems, ArrayList<Coupon> coupons) {
        RelativeLayout couponLayout = findViewById(R.id.rl_view_cart_coupon);
        TextView couponValue = findViewById(R.id.tv_view_cart_coupon_value);
        TextView totalPrice = findViewById(R.id.tv_view_cart_total_price_value);
        TextView checkableValue = findViewById(R.id.tv_view_cart_checkable_value);
        long couponSum = Coupon.calculateDiscount(cartItems, coupons);

        // The coupon row appears only for a positive discount. Its text is written here raw and
        // rewritten below with the capped, formatted amount.
        if (couponSum > 0) {
            couponLayout.setVisibility(View.VISIBLE);
            couponValue.setText(String.valueOf(couponSum));
        } else
            couponLayout.setVisibility(View.GONE);

        long total = 0;
        for (int i = 0; i < cartItems.size(); i++) {
            total += cartItems.get(i).price * cartItems.get(i).quantity;
        }
        // The discount shown never exceeds the cart total, so the payable amount cannot go
        // negative.
        long couponsTotal = couponSum;
        if (couponSum > total)
            couponsTotal = total;
        long checkableAmount = total - couponsTotal;

        totalPrice.setText(Product.formatPrice(total) + " تومان");
        couponValue.setText(Product.formatPrice(couponsTotal) + " تومان");
        checkableValue.setText(Product.formatPrice(checkableAmount) + " تومان");
    }

    /**
     * If the product already has a cart row, its quantity is updated; otherwise, a new row is
     * inserted. Returns the database call's success flag.
     */
    private boolean updateQuantity(int newQuantity, Product product) {
        if (ShopDatabase.hasCartItem(database, product)) {
            return ShopDatabase.setCartItemValue(database, product.productId, newQuantity);
        } else {
            return ShopDatabase.insertCartItem(database, product);
        }
    }

    /**
     * Ignored until allocateBottomListeners has run. The index must be below the allocated size.
     */
    public static void setBottomListener(CartItemListener listener, int index) {
        if (bottomListeners != null) {
            bottomListeners[index] = listener;
        }
    }

    /**
     * Sent on a removal from the cart: the coupons the smaller cart no longer meets are dropped,
     * then every listener gets onItemRemoved. Same order as dispatchItemChanged: top, bottom,
     * then main, with empty slots skipped.
     */
    public static void dispatchItemRemoved(Product product) {
        coupons = Coupon.getUsableCoupons(database);
        if (topListeners != null) {
            for (int i = 0; i < topListeners.length; i++) {
                if (topListeners[i] != null)
                    topListeners[i].onItemRemoved(product);
            }
        }
        if (bottomListeners != null) {
            for (int i = 0; i < bottomListeners.length; i++) {
                if (bottomListeners[i] != null)
                    bottomListeners[i].onItemRemoved(product);
            }
        }

        if (mainListener != null)
            mainListener.onItemRemoved(product);
    }

    /**
     * Replaces the array with a fresh one of null slots, so any earlier top registrations are
     * dropped.
     */
    public static void allocateTopListeners(int newSize) {
        topListeners = new CartItemListener[newSize];
    }

    public static void allocateBottomListeners(int newSize) {
        bottomListeners = new CartItemListener[newSize];
    }

    /**
     * The database row is deleted first. Listeners are told and the shared list shrinks only when
     * that delete succeeds; otherwise, nothing changes and false is returned. The dispatch runs
     * before the list removal, while position still points at the product.
     */
    private boolean removeItem(int position) {
        if (ShopDatabase.deleteCartItem(database, cartItems.get(position).productId)) {
            dispatchItemRemoved(cartItems.get(position));
            cartItems.remove(position);
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    public static ViewCartActivity getInstance() {
        return activity;
    }

    /**
     * Called from each onStart after cartItems is reloaded, so every start gets a new adapter over
     * the current list.
     */
    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_view_cart_items);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        adapter = new CartAdapter(this, cartItems);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Each rebuild brings the checkout button back; the call returns at once if it is already
        // shown.
        animateButtonVisibility(checkoutButton, true);
        // The same RecyclerView survives across onStart calls, so old scroll listeners are cleared
        // first to keep them from stacking.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Positive dy means the list moved toward later items, which hides the button; any
                // other scroll, including dy of 0, shows it.
                if (dy > 0) {
                    animateButtonVisibility(checkoutButton, false);
                } else
                    animateButtonVisibility(checkoutButton, true);
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to the drawer; syncState makes the icon
        // match the drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        checkoutButton = findViewById(R.id.b_cart_to_checkout);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewCartActivity.this, CheckOutActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Show and hide both slide the view 100 pixels vertically over 500 ms. setFillAfter keeps the
     * final position after the animation ends. Calls that ask for the state already in effect
     * return without doing anything.
     */
    public void animateButtonVisibility(final View view, final boolean show) {
        Runnable runnable;
        // On show, the state flag flips only when the delayed runnable runs. If the animation
        // throws, the flag goes back to false so a later show can retry.
        if (show && !buttonShown) {
            // Animate on show
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        buttonShown = true;
                        view.setVisibility(View.VISIBLE);
                        TranslateAnimation animate = new TranslateAnimation(0, 0, 100, 0);
                        animate.setDuration(500);
                        animate.setFillAfter(true);
                        view.startAnimation(animate);
                    } catch (Exception e) {
                        e.printStackTrace();
                        buttonShown = false;
                    }
                }
            };
        } else if (!show && buttonShown) {
            // Animate on hide
            buttonShown = false;
            TranslateAnimation animate = new TranslateAnimation(0, 0, 0, 100);
            animate.setDuration(500);
            animate.setFillAfter(true);
            view.startAnimation(animate);

            runnable = new Runnable() {
                @Override
                public void run() {
                    view.clearAnimation();
                    view.setVisibility(View.GONE);
                }
            };
        } else {
            return;
        }

        // The 500 ms delay matches the animation length, so a hide's slide finishes before the
        // view is removed from layout.
        view.postDelayed(runnable, 500);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        boolean finish = false;
        boolean addFlags = false;
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.nav_home:
                addFlags = true;
                break;
            case R.id.nav_cart:
                // Starting a new copy of this screen and finishing this one makes the cart reload
                // from the database.
                startActivity(new Intent(getApplicationContext(), ViewCartActivity.class));
                finish();
                break;
            case R.id.nav_orders:
                intent = new Intent(getApplicationContext(), ViewOrdersActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_checkout:
                intent = new Intent(getApplicationContext(), CheckOutActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_about_us:
                intent = new Intent(getApplicationContext(), WebviewActivity.class);
                intent.putExtra("url", AppConfig.getBaseUrl() + "abtu/");
                startActivity(intent);
                break;
            case R.id.nav_send:
                intent = new Intent(getApplicationContext(), WebviewActivity.class);
                intent.putExtra("url", AppConfig.getBaseUrl() + "cntu/");
                startActivity(intent);
                break;
            case R.id.nav_exit:
                finish = true;
                break;
        }

        if (finish) {
            finishAffinity();
        } else if (addFlags) {
            Intent intent_home = new Intent(getApplicationContext(), MainActivity.class);
            intent_home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent_home);
        } else
            drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        isForeground = false;
    }

    @Override
    public void onBackPressed() {
        drawerLayout = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it leave the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Forces left-to-right layout for the window regardless of the device locale.
        this.getWindow().getDecorView().setLayoutDirection(LayoutDirection.LTR);
        this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_view_cart);

        setupToolbar();

        activity = this;
        database = openOrCreateDatabase(ShopDatabase.databaseFileName, MODE_PRIVATE, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_cart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.cart_insert_coupon) {
            // The dialog receives the current cart and coupon lists. Its listener swaps in the new
            // coupon list and recomputes the totals.
            GetCouponDialog dialog = new GetCouponDialog(this, cartItems, coupons);
            dialog.setCancelable(false);
            dialog.show();
            dialog.setListener(new CouponListListener() {
                @Override
                public void onCouponsChanged(ArrayList<Coupon> coupons) {
                    ViewCartActivity.coupons = coupons;
                    updateTotals(cartItems, ViewCartActivity.coupons);
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isForeground = true;

        cartItems = ShopDatabase.getAllCartItems(database);
        coupons = CouponDatabase.getAllCoupons(database);

        updateTotals(cartItems, coupons);
        setupRecyclerView();
    }

    /**
     * Binds cart rows to the list passed in at construction, which is the activity's cartItems.
     * Removal and quantity callbacks capture the bound position and work through the activity's
     * static state.
     */
    public class CartAdapter extends RecyclerView.Adapter {
        ArrayList<Product> items = new ArrayList<>();
        Context context;
        private final LayoutInflater inflater;

        CartAdapter(Context context, ArrayList<Product> items) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = items;
        }

        @SuppressLint("SetTextI18n")
        private void onQuantityChanged(CartViewHolder holder, int position, int newQuantity) {
            Product product = cartItems.get(position);
            holder.quantityPicker.setValue(newQuantity);
            updateQuantity(newQuantity, product);
            holder.totalPrice.setText("مجموع: " + Product.formatPrice(newQuantity * product.price) + " تومان");
            product.quantity = newQuantity;
            cartItems.set(position, product);

        }

        /**
         * Checks the coupons against the cart as it now stands and stops at the first invalid one
         * to ask about it. Yes deletes that coupon and checks again for the next invalid one. No
         * applies newQuantity instead. Callers pass the quantity from before the change, so No
         * undoes it.
         */
        private void checkInvalidCoupons(final CartViewHolder holder, final int position, final int newQuantity) {
            boolean remove = false;
            // Once a dialog is shown, the remove flag ends the loop, so only one prompt is open at
            // a time.
            for (int i = 0; i < coupons.size() && !remove; i++) {
                if (!coupons.get(i).validate(cartItems, coupons, false).valid) {
                    final Coupon coupon = coupons.get(i);
                    final int index = i;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ViewCartActivity.this);
                    builder.setMessage(coupons.get(i).validate(cartItems, coupons, false).message + " آیا کوپن " +
                            coupons.get(i).title + " حذف شود؟").setCancelable(false).setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            CouponDatabase.deleteCoupon(database, coupon);
                            coupons.remove(index);
                            // After a removal, the list has shifted, so the scan restarts from the
                            // start rather than continuing at index.
                            checkInvalidCoupons(holder, position, newQuantity);
                            updateTotals(cartItems, coupons);
                            dialog.cancel();
                        }
                    }).setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                        @SuppressLint("SetTextI18n")
                        public void onClick(final DialogInterface dialog, int id) {

                            // Example: the quantity went 3 to 5 and a coupon became invalid.
                            // Choosing No calls this with 3, which restores the picker, the
                            // database row and the row total to 3.
                            onQuantityChanged(holder, position, newQuantity);
                            updateTotals(cartItems, coupons);
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    remove = true;
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public CartViewHolder inflateViewHolder(ViewGroup parent, int type) {
            final View view = inflater.inflate(R.layout.custom_card_cart_product, parent, false);
            return new CartViewHolder(view);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, @SuppressLint("RecyclerView") final int position) {
            CartViewHolder holder = (CartViewHolder) rawHolder;
            bindViewHolder(holder, position);
        }

        @SuppressLint("SetTextI18n")
        public void bindViewHolder(final CartViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Builds the row from items.get(position). The remove and quantity handlers capture
            // this position and this holder.
            final Product product = items.get(position);
            holder.title.setText(product.title);

            // The struck-through regular price is set only when the product is discounted, and
            // cleared otherwise, as a rebound row may still show another product's.
            if (product.price < product.regularPrice) {
                holder.regularPrice.setText(product.getFormattedRegularPrice() + " تومان");
                holder.regularPrice.setPaintFlags(holder.regularPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.regularPrice.setAlpha(0.6f);
            } else
                holder.regularPrice.setText("");
            holder.price.setText(product.getFormattedPrice() + " تومان");
            holder.totalPrice.setText("مجموع: " + Product.formatPrice(product.quantity * product.price) + " تومان");
            loadImage(holder.image, product.imageUrl);

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("\"" + product.title + "\" از سبد خرید حذف شود؟").setCancelable(false).setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            // The totals are recomputed after removal, using whatever coupon list
                            // dispatchItemRemoved left in place.
                            removeItem(position);
                            updateTotals(cartItems, coupons);
                        }
                    }).setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            // Gives each picker a distinct view id equal to its row position.
            holder.quantityPicker.setId(position);
            holder.quantityPicker.setBackgroundColor(0xffffffaa);
            // Quantities are limited to 1 through 200, so a bound product quantity outside that
            // range is shown clamped by the picker.
            holder.quantityPicker.setMaxValue(200);
            holder.quantityPicker.setMinValue(1);
            holder.quantityPicker.setValue(product.quantity);

            // A new listener replaces any listener from a previous binding of this recycled
            // holder, so its position is always current.
            QuantityListener quantityListener = new QuantityListener(holder, position);
            holder.quantityPicker.setOnScrollListener(quantityListener);
            holder.quantityPicker.setOnValueChangedListener(quantityListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        class CartViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView regularPrice;
            TextView totalPrice;
            TextView price;
            ImageView image;
            NumberPicker quantityPicker;
            ImageView removeButton;

            CartViewHolder(View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.tv_cart_title);
                regularPrice = itemView.findViewById(R.id.tv_cart_regular_price);
                totalPrice = itemView.findViewById(R.id.tv_cart_total_price);
                price = itemView.findViewById(R.id.tv_cart_price);
                image = itemView.findViewById(R.id.iv_cart_rounded);
                quantityPicker = itemView.findViewById(R.id.np_cart_value);
                removeButton = itemView.findViewById(R.id.iv_cart_close);
            }
        }

        /**
         * Separates taps from drag scrolls on the quantity picker. valueBeforeScroll of 0 means no
         * scroll is pending; this works as a marker because the picker's minimum is 1. Example:
         * the picker shows 3 and the user drags to 5. TOUCH_SCROLL records 3, and value changes
         * during the drag are ignored. At IDLE, 5 is applied, with 3 as the fallback for a coupon
         * prompt.
         */
        private class QuantityListener implements NumberPicker.OnScrollListener, NumberPicker.OnValueChangeListener {
            /**
             * Idle until the first scroll, so changes before any scroll count as taps.
             */
            private int scrollState = SCROLL_STATE_IDLE;
            CartViewHolder holder;
            int position;
            int valueBeforeScroll, valueAfterScroll;

            QuantityListener(CartViewHolder holder, int position) {
                this.holder = holder;
                this.position = position;
            }

            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                this.scrollState = scrollState;
                // The value at the start of a drag is kept so a rejected coupon check can restore
                // it.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    valueBeforeScroll = view.getValue();
                } else if (scrollState == SCROLL_STATE_IDLE) {
                    valueAfterScroll = view.getValue();
                    onQuantityChanged(holder, position, valueAfterScroll);
                    checkInvalidCoupons(holder, position, valueBeforeScroll);
                    updateTotals(cartItems, coupons);
                    // For one second after a scroll, the pending marker stays set, so stray idle
                    // value changes are treated as scroll leftovers rather than taps.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            valueBeforeScroll = 0;
                        }
                    }, 1000);
                }
            }

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only changes made with the picker idle and no scroll pending count as taps.
                // These are applied with oldVal as the coupon fallback; for example, a tap from 3
                // to 4 applies 4 and offers 3 on rejection.
                if (scrollState == SCROLL_STATE_IDLE && valueBeforeScroll == 0) {
                    onQuantityChanged(holder, position, newVal);
                    checkInvalidCoupons(holder, position, oldVal);
                    updateTotals(cartItems, coupons);
                } else if (scrollState == SCROLL_STATE_IDLE)
                    picker.setValue(valueAfterScroll);
            }
        }
    }
}
