/*
 * Hosts the scan-transaction screen as three swipeable tabs, Check In, Check Out and Internal
 * Usage, each backed by a scan_transaction_tab_content built with that tab's code. onCreateView
 * opens the inventory and transaction databases, fills mytablist with the fixed tab entries, sets
 * int_items from it, and only then attaches MyAdapter, whose methods all read those two fields.
 * onDestroyView closes both databases.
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

public class f_scan_transaction extends Fragment {

    public static Fragment newInstance(Context context) {
        f_scan_transaction f = new f_scan_transaction();
        return f;
    }

    private int mon,yr,dy,hr,min,sec  ;
    private int mon2,yr2,dy2 ;


    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Static, so it is shared by every instance of this class; getCount returns it, so it must be
     * set from mytablist before the adapter is attached.
     */
    public static int int_items = 0 ;
    public TabLayout tabLayout ;
    public ViewPager viewPager;
    /**
     * Tab list indexed by pager position; each entry holds the code handed to the page and the
     * name shown as its title.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        posDB =getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB =getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_scan_transaction, null);

        // Each tab gets a fresh map, because reusing one map would make every entry alias the last
        // tab's values.
        map = new HashMap<String, String>();
        map.put("code","CHECK_IN");
        map.put("name", "Check In");
        // The list is a field that outlives the view, so clearing it stops a second onCreateView
        // from appending duplicate tabs.
        mytablist.clear();
        mytablist.add(map);
        map = new HashMap<String, String>();
        map.put("code","CHECK_OUT");
        map.put("name", "Check Out");
        mytablist.add(map);
        map = new HashMap<String, String>();
        map.put("code","INTERNAL_USE");
        map.put("name", "Internal Usage");
        mytablist.add(map);


        tabLayout = (TabLayout) view.findViewById(R.id.tabs) ;

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        int_items = mytablist.size() ;

        // The child fragment manager makes the tab pages owned by this fragment rather than by the
        // activity.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // With three tabs, a limit of two pages on each side keeps every page alive whichever tab
        // is selected.
        viewPager.setOffscreenPageLimit(2);   //  Keep pages in memory
        // Posting defers setupWithViewPager to a queued runnable that runs after onCreateView has
        // returned.
        tabLayout.post(new Runnable() {
            @Override
            public void run() { tabLayout.setupWithViewPager(viewPager);  }
        });


        return view ;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (posDB.isOpen()) { posDB.close(); }
        if (tranDB.isOpen()) { tranDB.close(); }
    }


    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) { super(fm);  }

        @Override
        public Fragment getItem(int position) {
            HashMap<String, String>  tmpData = mytablist.get(position) ;
            // getItem runs only when the fragment manager has no page yet for this position; the
            // tab code is passed through the constructor.
            return    new scan_transaction_tab_content(getContext(), tmpData.get("code"));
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
