/*
 * Shows a dialog where the user enters a coupon code, sees the coupons already applied, and checks
 * the new code with the coupons endpoint. onCreate opens the shop's SQLite database, builds the
 * spinner and binds the applied list to a CouponAdapter. onClick rejects a code whose title is
 * already among the applied coupons before calling sendCoupon. A successful reply is turned into a
 * Coupon, checked against the cart and the applied coupons, written to the database and added to
 * the list. The CouponListListener, when set, receives the updated list both from this path and
 * from the adapter.
 */
package com.altavex.asranehshop.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altavex.asranehshop.AppConfig;
import com.altavex.asranehshop.Coupon;
import com.altavex.asranehshop.CouponListListener;
import com.altavex.asranehshop.Product;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.adapter.CouponAdapter;
import com.altavex.asranehshop.database.ShopDatabase;
import com.altavex.asranehshop.database.coupon.CouponDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored"})
public class GetCouponDialog extends Dialog implements View.OnClickListener {

    private String tag = "GetCouponDialog";
    private Context context;

    // Opened in onCreate; only the success path of sendCoupon reads or writes it.
    private SQLiteDatabase database;

    private ProgressDialog progressDialog;

    // Set by the caller through setListener and may be null, so every use checks for null first.
    private CouponListListener listener;

    private ArrayList<Product> cartItems = new ArrayList<>();
    private ArrayList<Coupon> appliedCoupons = new ArrayList<>();

    // Stores the caller's lists, replacing the empty defaults from the field initializers.
    GetCouponDialog(Context context, ArrayList<Product> cartItems,
                    ArrayList<Coupon> appliedCoupons) {
        super(context);
        this.context = context;
        this.cartItems = cartItems;
        this.appliedCoupons = appliedCoupons;
    }

    // The adapter reports its list through onCouponsChanged. The dialog adopts that list, so later
    // duplicate checks and validation see it, then passes it on to the outer listener.
    private void loadCouponList() {

        RecyclerView couponList = findViewById(R.id.applied_coupons_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        couponList.setLayoutManager(layoutManager);
        CouponAdapter couponAdapter = new CouponAdapter(context, appliedCoupons);

        couponAdapter.setListener(new CouponListListener() {
            @Override
            public void onCouponsChanged(ArrayList<Coupon> coupons) {
                appliedCoupons = coupons;
                if (listener != null) {
                    listener.onCouponsChanged(coupons);
                }
            }
        });

        couponList.setAdapter(couponAdapter);
    }

    // Compares the typed text with each coupon title exactly and case-sensitively, so "abc" does
    // not match "ABC" and a trailing space also prevents a match.
    private boolean isCouponApplied() {
        String couponTitle = ((EditText)findViewById(R.id.et_dialog_coupon)).getText().toString();
        for (int index = 0; index < appliedCoupons.size(); index++) {
            Coupon coupon = appliedCoupons.get(index);
            if (couponTitle.equals(coupon.title))
                return true;
        }
        return false;
    }

    private void sendCoupon() {
        showProgress();

        final String key = AppConfig.signature;
        final String password = AppConfig.clientSecret;
        String url = AppConfig.couponsUrl;

        final StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                            try {
                                // Unlike the comment endpoint, this reply is a single JSON object,
                                // not an array.
                                JSONObject result = new JSONObject(response);
                                boolean success = result.getBoolean("success");
                                String message = result.getString("message");

                                // An empty message shows no toast.
                                if (!message.equals("")) {
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                }

                                if (success) {
                                    closeDialog();
                                    // "details" holds the coupon data that Coupon.fromJson parses;
                                    // a missing key throws and ends in the catch branch.
                                    JSONObject couponObject = result.getJSONObject("details");
                                    Coupon coupon = Coupon.fromJson(couponObject);
                                    // The coupon is stored only when showValidation accepts it for
                                    // the current cart and applied coupons.
                                    if (coupon.showValidation(cartItems, appliedCoupons,
                                            context, true)) {
                                        // Individual-use coupons are never combined. If the new
                                        // coupon is individual-use, or the single applied one is,
                                        // all stored coupons are deleted and the list restarts.
                                        // For example, applied [A (individual)] plus new B leaves
                                        // only [B].
                                        if (coupon.individualUse ||
                                                (appliedCoupons.size() == 1 &&
                                                        appliedCoupons.get(0).individualUse)) {
                                            CouponDatabase.deleteAllCoupons(database);
                                            appliedCoupons = new ArrayList<>();
                                        }
                                        // The database and the in-memory list are updated together
                                        // so the stored coupons match what the listener receives.
                                        CouponDatabase.insertCoupon(database, coupon);
                                        appliedCoupons.add(coupon);
                                        if (listener != null) {
                                            listener.onCouponsChanged(appliedCoupons);
                                        }
                                    }
                                    closeDialog();
                                } else hideProgress();
                            } catch (JSONException e) {
                                hideProgress();
                                Toast.makeText(context,
                                        "خطا در خواندن اطلاعات از سرور",
                                        Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on a transport error or on the 10 second timeout; the code stays in the
                // field for another try.
                hideProgress();
                Toast.makeText(context, "ارتباط با سرور برقرار نشد.",
                        Toast.LENGTH_LONG).show();
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                // The code is read when Volley builds the body, just as in the duplicate check in
                // onClick.
                String code = ((EditText) findViewById(R.id.et_dialog_coupon))
                        .getText().toString();

                Map<String, String> params = new HashMap<>();
                params.put("key", key);
                params.put("password", password);
                params.put("coupon", code);

                return params;
            }
        };

        // Same policy as the comment request: a 10 second timeout, no retries and a backoff
        // multiplier of 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                1.0f));

        Volley.newRequestQueue(context).add(request);
    }

    private void closeDialog() {
        hideProgress();
        hideKeyboard();
        dismiss();
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            assert inputMethodManager != null;
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void initProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context, R.style.custom_progress_dialog);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            com.github.ybq.android.spinkit.style.Circle indeterminateDrawable = new com.github.ybq.android.spinkit.style.Circle();
            indeterminateDrawable.setColor(0xffee9933);
            progressDialog.setIndeterminateDrawable(indeterminateDrawable);
        }
    }

    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // Should be called before the user submits a code, or that change reaches no listener.
    void setListener(CouponListListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.b_coupon_send:
                // The duplicate check runs before any network call. showProgress is guarded, so
                // the second call inside sendCoupon does nothing.
                if (!isCouponApplied()) {
                    showProgress();
                    sendCoupon();
                } else {
                    Toast.makeText(context, "کوپن قبلاْ استفاده شده.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.b_coupon_cancel:
                closeDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_get_coupon);

        // Opens the shop database file in private mode each time the dialog is created.
        database = context.openOrCreateDatabase(ShopDatabase.databaseFileName,
                Context.MODE_PRIVATE, null);
        initProgressDialog();
        // Must run after setContentView, because it looks up the RecyclerView.
        loadCouponList();

        Button btnSendCoupon = findViewById(R.id.b_coupon_send);
        Button btnCancel = findViewById(R.id.b_coupon_cancel);

        btnSendCoupon.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }
}
