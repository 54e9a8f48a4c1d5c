/*
 * Shows either a web page or an HTML message passed in by the caller inside a WebView. A spinner
 * dialog covers each load, and a retry prompt takes the WebView's place when a load fails. The
 * shared errorShown flag links these parts: setErrorState sets it, and while it is set the WebView
 * stays hidden. Only retry, loadUrl and back navigation clear it, and the next onPageFinished then
 * brings the WebView back. Drawer items either start other activities or load pages in place
 * through loadUrl.
 */
package com.altavex.asranehshop.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavex.asranehshop.AppConfig;
import com.altavex.asranehshop.R;

public class WebviewActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    ProgressDialog progressDialog;
    WebView webView;
    TextView retryText;
    ImageView retryImage;
    DrawerLayout drawerLayout;

    /**
     * onCreate replaces this value with the url extra or with the empty string.
     */
    String url = "https://store.example/%D8%AA%D8%B3%D8%AA1/";
    String message;

    boolean errorShown = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        // Without a url extra, url becomes "", which lets loadContent show the message extra
        // instead.
        url = intent.hasExtra("url") ? AppConfig.toLocalUrl(intent.getStringExtra("url")) : "";
        message = intent.hasExtra("message") ? intent.getStringExtra("message") : "";

        retryImage = findViewById(R.id.iv_tryAgain_webview);
        retryText = findViewById(R.id.tv_tryAgain_webview);

        setRetryListeners();

        webView = findViewById(R.id.webView1);
        // JavaScript is turned on for every page loaded here, including pages reached by following
        // links.
        webView.getSettings().setJavaScriptEnabled(true);

        loadContent();

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // After an error, replace the failed page with a blank one. errorShown stays set,
                // so the retry prompt stays up over both.
                if (errorShown && !"about:blank".equals(url)) {
                    webView.loadUrl("about:blank");
                }
                setErrorState(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // errorShown stays set until the user taps retry, opens a page from the drawer or
                // goes back.
                setErrorState(true);
            }

            // Shows the spinner and loads the link in this same WebView. Returning true tells the
            // WebView that the app has handled the navigation.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String overideUrl) {
                showProgress();
                view.loadUrl(overideUrl);

                return true;
            }
        });

        initDrawer();
    }

    /**
     * Clears errorShown first so an earlier failure does not keep the retry prompt up after this
     * page loads. Without a network it goes straight to the error state and loads nothing.
     */
    private void loadUrl(String url) {
        errorShown = false;
        showProgress();
        if (!isNetworkAvailable(getApplicationContext())) {
            setErrorState(true);
        }
        else {
            webView.loadUrl(url);
        }
    }

    private void initDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar_webview);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout_webview);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view_webview);
        navigationView.setNavigationItemSelectedListener(this);
    }

    private void loadContent() {
        showProgress();
        // Shows the message only when it is non-empty and url is empty. If both are empty, the
        // else branch runs and loads the empty url.
        if (!message.equals("") && url.equals("")) {
            webView.loadData(message, "text/html; charset=utf-8", "UTF-8");
        }
        else {
            if (!isNetworkAvailable(getApplicationContext())) {
                setErrorState(true);
            }
            else {
                webView.loadUrl(url);
            }
        }
    }

    private void setRetryListeners() {
        retryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While errorShown is still set, this call only hides the spinner and the prompt
                // stays visible. After the flag is cleared, loadContent shows the spinner again,
                // and onPageFinished's setErrorState(false) then brings back the WebView and hides
                // the prompt.
                setErrorState(false);
                errorShown = false;
                loadContent();
            }
        });

        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setErrorState(false);
                errorShown = false;
                loadContent();
            }
        });
    }

    /**
     * Creates the dialog on the first call and reuses it afterwards. It can be cancelled, so Back
     * dismisses it.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.custom_progress_dialog);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);

            com.github.ybq.android.spinkit.style.Circle indeterminateDrawable = new com.github.ybq.android.spinkit.style.Circle();
            indeterminateDrawable.setColor(0xffee9933);
            progressDialog.setIndeterminateDrawable(indeterminateDrawable);
        }
        progressDialog.show();
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns true only when there is an active network, it reports itself available, and it is
     * connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        assert connectivityManager != null;
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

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
                intent = new Intent(getApplicationContext(), ViewOrdersActivity.class);
                startActivity(intent);

                break;
            // About and contact load in place and then fall through to closing the drawer. The
            // orders item, unlike in ViewOrdersActivity, leaves this activity open.
            case R.id.nav_about_us:
                loadUrl(AppConfig.getBaseUrl() + "abtu/");
                break;
            case R.id.nav_send:
                loadUrl(AppConfig.getBaseUrl() + "cntu/");
                break;
            case R.id.nav_exit:
                exit = true;
                break;
            default:
                break;
        }

        if (exit) {
            finishAffinity();
        }
        else if (gotoMainPage) {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        return true;
    }

    /**
     * Always hides the spinner. Passing true sets errorShown and shows the prompt in place of the
     * WebView. Passing false restores the WebView only when errorShown is clear, so an error stays
     * on screen across page loads.
     */
    protected void setErrorState(boolean errorState) {
        hideProgress();

        if (errorState) {
            errorShown = true;
            webView.setVisibility(View.GONE);
            retryText.setVisibility(View.VISIBLE);
            retryImage.setVisibility(View.VISIBLE);
        }
        else {
            if (!errorShown) {
                webView.setVisibility(View.VISIBLE);
                retryText.setVisibility(View.GONE);
                retryImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else if(webView.canGoBack()) {
            // Clears errorShown so that onPageFinished for the previous page shows the WebView
            // again.
            errorShown = false;
            showProgress();
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the spinner so no dialog is still showing when the activity's window goes
        // away.
        hideProgress();

        super.onDestroy();
    }
}
