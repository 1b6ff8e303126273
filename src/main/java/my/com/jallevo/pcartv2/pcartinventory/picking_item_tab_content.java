/*
 * Lists the items of one picking document from the transaction database, filtered by tab category:
 * "PICKED" shows rows whose status is PICKED, and any other category shows rows whose status is
 * NULL or empty. onCreateView restores the document id and category, opens both databases, wires
 * the list and calls display_item. display_item queries, builds one map per row and binds them
 * through the inner adapter, which hides the location on every row except the first of each run of
 * equal locations. The databases opened in onCreateView are closed in onDestroyView and onDestroy,
 * so display_item works only while the view exists.
 */
package my.com.jallevo.pcartv2.pcartinventory;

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

public class picking_item_tab_content  extends Fragment {

    SQLiteDatabase posDB, tranDB;
    private int yr, mon, hr, min, sec, dy;
    private int yr2, mon2, dy2;

    String selected_document_id="";
    String selected_category="";
    String stk_id_selected;

    String this_time_stamp="";

    ListView itemList;


    String user_search_word;


    String report_selected_date_start;
    String report_selected_date_end;

    String photo_path;

    Activity this_parent_activity;
    Fragment this_parent_fragment;

    int this_qty;

    TextView textview_selected_date_start, textview_selected_date_end;
    GridView GridView_product;

    SwipeRefreshLayout StockSwipeRefreshLayout;

    String  set_gst="";
    String  set_gst_computation="";
    float set_gst_percentage=0;


    Context this_context;


    /**
     * No-argument constructor used when the framework recreates the fragment; the document id and
     * category then come from the restored arguments in onCreateView.
     */
    public picking_item_tab_content(){

    }

    // constructor
    public picking_item_tab_content(Context ctx ,  String document_id ,  String category){

        selected_document_id=document_id;
        selected_category=category;

        Log.d("PickingTab","document id:"+selected_document_id+" , category: "+selected_category );
        
        this_context=ctx;
        // Also kept in the arguments, so a system-recreated fragment reads them back in onCreateView.
        Bundle args = new Bundle();
        args.putString("document_id", document_id);
        args.putString("category", category);
        setArguments(args);
    }

    // Fragment Layout View
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Arguments override whatever the constructor set. display_item calls equals on
        // selected_category, so the category argument must be present.
        if (getArguments() != null) {
            selected_document_id = getArguments().getString("document_id");
            selected_category = getArguments().getString("category");
        }
        View view = inflater.inflate(R.layout.tab_layout_picking_item, null);





