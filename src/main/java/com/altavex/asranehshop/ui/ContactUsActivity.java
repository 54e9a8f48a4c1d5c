/*
 * Shows the contact screen in a full-screen, left-to-right window with a toolbar and a navigation
 * drawer, and sends drawer menu picks to other screens. onCreate connects the drawer toggle to the
 * toolbar and registers the activity as the navigation listener. The drawerLayout field it stores
 * is read later by onBackPressed and onNavigationItemSelected, so both rely on onCreate having run
 * first. Back closes an open drawer before leaving the screen, and the exit item ends the task's
 * screens instead of only this one.
 */
package com.altavex.asranehshop.ui;

import android.content.Intent;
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

import com.altavex.asranehshop.R;

public class ContactUsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before setContentView so the layout is built without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Forces left-to-right layout whatever the device locale, so GravityCompat.START always
        // means the left edge for the drawer.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setContentView(R.layout.activity_contact_us);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle draws the open/close icon on the toolbar; syncState after registering it
        // makes the icon match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a press while the drawer is closed leaves the
        // screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        boolean exit = false;

        Intent intent;
        // An item id not listed here leaves exit false, so the drawer just closes.
        switch (item.getItemId()) {
            case R.id.nav_checkout:
                intent = new Intent(getApplicationContext(), CheckOutActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_cart:
                intent = new Intent(getApplicationContext(), ViewCartActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_orders:
                intent = new Intent(getApplicationContext(), ViewOrdersActivity.class);
                startActivity(intent);
                break;
            // This item starts this same activity class again from within itself.
            case R.id.nav_send:
                intent = new Intent(getApplicationContext(), ContactUsActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_exit:
                exit = true;
                break;
        }

        // finishAffinity closes this activity and those below it in the task with the same
        // affinity; every other pick leaves this screen open and only closes the drawer.
        if (exit) {
            finishAffinity();
        } else {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        // Returning true marks the item as handled, so the navigation view shows it as selected.
        return true;
    }
}
