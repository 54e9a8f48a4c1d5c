/*
 * Lists the orders saved in the local SQLite database and lets the user open or delete each one.
 * onCreate opens the database and loads the orders into the orders field before building the list,
 * and the adapter keeps that same list object, so removing an entry through the activity also
 * updates the adapter. Tapping a row starts OrderResultActivity with the order's fields as extras.
 * Tapping the delete icon asks for confirmation, and deleteOrder then removes the database row
 * and, only if that succeeds, the list entry. The database handle stays open until onDestroy, and
 * the drawer moves to other screens.
 */
package com.altavex.asranehshop.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavex.asranehshop.AppConfig;
import com.altavex.asranehshop.Order;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.database.ShopDatabase;

import java.util.ArrayList;

public class ViewOrdersActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    DrawerLayout drawerLayout;
    OrderAdapter adapter;
    ArrayList<Order> orders = new ArrayList<>();
    SQLiteDatabase database;

    /**
     * Binds Order objects to rows inflated from custom_row_orders. It reads from the list passed
     * to the constructor, which replaces the empty list the field starts with.
     */
    public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {
        Context context;
        ArrayList<Order> orders = new ArrayList<>();
        private final LayoutInflater inflater;

        OrderAdapter(Context context, ArrayList<Order> orders) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.orders = orders;
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        @Override
        public OrderAdapter.OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = inflater.inflate(R.layout.custom_row_orders, parent, false);

            return new OrderAdapter.OrderViewHolder(rowView);
        }

        /**
         * Each bind attaches new click listeners that capture this position and order, so a rebind
         * after a deletion gives every row listeners with its current position.
         */
        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(OrderViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            final Order order = orders.get(position);
            // Concatenating with "" turns the numeric id into text, so the CharSequence overload
            // of setText is used.
            holder.orderIdText.setText(order.orderId + "");
            holder.orderDateText.setText(order.orderJalaliDate);
            // The row shows orderTotal followed by a fixed unit label.
            holder.orderPriceText.setText(order.orderTotal + " تومان");
            holder.customerText.setText(order.billingFirstName + " " + order.billingLastName);

            holder.orderRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The extra keys must match the names the receiving activity reads.
                    Intent intent = new Intent(ViewOrdersActivity.this, OrderResultActivity.class);
                    // The message extra is an empty string, and the order's details follow as
                    // separate extras.
                    intent.putExtra("message", "");
                    intent.putExtra("order_id", order.orderId);
                    intent.putExtra("date", order.orderDate);
                    intent.putExtra("jalali_date", order.orderJalaliDate);
                    intent.putExtra("time", order.orderTime);
                    // Three prices are passed under different keys: itemsTotal becomes
                    // total_price, couponsTotal becomes discount_price, and orderTotal (the amount
                    // shown in the row) becomes checkable_price.
                    intent.putExtra("total_price", order.itemsTotal);
                    intent.putExtra("discount_price", order.couponsTotal);
                    intent.putExtra("checkable_price", order.orderTotal);
                    intent.putExtra("json_data", order.json);

                    startActivity(intent);
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ViewOrdersActivity.this);
                    // The prompt names the order id and cannot be dismissed by tapping outside it,
                    // so the user must choose one of the two buttons.
                    builder.setMessage("آیا سفارش "
                                    + order.orderId + " از لیست صورتحسابها حذف شود؟")
                            .setCancelable(false)
                            .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Deletes by the order's id and removes the list entry at the
                                    // position captured when the row was last bound.
                                    deleteOrder(position, order.orderId);
                                }
                            })
                            .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        class OrderViewHolder extends RecyclerView.ViewHolder {

            TextView orderIdText, orderDateText, orderPriceText, customerText;
            RelativeLayout orderRow;
            ImageView deleteButton;

            OrderViewHolder(View itemView) {
                super(itemView);
                orderIdText = itemView.findViewById(R.id.tv_cr_order_id);
                orderDateText = itemView.findViewById(R.id.tv_cr_order_date);
                orderPriceText = itemView.findViewById(R.id.tv_cr_order_price);
                customerText = itemView.findViewById(R.id.tv_cr_order_customer);
                orderRow = itemView.findViewById(R.id.rl_cr_order);
                deleteButton = itemView.findViewById(R.id.iv_order_delete);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs full screen and forces a left-to-right layout whatever the device locale is.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setContentView(R.layout.activity_view_orders);

        initDrawer();

        // Opens the app's private database file and creates it if it does not exist. The handle is
        // kept in a field so that deleteOrder can use it and onDestroy can close it.
        database = openOrCreateDatabase(ShopDatabase.databaseFileName, MODE_PRIVATE, null);
        orders = ShopDatabase.getOrders(database);

        // Must run after the orders are loaded. The adapter takes the list object held at this
        // moment, so building it earlier would tie it to the initial empty list.
        initRecyclerView();
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_view_orders);
        // The list's size does not depend on its contents, and nested scrolling is turned off so
        // the list does not pass scrolling to an enclosing scroll view.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        adapter = new OrderAdapter(ViewOrdersActivity.this, orders);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ViewOrdersActivity.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Removes the database row first and touches the list only if deleteRow returns true, so the
     * screen never drops an order that is still stored. For example, deleting position 1 of three
     * orders leaves two, and the full rebind turns the old position 2 into position 1.
     */
    private void deleteOrder(int position, long id) {
        if (ShopDatabase.deleteRow(database, ShopDatabase.ordersTable, id)) {
            orders.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    private void initDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar_view_orders);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle listens to the drawer so the toolbar icon follows its open and closed state,
        // and syncState makes the icon match the current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        // When the drawer is open, Back only closes it.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Cart and checkout start new activities on top of this one. Orders starts a fresh copy of
     * this screen and finishes this one, so the list is read again from the database. About and
     * contact open WebviewActivity with a path added to the base URL. Returning true marks the
     * item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent intent;
        boolean gotoMainPage = false, exit = false;
        switch (id) {
            case R.id.nav_home:
                gotoMainPage = true;
                break;
            case R.id.nav_cart:
                intent = new Intent(getApplicationContext(), ViewCartActivity.class);
                startActivity(intent);

                break;
            case R.id.nav_checkout:
                intent = new Intent(getApplicationContext(), CheckOutActivity.class);
                startActivity(intent);

                break;
            case R.id.nav_orders:
                startActivity(new Intent(getApplicationContext(), ViewOrdersActivity.class));
                finish();
                break;
            case R.id.nav_about_us:
                intent = new Intent(getApplicationContext(), WebviewActivity.class);
                intent.putExtra("url", AppConfig.getBaseUrl()  + "abtu/");

                startActivity(intent);
                break;
            case R.id.nav_send:
                intent = new Intent(getApplicationContext(), WebviewActivity.class);
                intent.putExtra("url", AppConfig.getBaseUrl()  + "cntu/");
                startActivity(intent);
                break;
            case R.id.nav_exit:
                exit = true;
                break;
            default:
                break;
        }

        if (exit) {
            // Finishes this activity and every activity below it in the task that shares its
            // affinity.
            finishAffinity();
        }
        else if (gotoMainPage) {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP finishes the activities above an existing MainActivity so that it comes to
            // the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else {
            // Any other item closes the drawer and leaves this screen open.
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        return true;
    }
}
