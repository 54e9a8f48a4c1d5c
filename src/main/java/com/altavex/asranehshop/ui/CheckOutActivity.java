/*
 * Runs the checkout screen. On creation it reads the cart items and coupons from the local SQLite
 * database, lists them under a header row, works out the total, discount and payable amount, and
 * fills the billing form from saved preferences. Submitting validates the form, saves the entered
 * details, builds a one-order JSON array from the form, cart and coupons, and posts it with
 * Volley. When the server replies with success, it posts a second request to move the order to
 * processing, opens the result screen, empties the local cart and coupons, stores the order, and
 * closes itself and any open cart or product screens. The fields set by updateTotals feed both the
 * JSON and the result screen, so they must be current at submit time; the submitting flag blocks a
 * second submit until a reply or error arrives.
 */
package com.altavex.asranehshop.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altavex.asranehshop.AppConfig;
import com.altavex.asranehshop.Coupon;
import com.altavex.asranehshop.CouponListListener;
import com.altavex.asranehshop.Md5Hasher;
import com.altavex.asranehshop.Product;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.database.ShopDatabase;
import com.altavex.asranehshop.database.coupon.CouponDatabase;
import com.altavex.asranehshop.notification.MyFirebaseInstanceIDService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOutActivity extends AppCompatActivity {
    ProgressBar progressBar;
    String tag = "CheckOutActivity";
    /**
     * Set to true when an order is sent, and set back to false on rejection, an unreadable reply
     * or a network error. While it is true, submit taps do nothing, so one tap sends at most one
     * order.
     */
    boolean submitting = false;

    /**
     * Static, and replaced in onCreate with the database's cart rows. It is read by the empty-cart
     * check, the coupon dialog and buildOrderJson. The adapter gets a copy with a header row
     * added, so this list never holds the header.
     */
    static ArrayList<Product> cartItems = new ArrayList<>();
    CheckoutItemAdapter adapter;
    /**
     * Replaced as a whole whenever the coupon dialog reports a change, after which the totals are
     * recomputed from it.
     */
    static ArrayList<Coupon> coupons = new ArrayList<>();

    /**
     * Status written into the order JSON on submit. After the server accepts the order,
     * markOrderProcessing asks for wc-processing instead.
     */
    static String orderStatus = "wc-on-hold";

    /**
     * All three totals are recomputed together by updateTotals, in the same units as
     * Product.price. checkablePrice is totalPrice minus discountPrice and never goes below zero,
     * because the discount is clamped to the total.
     */
    long totalPrice;
    private static long discountPrice;
    long checkablePrice;
    /**
     * Opened once in onCreate and reused by the network success callback to clear the cart and
     * coupons and to save the order.
     */
    SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Forces a left-to-right layout whatever the device locale, so the layout's sides are not
        // mirrored.
        this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        setContentView(R.layout.activity_check_out);

        /**** Setup Toolbar ****/
        Toolbar toolbar = findViewById(R.id.toolbar_order_result);
        // The cart and coupons below must be loaded before populateCartList and updateTotals run,
        // because both read them.
        setSupportActionBar(toolbar);


        //### set progressbar style ###
        setupProgressBar();

        //### get a database connection ###
        database = this.openOrCreateDatabase(ShopDatabase.databaseFileName, MODE_PRIVATE, null);

        //### get all product from cart ###
        cartItems = ShopDatabase.getAllCartItems(database);

        //### get all coupons ###
        coupons = CouponDatabase.getAllCoupons(database);

        //### build cart item list ###
        populateCartList(cartItems);

        //### display totals - total price | discount code | checkable amount ###
        updateTotals(cartItems, coupons);

        //### setup order form fields and buttons ###
        setupForm();

        //### set listener for coupon button ###
        findViewById(R.id.b_checkout_coupon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog receives the current static lists. Because it is not cancelable, back
                // presses and outside touches do not dismiss it.
                GetCouponDialog getCouponDialog = new GetCouponDialog(CheckOutActivity.this, cartItems, coupons);
                getCouponDialog.setCancelable(false);
                getCouponDialog.show();
                // The listener is attached after show(). Its callback swaps in the dialog's coupon
                // list and recomputes the totals, so the discount row and payable amount follow
                // the new coupons.
                getCouponDialog.setListener(new CouponListListener() {
                    @Override
                    public void onCouponsChanged(ArrayList<Coupon> couponList) {
                        coupons = couponList;
                        updateTotals(cartItems, coupons);
                    }
                });
            }
        });
    }

    //### set up form's fields and button ###
    @SuppressLint("SetTextI18n")
    public void setupForm() {
        // Wires up the form: the phone field must always start with 09, saved details are
        // restored, submit validates the form and then posts, and reset clears both the fields and
        // the saved details.
        final EditText firstnameEditText = findViewById(R.id.et_checkout_firstname);
        final EditText lastnameEditText = findViewById(R.id.et_checkout_lastname);
        final EditText addressEditText = findViewById(R.id.et_checkout_address);

        final EditText phoneEditText = findViewById(R.id.et_checkout_phone);
        final EditText noteEditText = findViewById(R.id.et_checkout_comment);

        final Spinner citySpinner = findViewById(R.id.spinner_checkout_city);
        final RadioGroup radioGroup = findViewById(R.id.radioGroup_payment_methods);

        Button submitButton = findViewById(R.id.b_checkout_submit);
        Button resetButton = findViewById(R.id.b_checkout_reset);

        //*** prefill phone number with a 09 ***
        phoneEditText.setText("09");
        //*** place cursor after "09" ***
        Selection.setSelection(phoneEditText.getText(), phoneEditText.getText().length());
        //*** prevent removing "09" ***
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that removes the 09 prefix, including clearing the field, puts back
                // just 09 and moves the cursor to the end. The nested setText fires this watcher
                // again, but the text then starts with 09, so it stops there. For example, the
                // reset button sets the phone to an empty string, which this turns straight back
                // into 09.
                if (!s.toString().startsWith("09")) {
                    phoneEditText.setText("09");
                    Selection.setSelection(phoneEditText.getText(), phoneEditText.getText().length());
                }

            }
        });

        //### fill form's fields ###
        fillFields(firstnameEditText, lastnameEditText, addressEditText, phoneEditText);

        //### define listener for the submit button ###
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //### make sure cart list is not empty ###
                if (cartItems.size() > 0) {
                    //### validate form fields ###
                    if (validateForm(firstnameEditText, lastnameEditText, addressEditText, phoneEditText) && !submitting) {
                        // Raised before the request is built. placeOrder sends asynchronously, and
                        // only the response and error handlers lower this flag again.
                        submitting = true;
                        //### get field values ###
                        String firstname = firstnameEditText.getText().toString();
                        String lastname = lastnameEditText.getText().toString();
                        String address = addressEditText.getText().toString();
                        String phone = phoneEditText.getText().toString();
                        // After these reads, the name, address and phone are saved so that
                        // fillFields restores them next time; the note is not saved. Only the
                        // cash-on-delivery radio maps to a code (cod), and any other choice sends
                        // an empty payment method.
                        String note = noteEditText.getText().toString();
                        //### save user info for future use ###
                        saveUserInfo(firstname, lastname, address, phone);
                        // ### cash on delivery, default : "" ###
                        String paymentMethed = "";

                        //### current payment methods ###
                        if (radioGroup.getCheckedRadioButtonId() == R.id.radio_payment_method_cod)
                            paymentMethed = "cod";

                        //### build json string and place the order ###
                        placeOrder(firstname, lastname, (String) citySpinner.getSelectedItem(), "HD", address, phone, "", "", note, paymentMethed);
                    }
                }
                //### cart list is empty ###
                else
                    Toast.makeText(getApplicationContext(), "سبد خرید شما خالی است.", Toast.LENGTH_SHORT).show();
            }
        };

        //### set the listener on submit button ###
        submitButton.setOnClickListener(listener);

        //### set listener on reset button to clear the form ###
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the fields and overwrites the saved details with empty strings, so the
                // next visit starts blank. The phone watcher puts 09 back straight away.
                firstnameEditText.setText("");
                lastnameEditText.setText("");
                addressEditText.setText("");
                phoneEditText.setText("");
                noteEditText.setText("");
                saveUserInfo("", "", "", "");
            }
        });
    }

    //### set recyclerview adapter, pass cart list to adapter ###
    private void populateCartList(ArrayList<Product> cartArrayList) {
        // With an empty cart no adapter is set, so the list stays empty.
        if (cartArrayList.size() > 0) {

            // Copies the cart so that the header row added at index 0 reaches only the adapter's
            // list, never the static cartItems used for the totals and the order JSON.
            ArrayList<Product> products = new ArrayList<>();
            for (int i = 0; i < cartArrayList.size(); i++)
                products.add(cartArrayList.get(i));

            // A placeholder Product whose title becomes the first column heading. bindItemView
            // recognises it by its position 0, not by its zero price or quantity.
            Product headerRow = new Product();
            headerRow.title = "نام محصول";
            headerRow.quantity = 0;
            headerRow.price = 0;

            products.add(0, headerRow);

            RecyclerView rv = findViewById(R.id.rv_checkout_list);
            rv.setHasFixedSize(true);
            // Nested scrolling is turned off so the list scrolls along with its parent.
            rv.setNestedScrollingEnabled(false);
            adapter = new CheckoutItemAdapter(CheckOutActivity.this, products);
            rv.setAdapter(adapter);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(RecyclerView.VERTICAL);
            rv.setLayoutManager(llm);
            rv.setItemAnimator(new DefaultItemAnimator());
            rv.setAdapter(adapter);
        }
    }

    //### fill saved fields from a previous order ###
    private void fillFields(EditText firstnameEditText, EditText lastnameEditText, EditText addressEditText, EditText phoneEditText) {
        // The array order must match the key order in loadSavedInfo, because values are copied by
        // index: first name, last name, address, mobile. Missing keys load as empty strings, and
        // an empty mobile is turned back into 09 by the phone watcher.
        final EditText[] editTextArray = {firstnameEditText, lastnameEditText, addressEditText, phoneEditText};
        String[] fieldValues = loadSavedInfo();

        for (int i = 0; i < editTextArray.length; i++)
            editTextArray[i].setText(fieldValues[i]);

    }

    //### save user info ###
    private void saveUserInfo(String firstname, String lastname, String address, String mobile) {
        // Writes to the default shared preferences with apply(), which returns without waiting for
        // the disk write.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("firstname", firstname);
        editor.putString("lastname", lastname);
        editor.putString("address", address);
        editor.putString("mobile", mobile);
        editor.apply();
    }

    //### get saved user info ###
    private String[] loadSavedInfo() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String[] fieldNames = {"firstname", "lastname", "address", "mobile"};
        String[] values = new String[fieldNames.length];

        for (int i = 0; i < fieldNames.length; i++)
            values[i] = sharedPreferences.getString(fieldNames[i], "");

        return values;
    }

    //### build the json string that is going to be placed to server ###
    private void placeOrder(String firstname, String lastname, String city, String state, String address, String mobile, String firmName, String postCode, String note, String paymentMethod) {

        // discountPrice here is the static field last set by updateTotals. The JSON is built
        // before the form is hidden, so the request data is fixed at the moment of the tap.
        String orderJson = buildOrderJson(firstname, lastname, city, state, address, mobile, postCode, firmName, note, paymentMethod, cartItems, coupons, discountPrice);

        //### show progress bar and hide form fields ###
        showProgress();

        submitOrder(orderJson);
    }

    //### building order json ###
    private String buildOrderJson(String firstname, String lastname, String city, String state, String address, String mobile, String postCode, String firmName, String note, String paymentMethod, ArrayList<Product> cartItems, ArrayList<Coupon> coupons, long discountPrice) {
        // Builds a JSON array holding one order object with flat order fields, an order_items
        // array, a coupons array and an empty payment array. A JSONException is only printed, so
        // the returned string may lack the parts after the failing put.
        JSONArray allOrdersArray = new JSONArray();
        JSONObject orderObject = new JSONObject();
        JSONArray orderItemsArray = new JSONArray();
        JSONArray couponArray = new JSONArray();
        JSONArray paymentArray = new JSONArray();

        //*** Order Fields ***
        String[] orderInfoKeys = {"post_excerpt", "_payment_method", "status", "_payment_method_title", "_created_via", "_date_paid", "_paid_date", "_order_currency", "_billing_first_name", "_billing_last_name", "_billing_company", "_billing_address_1", "_billing_address_2", "_billing_city", "_billing_state", "_billing_postcode", "_billing_country", "_billing_email", "_billing_phone", "_order_total", "_billing_address_index", "_cart_discount"};
        // A single space-separated line of the billing details with the country code IR inserted,
        // sent as _billing_address_index.
        String contactInfo = firstname + " " + lastname + " " + address + " " + city + " " + state + " " + postCode + " IR " + firmName + " " + mobile;
        // Paired with orderInfoKeys by index, so both arrays must keep the same length and order.
        // _order_total comes from the field checkablePrice, while _cart_discount comes from the
        // parameter, so updateTotals must have run. The postcode slot always sends 0.
        String[] orderInfoValues = {note, paymentMethod, orderStatus, "پرداخت در محل", "com.altavex.asranehshop", "", "", "IRT", firstname, lastname, "", address, "", city, state, "0", "IR", "", mobile, "" + checkablePrice, contactInfo, "" + discountPrice};

        try {
            //*** set Order Fields ***
            for (int i = 0; i < orderInfoKeys.length; i++)
                orderObject.put(orderInfoKeys[i], orderInfoValues[i]);

            //*** Order Items ***
            for (int i = 0; i < cartItems.size(); i++) {
                Product product = cartItems.get(i);
                String[] keys = {"order_item_name", "_product_id", "qty", "line_subtotal", "line_total"};
                // Values are per line. For example, price 1000, quantity 3 and discount 500 give a
                // line_subtotal of 3000 and a line_total of 2500. All values are sent as strings.
                String[] itemValues = {product.title, "" + product.productId, "" + product.quantity, "" + product.price * product.quantity, "" + (product.price * product.quantity - product.discount) + ""};

                JSONObject singleItem = new JSONObject();

                //*** put product fields into json ***
                for (int j = 0; j < keys.length; j++)
                    singleItem.put(keys[j], itemValues[j]);

                // Indexes follow the cart order, so the items appear in the same order as in the
                // cart.
                orderItemsArray.put(i, singleItem);
            }

            //*** Coupons ***
            for (int i = 0; i < coupons.size(); i++) {
                Coupon coupon = coupons.get(i);
                String[] keys = {"order_item_name", "discount_amount", "discount_amount_tax"};
                // Each coupon reports its own discount on the cart and its noDiscount value, which
                // are sent as discount_amount and discount_amount_tax.
                String[] itemValues = {coupon.title, "" + coupon.getDiscount(cartItems), "" + coupon.noDiscount(cartItems)};

                JSONObject singleItem = new JSONObject();

                //*** put coupon fields into json ***
                for (int j = 0; j < keys.length; j++)
                    singleItem.put(keys[j], itemValues[j]);

                couponArray.put(i, singleItem);
            }

            orderObject.put("order_items", orderItemsArray);
            orderObject.put("coupons", couponArray);
            orderObject.put("payment", paymentArray);

            allOrdersArray.put(0, orderObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return allOrdersArray.toString();
    }

    //### submit order to server ###
    private void submitOrder(final String jsonData) {
        // This request and markOrderProcessing both post to the same AppConfig URL with the same
        // key and password parameters.
        String URL = AppConfig.decodeUrl;
        String key = AppConfig.signature;
        String password = AppConfig.clientSecret;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // The expected reply is a JSON array whose first object has success,
                            // message and details, with details[0] holding id, date, jalali_date
                            // and time. All of these are read before success is checked, so a
                            // reply lacking any of them, even a rejection, lands in the catch
                            // block with the generic read-error toast instead of the server's
                            // message.
                            JSONArray resultArray = new JSONArray(response);
                            JSONObject jsonObject = resultArray.getJSONObject(0);
                            boolean success = jsonObject.getBoolean("success");
                            String message = jsonObject.getString("message");
                            JSONArray jsonArray = jsonObject.getJSONArray("details");
                            JSONObject orderObject = jsonArray.getJSONObject(0);
                            long orderId = orderObject.getLong("id");
                            String date = orderObject.getString("date");
                            String jalaliDate = orderObject.getString("jalali_date");
                            String time = orderObject.getString("time");

                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                            //### successful order ###
                            if (success) {
                                //### set order status to processing ###
                                markOrderProcessing(orderId, date, time);

                                // On success, the status request is queued first. The result
                                // screen then gets the server values, the three totals and the
                                // JSON that was sent. After that, the local cart and coupons are
                                // cleared and the order is saved before the screens are closed.
                                Intent orderResultIntent = new Intent(CheckOutActivity.this, OrderResultActivity.class);

                                orderResultIntent.putExtra("message", message);
                                orderResultIntent.putExtra("order_id", orderId);
                                orderResultIntent.putExtra("date", date);
                                orderResultIntent.putExtra("jalali_date", jalaliDate);
                                orderResultIntent.putExtra("time", time);
                                orderResultIntent.putExtra("total_price", totalPrice);
                                orderResultIntent.putExtra("discount_price", discountPrice);
                                orderResultIntent.putExtra("checkable_price", checkablePrice);
                                orderResultIntent.putExtra("json_data", jsonData);

                                startActivity(orderResultIntent);

                                //### remove all items from local cart database ###
                                ShopDatabase.clearCart(database);

                                //### remove all coupons from local database ###
                                CouponDatabase.deleteAllCoupons(database);

                                //### put the order in local database ###
                                ShopDatabase.saveOrder(database, orderId, date, jalaliDate, time, checkablePrice, jsonData);

                                // The cart and product screens are finished through their static
                                // instance accessors, only when their visibility flags are set, so
                                // they are not left beneath the result screen.
                                if (ViewCartActivity.isForeground) {
                                    ViewCartActivity viewCartActivity = ViewCartActivity.getInstance();
                                    viewCartActivity.finish();
                                }

                                if (ViewProductActivity.visible) {
                                    ViewProductActivity viewProductActivity = ViewProductActivity.getInstance();
                                    viewProductActivity.finish();
                                }

                                //### exit checkout form ###
                                CheckOutActivity.this.finish();
                            } else {
                                //### order rejected: show the form again ###
                                hideProgress();
                                // On rejection, the server message has already been shown as a
                                // toast. The form returns with its contents intact, and submit is
                                // enabled again.
                                submitting = false;
                            }
                        } catch (JSONException e) {
                            hideProgress();
                            Toast.makeText(getApplicationContext(), "خطا در خواندن اطلاعات از سرور", Toast.LENGTH_SHORT).show();
                            submitting = false;
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure or timeout gets the same recovery as a rejection, with
                        // a connection-error toast.
                        hideProgress();
                        Toast.makeText(getApplicationContext(), "ارتباط با سرور برقرار نشد.", Toast.LENGTH_LONG).show();
                        submitting = false;
                        error.printStackTrace();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // These are the POST form parameters: key and password from AppConfig, the order
                // JSON URL-encoded as UTF-8 under data, and the saved push token when there is
                // one. If the encoding fails, data is left out of the request.
                params.put("key", key);
                params.put("password", password);
                try {
                    params.put("data", URLEncoder.encode(jsonData, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (MyFirebaseInstanceIDService.isTokenSaved(CheckOutActivity.this)) {
                    params.put("firebase_token", MyFirebaseInstanceIDService.getSavedToken(CheckOutActivity.this));
                }
                return params;
            }
        };

        // A 30000 ms timeout with 0 retries and a backoff multiplier of 1, so the order POST is
        // never resent automatically; after the error toast the user must tap submit again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                0,
                1f));

        // A new request queue is created for each submit.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    //### mark the order as processing on server ###
    private void markOrderProcessing(final long orderId, String date, String time) {
        // The order password is the MD5 hex of the server's date, a space, the server's time, and
        // then AppConfig.salt. Since the date and time come from the reply for this order, this
        // can only be called after a successful reply.
        final String orderPassword = Md5Hasher.md5Hex(date + " " + time + AppConfig.salt);

        String key = AppConfig.signature;
        String password = AppConfig.clientSecret;
        String URL = AppConfig.decodeUrl;

        // Fire and forget: the reply is ignored and errors are only printed, so a failed status
        // change does not stop the success flow in submitOrder.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("key", key);
                params.put("password", password);
                params.put("order_id", String.valueOf(orderId));
                params.put("order_password", orderPassword);
                // Asks the server to move the order from the wc-on-hold status it was created with
                // to wc-processing.
                params.put("order_status", "wc-processing");
                return params;
            }
        };

        // No retry policy is set here, so Volley's default applies, and a new queue is created for
        // each call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    //### updating total price, coupon discount and checkable amount ###
    @SuppressLint("SetTextI18n")
    private void updateTotals(ArrayList<Product> cartItems, ArrayList<Coupon> couponList) {
        // Recomputes all three totals from scratch on each call: the discount comes from
        // Coupon.calculateDiscount, the total from price times quantity, and then the discount is
        // clamped to the total. For example, items of 2000×2 and 5000×1 give a total of 9000; a
        // coupon discount of 12000 is cut to 9000, and the payable amount is 0.
        RelativeLayout couponLayout = findViewById(R.id.rl_checkout_coupon);
        TextView tvCoupon = findViewById(R.id.tv_checkout_coupon_value);
        TextView tvTotalPrice = findViewById(R.id.tv_checkout_total_price_value);
        TextView tvCheckableAmount = findViewById(R.id.tv_checkout_checkable_value);

        totalPrice = 0;
        checkablePrice = 0;
        discountPrice = 0;

        discountPrice = Coupon.calculateDiscount(cartItems, couponList);

        // The coupon row is shown only when the unclamped discount is positive, and is hidden
        // otherwise.
        if (discountPrice > 0) {
            couponLayout.setVisibility(View.VISIBLE);
            tvCoupon.setText(String.valueOf(discountPrice));
        } else
            couponLayout.setVisibility(View.GONE);

        for (int i = 0; i < cartItems.size(); i++) {
            totalPrice += cartItems.get(i).price * cartItems.get(i).quantity;
        }

        if (discountPrice > totalPrice)
            discountPrice = totalPrice;

        checkablePrice = totalPrice - discountPrice;

        // Each amount is formatted by Product.formatPrice and followed by the currency label.
        tvTotalPrice.setText(Product.formatPrice(totalPrice) + " تومان");
        tvCoupon.setText(Product.formatPrice(discountPrice) + " تومان");
        tvCheckableAmount.setText(Product.formatPrice(checkablePrice) + " تومان");
    }

    //### validating form ###
    // fields are checked bottom-up, so every invalid field gets its error and focus ends on the topmost one
    private boolean validateForm(TextView firstname, TextView lastname, TextView address, TextView mobile) {
        // Whitespace is stripped before the length checks, so an address of only spaces counts as
        // empty, and at least 5 non-space characters are needed.
        String addressStr = address.getText().toString().replaceAll("\\s+", "");

        boolean valid;

        String errorString;

        if (addressStr.length() == 0) {
            errorString = "نشانی را وارد نمایید.";
            address.setError(errorString);
            address.requestFocus();
            valid = false;
        } else if (addressStr.length() >= 5) {
            // Only the address check can set valid to true. The mobile and last-name checks can
            // only lower it, so a later check never hides an earlier failure.
            valid = true;
        } else {
            errorString = "نشانی را به درستی وارد نمایید.";
            address.setError(errorString);
            address.requestFocus();
            valid = false;
        }

        if (mobile.getText().length() == 0) {
            errorString = "شماره موبایل را وارد نمایید.";
            mobile.setError(errorString);
            mobile.requestFocus();
            valid = false;
        } else if (mobile.getText().length() < 11) {
            errorString = "شماره موبایل را به درستی وارد نمایید.";
            mobile.setError(errorString);
            mobile.requestFocus();
            valid = false;
        }

        String lastnameStr = lastname.getText().toString().replaceAll("\\s+", "");

        if (lastnameStr.length() == 0) {
            errorString = "نام خانوادگی را وارد نمایید.";
            lastname.setError(errorString);
            lastname.requestFocus();
            valid = false;
        } else if (lastnameStr.length() < 3) {
            errorString = "نام خانوادگی بسیار کوتاه است.";
            lastname.setError(errorString);
            lastname.requestFocus();
            valid = false;
        }

        String firstnameStr = firstname.getText().toString().replaceAll("\\s+", "");

        if (firstnameStr.length() == 0) {
            errorString = "لطفا نام خود را وارد نمایید.";
        } else if (firstnameStr.length() >= 3) {
            return valid;
        } else {
            errorString = "نام وارد شده بسیار کوتاه است.";
        }
        firstname.setError(errorString);
        firstname.requestFocus();
        return false;
    }

    //### progress bar initialization ###
    private void setupProgressBar() {
        // Replaces the bar's indeterminate drawable with the SpinKit Circle animation in a fixed
        // ARGB color.
        progressBar = findViewById(R.id.pb_checkout);
        com.github.ybq.android.spinkit.style.Circle drawable = new com.github.ybq.android.spinkit.style.Circle();
        drawable.setColor(0xffee9933);
        progressBar.setIndeterminateDrawable(drawable);
    }

    //### showing progressbar and hiding form fields ###
    private void showProgress() {
        // Swaps the form for the progress overlay while the order is in flight; hideProgress
        // reverses this.
        View progress = findViewById(R.id.rl_checkout_progressbar);
        View content = findViewById(R.id.rl_checkout_content);

        progress.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
    }

    //### hiding progress bar and showing form fields ###
    private void hideProgress() {
        View progress = findViewById(R.id.rl_checkout_progressbar);
        View content = findViewById(R.id.rl_checkout_content);

        progress.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    //### Order Summary Recycler View Adapter ###
    public class CheckoutItemAdapter extends RecyclerView.Adapter<CheckoutItemAdapter.ItemViewHolder> {
        /**
         * Holds the header-plus-cart list built in populateCartList, where position 0 is always
         * the header row.
         */
        ArrayList<Product> items = new ArrayList<>();
        Context context;

        CheckoutItemAdapter(Context context, ArrayList<Product> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createItemViewHolder(viewGroup, i);
        }

        public ItemViewHolder createItemViewHolder(ViewGroup viewGroup, int i) {
            // Each row is inflated from the three-column simple checklist layout, without
            // attaching it to the parent.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_row_simple_checklist, viewGroup, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder cartItemViewHolder, int i) {
            bindItemView(cartItemViewHolder, i);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public void bindItemView(ItemViewHolder holder, int i) {
            Product cartItem = items.get(i);
            holder.titleView.setText(cartItem.title);
            // Row 0 shows fixed column headings instead of the product's values. Other rows show
            // quantity times unit price; for example, quantity 2 at 3500 shows the formatted 7000
            // followed by the currency label.
            holder.priceView.setText("" + (i == 0 ? "مجموع" : Product.formatPrice(cartItem.quantity * cartItem.price) + " تومان"));
            holder.quantityView.setText((i == 0 ? "تعداد" : "" + cartItem.quantity));
            // Only row 0 is set to bold, using the title view's current typeface for all three
            // columns.
            if (i == 0) {
                Typeface face = holder.titleView.getTypeface();

                holder.titleView.setTypeface(face, Typeface.BOLD);
                holder.priceView.setTypeface(face, Typeface.BOLD);
                holder.quantityView.setTypeface(face, Typeface.BOLD);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            TextView priceView;
            TextView quantityView;

            ItemViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.tv_simplerow_title);
                priceView = itemView.findViewById(R.id.tv_simplerow_price);
                quantityView = itemView.findViewById(R.id.tv_simplerow_num);
            }
        }
    }
}
