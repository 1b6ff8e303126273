/*
 * Builds a tabbed stock movement view with a fixed "All" tab first, then one tab per row of
 * t_category in cat_sorting order. Each page is a stock_movement_tab_content that receives the
 * tab's category code, and the page title is the tab's name. onCreateView fills mytablist and sets
 * int_items before the pager adapter reads them. The two databases opened there are closed in
 * onDestroyView.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class f_stock_movement extends Fragment {
    /**
     * One entry per tab, each holding a "code" and a "name". Entry 0 is always ALL / All.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Static, so all instances share it. MyAdapter.getCount returns it, so it must equal
     * mytablist's size before the adapter is set.
     */
    public static int int_items = 0;

    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";

    private int sec;
    private int min;
    private int hr;
    private int dy;
    private int mon;
    private int yr;
    private int dy2;
    private int mon2;
    private int yr2;
    public static Fragment newInstance(Context context) {
        f_stock_movement f = new f_stock_movement();
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        posDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_stock_movement, null);

        Cursor c = posDB.rawQuery("SELECT * FROM t_category    order by cat_sorting  ", null);

        map = new HashMap<String, String>();
        map.put("code", "ALL");
        map.put("name", "All");
        // Cleared before refilling, so when the view is recreated the tabs are not added a second
        // time after the existing ones.
        mytablist.clear();
        mytablist.add(map);

        if(c != null && c.getCount() > 0){
            int get_column_index_code = c.getColumnIndex("cat_code");
            int get_column_index_name = c.getColumnIndex("cat_name");
            c.moveToFirst();
            if (c != null) {
                do {
                    map = new HashMap<String, String>();
                    // With categories A and B, the list becomes ALL, A, B, giving 3 tabs.
                    map.put("code", c.getString(c.getColumnIndex("cat_code")));
                    map.put("name", c.getString(c.getColumnIndex("cat_name")));
                    mytablist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager)  view.findViewById(R.id.viewpager);

        int_items =  mytablist.size();
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // Keeps up to two pages on each side of the current one alive instead of destroying them.
        viewPager.setOffscreenPageLimit(2);

        // Queued to run on the UI thread after onCreateView returns, and only then links the tabs
        // to the pager whose adapter is already set.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Checks isOpen before closing each database.
        if (posDB.isOpen()) posDB.close();
        if (tranDB.isOpen()) tranDB.close();
    }

    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {

            HashMap<String, String> tmpData =  mytablist.get(position);
            // The page's category code comes from the same list position as its title, so position
            // 0 gets "ALL".
            return new stock_movement_tab_content(getContext(),tmpData.get("code"));
        }
        @Override
        public int getCount() {
            return int_items;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mytablist.get(position).get("name");
        }

    }
}
