/*
 * Shows the result of a placed order from values passed in the launching intent. onCreate copies
 * the id, message, dates, time and three totals into an Order, then calls the Order's parse on the
 * "json_data" extra before reading its item list and billing fields. Items go into a vertical
 * RecyclerView through OrderItemAdapter, one row per Product with its quantity and line total. The
 * subtotal and discount rows are shown only when there is a coupon discount.
 */
package com.altavex.asranehshop.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.altavex.asranehshop.R;
import com.altavex.asranehshop.Order;
import com.altavex.asranehshop.Product;

import java.util.ArrayList;

public class OrderResultActivity extends AppCompatActivity {

    /**
     * Filled once in onCreate; the views read it there and it is not changed afterwards.
     */
    Order orderDetails = new Order();

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setContentView(R.layout.activity_order_result);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // A missing numeric extra defaults to 0, so a missing order id is shown as "0".
        orderDetails.orderId = intent.getLongExtra("order_id", 0);
        orderDetails.message = intent.getStringExtra("message");
        orderDetails.orderDate = intent.getStringExtra("date");
        orderDetails.orderJalaliDate = intent.getStringExtra("jalali_date");
        orderDetails.orderTime = intent.getStringExtra("time");
        orderDetails.itemsTotal = intent.getLongExtra("total_price", 0);
        orderDetails.couponsTotal = intent.getLongExtra("discount_price", 0);
        orderDetails.orderTotal = intent.getLongExtra("checkable_price", 0);
        // parse runs after the plain extras are copied and before the items and billing fields are
        // read, and populateItems and the text views below use what the Order holds after it.
        orderDetails.parse(intent.getStringExtra("json_data"));

        populateItems(orderDetails.items);

        // An empty message hides its view instead of leaving a blank line.
        if (orderDetails.message.equals(""))
            findViewById(R.id.tv_message).setVisibility(View.GONE);
        else
            ((TextView) findViewById(R.id.tv_message)).setText(orderDetails.message);

        ((TextView) findViewById(R.id.tv_order_id)).setText(orderDetails.orderId + "");
        ((TextView) findViewById(R.id.tv_order_date)).setText(orderDetails.orderJalaliDate);

        // The subtotal and discount rows appear only for a positive couponsTotal; with 0, only the
        // payable orderTotal is shown. E.g. itemsTotal 120000 with couponsTotal 20000 shows both
        // rows, while orderTotal is taken as passed in the checkable_price extra, not computed
        // here.
        if (orderDetails.couponsTotal > 0) {
            findViewById(R.id.order_result_total_price_container).setVisibility(View.VISIBLE);
            findViewById(R.id.order_result_discount_container).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.tv_order_result_total_price))
                    .setText(Product.formatPrice(orderDetails.itemsTotal) + " تومان");
            ((TextView) findViewById(R.id.tv_order_result_discount))
                    .setText(Product.formatPrice(orderDetails.couponsTotal) + " تومان");
        }

        ((TextView) findViewById(R.id.tv_order_price)).setText(Product.formatPrice(orderDetails.orderTotal) + " تومان");

        ((TextView) findViewById(R.id.tv_firstname)).setText(orderDetails.billingFirstName);
        ((TextView) findViewById(R.id.tv_lastname)).setText(orderDetails.billingLastName);
        ((TextView) findViewById(R.id.tv_address)).setText(orderDetails.billingAddress);
        ((TextView) findViewById(R.id.tv_mobile)).setText(orderDetails.billingPhone);
        ((TextView) findViewById(R.id.tv_order_comment)).setText(orderDetails.postExcerpt);
    }

    /**
     * With no items, the list is left without an adapter or layout manager.
     */
    private void populateItems(ArrayList<Product> items) {
        if (items.size() > 0) {
            RecyclerView mRecyclerView = findViewById(R.id.rv_order_list);
            // A fixed size lets the list skip re-measuring itself when its items change.
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setNestedScrollingEnabled(false);

            OrderResultActivity.OrderItemAdapter adapter = new OrderResultActivity.OrderItemAdapter(OrderResultActivity.this, items);
            mRecyclerView.setAdapter(adapter);

            LinearLayoutManager llm = new LinearLayoutManager(OrderResultActivity.this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(llm);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * A raw RecyclerView.Adapter, so onCreateViewHolder and onBindViewHolder work with the base
     * ViewHolder type and forward to createHolder and bindItem. The constructor stores the list it
     * is given in place of the initial empty one, so getItemCount follows later changes to that
     * list.
     */
    public class OrderItemAdapter extends RecyclerView.Adapter {
        ArrayList<Product> items = new ArrayList<>();
        Context context;

        OrderItemAdapter(Context context, ArrayList<Product> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the three text views once per inflated row, so binding does not search the view
         * tree each time.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView priceView;
            TextView quantityView;

            ItemViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.tv_simplerow_title);
                priceView = view.findViewById(R.id.tv_simplerow_price);
                quantityView = view.findViewById(R.id.tv_simplerow_num);
            }
        }

        public ItemViewHolder createHolder(ViewGroup parent, int viewType) {

            // The parent is passed only for layout params; attachToRoot is false because the
            // RecyclerView adds the row itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_row_simple_checklist, parent, false);
            return new ItemViewHolder(itemView);
        }

        @SuppressLint("SetTextI18n")
        public void bindItem(ItemViewHolder holder, int position) {
            final Product product = items.get(position);
            holder.titleView.setText(product.title);
            // The line total is quantity times unit price, e.g. 3 × 25000 = 75000, formatted and
            // followed by the fixed currency suffix string.
            holder.priceView.setText(Product.formatPrice(product.quantity * product.price) + " تومان");
            holder.quantityView.setText(product.quantity+"");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because every holder comes from createHolder, which builds only
            // ItemViewHolder.
            bindItem((OrderItemAdapter.ItemViewHolder) holder, position);
        }
    }
}
