/*
 * Lists the products of a category in a ListView with a search box and pull-to-refresh, and opens
 * view_stock_card for a tapped row. onCreateView reads the category from the arguments, opens the
 * product database, wires the row click, search and refresh listeners, and loads the list;
 * onResume loads it again. display_stock builds a query from the category and search word, copies
 * each row into a map, and binds the maps to row_stock through a SimpleAdapter. The category "ALL"
 * drops the category filter.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

    public class stock_card_tab_content extends Fragment {
        GridView GridView_product;
        SwipeRefreshLayout StockSwipeRefreshLayout;
        SQLiteDatabase posDB;

        Activity this_parent_activity;
        Fragment this_parent_fragment;

        String selected_category = "";

        private int yr;
        private int mon;
        private int dy;
        private int hr;
        private int min;
        private int sec;

        String this_time_stamp = "";
        String set_gst = "";
        String set_gst_computation = "";
        float set_gst_percentage = 0;

        /**
         * Only the two-argument constructor sets this, so it is null after the system recreates
         * the fragment through the empty constructor.
         */
        Context this_context;

        String pdt_id_selected;
        String photo_path;
        int this_qty;
        ListView stockList;
        GridView stockList_grid;

        //======================
        //= Constructor
        //======================
        public stock_card_tab_content(){

        }

        public stock_card_tab_content(Context context, String category){
            // Also kept in the arguments, so a system-recreated fragment reads it back in
            // onCreateView.
            selected_category = category;
            this_context   = context;
            Bundle args = new Bundle();
            args.putString("category", category);
            setArguments(args);
        }

    //#####################################
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no arguments the empty default stays, and display_stock treats it as a category
        // code, not as "ALL".
        if (getArguments() != null) selected_category = getArguments().getString("category");
        // Inflate the layout for this fragment

            View view;

            // Both branches inflate the same layout, so the view does not depend on the category.
            if (selected_category.equals("ALL")) {

                view = inflater.inflate(R.layout.tab_layout_stock_card, null);

            } else {
                view = inflater.inflate(R.layout.tab_layout_stock_card, null);

            }//end if

        //Open POS Database
        posDB  = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);

        //Read settings
        Cursor cursor_set = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_set != null) {
            cursor_set.moveToFirst();
        }

        // No settings column is read before the cursor closes, so the gst fields keep their
        // initial values.
        cursor_set.close();

        //####################
        //Get Stock

        if( selected_category.equals("ALL")) {
            stockList = (ListView) view.findViewById(R.id.stockList);


            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The product id comes from the row's list_pdt_id view, which display_stock
                    // fills from the "id" map key, rather than from position.
                    TextView txt = (TextView)view.findViewById(R.id.list_pdt_id);
                    // This is a local variable; the field of the same name is not assigned.
                    String pdt_id_selected = txt.getText().toString();

                    //======================================
                    //= Open the stock card of the selected product
                    //======================================
                    Intent act_open_entry = new Intent(view.getContext(), view_stock_card.class);

                    act_open_entry.putExtra("ID", pdt_id_selected.toString());
                    // CategoryCode carries selected_category as it stands when the row is tapped.
                    act_open_entry.putExtra("CategoryCode", selected_category);

                    startActivity(act_open_entry);

                }
            };

            stockList.setOnItemClickListener(itemClickListener);

            } else {

                // This is the same listener as in the "ALL" branch; the two branches behave
                // identically.
                stockList = (ListView) view.findViewById(R.id.stockList);

                AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                        TextView txt = (TextView)view.findViewById(R.id.list_pdt_id);
                        String pdt_id_selected = txt.getText().toString();

                        //======================================
                        //= Open the stock card of the selected product
                        //======================================
                        Intent act_open_entry = new Intent(view.getContext(), view_stock_card.class);

                        act_open_entry.putExtra("ID", pdt_id_selected.toString());
                        act_open_entry.putExtra("CategoryCode", selected_category);

                        startActivity(act_open_entry);

                    }
                };
            stockList.setOnItemClickListener(itemClickListener);
            }


        // The empty search word still adds the LIKE clause with "%%", which matches any row where
        // the name, code or barcode is non-NULL.
        display_stock(selected_category,"");

        StockSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.stock_swipe_refresh_layout);
        StockSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refresh_stock only hides the spinner; the list is not reloaded on a pull.
                refresh_stock();
            }
        });

        //###############################
        //#  Search
        //###############################
        SearchView searchView = (SearchView) view.findViewById(R.id.stockSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets SearchView go on with its default close, which clears the
                // query and collapses the view.
                display_stock(selected_category,"");

                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String single_search_word) {
            // Only a submitted query filters the list; returning false lets SearchView perform its
            // default action as well.
            display_stock(selected_category,single_search_word);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Typing alone does nothing; the list changes only on submit or close.
            return false;
        }
    });

        return view;
    }//#####################################

        @Override
        public void onDestroyView() {

            super.onDestroyView();
            // The isOpen check lets onDestroy run after this without closing the handle twice.
            if (posDB.isOpen()) {
                posDB.close();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (posDB.isOpen()) {
                posDB.close();
            }
        }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after onCreateView on first show, so the list is queried twice then; it also
        // reloads current data on return from view_stock_card.
        display_stock(selected_category,"");

    }

    //#List the products of the category, filtered by the search word
    public void display_stock(String category, String search_word) {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        //# Query
        String query = " SELECT * FROM t_product where pdt_id > 0 ";
        ArrayList<String> query_args = new ArrayList<String>();

        if( !category.equals("ALL")) {
            query = query + " and  pdt_category_code =  ? ";
            query_args.add(category);
        }//end if

        // Parameters are added in the same order as their placeholders. Category "DRINK" and
        // search "tea" give "... pdt_category_code = ? and ( pdt_name like ? or pdt_code like ? or
        // pdt_barcode like ? ) order by pdt_name" with the args DRINK, %tea%, %tea%, %tea%. Any %
        // or _ typed by the user acts as a LIKE wildcard.
        if (search_word != null) {
            query = query + " and " + " ( "+
                    " pdt_name like ? " +
                    " or pdt_code like ?" +
                    " or pdt_barcode like ?" +
                    " ) ";
            query_args.add("%" + search_word + "%");
            query_args.add("%" + search_word + "%");
            query_args.add("%" + search_word + "%");
        }

        query = query + " order by pdt_name  " ;

        Cursor c = posDB.rawQuery(query, query_args.toArray(new String[0]));

        //#取得每个栏位名称的索引
        if( c != null && c.getCount() > 0 ){
            int Column1 = c.getColumnIndex("pdt_code");
            int Column2 = c.getColumnIndex("pdt_name");
            int Column3 = c.getColumnIndex("pdt_cost");
            int Column4 = c.getColumnIndex("pdt_uom");
            int Column5 = c.getColumnIndex("pdt_barcode");
            int Column6 = c.getColumnIndex("pdt_id");

            c.moveToFirst();
            if( c != null ) {
                do {
                    //读取每个栏位的资料
                    String pdt_code     = c.getString(Column1);
                    String pdt_name     = c.getString(Column2);
                    // The cost goes from float to string and back, then is formatted to two
                    // decimals, so 12.5 becomes "12.50" in the default locale's format.
                    String pdt_cost     = String.valueOf(c.getFloat(Column3));
                    String pdt_uom      = c.getString(Column4);
                    String pdt_barcode  = c.getString(Column5);
                    String pdt_id       = c.getString(Column6);

                    HashMap<String, String> product_map = new HashMap<String, String>();

                    product_map.put("code",    pdt_code);
                    product_map.put("name",    pdt_name);
                    product_map.put("cost",    String.format("%.2f", Float.valueOf(pdt_cost)));
                    product_map.put("uom",     pdt_uom);
                    product_map.put("barcode", pdt_barcode);
                    // The row click listener reads the "id" key back to pick the product.
                    product_map.put("id",      pdt_id);

                    mylist.add(product_map);

                } while (c.moveToNext());
            }//End if

        }
        // Closed after the if, so empty results release the cursor too.
        c.close();

        SimpleAdapter productListAdapter;

        // Both branches build the same adapter. Keys in the from array pair by position with the
        // view ids, so "id" fills list_pdt_id and "barcode" fills list_pdt_barcode. Each call sets
        // a new adapter, which replaces the previous list.
        if (category.equals("ALL")) {

            productListAdapter = new SimpleAdapter(
                    getActivity(),
                    mylist,
                    R.layout.row_stock,
                    new String[]{"id","code", "name", "cost", "uom", "barcode"},
                    new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_cost, R.id.list_pdt_uom, R.id.list_pdt_barcode}
            );


            stockList.setAdapter(productListAdapter);


        } else {

            productListAdapter = new SimpleAdapter(
                    getActivity(),
                    mylist,
                    R.layout.row_stock,
                    new String[]{"id","code", "name", "cost", "uom", "barcode"},
                    new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_cost, R.id.list_pdt_uom, R.id.list_pdt_barcode}
            );

            stockList.setAdapter(productListAdapter);
        }

    }

        private void refresh_stock() {

            // This only ends the refresh animation; no data is read.
            if (StockSwipeRefreshLayout.isRefreshing()) {
                StockSwipeRefreshLayout.setRefreshing(false);
            }

        }



}
