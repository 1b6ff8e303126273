/*
 * Shows the stock transaction headers for one module, filtered by a date range and an optional
 * search word, and opens a detail screen for the tapped row. onCreateView reads the module from
 * the fragment arguments and opens the two SQLite databases. It sets the range to the first of the
 * current month through today, wires the date pickers, list, swipe gesture and search box, then
 * calls display_transaction. Each date pick, search submit, search close and onResume calls
 * display_transaction again with the stored dates and word, so the list is rebuilt by a new query
 * each time. The databases are closed when the view or the fragment is destroyed.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class stock_transaction_tab_content extends Fragment {
    /**
     * posDB holds t_setting and tranDB holds t_transaction_header, which display_transaction
     * reads; both are opened in onCreateView and closed in onDestroyView and onDestroy.
     */
    SQLiteDatabase posDB, tranDB;
    ListView transactionList;
    GridView transactionList_grid;
    TextView textview_selected_date_start, textview_selected_date_end;

    Fragment this_parent_fragment;
    Activity this_parent_activity;
    GridView GridView_product;

    /**
     * Dates are kept as zero-padded yyyy-MM-dd text, so comparing them as text follows date order,
     * which the >= and <= tests on sth_date rely on. user_search_word is reused by onResume and
     * the search close listener.
     */
    String report_selected_date_end, report_selected_date_start , user_search_word;
    SwipeRefreshLayout StockSwipeRefreshLayout;
    /**
     * yr/mon/dy seed the start date picker and yr2/mon2/dy2 the end date picker; mon and mon2 are
     * zero-based as in Calendar, so one is added when formatting.
     */
    private int yr, mon, dy, hr, min, sec, yr2, mon2, dy2 ;
    String selected_category = "";
    Context this_context;
    String stk_id_selected;
    int this_qty;
    String photo_path;
    String this_time_stamp = "";
    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0;

    /**
     * Android needs a no-argument constructor to recreate a fragment; the category then comes back
     * from the arguments in onCreateView.
     */
    public stock_transaction_tab_content() {}

    /**
     * Sets the module both on the field and in the arguments Bundle; onCreateView overwrites the
     * field from the Bundle whenever arguments exist.
     */
    @SuppressLint("ValidFragment")
    public stock_transaction_tab_content(Context cont, String category){
        this.selected_category = category;
        this.this_context = cont;
        Bundle args = new Bundle();
        args.putString("category", category);
        setArguments(args);
    }

    @SuppressLint("ValidFragment")
    /* Set DateListener method to capture date from date picker dialog */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Storing the picked values makes the next start picker open on them. monthOfYear is
            // zero-based, so a picked month value of 2 is written as 03.
            yr = year; mon = monthOfYear; dy = dayOfMonth;
            report_selected_date_start = yr  + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy );
            // The list reloads with an empty search word, so a date change drops any search filter
            // from the list, while user_search_word keeps its value for onResume.
            display_transaction(selected_category,report_selected_date_start, report_selected_date_end,"");
            textview_selected_date_start.setText(report_selected_date_start );
            textview_selected_date_end.setText(report_selected_date_end );
        }
    };

    @SuppressLint("ValidFragment")
    /* Set DateListener method to capture date from date picker dialog */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr2 = year; mon2 = monthOfYear; dy2 = dayOfMonth;
            // Same formatting as the start listener; only the end date changes, and the list
            // reloads without a search word.
            report_selected_date_end = yr2 + "-" + String.format("%02d", mon2 + 1) + "-" + String.format("%02d", dy2);
            display_transaction(selected_category,report_selected_date_start, report_selected_date_end,"");
            textview_selected_date_start.setText(report_selected_date_start );
            textview_selected_date_end.setText(report_selected_date_end );
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no arguments the field keeps what the constructor set, or "" after the no-argument
        // constructor.
        if (getArguments() != null) selected_category = getArguments().getString("category");

        /* Inflate tab_layout and setup Views */
        View view = inflater.inflate(R.layout.tab_layout_stock_transaction, null);
        // Both databases are opened, or created empty, in app-private storage each time the view
        // is created.
        posDB = getActivity().openOrCreateDatabase("pcart_inventory_db",Context.MODE_PRIVATE,null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db",Context.MODE_PRIVATE,null);

        /* Query t_setting */
        Cursor cursor = posDB.rawQuery("select * from t_setting " ,null);
        if (cursor!= null){cursor.moveToFirst();}
        cursor.close();

        /* Find View by Id */
        textview_selected_date_start = (TextView) view.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView) view.findViewById(R.id.txt_selected_date_end);

        /* Initial variable */
        user_search_word = "";
        Calendar c1 = Calendar.getInstance();
        // The default range runs from day 01 of the current month to today; if today is the 15th,
        // the end is day 15 of the same month.
        yr = c1.get(Calendar.YEAR); mon = c1.get(Calendar.MONTH); dy = 1;
        yr2 = c1.get(Calendar.YEAR); mon2 = c1.get(Calendar.MONTH); dy2 = c1.get(Calendar.DAY_OF_MONTH);
        hr = c1.get(Calendar.HOUR_OF_DAY); min = c1.get(Calendar.MINUTE); sec = c1.get(Calendar.SECOND);

        /* Assign value to textview which will show date selected */
        report_selected_date_start = yr + "-" +  String.format("%02d", mon + 1) + "-" + String.format("%02d", dy);
        report_selected_date_end = yr2 + "-" +  String.format("%02d", mon2 + 1) + "-" + String.format("%02d", dy2);
        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        transactionList = (ListView) view.findViewById(R.id.transactionList);

        /* Capture Click Event on listview item */
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list_stk_id cell holds the row's sth_id, mapped from the key "id" in
                // display_transaction; transaction_detail looks the header up by that value.
                TextView txt = (TextView) view.findViewById(R.id.list_stk_id);
                String sth_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), transaction_detail.class);
                act_open_entry.putExtra("sth_id", sth_id_selected.toString());
                startActivity(act_open_entry);
            }
        };

        transactionList.setOnItemClickListener(itemClickListener);

        /* Capture button click event, and prompt date picker dialog  */
        ImageButton btn_choose_date_start = (ImageButton) view.findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener()
        {@Override  public void onClick(View v) {
                // The picker opens on the last chosen start date because dateListener writes yr,
                // mon and dy back.
                new DatePickerDialog(getActivity(), dateListener, yr, mon, dy).show();
            }

        });

        ImageButton btn_choose_date_end = (ImageButton) view.findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener()
        {@Override  public void onClick(View v) {
            new DatePickerDialog(getActivity(), dateListener2, yr2, mon2, dy2).show();
        }

        });

        // The first load uses the default month-to-date range and an empty search word.
        display_transaction(selected_category, report_selected_date_start,report_selected_date_end,  user_search_word);



        /* Search for SwipeRefreshLayout Views based on Layout/Widget ID defined */
        StockSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.transaction_swipe_refresh_layout);
        /* Set listener for swipe gesture */
        StockSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The swipe reloads no data; refresh_transaction only clears the indicator.
                refresh_transaction();
            }
        });


        /* Searching for transaction */
        final SearchView searchView = (SearchView) view.findViewById(R.id.transactionSearch);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean  onClose() {
                // Reloads with user_search_word, which is the last submitted query unless a later
                // text change reset it to "".
                display_transaction(selected_category,report_selected_date_start, report_selected_date_end, user_search_word);
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // The submitted query is saved so that onResume reapplies it.
                user_search_word = query;
                display_transaction(selected_category,report_selected_date_start, report_selected_date_end, query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Any edit clears the stored word without reloading. The list keeps its old rows
                // until the next submit, and a later reload from onResume or close shows the
                // unfiltered range.
                user_search_word = "";
                return false;
            }

        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The isOpen checks let both onDestroyView and onDestroy run without closing a database
        // twice.
        if(posDB.isOpen()){ posDB.close(); }
        if(tranDB.isOpen()){ tranDB.close(); }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(posDB.isOpen()){ posDB.close(); }
        if(tranDB.isOpen()){ tranDB.close(); }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads with the saved module, dates and search word, so the list matches the table each
        // time the fragment returns to the foreground.
        display_transaction(selected_category, report_selected_date_start, report_selected_date_end,  user_search_word);
    }

    /* List transaction */
    public void display_transaction(String category, String selected_date_start, String selected_date_end, String search_word){


        // Builds one parameterised query. Module, start and end date are always bound, and a
        // non-empty search word adds five LIKE terms, each bound to %word%. For the word ab the
        // arguments are category, start, end, then %ab% five times, matching the placeholders in
        // order. search_word must not be null, since equals is called on it.
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        ArrayList<String> query_args = new ArrayList<String>();

        String query =" SELECT * FROM t_transaction_header   " ;
        query += " where  sth_module =  ?  ";
        query += " and sth_date >= ?  ";
        // Both ends of the range are inclusive and compared as text against sth_date.
        query += " and sth_date <= ?  ";
        query_args.add(category);
        query_args.add(selected_date_start);
        query_args.add(selected_date_end);

        if (!search_word.equals("")) {
            /* Search word is bound as an argument, not inserted into the SQL */
            String like_word = "%" + search_word + "%";
            query += " and  (   sth_doc_no like ?  " +
                    "or sth_customer_name like ?    " +
                    "or sth_vendor_name like ?    " +
                    "or sth_reference_no like ?    " +
                    "or sth_remark like ?    " +
                    ")  ";
            // One argument is needed per placeholder, so this count must match the number of LIKE
            // terms above.
            for (int i = 0; i < 5; i++) {
                query_args.add(like_word);
            }
        }
        // Rows come back in ascending sth_id order.
        query += " order by sth_id   ";

        Cursor c = tranDB.rawQuery( query, query_args.toArray(new String[0]));

        Log.d("tay",query);


        // An empty result leaves mylist empty, and the adapter set below still replaces the list,
        // so old rows are cleared.
        if(c != null && c.getCount() > 0){

            c.moveToFirst();

            if (c != null) {
                do {

                    map = new HashMap<String, String>();
                    // Prefix and number are joined with no separator; a NULL column is
                    // concatenated as the text null.
                    map.put("doc_no", c.getString(c.getColumnIndex("sth_doc_prefix"))+ c.getString(c.getColumnIndex("sth_doc_no")));
                    map.put("date", c.getString(c.getColumnIndex("sth_date")));
                    map.put("module", c.getString(c.getColumnIndex("sth_module")));
                    // Customer and vendor names share one cell, joined by a space.
                    map.put("cus_vdr", c.getString(c.getColumnIndex("sth_customer_name")) + ' '  + c.getString(c.getColumnIndex("sth_vendor_name"))  );
                    map.put("text", c.getString(c.getColumnIndex("sth_reference_no")) + ' '  + c.getString(c.getColumnIndex("sth_remark"))  );
                    map.put("uploaded", "Uploaded: " + c.getString(c.getColumnIndex("sth_upload_status")));
                    map.put("id", c.getString(c.getColumnIndex("sth_id")));
                    mylist.add(map);

                } while (c.moveToNext());
            }
        }

        c.close();

        // Keys and view ids pair by position: "id" goes to list_stk_id, which the item click
        // listener reads back.
        SimpleAdapter productListAdapter = new SimpleAdapter(
                getActivity(), mylist, R.layout.row_stock_transaction,
                new String[] {"id", "doc_no", "date", "module", "cus_vdr", "text", "uploaded"},
                new int[] {R.id.list_stk_id, R.id.list_doc_no, R.id.list_date,R.id.list_module, R.id.list_cus_vdr, R.id.list_text,R.id.list_stk_upload_status}
        );

        transactionList.setAdapter(productListAdapter);

    }


    /* Stop the swipe refresh indicator */
    private void refresh_transaction(){
        // Only hides the refresh indicator.
        if (StockSwipeRefreshLayout.isRefreshing()) {
            StockSwipeRefreshLayout.setRefreshing(false);
        }
    }

}
