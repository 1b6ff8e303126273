/*
 * Shows the warehouses in the inventory database as a searchable list, each row carrying a count
 * of stock-count items in the transaction database for that warehouse that are not marked as
 * uploaded. Tapping a row opens the stock_count screen for that warehouse's code. Both databases
 * are opened in onCreateView and closed in onDestroy. display_warehouse rebuilds the list and a
 * fresh adapter every time it runs: on create, on resume, when a search is submitted and when the
 * search is closed.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class f_stock_count extends Fragment {
    /**
     * Pull-to-refresh only stops the spinner in refresh_product; it does not reload any data.
     */
    SwipeRefreshLayout SwipeRefreshLayout;
    ListView warehouseList;
    /**
     * myDB holds warehouses and settings, while tranDB holds the counted items; display_warehouse
     * reads from both.
     */
    SQLiteDatabase myDB;
    SQLiteDatabase tranDB;
    String device_type="";

    /**
     * The last submitted search word, reset to empty when the search view closes. onResume passes
     * an empty word directly instead of this field.
     */
    String user_search_word="";
    String android_id="";

    /**
     * Filled from the first t_setting row; left null when that table has no rows.
     */
    String server_address;
    String server_username;
    String server_password;

    public static Fragment newInstance(Context context) {
        f_stock_count f = new f_stock_count();
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_stock_count, null);
        myDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);
        warehouseList = view.findViewById(R.id.warehouseList);
        android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only the first settings row is read, even if the table holds several.
        Cursor c_setting = myDB.rawQuery("select * from t_setting ", null);
        if (c_setting != null && c_setting.moveToFirst()) {
            server_address = c_setting.getString(c_setting.getColumnIndex("set_server_address"));
            server_username = c_setting.getString(c_setting.getColumnIndex("set_server_username"));
            server_password = c_setting.getString(c_setting.getColumnIndex("set_server_password"));
        }
        c_setting.close();
        user_search_word="";
        display_warehouse(user_search_word);

        // The warehouse code is read back from the row's list_code TextView, which the adapter
        // filled from whs_code.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView txt = view.findViewById(R.id.list_code);
                String code_selected = txt.getText().toString();
                Intent act_open_entry = new Intent(view.getContext(), stock_count.class);
                act_open_entry.putExtra("WarehouseCode", code_selected.toString());
                startActivity(act_open_entry);
            }
        };
        warehouseList.setOnItemClickListener(itemClickListener);
        SwipeRefreshLayout=view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh_product();
            }
        });
        // Search filters on submit only; onQueryTextChange does nothing, so typing alone leaves
        // the list as it is.
        SearchView searchView = (SearchView) view.findViewById(R.id.warehouseSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                user_search_word="";
                display_warehouse(user_search_word);
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                user_search_word=search_word;
                display_warehouse(user_search_word);
                // Returning false leaves the SearchView's own default handling of the submit in
                // place.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return view;
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        // Closes both databases opened in onCreateView.
        super.onDestroy();
        myDB.close();
        tranDB.close();
    }
    @Override
    public void onResume() {
        super.onResume();
        display_warehouse("");
    }
    /**
     * An empty word lists every warehouse. Any other word becomes a substring match on name or
     * code, bound as a query parameter; for example "ma" becomes "%ma%" and matches the code
     * "MAIN1".
     */
    public void display_warehouse(String search_word) {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        // This first map is replaced for each row before use, so it is never added to the list.
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c;
        if (search_word.equals("")) {
            c = myDB.rawQuery("SELECT  *  FROM t_warehouse ", null);
        } else {
            String like_word = "%" + search_word + "%";
            c = myDB.rawQuery("SELECT *  FROM t_warehouse where   (  whs_name like ? or whs_code like ?   )   ", new String[] {like_word, like_word});
        }
        if(c != null && c.getCount() > 0){
            c.moveToFirst();
            if (c != null) {
                do {
                    map = new HashMap<String, String>();

                    map.put("id", c.getString(c.getColumnIndex("whs_id")));
                    map.put("code", c.getString(c.getColumnIndex("whs_code")));
                    map.put("name", c.getString(c.getColumnIndex("whs_name")));

                    // count of counted items not yet uploaded for this warehouse
                    String total_item="";
                    // Counts this warehouse's items whose upload status is anything other than
                    // YES. ifnull makes a null status count as not uploaded.
                    Cursor c_item = tranDB.rawQuery("SELECT count(sct_id) as total  FROM t_stock_count_item   where sct_warehouse_code  =?   and not ifnull(sct_upload_status,'')  ='YES'   ", new String[] {c.getString(c.getColumnIndex("whs_code"))});
                    if(c_item != null && c_item.getCount() > 0){
                        c_item.moveToFirst();
                        if (c_item != null) {
                            // A count of 0 shows a blank label; a count of 3 shows "3 item
                            // counted".
                            if(c_item.getString(c_item.getColumnIndex("total")).equals("0")){
                                total_item="";
                            }else{
                                total_item=c_item.getString(c_item.getColumnIndex("total")) + " item counted" ;
                            }
                        }
                    }
                    c_item.close();
                    map.put("total_item", total_item);

                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();
        // The key and view arrays pair up by position: id to list_id, code to list_code, name to
        // list_name and total_item to list_total_item.
        MySimpleCursorAdapter productListAdapter = new MySimpleCursorAdapter(
                getActivity(),
                mylist,
                R.layout.row_stock_count_warehouse,
                new String[] {"id", "code", "name" , "total_item"},
                new int[] {R.id.list_id, R.id.list_code, R.id.list_name ,R.id.list_total_item}
        );
        warehouseList.setAdapter(productListAdapter);
    }
    private void refresh_product() {
        if(SwipeRefreshLayout.isRefreshing()){
            SwipeRefreshLayout.setRefreshing(false);
        }
    }
    /**
     * Adds no behaviour to SimpleAdapter; getView returns the default bound row.
     */
    public class MySimpleCursorAdapter extends SimpleAdapter {
        public MySimpleCursorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            return view;
        }
    }
}
