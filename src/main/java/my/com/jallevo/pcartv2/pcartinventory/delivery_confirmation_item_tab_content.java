/*
 * Fragment tab that lists the items of one delivery-confirmation document, showing either
 * confirmed items or items with no status yet. The constructor takes the document id and category
 * and also stores them in the fragment arguments. onCreateView reads them back, opens both
 * databases and calls display_item, which queries the transaction database and builds one map per
 * row. An adapter binds those maps and shows a location header only on the first row of each
 * location. The database handles live in fields and are closed when the view or the fragment is
 * destroyed.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class delivery_confirmation_item_tab_content extends Fragment {


    String selected_document_id = "";
    String selected_category = "";
    SwipeRefreshLayout StockSwipeRefreshLayout;
    GridView GridView_product;
    ListView itemList;
    TextView textview_selected_date_start;
    TextView textview_selected_date_end;
    int this_qty;
    String stk_id_selected;
    Activity this_parent_activity;
    Fragment this_parent_fragment;
    String report_selected_date_start;
    String report_selected_date_end;
    String user_search_word;
    Context this_context;
    private int yr, mon, dy, hr, min, sec, yr2, mon2, dy2;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    String photo_path;
    String this_time_stamp = "";
    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0;


    /**
     * The framework uses this empty constructor when it recreates the fragment, so the values then
     * come only from the arguments bundle.
     */
    public delivery_confirmation_item_tab_content() {
    }

    /**
     * The values set here matter only until onCreateView, which overwrites them from the
     * arguments.
     */
    @SuppressLint("ValidFragment")
    public delivery_confirmation_item_tab_content(Context context, String document_id, String category) {
        this.selected_document_id = document_id;
        this.selected_category = category;

        Log.d("ConfirmTab", "document id:" + this.selected_document_id + " , category: " + this.selected_category);

        this.this_context = context;
        // Also kept in the arguments, so a system-recreated fragment reads them back in onCreateView.
        Bundle args = new Bundle();
        args.putString("document_id", document_id);
        args.putString("category", category);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments take priority over the constructor values. Without arguments both fields stay
        // empty strings, so display_item runs the unconfirmed query for document id ''.
        if (getArguments() != null) {
            selected_document_id = getArguments().getString("document_id");
            selected_category = getArguments().getString("category");
        }
        View rootView = inflater.inflate(R.layout.tab_layout_delivery_confirmation_item, null);

        // display_item reads tranDB, so both databases must be open before the call below.
        posDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null) {
            cursor_setting.moveToFirst();
        }
        cursor_setting.close();

        itemList = (ListView) rootView.findViewById(R.id.itemList);
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        };

        itemList.setOnItemClickListener(itemClickListener);

        display_item();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both this method and onDestroy close the same handles; the isOpen checks keep a handle
        // from being closed twice.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the whole list on each call and replaces the adapter. It depends only on
     * selected_document_id, selected_category and an open tranDB.
     */
    public void display_item() {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c;
        // Any category other than CONFIRMED, including an empty one, selects rows whose status is
        // NULL or ''; ifnull maps NULL to '' so both cases match. Sorting by storage location
        // keeps equal locations adjacent, which the header logic below relies on.
        if (selected_category.equals("CONFIRMED")) {
            c = tranDB.rawQuery("SELECT  *  FROM t_delivery_confirmation_item   where dci_doc_id  = ?   and ifnull(dci_confirmed_status,'')  ='CONFIRMED'  order by dci_storage_location ", new String[]{selected_document_id});
        } else {
            c = tranDB.rawQuery("SELECT  *  FROM t_delivery_confirmation_item   where dci_doc_id  = ?   and ifnull(dci_confirmed_status,'')  =''  order by dci_storage_location ", new String[]{selected_document_id});
        }

        String show_location = "";

        String temp_location = "";

        // With no rows the loop is skipped, but an empty adapter is still set, so the list is
        // cleared.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            if (c != null) {

                do {

                    // the location header is shown only on the first row of each location
                    if (android.text.TextUtils.equals(temp_location, c.getString(c.getColumnIndex("dci_storage_location")))) {
                        show_location = "NO";
                    } else {
                        show_location = "YES";
                    }

                    // A fresh map per row is required; reusing one map would make every entry show
                    // the last row's values.
                    map = new HashMap<String, String>();

                    map.put("id", c.getString(c.getColumnIndex("dci_doc_item_id")));
                    map.put("code", c.getString(c.getColumnIndex("dci_product_code")));
                    map.put("barcode", c.getString(c.getColumnIndex("dci_product_barcode")));
                    map.put("name", c.getString(c.getColumnIndex("dci_product_name")));
                    map.put("uom", c.getString(c.getColumnIndex("dci_uom")));
                    map.put("quantity", c.getString(c.getColumnIndex("dci_quantity")));
                    map.put("location", c.getString(c.getColumnIndex("dci_storage_location")));
                    map.put("show_location", show_location);

                    map.put("confirmation_status", c.getString(c.getColumnIndex("dci_confirmed_status")));
                    map.put("confirmation_datetime", c.getString(c.getColumnIndex("dci_confirmed_datetime")));
                    map.put("confirmation_user", c.getString(c.getColumnIndex("dci_confirmed_user")));
                    map.put("confirmation_quantity", c.getString(c.getColumnIndex("dci_confirmed_quantity")));

                    mylist.add(map);

                    // The location is saved after the row is added, so the next row compares
                    // against this one. For example, locations A, A, B give YES, NO, YES. A first
                    // row whose location is '' gets NO, because temp_location starts as ''.
                    temp_location = c.getString(c.getColumnIndex("dci_storage_location"));

                } while (c.moveToNext());
            }
        }
        c.close();

        // The from and to arrays pair by position: each key's string is written into the view with
        // the matching id. This includes show_location, whose bound text the adapter reads back in
        // getView.
        MySimpleCursorAdapter productListAdapter = new MySimpleCursorAdapter(
                getContext(),
                mylist,
                R.layout.row_delivery_item,
                new String[]{"id", "code", "barcode", "name", "uom", "quantity", "location", "confirmation_status", "confirmation_quantity", "show_location"},
                new int[]{R.id.list_id, R.id.list_code, R.id.list_barcode, R.id.list_name, R.id.list_uom, R.id.list_quantity, R.id.list_location,
                        R.id.list_confirmation_status, R.id.list_confirmation_quantity, R.id.list_show_location}

        );

        itemList.setAdapter(productListAdapter);
    }

    /**
     * A SimpleAdapter over the list of maps whose only addition is per-row visibility of the
     * location view.
     */
    public class MySimpleCursorAdapter extends SimpleAdapter {

        public MySimpleCursorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView has already bound every string, so list_show_location holds YES or NO
            // here. Visibility is set on every call because a recycled row view keeps whatever the
            // previous position set.
            View view = super.getView(position, convertView, parent);
            TextView tv_location_code = (TextView) view.findViewById(R.id.list_location);
            TextView tv_show_location = (TextView) view.findViewById(R.id.list_show_location);

            if (tv_show_location.getText().toString().equals("YES")) {
                tv_location_code.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so rows after the first of a location take no space
                // for the header.
                tv_location_code.setVisibility(View.GONE);
            }

            return view;
        }
    }

}
