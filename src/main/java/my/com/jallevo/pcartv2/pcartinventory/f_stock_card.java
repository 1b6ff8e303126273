/*
 * Hosts the stock-card screen as swipeable tabs: an "All" tab with code ALL comes first, then one
 * tab per t_category row ordered by cat_sorting, each page a stock_card_tab_content built with
 * that code. onCreateView opens the inventory and transaction databases, loads the categories into
 * mytablist, sets int_items from its size, and then attaches MyAdapter, which reads both.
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

public class f_stock_card extends Fragment {

    public static Fragment newInstance(Context context) {
        f_stock_card f = new f_stock_card();
        return f;
    }

    private int mon,yr,dy,hr,min,sec  ;
    private int mon2,yr2,dy2 ;


    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Static and shared across every instance of this class; getCount returns it, so it is
     * assigned from mytablist just before the adapter is set.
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

        View view = inflater.inflate(R.layout.f_stock_card, null);


        // Every category row becomes one tab, in cat_sorting order; for example, two categories
        // give three tabs once "All" is counted.
        Cursor c =posDB.rawQuery("SELECT * FROM t_category    order by cat_sorting  "  ,null);

        // Putting "All" first fixes it at position 0; with no category rows, the pager shows that
        // single tab.
        map = new HashMap<String, String>();
        map.put("code","ALL");
        map.put("name", "All");
        // The list is a field kept across view re-creation, so it is cleared to keep tabs from
        // doubling on a second onCreateView.
        mytablist.clear();
        mytablist.add(map);

        if (c!=null && c.getCount()>0)
        {
            int get_column_index_code = c.getColumnIndex("cat_code");
            int get_column_index_name = c.getColumnIndex("cat_name");

            c.moveToFirst();
            if (c != null) {
                do {
                    // Each category gets its own map; sharing one map would leave every tab with
                    // the last row's code and name.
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
        // Only pages within two positions of the selected tab are kept; pages further away can be
        // destroyed and recreated on return.
        viewPager.setOffscreenPageLimit(2);   //  Keep pages in memory
        // Linking the tabs is queued to run after onCreateView returns, so titles come from the
        // adapter set just above.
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
            // Called only for positions the fragment manager has not created yet; the tab's
            // category code, or ALL, goes to the page's constructor.
            return    new stock_card_tab_content(getContext(), tmpData.get("code"));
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
