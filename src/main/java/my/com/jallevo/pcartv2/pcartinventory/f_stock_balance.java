/*
 * Hosts the stock-balance screen as swipeable tabs: a leading "All" tab with code ALL, followed by
 * one tab per t_category row in cat_sorting order. Each page is a stock_balance_tab_content built
 * with its tab's code. onCreateView opens both databases, reads the categories into mytablist,
 * copies its size into int_items, and only then attaches MyAdapter, which reads both fields.
 * onDestroyView closes the databases.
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

public class f_stock_balance extends Fragment {

    public static Fragment newInstance(Context context) {
        f_stock_balance f = new f_stock_balance();
        return f;
    }

    private int mon,yr,dy,hr,min,sec  ;
    private int mon2,yr2,dy2 ;


    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Static, so all instances of this class share it; getCount returns it, so it has to match
     * mytablist before setAdapter runs.
     */
    public static int int_items = 0 ;
    public TabLayout tabLayout ;
    public ViewPager viewPager;
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        posDB =getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB =getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_stock_balance, null);


        // Categories come back in cat_sorting order; for example, Drinks with sorting 1 and Snacks
        // with sorting 2 give the tabs All, Drinks, Snacks.
        Cursor c =posDB.rawQuery("SELECT * FROM t_category    order by cat_sorting  "  ,null);

        // "All" is added before any category, so it is always position 0, and an empty category
        // table leaves it as the only tab.
        map = new HashMap<String, String>();
        map.put("code","ALL");
        map.put("name", "All");
        // mytablist is a field that survives view re-creation, so it is cleared to keep a second
        // onCreateView from duplicating tabs.
        mytablist.clear();
        mytablist.add(map);

        if (c!=null && c.getCount()>0)
        {
            int get_column_index_code = c.getColumnIndex("cat_code");
            int get_column_index_name = c.getColumnIndex("cat_name");

            c.moveToFirst();
            if (c != null) {
                do {
                    // A new map per category keeps each tab's code and name separate; a single
                    // reused map would make every entry show the last category.
                    map = new HashMap<String, String>();
                    map.put("code",c.getString(c.getColumnIndex("cat_code")));
                    map.put("name", c.getString(c.getColumnIndex("cat_name")));
                    mytablist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();

        tabLayout = (TabLayout) view.findViewById(R.id.tabs) ;

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        int_items = mytablist.size() ;

        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // Pages more than two positions away from the selected tab may be torn down and rebuilt
        // when the user swipes back to them.
        viewPager.setOffscreenPageLimit(2);   //  Keep pages in memory
        // The runnable runs after onCreateView returns, and only then is the TabLayout linked to
        // the pager.
        tabLayout.post(new Runnable() {
            @Override
            public void run() { tabLayout.setupWithViewPager(viewPager);  }
        });


        return view ;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (posDB.isOpen()) posDB.close();
        if (tranDB.isOpen()) tranDB.close();
    }


    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) { super(fm);  }

        @Override
        public Fragment getItem(int position) {
            HashMap<String, String>  tmpData = mytablist.get(position) ;
            // The fragment manager calls this only for positions that have no page yet; the
            // category code, or ALL, is handed to the page's constructor.
            return    new stock_balance_tab_content(getContext(), tmpData.get("code"));
        }
        @Override
        public int getCount() {  return int_items;      }
        @Override
        public CharSequence getPageTitle(int position) {
            return mytablist.get(position).get("name") ;
        }
    }

    private static String FILE = Environment.getExternalStorageDirectory()+"/HelloWorld.pdf" ;


}
