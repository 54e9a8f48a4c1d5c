/*
 * Shows the store's categories as swipeable pages, one CategoriesFragment per category, each with
 * an icon tab loaded from the category's iconUrl. It opens on the page whose id matches the
 * "category_id" intent extra. The category list is taken from MainActivity.categories when the
 * activity object is constructed. The pager items, tab views and start page all index that same
 * list, so their positions line up. onCreate sets the content view before calling
 * setupToolbarAndDrawer and setupViewPager, which look up views in it; a navigation drawer sends
 * menu picks to other screens or closes the app.
 */
package com.altavex.asranehshop.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.altavex.asranehshop.AppConfig;
import com.altavex.asranehshop.CategoriesFragment;
import com.altavex.asranehshop.ItemData;
import com.altavex.asranehshop.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CategoriesActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
{

    /**
     * Read when the activity object is created, not in onCreate, so it reflects
     * MainActivity.categories at that moment.
     */
    ArrayList<ItemData> categories = MainActivity.categories;
    DrawerLayout drawerLayout;

    /**
     * Splits the URL at its last slash and percent-encodes only the file name, leaving the folder
     * part as given; for "img/my icon.png", Picasso loads "img/my%20icon.png". A null URL, one
     * without a slash, or one ending in a slash leaves the file name empty, so the loading_tab
     * drawable is shown and no request is made.
     */
    private void loadImage(ImageView imageView, String url) {
        String folder = "";
        String file = "";
        if (url != null && url.contains("/")) {
            file = Uri.encode(url.substring(url.lastIndexOf("/") + 1));
            folder = url.substring(0, url.lastIndexOf("/") + 1);
        }
        if (file.isEmpty()) {
            imageView.setImageResource(R.drawable.loading_tab);
            return;
        }
        Picasso.with(imageView.getContext())
                .load(folder + file)
                .placeholder(R.drawable.loading_tab)
                .noFade()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }
                    @Override
                    public void onError() {
                    }
                });
    }

    /**
     * Adds one tab per category, in list order. Each fragment gets the index and the category's
     * id, the same field setupViewPager matches against "category_id".
     */
    private FragmentPagerItems.Creator buildPagerItems() {
        FragmentPagerItems.Creator creator = FragmentPagerItems.with(this);
        for (int i = 0; i < categories.size(); ++i) {
            creator.add((com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem.of(categories.get(i).title, CategoriesFragment.class,
                    CategoriesFragment.newInstance(i, categories.get(i).id))));
        }
        return creator;
    }

    private void setupViewPager() {
        final SmartTabLayout tabLayout = findViewById(R.id.viewpagertab);
        tabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                // The position is used directly as an index into categories, which relies on
                // buildPagerItems having added the pages in the same list order.
                ItemData category = categories.get(position);
                ImageView icon = (ImageView) LayoutInflater.from(tabLayout.getContext())
                        .inflate(R.layout.tab_bar_icon_view, container, false);
                loadImage(icon, category.iconUrl);
                return icon;
            }
        });
        PagerAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), buildPagerItems().create());
        final ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        // The long extra is narrowed to int before it is compared with category ids; with no extra
        // it is 0.
        int categoryId = (int) getIntent().getLongExtra("category_id", 0);
        // The default is the last page, and the loop keeps the last matching index. For example,
        // with ids 5, 9 and 12, an extra of 9 gives page 1, while an id with no match gives page
        // 2.
        int currentPage = categories.size() - 1;
        for (int i = 0; i < categories.size(); ++i) {
            if (categoryId == categories.get(i).id) {
                currentPage = i;
            }
        }
        viewPager.setCurrentItem(currentPage);
        // The tab layout is attached only after the adapter and the current item are set on the
        // pager.
        tabLayout.setViewPager(viewPager);
        ViewCartActivity.allocateBottomListeners(categories.size());
    }

    //noinspection deprecation
    private void setupToolbarAndDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        //noinspection deprecation
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Calling syncState after registering the toggle makes the toolbar's drawer icon match the
        // drawer's current open or closed state.
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean goHome = false;
        boolean exitApp = false;

        Intent intent;
        // Every item other than home and exit starts its screen on top of this one, then falls
        // through to close the drawer.
        switch (id) {
            case R.id.nav_home:
                goHome = true;
                break;
            case R.id.nav_orders:
                intent = new Intent(getApplicationContext(), ViewOrdersActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_cart:
                intent = new Intent(getApplicationContext(), ViewCartActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_checkout:
                intent = new Intent(getApplicationContext(), CheckOutActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_send:
                intent = new Intent(getApplicationContext(), WebviewActivity.class);
                intent.putExtra("url", AppConfig.getBaseUrl()+"cntu/");
                startActivity(intent);
                break;
            case R.id.nav_about_us:
                intent = new Intent(getApplicationContext(), WebviewActivity.class);
                intent.putExtra("url", AppConfig.getBaseUrl()+"abtu/");
                startActivity(intent);
                break;
            case R.id.nav_exit:
                exitApp = true;
                break;
        }

        if (exitApp) {
            // finishAffinity finishes this activity and those below it with the same affinity in
            // the task.
            finishAffinity();
            return true;
        }

        if (goHome) {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity in the task and removes
            // the activities above it, this one included; the drawer is not closed on this path.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; it leaves the activity only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen mode hides the status bar, and the layout direction is forced left-to-right
        // whatever the locale.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        setContentView(R.layout.activity_categories);

        setupToolbarAndDrawer();
        setupViewPager();
    }

}
