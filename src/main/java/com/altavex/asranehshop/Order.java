/*
 * Parses an order from a JSON array whose first element holds the billing fields, an order_items
 * array and a coupons array. parse fills the billing strings, turns each line item into a Product
 * and each coupon into a Coupon, and keeps running sums in itemsTotal and couponsTotal. parse
 * never sets orderId, orderTotal, or the date and time fields.
 */
package com.altavex.asranehshop;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {

    public long orderId;
    public String orderDate;
    public String orderJalaliDate;
    public String message;
    public String orderTime;
    public String billingFirstName;
    public String billingLastName;
    public String billingCity;
    public String billingAddress;
    public String billingPostcode;
    public String billingPhone;
    public String billingEmail;
    public String postExcerpt;
    public String json;
    public long orderTotal;
    public long itemsTotal;
    public long couponsTotal;
    public String paymentMethodTitle;

    public ArrayList<Product> items = new ArrayList<>();
    private ArrayList<Coupon> coupons = new ArrayList<>();

    /**
     * The items and coupons lists are appended to and never cleared, so calling parse twice on one
     * Order accumulates both lists. A JSONException is logged, and every field assigned before the
     * failing key keeps its value.
     */
    public void parse(String json) {
        try {
            this.json = json;
            JSONArray jsonObjects = new JSONArray(json);
            JSONObject jsonObject = jsonObjects.getJSONObject(0);
            billingFirstName = jsonObject.getString("_billing_first_name");
            billingLastName = jsonObject.getString("_billing_last_name");
            billingCity = jsonObject.getString("_billing_city");
            billingAddress = jsonObject.getString("_billing_address_1");
            billingPhone = jsonObject.getString("_billing_phone");
            billingEmail = jsonObject.getString("_billing_email");
            postExcerpt = jsonObject.getString("post_excerpt");
            billingPostcode = jsonObject.getString("_billing_postcode");
            paymentMethodTitle = jsonObject.getString("_payment_method_title");

            JSONArray itemsJsonObjects = jsonObject.getJSONArray("order_items");
            itemsTotal = 0;
            for (int j = 0; j < itemsJsonObjects.length(); j++) {
                JSONObject item = itemsJsonObjects.getJSONObject(j);
                Product x = new Product();
                x.productId = item.getLong("_product_id");
                x.quantity = item.getInt("qty");
                // Unit price is the line total divided by the quantity using integer division. A
                // line_total of 10000 with qty 3 gives a price of 3333, while itemsTotal still
                // adds the full 10000. A qty of 0 throws ArithmeticException, which the
                // JSONException handler does not catch.
                x.price = item.getLong("line_total") / x.quantity;
                x.title = item.getString("order_item_name");
                itemsTotal += item.getLong("line_total");
                items.add(x);
            }

            JSONArray couponsJsonObjects = jsonObject.getJSONArray("coupons");
            couponsTotal = 0;
            for (int j = 0; j < couponsJsonObjects.length(); j++) {
                JSONObject me = couponsJsonObjects.getJSONObject(j);
                Coupon x = new Coupon();
                x.title = me.getString("order_item_name");
                x.appliedDiscount = me.getLong("discount_amount");
                x.discountTax = me.getLong("discount_amount_tax");
                // Only discount_amount counts toward couponsTotal; discount_amount_tax is stored
                // on the coupon but not summed.
                couponsTotal += x.appliedDiscount;
                coupons.add(x);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
