/*
 * Hosts every inventory screen in one content frame and switches between them from a navigation
 * drawer. onCreate wires the toolbar toggle to the drawer. On a fresh start it selects the first
 * menu item so a screen shows at once; after a restore it leaves the fragment already there.
 * onNavigationItemSelected maps a menu id to a fragment factory, swaps that fragment into
 * flContent, checks the item, sets the title and closes the drawer. Back closes an open drawer
 * before it leaves the activity.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Main screen: a drawer menu of every screen; a choice replaces flContent with that fragment.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout drawer;
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The app name is used for both the open and the close description strings.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Skipped on restore, so the fragment the system restores is not replaced.
        if (savedInstanceState == null) {
            MenuItem first = navigationView.getMenu().getItem(0);
            first.setChecked(true);
            onNavigationItemSelected(first);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Fragment fragment;
        // Only the plan screen gets a tag, "F_PLAN", so it can be found with findFragmentByTag;
        // every other screen has a null tag.
        String tag = null;
        switch (item.getItemId()) {
            case R.id.nav_plan:
                fragment = f_plan.newInstance(this);
                tag = "F_PLAN";
                break;
            case R.id.nav_scan_transaction: fragment = f_scan_transaction.newInstance(this); break;
            case R.id.nav_stock_in: fragment = f_stock_in.newInstance(this); break;
            case R.id.nav_stock_out: fragment = f_stock_out.newInstance(this); break;
            case R.id.nav_stock_transfer: fragment = f_stock_transfer.newInstance(this); break;
            case R.id.nav_stock_transaction: fragment = f_stock_transaction.newInstance(this); break;
            case R.id.nav_stock_balance: fragment = f_stock_balance.newInstance(this); break;
            case R.id.nav_stock_card: fragment = f_stock_card.newInstance(this); break;
            case R.id.nav_stock_movement: fragment = f_stock_movement.newInstance(this); break;
            case R.id.nav_stock_count: fragment = f_stock_count.newInstance(this); break;
            case R.id.nav_picking: fragment = f_picking.newInstance(this); break;
            case R.id.nav_delivery_confirmation: fragment = f_delivery_confirmation.newInstance(this); break;
            case R.id.nav_product: fragment = f_product.newInstance(this); break;
            case R.id.nav_cloud_sync: fragment = f_cloud_sync.newInstance(this); break;
            case R.id.nav_backup: fragment = f_backup.newInstance(this); break;
            // Any id not listed above, the settings entry included, opens the settings screen.
            default: fragment = f_setting.newInstance(this); break;
        }
        // replace removes the fragment currently in flContent. No back-stack entry is added, so
        // Back leaves the activity instead of returning to the previous screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment, tag).commit();
        // Checking the item here also covers direct calls, such as the start-up call and the one
        // the tests make.
        item.setChecked(true);
        setTitle(item.getTitle());
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
