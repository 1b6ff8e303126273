/*
 * Builds a stock transaction screen with three fixed tabs: Stock In, Stock Out and Stock Transfer.
 * Each page is a stock_transaction_tab_content given that tab's code, for example STOCK_OUT for
 * position 1. onCreateView fills mytablist and sets the static int_items before attaching the
 * adapter that reads both. The two databases opened there are closed in onDestroyView.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.content.Context;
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

public class f_stock_transaction extends Fragment {
    /**
     * Tab entries in display order, each holding a "code" passed to the page and a "name" used as
     * its title.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Static and shared by all instances; getCount returns it, so it is set from mytablist's size,
     * 3, before setAdapter.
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
        f_stock_transaction f = new f_stock_transaction();
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        posDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_stock_transaction, null);


        map = new HashMap<String, String>();
        map.put("code", "STOCK_IN");
        map.put("name", "Stock In");
        // Cleared first, so recreating the view still yields exactly three tabs.
        mytablist.clear();
        mytablist.add(map);

        map = new HashMap<String, String>();
        map.put("code", "STOCK_OUT");
        map.put("name", "Stock Out");
        mytablist.add(map);

        map = new HashMap<String, String>();
        map.put("code", "STOCK_TRANSFER");
        map.put("name", "Stock Transfer");
        mytablist.add(map);


        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager)  view.findViewById(R.id.viewpager);

        int_items =  mytablist.size();
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // With three pages and a limit of two, all three stay alive once created, whichever tab is
        // selected.
        viewPager.setOffscreenPageLimit(2);

        // Runs after onCreateView returns and links the tabs to the pager, whose adapter is
        // already in place.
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
        // Each database is closed only if it is still open.
        if (posDB.isOpen()) { posDB.close(); }
        if (tranDB.isOpen()) { tranDB.close(); }
    }
    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {

            HashMap<String, String> tmpData =  mytablist.get(position);
            // Each page gets the code from the same list entry that supplies its tab title.
            return new stock_transaction_tab_content(getContext(),tmpData.get("code"));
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
