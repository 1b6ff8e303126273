/*
 * Shows the inventory transactions of one category, read from the transaction database and
 * filtered by a date range and an optional search word. onCreateView opens both databases, sets
 * the default range from the first of the current month to today, and wires two date pickers, a
 * swipe-refresh layout and a search view. The date pickers, search submit, search close and
 * onResume each rerun display_transaction, which rebuilds the list from the shared date strings
 * and search word. The databases are opened in onCreateView and closed in onDestroyView or
 * onDestroy, so display_transaction depends on them being open between those calls.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class scan_transaction_tab_content extends Fragment {

    Context this_context;

    GridView GridView_product;

    ListView transactionList;
    GridView transactionList_grid;

    TextView textview_selected_date_start;
    TextView textview_selected_date_end;
    Fragment this_parent_fragment;
    Activity this_parent_activity;

    SwipeRefreshLayout StockSwipeRefreshLayout;

    String user_search_word;

    String photo_path;

    String stk_id_selected;
    int this_qty;

    /**
     * Matched exactly against iit_type in display_transaction; it stays empty until the
     * constructor or the fragment arguments set it.
     */
    String selected_category = "";
    String this_time_stamp = "";

    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0;

    /**
     * Both range bounds are kept as zero-padded year-month-day text, so they can be compared as
     * text against created_date in the query.
     */
    String report_selected_date_start;
    String report_selected_date_end;

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    // date picker
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    private int yr2;
    private int mon2;
    private int dy2;

    /**
     * Handles the start-date picker and stores the chosen date in yr/mon/dy, so the next picker
     * opens on it. DatePicker months are zero-based, hence mon + 1; for example monthOfYear 0 with
     * day 5 gives "-01-05". It requeries with an empty search word, while user_search_word keeps
     * its value for onResume.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener(){
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear , int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            report_selected_date_start = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
            display_transaction(selected_category, report_selected_date_start, report_selected_date_end, "");
            textview_selected_date_start.setText(report_selected_date_start);
            textview_selected_date_end.setText(report_selected_date_end);
        }
    };

    /**
     * Mirrors dateListener for the end bound, updating yr2/mon2/dy2 and report_selected_date_end
     * before requerying with an empty search word.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener(){
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear , int dayOfMonth) {
            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;
            report_selected_date_end = yr2 + "-" + String.format("%02d", (mon2 + 1)) + "-" + String.format("%02d", dy2);
            display_transaction(selected_category, report_selected_date_start, report_selected_date_end, "");
            textview_selected_date_start.setText(report_selected_date_start);
            textview_selected_date_end.setText(report_selected_date_end);
        }
    };

    /**
     * The system uses this no-arg constructor when it recreates the fragment; the category then
     * comes only from the arguments.
     */
    public scan_transaction_tab_content() {}

    /**
     * The category is also kept in the arguments, so a fragment recreated by the system through the
     * no-arg constructor gets it back in onCreateView; the context is not kept.
     */
    public scan_transaction_tab_content(Context this_init_context, String init_category) {
        selected_category = init_category;
        this_context = this_init_context;
        Bundle args = new Bundle();
        args.putString("category", init_category);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments take precedence over the field, so a recreated fragment still filters on the
        // category given at creation.
        if (getArguments() != null) selected_category = getArguments().getString("category");
        View v = inflater.inflate(R.layout.tab_layout_scan_transaction, null);

        // open db
        posDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        // tranDB holds t_internal_inventory_transaction, the only table display_transaction reads.
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);

        /* for sql raw query */
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        cursor.close();

        textview_selected_date_start = (TextView) v.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView) v.findViewById(R.id.txt_selected_date_end);

        user_search_word = "";
        // date
        Calendar cal = Calendar.getInstance();
        yr = cal.get(Calendar.YEAR);
        mon = cal.get(Calendar.MONTH);
        dy = 1;  // first day of the current month

        yr2 = cal.get(Calendar.YEAR);
        mon2 = cal.get(Calendar.MONTH);
        dy2 = cal.get(Calendar.DAY_OF_MONTH);

        hr = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);

        // With mon 0 and dy 1, this gives a string ending in "-01-01", the same shape the date
        // listeners produce.
        report_selected_date_start = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
        report_selected_date_end = yr2 + "-" + String.format("%02d", (mon2 + 1)) + "-" + String.format("%02d", dy2);

        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        transactionList = (ListView) v.findViewById(R.id.transactionList);

        /* get data set date choose button control */
        ImageButton btn_choose_date_start = (ImageButton) v.findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vv) {
                // The dialog opens on yr/mon/dy, which is the first of the month initially and
                // afterwards the last start date picked.
                new DatePickerDialog(getActivity(), dateListener, yr, mon, dy).show();
            }
        });

        ImageButton btn_choose_date_end = (ImageButton) v.findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vv) {
                new DatePickerDialog(getActivity(), dateListener2, yr2, mon2, dy2).show();
            }
        });
        /*  end */

        display_transaction(selected_category, report_selected_date_start, report_selected_date_end, user_search_word);

        StockSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.transaction_swipe_refresh_layout);
        // setting SwipeRefreshLayout onRefresh listener for swipe to refresh
        StockSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh gesture only stops the spinner; the list is not requeried here.
                refresh_transaction();
            }
        });

        SearchView transactionSearch = (SearchView) v.findViewById(R.id.transactionSearch);
        transactionSearch.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // after close search bar, refresh the list
                display_transaction(selected_category, report_selected_date_start, report_selected_date_end, user_search_word);

                // Returning false lets the SearchView carry out its default close behaviour after
                // the list is reloaded.
                return false;
            }
        });
        transactionSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {

                // Stored so that onResume and the close listener reapply the same filter.
                user_search_word = query;
                display_transaction(selected_category, report_selected_date_start, report_selected_date_end, query);

                // Returning false leaves the submit to the SearchView's default handling as well.
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                // Any edit clears the stored word, but the list is not reloaded until the next
                // submit or close. For example, after submitting "abc", typing one more character
                // and then closing shows the unfiltered range.
                user_search_word = "";
                return false;
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both onDestroyView and onDestroy close the databases, so the isOpen checks stop the
        // second pass from closing them again.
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

        // This runs after onCreateView on first display as well, so the query executes twice at
        // start, and again whenever the fragment resumes.
        display_transaction(selected_category, report_selected_date_start, report_selected_date_end, user_search_word);
    }

    /**
     * Builds a query with ? placeholders and its argument list in the same order. The day bounds
     * are widened with times, so a start of "YYYY-MM-01" and an end of "YYYY-MM-15" become
     * "YYYY-MM-01 00:00:00" and "YYYY-MM-15 23:59:59", which compare as text and cover both whole
     * days. The parameter user_search_word shadows the field of the same name.
     */
    public void display_transaction(String current_category, String selected_date_start, String selected_date_end, String user_search_word) {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        ArrayList<String> queryArgs = new ArrayList<String>();

        // retrieve the transactions from db
        String query = " select  * from t_internal_inventory_transaction   " ;
        query = query + " where  iit_type =  ?  " ;
        queryArgs.add(String.valueOf(current_category));
        query = query + " and created_date >= ?  " ;
        queryArgs.add(selected_date_start + " 00:00:00");
        query = query + " and created_date <= ?  " ;
        queryArgs.add(selected_date_end + " 23:59:59");
        // An empty word means no text filter. Otherwise the same %word% pattern is bound three
        // times, so a row matches if the word appears anywhere in its location, product or user.
        if (!user_search_word.equals("") ) {
            query = query + " and  (   ";
            query = query + " iit_location_code like ?  ";
            queryArgs.add("%" + user_search_word + "%");
            query = query + " or iit_product_code like ?  ";
            queryArgs.add("%" + user_search_word + "%");
            query = query + "   or iit_user like ?  ";
            queryArgs.add("%" + user_search_word + "%");
            query = query + "   )  ";
        }
        // Rows come back in ascending iit_id order, which becomes the list order.
        query = query + " order by iit_id   " ;

        Cursor c = tranDB.rawQuery(query, queryArgs.toArray(new String[0]));

        if (c != null) {
            // With no matching rows, mylist stays empty and the adapter below shows an empty list.
            if (c.getCount() > 0) {
                c.moveToFirst();
                if (c != null) {
                    do {
                        // A fresh map is needed for each row; reusing one map would make every
                        // list entry point to the last row.
                        map = new HashMap<String, String>();
                        map.put("location",c.getString(c.getColumnIndex("iit_location_code")));
                        map.put("product",c.getString(c.getColumnIndex("iit_product_code")));
                        map.put("user",c.getString(c.getColumnIndex("iit_user")));
                        map.put("quantity",c.getString(c.getColumnIndex("iit_quantity")));
                        map.put("date",c.getString(c.getColumnIndex("created_date")));
                        // The prefix is added here because the row layout shows this value as it
                        // is.
                        map.put("uploaded","Uploaded: " + c.getString(c.getColumnIndex("iit_upload_status")));
                        map.put("id",c.getString(c.getColumnIndex("iit_id")));

                        mylist.add(map);
                    } while (c.moveToNext());
                }
            }
        }
        c.close();


        // The key array and the view-id array pair up by position, so "id" fills list_id,
        // "location" fills list_location_code, and so on.
        SimpleAdapter productListAdapter =
                new SimpleAdapter(getActivity(), mylist, R.layout.row_scan_transaction, new String[] {"id", "location", "product", "user", "quantity", "date", "uploaded"}, new int[] {R.id.list_id, R.id.list_location_code, R.id.list_product_code, R.id.list_user, R.id.list_quantity, R.id.list_date, R.id.list_upload_status});
        // Each call builds a new adapter that replaces the whole list, rather than updating the
        // existing one.
        transactionList.setAdapter(productListAdapter);
    }

    private void refresh_transaction() {

        // The spinner is turned off only if it is showing, so the gesture always ends without any
        // data being reloaded.
        if (StockSwipeRefreshLayout.isRefreshing()) {
            StockSwipeRefreshLayout.setRefreshing(false);
        }
    }

}
