/*
 * Runs the shop's home screen. On start it reads the installed version code, shows release notes
 * after an upgrade, and calls loadHomeData. The first pass of loadHomeData asks the update
 * endpoint for the newest version. It then either offers an update (a store page, or an in-app APK
 * download checked against the installed signature), or sets updateChecked and calls loadHomeData
 * again to fetch the slideshow and section data. A successful home load then fetches categories,
 * checks cart items and coupons against the server and the local SQLite database, and preloads the
 * info banner. showError is the shared failure path: it shows retry views that run loadHomeData
 * again, and static lists hold the parsed products, sections and categories.
 */
package com.altavex.asranehshop.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altavex.asranehshop.AppConfig;
import com.altavex.asranehshop.Coupon;
import com.altavex.asranehshop.ImageSwitcherPicasso;
import com.altavex.asranehshop.ItemData;
import com.altavex.asranehshop.Product;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.adapter.HomeSection;
import com.altavex.asranehshop.adapter.SectionAdapter;
import com.altavex.asranehshop.database.ShopDatabase;
import com.altavex.asranehshop.database.coupon.CouponDatabase;
import com.altavex.asranehshop.notification.MyFirebaseInstanceIDService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ViewSwitcher.ViewFactory {

    static final String TAG = "MainActivity";
    String homeUrl = AppConfig.mainPageUrl;
    /**
     * Slideshow entries parsed from the home response; static, so every instance shares it, and
     * findBasicViews replaces it with a new list on each create.
     */
    static ArrayList<Product> products;
    /**
     * Home sections in reverse response order, because each one is inserted at index 0;
     * SectionAdapter renders this same list.
     */
    static ArrayList<HomeSection> sections;
    TextView refreshText;
    NestedScrollView contentScroll;
    ProgressBar progressBar;
    /**
     * Banner image and link from the info response, passed to the info screen when the info icon
     * is tapped; imageUrl stays null until that response arrives.
     */
    String imageUrl;
    String hyperlink = "";

    ImageView refreshIcon;

    ImageSwitcherPicasso slideshow;
    /**
     * Index of the slide on screen; -1 means none yet, and the slideshow runnable advances it
     * before showing its first image.
     */
    int slideIndex = -1;

    DrawerLayout drawerLayout;

    /**
     * Filled asynchronously by loadCategories; it is a fresh empty list from the moment a load
     * starts until the response arrives.
     */
    public static ArrayList<ItemData> categories;

    /**
     * Set in onStart and cleared in onStop, so it is true only while this activity is visible.
     */
    public static boolean inForeground;

    /**
     * Installed versionCode, set in onCreate; 0 means it could not be read, which checkForUpdate
     * reports as an invalid app.
     */
    int installedVersion = 0;
    /**
     * Gate for loadHomeData: while false it runs the update check instead of fetching home data.
     */
    boolean updateChecked = false;
    /**
     * True from the start of loadHomeData until the home response is handled or showError runs;
     * onBackPressed reads it.
     */
    boolean loading = false;
    /**
     * Blocks a second tap on the info icon from opening another info screen within three seconds.
     */
    private boolean clickLocked = false;
    /**
     * Size in bytes reported by the update response, 0 when absent; it is used only as the
     * progress denominator.
     */
    private int apkSize = 0;
    private String apkUrl = "";
    /**
     * The APK is written to the public Downloads folder, which is why storage permission is
     * requested before the download.
     */
    private String downloadDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).toString();
    private String apkFileName = "app_update.apk";
    /**
     * Allows one fallback request to the secure update URL after the first update check fails; it
     * is never reset, so later failures go straight to the error screen.
     */
    private boolean retried = false;
    /**
     * Set by installApk before it starts the installer; showResult uses it to tell a failed open
     * of a saved file from a failed download.
     */
    boolean installStarted = false;
    /**
     * Allows one fallback banner request to AppConfig.infoUrl.
     */
    boolean imageRetried = false;

    /**
     * Downloads the APK from apkUrl on a background thread behind a blocking progress dialog. It
     * is a raw AsyncTask, so doInBackground and onProgressUpdate receive Object arrays, which are
     * cast back to the String[] and Integer[] actually passed by execute and publishProgress.
     */
    @SuppressLint("StaticFieldLeak")
    class ApkDownloadTask extends AsyncTask {
        /**
         * Created in onPreExecute, so it exists before any progress or result callback touches it.
         */
        private ProgressDialog progressDialog;

        /**
         * Streams the response body to the download file in 1 KB chunks, publishes whole-percent
         * progress, verifies the signature against the installed app, then starts the installer.
         * Any exception, including an HTTP error thrown by getInputStream, ends in false.
         */
        protected Boolean downloadApk(String... strings) {
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();

                // create a new file, to save the downloaded file
                File dirFile = new File(downloadDir);
                // The result is ignored; if the folder cannot be created, the FileOutputStream
                // below throws and the method returns false.
                dirFile.mkdirs();
                File file = new File(dirFile, apkFileName);
                // Removes a previous download so the file holds only this response.
                if (file.exists()) {
                    file.delete();
                }

                InputStream is = c.getInputStream();
                FileOutputStream fos = new FileOutputStream(file);

                // Falls back to a fixed size when the server gave none, so the progress division
                // below never divides by zero.
                int totalSize = apkSize > 0 ? apkSize : 5000692; //get file size
                byte[] buffer = new byte[1024];
                int len1 = 0;
                int downloaded = 0;
                try {
                    while ((len1 = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                        downloaded += len1;
                        // Integer percent, e.g. 2,500,000 bytes read of an apkSize of 5,000,000
                        // gives 2,500,000*100/5,000,000 = 50. The Integer[] is passed as the
                        // varargs array itself, which is why onProgressUpdate can cast it back.
                        publishProgress(new Integer[]{downloaded * 100 / totalSize});
                    }
                } finally {
                    fos.close();
                    is.close();
                }

                // A file whose package name or signer set differs from the installed app is
                // deleted and never offered for install.
                if (!matchesInstalledSignature(file)) {
                    file.delete();
                    return false;
                }

                // set up intent to initiate install screen
                installApk(downloadDir);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Runs on the UI thread with the download outcome. On success nothing more is done here,
         * because the update dialog already put the retry screen up before the download began.
         */
        protected void showResult(Boolean b) {
            super.onPostExecute(b);
            if (progressDialog.isShowing() && progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!b) {
                // A false result after installStarted means the file was written and verified but
                // opening it failed, for example when FileProvider rejects the path; the dialog
                // then closes the activity.
                if (installStarted) {
                    final AlertDialog.Builder alertDialogBuilder =
                            new AlertDialog.Builder(MainActivity.this);
                    alertDialogBuilder
                            .setMessage(toHtml("متاسفانه در باز کردن فایل مشکلی به وجود آمد.<br/>فایل در پوشه download ذخیره شده است." +
                                    " می توانید به صورت دستی آن را نصب نمایید."))
                            .setCancelable(false)
                            .setPositiveButton("باشد", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    finish();
                                }
                            });

                    // create alert dialog
                    alertDialogBuilder.create().show();
                    return;
                }
                // Plain download or verification failures return to the retry screen and add a
                // short toast.
                showError("File doesn't download", "تلاش دوباره");

                Toast.makeText(getApplicationContext(),
                        "آپدیت انجام نشد! بعداً تلاش کنید.", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Switches the dialog from indeterminate to a 0 to 100 bar on the first update; from 100
         * on it shows a finishing message instead of a percent.
         */
        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(values[0]);
            String txtProgress = (values[0] > 99) ? "در حال اتمام... " :
                    "در حال دانلود... " + values[0] + "%";
            progressDialog.setMessage(txtProgress);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute(new String[0]) hands its String[] over as the varargs array, so this cast
            // holds.
            return downloadApk((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Boolean) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by back or outside taps, so it stays until
            // showResult.
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("در حال دانلود...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }
    }

    /**
     * Returns ids of stored coupons to drop after the server reply. First it collects stored
     * coupons missing from newCoupons, at most oldCoupons.size() - newCoupons.size() of them, so
     * nothing is collected there when the server returns as many or more. Then each new coupon is
     * validated against the cart products and stored coupons. Invalid ones are added, and the
     * first valid individual-use coupon adds every other stored coupon not yet listed and ends the
     * scan.
     */
    private ArrayList<Long> diffCouponIds(
            ArrayList<Product> products,
            ArrayList<Coupon> oldCoupons,
            ArrayList<Coupon> newCoupons) {
        int diffCount = oldCoupons.size() - newCoupons.size();
        ArrayList<Long> diffIds = new ArrayList<>();
        // Example: old {1,2,3} and new {1,3} give diffCount 1, so only 2 is collected here.
        for (int i = 0; i < oldCoupons.size() && diffIds.size() < diffCount; i++) {
            boolean exists = false;
            for (int j = 0; j < newCoupons.size() && !exists; j++) {
                if (oldCoupons.get(i).couponId == newCoupons.get(j).couponId) {
                    exists = true;
                }
            }
            if (!exists) {
                diffIds.add(oldCoupons.get(i).couponId);
            }
        }
        for (int i = 0; i < newCoupons.size(); i++) {
            Coupon newCoupon = newCoupons.get(i);
            boolean validate =
                    newCoupon.validate(products, oldCoupons, false).valid;
            if (!validate) {
                diffIds.add(newCoupon.couponId);
            } else {
                // Continuing the example, if coupon 3 is valid and individual-use, old 1 is added,
                // 2 is already listed and 3 is the coupon itself, giving [2, 1].
                if (newCoupon.individualUse) {
                    for (int j = 0; j < oldCoupons.size(); j++) {
                        Coupon oldCoupon = oldCoupons.get(j);
                        boolean exists = false;
                        // Checks the list so far, so an id collected earlier is not added twice.
                        for (int k = 0; k < diffIds.size() && !exists; k++) {
                            if (diffIds.get(k) == oldCoupon.couponId) {
                                exists = true;
                            }
                        }
                        if (!exists && oldCoupon.couponId != newCoupon.couponId) {
                            diffIds.add(oldCoupon.couponId);
                        }
                    }
                    i = newCoupons.size(); // stop after the first individual-use coupon
                }
            }
        }
        return diffIds;
    }

    /**
     * Builds Product objects from a JSON array of product objects. Each entry needs title, id,
     * image, price, regular_price and _stock_status, or the JSONException reaches the caller.
     * Entries whose id is the string null, zero or negative are left out, so the result can be
     * shorter than the input.
     */
    private ArrayList<Product> parseProducts(JSONArray productsJson)
            throws JSONException {
        ArrayList<Product> productItems = new ArrayList<>();
        for (int k = 0; k < productsJson.length(); k++) {
            JSONObject jObj = productsJson.getJSONObject(k);
            Product productItem = new Product();
            productItem.title = jObj.getString("title");
            // The id field can arrive as the string null; it is mapped to 0, which the check below
            // drops.
            if (jObj.getString("id").equals("null")) {
                productItem.productId = 0;
            } else {
                productItem.productId = jObj.getInt("id");
            }
            productItem.imageUrl = AppConfig.toLocalUrl(jObj.getString("image"));
            productItem.price = jObj.getInt("price");
            productItem.regularPrice =
                    jObj.getInt("regular_price");
            // Only the exact value instock counts as available.
            productItem.inStock =
                    jObj.getString("_stock_status").equals("instock");
            if (productItem.productId > 0) {
                productItems.add(productItem);
            }
        }
        return productItems;
    }

    /**
     * Shared failure path: the first argument only goes to the log, and the second is shown to the
     * user. It clears loading and hides the content. The retry views it shows call loadHomeData,
     * so whether a retry checks for updates again depends on updateChecked at that moment.
     */
    private void showError(String errorCode, String message) {
        Log.e(TAG, "Try Again: " + errorCode);
        hideLoading();
        loading = false;
        contentScroll.setVisibility(View.GONE);
        refreshIcon.setVisibility(View.VISIBLE);
        refreshText.setVisibility(View.VISIBLE);

        refreshText.setText(message);
    }

    /**
     * An essential version above the installed one makes this return true; the other branch reads
     * the declined version and time written by saveDismissUpdate.
     */
    private boolean shouldPromptUpdate(int webVersion, int essential) {
        if (essential > 0 && installedVersion < essential) {
            return true;
        } else {
            SharedPreferences mPrefs =
                    PreferenceManager.getDefaultSharedPreferences(this);
            int oldVersion = mPrefs.getInt("new_version", 0);
            long lastTime = mPrefs.getLong("dismiss_update_date", 0);
            long diff = System.currentTimeMillis() - lastTime;
            return true;
        }
    }

    /**
     * Returns ids of cart items missing from the refreshed list. The array length is the size
     * difference, e.g. 4 cart items and 3 returned give one slot, and scanning stops once every
     * slot is filled. refreshCart calls it only when fewer items came back, so the length is
     * positive.
     */
    private long[] diffProductIds(ArrayList<Product> cartItems, ArrayList<Product> newCartItems) {
        int count = cartItems.size() - newCartItems.size();
        long[] diffIds = new long[count];
        int cnt = 0;
        for (int i = 0; i < cartItems.size() && cnt < count; i++) {
            boolean exists = false;
            for (int j = 0; j < newCartItems.size() && !exists; j++) {
                if (cartItems.get(i).productId == newCartItems.get(j).productId) {
                    exists = true;
                }
            }
            if (!exists) {
                diffIds[cnt] = cartItems.get(i).productId;
                cnt++;
            }
        }
        return diffIds;
    }

    /**
     * Fetches the version JSON with a 7.5 s timeout and no automatic retries. An installed version
     * equal to or above the server's sets updateChecked and re-enters loadHomeData; a lower one
     * may show the update dialog. The parse helpers return 0 on bad JSON, so a missing version
     * number ranks below any installed version and lets home data load.
     */
    private void checkForUpdate(String updateUrl) {
        StringRequest request = new StringRequest(Request.Method.GET,
                updateUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    int newVersion = parseVersion(response);
                    int essential = parseEssentialVersion(response);
                    // installedVersion is 0 only when getInstalledVersionCode failed; the error
                    // screen then offers a retry that repeats this check.
                    if (installedVersion != 0) {
                        if (installedVersion == newVersion) {
                            // updateChecked must be set before loadHomeData, or it would call
                            // checkForUpdate again and loop.
                            updateChecked = true;
                            loadHomeData();
                        } else if (installedVersion > newVersion) {
                            updateChecked = true;
                            loadHomeData();
                        } else if (installedVersion < newVersion) {
                            if (shouldPromptUpdate(newVersion, essential)) {
                                // Read only when a prompt is shown; downloadApk and its progress
                                // display use them later.
                                apkUrl = parseDownloadUrl(response);
                                apkSize = parseFileSize(response);
                                String alertMessage =
                                        "نسخه جدیدتری از برنامه در دسترس است. آیا بروزرسانی انجام شود؟";

                                AlertDialog.Builder alertBuilder =
                                        new AlertDialog.Builder(MainActivity.this);
                                // Example: installed 14 with essential 16 swaps in the must-update
                                // message and, below, a negative button that closes the activity.
                                if (essential > 0 && installedVersion < essential) {
                                    alertMessage = "این نسخه از برنامه دیگر پشتیبانی نمی شود. جهت استفاده لازم است به آخرین نسخه بروزرسانی کنید.";
                                }
                                alertBuilder
                                        .setMessage(toHtml(alertMessage))
                                        .setCancelable(false);
                                alertBuilder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The retry screen is shown before leaving for the store
                                        // or the download. updateChecked is still false here, so
                                        // tapping retry checks for an update again.
                                        showError("Start update", "تلاش دوباره");
                                        dialog.cancel();
                                        // When the store app with this package name is installed,
                                        // its details page for this app opens; otherwise the APK
                                        // is downloaded directly.
                                        if (isPackageInstalled("com.farsitel.bazaar")) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("bazaar://details?id=" + getApplicationContext().getPackageName()));
                                            intent.setPackage("com.farsitel.bazaar");
                                            startActivity(intent);
                                        } else {
                                            downloadUpdate();
                                        }
                                    }
                                });
                                if (essential > 0 && installedVersion < essential) {
                                    alertBuilder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    });
                                } else {
                                    alertBuilder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Declining stores the offered version and the time.
                                            // updateChecked is set so that tapping retry loads home
                                            // data without asking again.
                                            saveDismissUpdate(newVersion);
                                            updateChecked = true;
                                            showError("User wont update", "تلاش دوباره");

                                            dialog.cancel();
                                        }
                                    });
                                }
                                AlertDialog alertDialog = alertBuilder.create();
                                alertDialog.show();
                            } else {
                                updateChecked = true;
                                loadHomeData();
                            }
                        } else { //unknown error !
                            com.crashlytics.android.Crashlytics.log("Unknown Version Error: current version: " +
                                    installedVersion + ", new version: " + newVersion);
                            showError("Reading app version: Unknown error occurred", "مشکلی رخ داده.\n" +
                                    "دوباره تلاش کنید.");
                        }
                    } else { //version can not be zero
                        showError("Reading app version: version can not be zero", "برنامه نامعتبر است");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showError("Reading version Error: " + e.getMessage(), "خطا در خواندن داده های دریافت شده.\n" +
                            "دوباره تلاش کنید.");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The first failure retries once against the secure update URL with the same
                // handlers, so a success there continues normally.
                if (!retried) {
                    retried = true;
                    checkForUpdate(AppConfig.secureUpdateUrl);
                } else {
                    showError("Check for update not response", "عدم اتصال به اینترنت");
                }
            }
        });
        // 7500 ms timeout, zero retries and the default backoff multiplier, so each URL is tried
        // once.
        request.setRetryPolicy(new DefaultRetryPolicy(
                7500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Volley.newRequestQueue(this).add(request);
    }

    /**
     * Reads the signer list of the downloaded archive and of the running app. It returns true only
     * when the archive names this app's package and both sets of signatures are equal. Sets ignore
     * order, so [A,B] matches [B,A], and an archive the PackageManager cannot parse gives null and
     * fails the check.
     */
    private boolean matchesInstalledSignature(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(),
                    PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null
                    || installed.signatures == null
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getApplicationContext().getPackageManager().
                    getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every version field comes from the first object of a JSON array. A missing essential_version
     * makes getInt throw and gives 0, which shouldPromptUpdate and the dialog treat as no
     * essential version.
     */
    private int parseEssentialVersion(String responseString) {
        try {
            JSONArray array = new JSONArray(responseString);
            JSONObject obj = array.getJSONObject(0);
            return obj.getInt("essential_version");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * optInt returns 0 for a missing or non-numeric file_size, which makes downloadApk use its
     * fallback size.
     */
    private int parseFileSize(String responseString) {
        try {
            JSONArray array = new JSONArray(responseString);
            JSONObject obj = array.getJSONObject(0);
            return obj.optInt("file_size", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Fetches the info JSON and keeps its image URL and link for the info screen. It loads the
     * image with Picasso into a hidden ImageView that is never attached to the layout. On failure
     * it retries once with AppConfig.infoUrl; imageRetried is never cleared, so that fallback
     * happens once per instance.
     */
    private void loadBannerImage(String url) {
        // Making a request to url and getting response
        StringRequest request = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                imageUrl = parseImageUrl(response);
                hyperlink = parseHyperlink(response);
                preloadImage(imageUrl);
            }

            // Only the last path segment is percent-encoded, e.g. img/new banner.jpg becomes img/
            // plus new%20banner.jpg. A null URL or one without a slash loads nothing.
            private void preloadImage(String url) {
                String encoded = "";
                String baseUrl = "";
                if (url != null && url.contains("/")) {
                    encoded = Uri.encode(url.substring(url.lastIndexOf("/") + 1));
                    baseUrl = url.substring(0, url.lastIndexOf("/") + 1);
                }

                if (!encoded.isEmpty()) {
                    ImageView imageView = new ImageView(MainActivity.this);
                    imageView.setVisibility(View.GONE);
                    Picasso.with(imageView.getContext())
                            .load(baseUrl + encoded)
                            .noFade()
                            .into(imageView);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (!imageRetried) {
                    imageRetried = true;
                    loadBannerImage(AppConfig.infoUrl);
                }
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(
                7500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Volley.newRequestQueue(this).add(request);
    }

    /**
     * Returns an empty string when download is missing; downloadApk then fails on the malformed
     * URL and reports a failed download.
     */
    protected String parseDownloadUrl(String responseString) {
        try {
            JSONArray array = new JSONArray(responseString);
            JSONObject obj = array.getJSONObject(0);
            return obj.getString("download");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * An empty string on bad JSON makes preloadImage load nothing.
     */
    protected String parseImageUrl(String responseString) {
        try {
            JSONArray array = new JSONArray(responseString);
            JSONObject obj = array.getJSONObject(0);
            return obj.getString("image");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * An empty string on bad JSON is passed on as the hyperlink extra of the info screen.
     */
    protected String parseHyperlink(String responseString) {
        try {
            JSONArray array = new JSONArray(responseString);
            JSONObject obj = array.getJSONObject(0);
            return obj.getString("link");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Starts the system installer for the downloaded APK. From Android N on, it passes a content
     * URI from the app's FileProvider authority with read access granted. Earlier versions use a
     * plain file URI with the package-archive MIME type in a new task. installStarted is set
     * first, so a later false result is reported as a failed open.
     */
    void installApk(String dir) {
        installStarted = true;
        File downloadFile = new File(dir, apkFileName);
        try {
            Intent install;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(MainActivity.this,
                        "com.altavex.asranehshop.fileProvider", downloadFile);
                install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                install.setData(apkUri);
                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Uri apkUri = Uri.fromFile(downloadFile);
                install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(install); // install the update
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 on bad JSON; checkForUpdate then treats the server version as older than the
     * installed one.
     */
    protected int parseVersion(String responseString) {
        try {
            JSONArray array = new JSONArray(responseString);
            JSONObject obj = array.getJSONObject(0);
            return obj.getInt("version");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Stores when and which version the user declined; shouldPromptUpdate reads both keys.
     */
    public void saveDismissUpdate(int newVersion) {
        long now = System.currentTimeMillis();
        SharedPreferences mPrefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putLong("dismiss_update_date", now);
        edit.putInt("new_version", newVersion);
        edit.apply();
    }

    /**
     * Returns the manifest versionCode, or 0 if the lookup fails, which checkForUpdate rejects.
     */
    public int getInstalledVersionCode() {
        try {
            return getApplicationContext().getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns 0 on first run, which keeps showChangelog from showing a dialog.
     */
    public int getLastInstalledVersion() {
        SharedPreferences mPrefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        return mPrefs.getInt("last_installed_version", 0);
    }

    /**
     * Shows release notes only after an upgrade, when a previous version is stored and the
     * installed one is higher. Lines are added per threshold, so coming from version 16 adds the
     * lines for below 17 and below 18 but not the one for below 15. The version is saved every
     * time, so the dialog appears once per upgrade; installedVersion must be set before this runs.
     */
    private void showChangelog() {
        String changelog;
        int lastVersion = getLastInstalledVersion();
        if (lastVersion > 0 && installedVersion > lastVersion) {

            changelog = "امکانات نسخه جدید: <br/>  <br/>  *  رفع باگهای گزارش شده";
            if (lastVersion < 15) {
                changelog += "  <br/>  *  امکان درج نظر برای محصولات" +
                        "  <br/>  *  تغیرات ظاهری در برخی بخش ها";
            }
            if (lastVersion < 17) {
                changelog += " <br/>  *  بهبود عملکرد نوتیفیکیشن";
            }
            if (lastVersion < 18) {
                changelog += "  <br/>  *  اضافه شدن کوپن های تخفیف "
                        + " <br/>  *  بروزرسانی از طریق بازار";
            }
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setMessage(toHtml(changelog))
                    .setCancelable(false)
                    .setPositiveButton("باشه", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
        saveInstalledVersion();
    }

    /**
     * Writes a per-version flag and the last installed version that getLastInstalledVersion reads.
     */
    private void saveInstalledVersion() {
        SharedPreferences mPrefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean("installed_version_" + installedVersion, true);
        edit.putInt("last_installed_version", installedVersion);
        edit.apply();
    }

    /**
     * Find and set top level views to variables
     */
    private void findBasicViews() {
        contentScroll = findViewById(R.id.main_content);
        refreshIcon = findViewById(R.id.main_iv_refresh);
        refreshText =
                findViewById(R.id.main_tv_refresh);

        // The static lists are replaced on every create, so this instance's adapter and slideshow
        // start from fresh lists.
        products = new ArrayList<>();
        sections = new ArrayList<>();
    }

    private void initProgressBar() {
        progressBar = findViewById(R.id.pb_main);
        com.github.ybq.android.spinkit.style.Circle indeterminateDrawable = new com.github.ybq.android.spinkit.style.Circle();
        // ARGB colour with full alpha for the spinning circle.
        indeterminateDrawable.setColor(0xffee9933);
        progressBar.setIndeterminateDrawable(indeterminateDrawable);
    }

    /**
     * Shows the spinner and hides the content and retry views; hideLoading leaves the content
     * hidden for the caller to show.
     */
    private void showLoading() {
        findViewById(R.id.rl_main_progressbar).setVisibility(View.VISIBLE);
        contentScroll.setVisibility(View.GONE);
        refreshIcon.setVisibility(View.GONE);
        refreshText.setVisibility(View.GONE);
    }

    private void hideLoading() {
        findViewById(R.id.rl_main_progressbar).setVisibility(View.GONE);
    }

    /**
     * Sets a new adapter over the static sections list each time home data loads. Reverse layout
     * puts item 0 at the bottom. Sections are inserted at index 0, so a response with A, B, C is
     * stored as C, B, A and shown with A on top.
     */
    private void setupItemsList() {
        RecyclerView verticalRecyclerView = findViewById(R.id.main_rv_vertical_items);
        verticalRecyclerView.setHasFixedSize(true);
        // The list sits inside the NestedScrollView, which does the scrolling.
        verticalRecyclerView.setNestedScrollingEnabled(false);
        SectionAdapter verticalAdapter = new SectionAdapter(this, sections);
        verticalRecyclerView.setAdapter(verticalAdapter);
        verticalRecyclerView.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));
    }

    /**
     * Sizes the switcher to the screen width, with a height of 66% of that width, e.g. 1080 px
     * wide gives (int) 712.8 = 712 px. A runnable first fires after 900 ms and then every 5 s,
     * advancing slideIndex with wraparound and hiding the frame when there are no products.
     */
    private void setupSlideshow() {
        slideshow = findViewById(R.id.main_imageSwitcher);

        if (products.size() > 0) {
            slideshow.setVisibility(View.VISIBLE);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = (int) (width * 0.66);

        slideshow.setLayoutParams(
                new LinearLayout.LayoutParams(width, height));
        slideshow.removeAllViews();
        slideshow.setFactory(this);
        slideshow.setOutAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.slide_out_right));
        slideshow.setInAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.slide_in_left));

        slideshow.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Wraps to 0 at the end of the list and also when the list has shrunk below the
                // current index, e.g. index 2 with one product goes to 0.
                if (slideIndex < products.size() - 1) {
                    slideIndex++;
                } else {
                    slideIndex = 0;
                }
                if (products.size() > 0) {
                    slideshow.setImageUrl(
                            products.get(slideIndex).imageUrl);
                } else {
                    findViewById(R.id.main_fl_switcher).setVisibility(View.GONE);
                }
                slideshow.postDelayed(this, 5000);
            }
        }, 900);

        slideshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // no slide is shown yet
                if (slideIndex < 0 || slideIndex >= products.size()) {
                    return;
                }
                // Opens the product page with the slide's fields. Slides are parsed with only an
                // id and an image, so title and prices keep the Product defaults.
                Product selectedItem = products.get(slideIndex);
                Intent intent =
                        new Intent(getApplicationContext(), ViewProductActivity.class);
                intent.putExtra("is_product", false);
                intent.putExtra("id", selectedItem.productId);
                intent.putExtra("title", selectedItem.title);
                intent.putExtra("image", selectedItem.imageUrl);
                intent.putExtra("price", selectedItem.price);
                intent.putExtra("regular_price", selectedItem.regularPrice);
                startActivity(intent);
            }
        });
    }

    /**
     * Both retry views do the same thing: hide themselves and rerun loadHomeData, which starts
     * with the update check while updateChecked is false.
     */
    private void setupRetryListeners() {
        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshIcon.setVisibility(View.GONE);
                refreshText.setVisibility(View.GONE);
                loadHomeData();
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshIcon.setVisibility(View.GONE);
                refreshText.setVisibility(View.GONE);

                loadHomeData();
            }
        });
    }

    /**
     * The toggle ties the toolbar's drawer icon to the drawer's open and closed state; syncState
     * makes the icon match the current state.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set listener for navigation item
        ActionBarDrawerToggle drawerToggle =
                new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                        R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Home starts a new MainActivity and finishes this one. Exit calls finishAffinity and returns
     * without closing the drawer. The other items open their screen, the two web pages with paths
     * under the base URL, and then close the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        boolean close = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_home: {
                intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.nav_checkout: {
                intent = new Intent(getApplicationContext(), CheckOutActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.nav_orders: {
                intent = new Intent(getApplicationContext(), ViewOrdersActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.nav_cart: {
                intent = new Intent(getApplicationContext(), ViewCartActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.nav_about_us: {
                intent = new Intent(getApplicationContext(), WebviewActivity.class);
                intent.putExtra("url", AppConfig.getBaseUrl() + "abtu/");
                startActivity(intent);
                break;
            }
            case R.id.nav_send: {
                intent = new Intent(getApplicationContext(), WebviewActivity.class);
                intent.putExtra("url", AppConfig.getBaseUrl() + "cntu/");
                startActivity(intent);
                break;
            }
            case R.id.nav_exit: {
                close = true;
                break;
            }
        }

        if (close) {
            finishAffinity();
            return true;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Checks stored cart items and coupons against the server. An empty cart closes the database
     * and returns at once. Otherwise the database stays open, because both response listeners
     * write to it. Product ids are appended as repeated ids[] parameters, e.g. ids 5 and 9 add
     * &ids[]=5&ids[]=9 to postUrl.
     */
    private boolean refreshCart() {
        final SQLiteDatabase db =
                openOrCreateDatabase(ShopDatabase.databaseFileName, MODE_PRIVATE, null);

        final ArrayList<Product> cartItems = ShopDatabase.getAllCartItems(db);
        final ArrayList<Coupon> coupons = CouponDatabase.getAllCoupons(db);
        if (cartItems == null || cartItems.size() <= 0) {
            db.close();
            return true;
        }
        // Making a request to url and getting response
        String url = AppConfig.postUrl;
        for (int i = 0; i < cartItems.size(); i++) {
            url += "&ids[]=" + cartItems.get(i).productId;
        }
        final Response.Listener<String> cartItemsListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);

                    JSONObject jObj = jsonArray.getJSONObject(0);
                    JSONArray productsJson = jObj.getJSONArray("post");
                    ArrayList<Product> newCartItems = parseProducts(productsJson);
                    // A shorter reply means some cart products no longer exist on the server; they
                    // are removed from both the table and cartItems.
                    if (newCartItems.size() < cartItems.size()) { //some products are deleted
                        long[] diffIds = diffProductIds(cartItems, newCartItems);
                        for (long id : diffIds) {
                            ShopDatabase.deleteCartItem(db, id);
                            // The index advances only when nothing is removed, so adjacent matches
                            // are not skipped.
                            for (int i = 0; i < cartItems.size(); ) {
                                if (cartItems.get(i).productId == id) {
                                    cartItems.remove(i);
                                } else {
                                    i++;
                                }
                            }
                        }
                    }
                    ShopDatabase.updateCartItems(db, cartItems);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.Listener<String> couponsListener = new Response.Listener<String>() {

            // Expects an object with success, message and details; details is parsed into coupons
            // and compared with the stored coupons and the cart items.
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean success = jsonResponse.getBoolean("success");
                    String message = jsonResponse.getString("message");
                    if (!message.equals("")) {
                        Log.e(TAG, "coupons listener: " + message);
                    }
                    if (success) {
                        JSONArray details = jsonResponse.getJSONArray("details");
                        ArrayList<Coupon> newCoupons = Coupon.parseCoupons(details);
                        // cartItems may already be trimmed by the cart listener if that reply
                        // arrived first, since the two requests run independently.
                        ArrayList<Long> diffIds = diffCouponIds(cartItems, coupons, newCoupons);
                        for (int i = 0; i < diffIds.size(); i++) {
                            for (int j = 0; j < coupons.size(); ) {
                                if (diffIds.get(i) == coupons.get(j).couponId) {
                                    coupons.remove(j);
                                } else {
                                    j++;
                                }
                            }
                        }
                        // The table is cleared and the remaining coupons are written back, so it
                        // ends up holding exactly the kept list.
                        CouponDatabase.deleteAllCoupons(db);
                        for (int i = 0; i < coupons.size(); i++) {
                            CouponDatabase.insertCoupon(db, coupons.get(i));
                        }
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        };
        // Shared by both requests; either failure hides the freshly shown home content behind the
        // retry screen.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                showError("Can not connect to server to update cart prices.", "عدم اتصال به اینترنت");

            }
        };

        // Making a request to url and getting response
        StringRequest cartRequest =
                new StringRequest(
                        Request.Method.GET, url, cartItemsListener, errorListener);

        // The POST form fields are built at send time: key and password from AppConfig, and a JSON
        // array with id and coupon_title for each stored coupon.
        StringRequest couponRequest =
                new StringRequest(
                        Request.Method.POST, AppConfig.couponsUrl, couponsListener, errorListener) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("key", AppConfig.signature);
                        params.put("password", AppConfig.clientSecret);
                        JSONArray couponsJson = new JSONArray();
                        int count = coupons.size();
                        try {
                            for (int i = 0; i < count; i++) {
                                JSONObject couponObj = new JSONObject();
                                couponObj.put("id", coupons.get(i).couponId);
                                couponObj.put("coupon_title", coupons.get(i).title);
                                couponsJson.put(i, couponObj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        params.put("coupons", couponsJson.toString());
                        return params;
                    }
                };

        RequestQueue rQueue = Volley.newRequestQueue(this);
        rQueue.add(cartRequest);
        // The coupon request is sent only when coupons are stored.
        if (coupons.size() > 0) {
            rQueue.add(couponRequest);
        }
        return true;
    }


    private void downloadUpdate() {
        requestStorageAndDownload(this);
    }

    Spanned toHtml(String htmlText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlText);
        }
    }

    /**
     * Asks for storage permission when it is missing. Request code 1 is handled in
     * onRequestPermissionsResult, which starts the download on a grant. With permission already
     * granted, the download starts at once.
     */
    public void requestStorageAndDownload(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS,
                    1
            );
        } else {
            new ApkDownloadTask().execute(new String[0]);
        }
    }

    /**
     * True only when an active network exists, is available and is connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        assert connectivityManager != null;
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().
                isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    private static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Replaces the static categories list with an empty one and fills it from the category
     * response. Failures are only logged, leaving the list empty or partly filled.
     */
    public void loadCategories() {
        categories = new ArrayList<>();
        String urlJsonObj = AppConfig.categoryUrl;

        // Making a request to url and getting response
        StringRequest jsonRequest = new StringRequest(Request.Method.GET,
                urlJsonObj, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Parsing json array response
                    // loop through each json object

                    JSONArray jsonArray = new JSONArray(response);

                    JSONObject jsnObj = jsonArray.getJSONObject(0);
                    JSONArray catsJson = jsnObj.getJSONArray("category");
                    for (int i = 0; i < catsJson.length(); i++) {
                        JSONObject catsObj = catsJson.getJSONObject(i);

                        ItemData item = new ItemData();
                        if (catsObj.getString("id").equals("null")) {
                            item.id = 0;
                        } else {
                            // Entries with a non-positive id are skipped.
                            item.id = catsObj.getInt("id");
                        }
                        item.title = catsObj.getString("name");
                        item.iconUrl = AppConfig.toLocalUrl(catsObj.getString("icon"));
                        if (item.id > 0) {
                            categories.add(item);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        Volley.newRequestQueue(this).add(jsonRequest);
    }

    /**
     * ViewFactory for the slideshow switcher; each image is stretched to fill the switcher.
     */
    @Override
    public View makeView() {
        ImageView myView = new ImageView(this);
        myView.setScaleType(ImageView.ScaleType.FIT_XY);
        myView.setBackgroundColor(Color.TRANSPARENT);
        return myView;
    }

    /**
     * Sets loading, then either runs the update check or fetches the home JSON. That JSON holds a
     * slideshow array of id and image, and a list array of sections with id, name, type, icon,
     * image and items.
     */
    public void loadHomeData() {
        showLoading();
        loading = true;

        // The first call runs the update check, which sets updateChecked and calls back here. Only
        // after that is home data fetched.
        if (updateChecked) {
            // Making a request to url and getting response
            StringRequest request = new StringRequest(Request.Method.GET,
                    homeUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Parsing json array response
                        // loop through each json object

                        JSONArray jsonArray = new JSONArray(response);

                        JSONObject jObj = jsonArray.getJSONObject(0);
                        JSONArray slidesJson = jObj.getJSONArray("slideshow");
                        JSONArray sectionsJson = jObj.getJSONArray("list");
                        // A retry after a failed cart refresh loads home again, so the lists
                        // are cleared before this response fills them.
                        products.clear();
                        sections.clear();
                        for (int k = 0; k < slidesJson.length(); k++) {
                            JSONObject sObj = slidesJson.getJSONObject(k);
                            Product productItem = new Product();
                            if (sObj.getString("id").equals("null")) {
                                productItem.productId = 0;
                            } else {
                                productItem.productId = sObj.getInt("id");
                            }
                            productItem.imageUrl =
                                    AppConfig.toLocalUrl(sObj.getString("image"));
                            if (productItem.productId > 0) {
                                products.add(productItem);
                            }
                        }
                        for (int i = 0; i < sectionsJson.length(); i++) {
                            JSONObject sectionObj = sectionsJson.getJSONObject(i);
                            HomeSection section = new HomeSection();
                            if (sectionObj.getString("id").equals("null")) {
                                section.categoryId = 0;
                            } else {
                                section.categoryId = sectionObj.getInt("id");
                            }
                            section.title = sectionObj.getString("name");
                            section.type = sectionObj.getString("type");
                            section.icon = AppConfig.toLocalUrl(sectionObj.getString("icon"));
                            JSONArray productsJson = sectionObj.getJSONArray("items");
                            ArrayList<Product> productItems = parseProducts(productsJson);
                            section.products = productItems;
                            section.bannerImage = AppConfig.toLocalUrl(sectionObj.getString("image"));
                            // A section is kept when its category id is positive and, if its type
                            // is vitrin, it has at least one product.
                            if ((!section.type.equals("vitrin")
                                    || section.products.size() != 0) && section.categoryId > 0) {
                                sections.add(0, section);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error stops filling the lists, but the steps below still run
                        // with whatever was parsed.
                        e.printStackTrace();
                    }
                    // Categories, the cart check and the banner run only after a home response, so
                    // nothing is fetched here while the update check or a failed load is pending.
                    loadCategories();
                    refreshCart();
                    loadBannerImage(AppConfig.secureInfoUrl);
                    setupSlideshow();
                    setupItemsList();
                    contentScroll.setVisibility(View.VISIBLE);
                    hideLoading();
                    loading = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    showError("getItemsFromWeb => No Response for json: " + error.toString(), "عدم اتصال به اینترنت");

                }
            });

            request.setRetryPolicy(new DefaultRetryPolicy(
                    7500,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            Volley.newRequestQueue(this).add(request);
        } else {
            checkForUpdate(AppConfig.updateUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // During a load, back shows the retry screen instead of leaving; showError clears loading,
        // so a second back press goes on.
        if (loading) {
            showError("Back Button Pressed", "تلاش دوباره");
            return;
        }
        // drawer open
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Order matters: installedVersion is read before showChangelog and before loadHomeData, whose
     * update check compares against it. setupDrawer and findBasicViews set the views that
     * showError and onBackPressed use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Forces left-to-right layout for the whole window.
        getWindow()
                .getDecorView()
                .setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        setContentView(R.layout.activity_main);

        installedVersion = getInstalledVersionCode();
        showChangelog();

        setupDrawer();
        initProgressBar();
        findBasicViews();
        // Without a network the retry screen is shown; a retry still goes through the update check
        // first.
        if (isNetworkAvailable(this)) {
            loadHomeData();
        } else {
            showError("Cannot connect to internet", "عدم اتصال به اینترنت");
        }

        setupRetryListeners();
        ImageView info_img = findViewById(R.id.iv_ic_info);
        info_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg;
                // The saved messaging token is only logged.
                if (MyFirebaseInstanceIDService.isTokenSaved(MainActivity.this)) {
                    msg = MyFirebaseInstanceIDService.getSavedToken(MainActivity.this);
                } else {
                    msg = "Token not set yet.";
                }
                Log.d(TAG, msg);
                // Example: taps at 0 s and 1 s open one screen, and the unlock posted by the first
                // tap fires at 3 s.
                if (!clickLocked) {
                    clickLocked = true;
                    Intent infoIntent =
                            new Intent(MainActivity.this, DeveloperInfoActivity.class);
                    infoIntent.putExtra("image", imageUrl);
                    infoIntent.putExtra("hyperlink", hyperlink);
                    startActivity(infoIntent);
                    overridePendingTransition(R.anim.activity_enter_to_up, R.anim.activity_exit_to_down);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickLocked = false;
                    }
                }, 3000);
            }
        });

        // Debug builds subscribe to a separate topic; the outcome is only logged.
        String topic = AppConfig.DEBUG ? "debug" : "news";
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "Firebase subscribeToTopic: ";
                        if (task.isSuccessful()) {
                            msg += "Done";
                        } else {
                            msg += "Failed";
                        }
                        Log.i(TAG, msg);
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in requestStorageAndDownload; a refusal shows a toast
            // and the retry screen.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new ApkDownloadTask().execute(new String[0]);
                } else {
                    Toast toast = Toast.makeText(this,
                            "بدون دسترسی به کارت حافظه امکان دانلود آپدیت وجود ندارد.",
                            Toast.LENGTH_LONG);
                    toast.show();
                    showError("Don't allow to access strong", "تلاش دوباره");

                }
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        inForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        inForeground = false;
    }
}
