/*
 * Builds the tab list once in onCreate: a fixed ALL entry first, then one entry per t_category row
 * in cat_sorting order, each a map with code and name. MyAdapter reads that list for the tab count
 * and titles. For each page it calls page with the tab's code, so subclasses change only the
 * fragment type.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Picks a product for Stock In: an "All" tab, then one tab per category. The page's Add writes the
 * draft item and finishes this activity.
 */
public class select_item_in extends AppCompatActivity {

    SQLiteDatabase posDB;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Position i in this list is tab i. The list must be filled before the adapter is set, because
     * the adapter reads it directly.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_item);

        posDB = openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("code", "ALL");
        map.put("name", "All");
        mytablist.add(map);

        Cursor c = posDB.rawQuery("SELECT * FROM t_category    order by cat_sorting  ", null);
        while (c.moveToNext()) {
            map = new HashMap<String, String>();
            map.put("code", c.getString(c.getColumnIndex("cat_code")));
            map.put("name", c.getString(c.getColumnIndex("cat_name")));
            mytablist.add(map);
        }
        c.close();

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        // Tabs and their titles come from the pager's adapter, so this call must come after
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    /** The page of one tab; select_item_out and select_item_transfer give their own. */
    Fragment page(String category) {
        return new select_item_in_tab_content(this, category);
    }

    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) { super(fm); }

        @Override
        public Fragment getItem(int position) {
            // Position 0 passes "ALL"; every other position passes its cat_code.
            return page(mytablist.get(position).get("code"));
        }

        @Override
        public int getCount() { return mytablist.size(); }

        @Override
        public CharSequence getPageTitle(int position) {
            return mytablist.get(position).get("name");
        }
    }
}
