/*
 * Shows one category's products in a vertical list, two products per row. onCreateView reads the
 * tab and category ids from the arguments built by newInstance, builds the request URL and calls
 * loadCategories. The Volley callback in loadCategories parses the JSON, folds the products into
 * paired Product rows and hands them to setupRecycler. setupRecycler also registers a cart
 * listener under the tab id, so the adapter refreshes when the cart changes. One lazily created
 * progress dialog is shared by showProgress and hideProgress, and it is dismissed on success, on a
 * parse failure and on a network error.
 */
package com.altavex.asranehshop;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altavex.asranehshop.adapter.CartAdapter;
import com.altavex.asranehshop.ui.ViewCartActivity;
import com.ogaclejapan.smarttablayout.utils.v4.Bundler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends android.support.v4.app.Fragment {

    // argument keys for the tab id and the category id
    private static String categoryIdKey = "category_id";
    private static String tabIdKey = "tab_id";
    View rootView;

    String tag = "PageFragment";

    String url;
    ArrayList<Product> products;

    int tabId, categoryId;
    CartAdapter adapter;
    ProgressDialog progressDialog;

    /**
     * Does nothing for an empty list, so a category with no products leaves the list unpopulated
     * and registers no cart listener. Otherwise it builds a new CartAdapter over the paired rows
     * and stores it in the field that the cart listener refreshes.
     */
    private void setupRecycler(View rootView, ArrayList<Product> products) {
        if (products.size() > 0) {
            RecyclerView recyclerView = rootView.findViewById(R.id.rv_ft_categories);
            recyclerView.setHasFixedSize(true);
            adapter = new CartAdapter(getActivity(), products);
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);

            // Registered under this fragment's tabId. Both callbacks only refresh the adapter, so
            // the rows reflect the cart's current contents.
            ViewCartActivity.setBottomListener(new CartItemListener() {

                @Override
                public void onItemRemoved(Product product) {
                    adapter.refresh();
                }

                @Override
                public void onItemAdded(Product product) {
                    adapter.refresh();
                }
            }, this.tabId);

        }
    }

    /**
     * The dialog is built once, on the first call, from rootView's context, so rootView must
     * already be inflated. Later calls show the same instance again.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(rootView.getContext(), R.style.custom_progress_dialog);
            progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            com.github.ybq.android.spinkit.style.Circle indeterminateDrawable = new com.github.ybq.android.spinkit.style.Circle();
            indeterminateDrawable.setColor(0xffee9933);
            progressDialog.setIndeterminateDrawable(indeterminateDrawable);
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Returns only the argument Bundle, not a fragment. The caller must attach it as the
     * fragment's arguments before onCreateView runs, because that method reads both ids from
     * getArguments.
     */
    public static Bundle newInstance(int tabId, int categoryId) {
        return new Bundler()
                .putInt(tabIdKey, tabId)
                .putInt(categoryIdKey, categoryId)
                .get();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tab_categories, container, false);

        products = new ArrayList<>();
        tabId = getArguments().getInt(tabIdKey);
        categoryId = getArguments().getInt(categoryIdKey);

        // The category id is appended as an extra parameter, because categoryUrl already carries
        // its own query string.
        url = AppConfig.categoryUrl + "&id=" + categoryId;

        showProgress();
        loadCategories();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    public void loadCategories() {
        showProgress();
        // A fresh list is created on each load, so rows from an earlier load are not carried into
        // the new adapter.
        products = new ArrayList<>();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Only the first element of the top-level array is read; its
                            // category_contents array holds one object per product.
                            JSONArray jsonMainNode = new JSONArray(response);
                            JSONObject jsonObject = jsonMainNode.getJSONObject(0);
                            JSONArray jsonObjects = jsonObject.getJSONArray("category_contents");
                            Product product = new Product();
                            ArrayList<Product> arr = new ArrayList<>();
                            for (int j = 0; j < jsonObjects.length(); j++) {
                                JSONObject me = jsonObjects.getJSONObject(j);
                                product = new Product();
                                product.productId = me.getInt("id");
                                product.title = me.getString("title");
                                product.imageUrl = AppConfig.toLocalUrl(me.getString("image"));
                                product.regularPrice = me.getInt("regular_price");
                                product.price = me.getInt("price");
                                product.inStock = me.getString("_stock_status").equals("instock");
                                // Inserting at index 0 reverses the server order, so the last
                                // product in the response becomes the first row's first item.
                                arr.add(0, product);
                            }

                            // pair the products two per row
                            for (int j = 0; j < jsonObjects.length(); j++) {
                                if (j % 2 == 0) {
                                    product = new Product();
                                    product.productId = arr.get(j).productId;
                                    product.title = arr.get(j).title;
                                    product.imageUrl = arr.get(j).imageUrl;
                                    product.regularPrice = arr.get(j).regularPrice;
                                    product.price = arr.get(j).price;
                                    product.inStock = arr.get(j).inStock;
                                } else {
                                    product.secondProductId = arr.get(j).productId;
                                    product.secondTitle = arr.get(j).title;
                                    product.secondImageUrl = arr.get(j).imageUrl;
                                    product.secondRegularPrice = arr.get(j).regularPrice;
                                    product.secondPrice = arr.get(j).price;
                                    product.secondInStock = arr.get(j).inStock;
                                    products.add(product);
                                }
                            }

                            // With an odd count, the final row was started but never added inside
                            // the loop, so it is added here with only its first slot filled. An
                            // even count, including zero, adds nothing here.
                            if (jsonObjects.length() % 2 != 0) {
                                products.add(product);
                            }

                            setupRecycler(rootView, products);

                        } catch (JSONException e) {
                            // A malformed response is only logged: no adapter is set up, and the
                            // progress dialog is still dismissed below.
                            e.printStackTrace();
                        }

                        hideProgress();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                        hideProgress();
                    }
                });

        // A new request queue is created on every call, and the request runs asynchronously, so
        // onCreateView returns before the response arrives.
        Volley.newRequestQueue(getActivity()).add(stringRequest);
    }
}