        // Both databases are reopened on each view creation. posDB is only read for settings here,
        // while tranDB holds the picking items that display_item lists.
        posDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);


        Cursor c = posDB.rawQuery("select * from t_setting ",null);
        if (c != null) {  c.moveToFirst(); }



        c.close();



        itemList =      (ListView) view.findViewById(R.id.itemList);



        AdapterView.OnItemClickListener mItemClickListener  = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        };

        itemList.setOnItemClickListener(mItemClickListener);

        // display
        display_item();



        return view;
    }

    // Close DB on Layout View destroyed
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The isOpen checks matter because onDestroy runs after onDestroyView and closes the same
        // handles again, so the second close is skipped.
        if (posDB.isOpen()) { posDB.close(); }
        if (tranDB.isOpen()) { tranDB.close(); }
    }

    // Close DB on Fragment destroyed
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (posDB.isOpen()) { posDB.close(); }
        if (tranDB.isOpen()) { tranDB.close(); }
    }



    @Override
    public void onResume() {

        super.onResume();


    }

    /**
     * Rebuilds the whole list on each call by replacing the adapter, so calling it again after a
     * status change refreshes the tab.
     */
    public void display_item(){

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> map = new HashMap<String, String>();
        Cursor c;

        // Any category other than "PICKED", including an empty string, falls to the not-picked
        // query.
        if (selected_category.equals("PICKED")){ //picked items

            // Sorting by storage location keeps equal locations next to each other, which the
            // show_location flag below relies on.
            c = tranDB.rawQuery("SELECT  *  FROM t_picking_item " +
                    "  where pki_doc_id  =? " +
                    "  and ifnull(pki_picked_status,'')  ='PICKED'  order by pki_storage_location ",
                    new String[]{String.valueOf(selected_document_id)});

        }else{ // not picked items
            // ifnull turns a NULL status into '', so items never picked match together with items
            // whose status is empty.
            c = tranDB.rawQuery("SELECT  *  FROM t_picking_item " +
                    "  where pki_doc_id  =? " +
                    "  and ifnull(pki_picked_status,'')  =''  order by pki_storage_location ",
                    new String[]{String.valueOf(selected_document_id)});
        }



        // temp_location holds the previous row's location. For locations A1, A1, B2 the rows get
        // YES, NO, YES.
        String temp_location="";
        String show_location="";

        // On an empty result the adapter is still set with an empty list, so the ListView is
        // cleared rather than left stale.
        if (c != null && c.getCount() > 0){

            c.moveToFirst();

            if (c!=null){
                do{

                    // show location code , only at first record ( sort by location )
                    if (android.text.TextUtils.equals(temp_location, c.getString(c.getColumnIndex("pki_storage_location")))){

                        show_location="NO";

                    }else{

                        show_location="YES";

                    }


                    // A new map is needed for each row; reusing one map would put the same object
                    // in every list slot, so all rows would show the last item.
                    map = new HashMap<String, String>();

                    // These keys must match the from array given to the adapter below; a key
                    // missing there is stored but never shown.
                    map.put("id",c.getString(c.getColumnIndex("pki_doc_item_id")));

                    map.put("code", c.getString(c.getColumnIndex("pki_product_code")));
                    map.put("barcode", c.getString(c.getColumnIndex("pki_product_barcode")));
                    map.put("name", c.getString(c.getColumnIndex("pki_product_name")));
                    map.put("uom", c.getString(c.getColumnIndex("pki_uom")));
                    map.put("quantity", c.getString(c.getColumnIndex("pki_quantity")));
                    map.put("location", c.getString(c.getColumnIndex("pki_storage_location")));
                    map.put("show_location", show_location);
                    map.put("picking_status", c.getString(c.getColumnIndex("pki_picked_status")));

                    // The pick time and user are stored in the map, but the from array does not
                    // bind them, so they are not displayed.
                    map.put("picking_datetime", c.getString(c.getColumnIndex("pki_picked_datetime")));
                    map.put("picking_user", c.getString(c.getColumnIndex("pki_picked_user")));
                    map.put("picking_quantity", c.getString(c.getColumnIndex("pki_picked_quantity")));


                    mylist.add(map);
                    // Updated only after the row is added, so the comparison above always checks
                    // against the previous row.
                    temp_location=c.getString(c.getColumnIndex("pki_storage_location"));

                }while(c.moveToNext());
            }
        }
        c.close();

        // Display List
        final MySimpleCursorAdapter productListAdapter = new MySimpleCursorAdapter(getContext(), mylist, R.layout.row_picking_item,
                new String[]{
                        "id",
                        "code",
                        "barcode",
                        "name",
                        "uom",
                        "quantity",
                        "location",
                        "picking_status",
                        "picking_quantity",
                        "show_location"
                },
                // Ids of the views to populate
                new int[]{
                        R.id.list_id,
                        R.id.list_code,
                        R.id.list_barcode,
                        R.id.list_name,
                        R.id.list_uom,
                        R.id.list_quantity,
                        R.id.list_location,
                        R.id.list_picking_status,
                        R.id.list_picking_quantity,
                        R.id.list_show_location
                }
        );

        itemList.setAdapter(productListAdapter);

    }


    /**
     * Binds each row map through SimpleAdapter, then sets the location's visibility from the
     * show_location text it has just bound.
     */
    public class MySimpleCursorAdapter extends SimpleAdapter {

        public MySimpleCursorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        // show the location code only on rows flagged to show it
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView may return a recycled convertView. Both branches therefore set
            // visibility on every call, otherwise a reused row would keep the previous row's
            // state.
            View view = super.getView(position, convertView, parent);

            TextView tv_location_code   = (TextView)view.findViewById(R.id.list_location);
            TextView tv_show_location   = (TextView)view.findViewById(R.id.list_show_location);

            if ( tv_show_location.getText().toString().equals("YES") ){

                tv_location_code.setVisibility(View.VISIBLE);

            }else{

                // GONE rather than INVISIBLE, so rows under the same location take no space for
                // the hidden code.
                tv_location_code.setVisibility(View.GONE);

            }



            return view;
        }
    }






}
