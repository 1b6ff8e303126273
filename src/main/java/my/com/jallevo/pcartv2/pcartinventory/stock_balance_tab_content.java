/*
 * Shows the stock balance of a product category as a table built in code, one row per active
 * product with its code, name, balance and base unit. onCreateView takes the category from the
 * fragment arguments, opens two SQLite databases into fields, sets the title from t_category and
 * then calls display_balance. display_balance clears report_table and refills it from t_product.
 * wrapString breaks the code, name and unit text into lines of about 20 characters before they go
 * into cells. The value "ALL" lists every active product, and the database handles stay open until
 * onDestroyView or onDestroy closes them.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class stock_balance_tab_content extends Fragment {
    SwipeRefreshLayout StockSwipeRefreshLayout;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    Activity this_parent_activity;
    Fragment this_parent_fragment;

    String selected_category = "";

    ListView transactionList;

    String this_time_stamp = "";
    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0;

    TextView textView_big_title;

    TableLayout report_table;

    /**
     * Only the two-argument constructor sets this, so it stays null when the system recreates the
     * fragment through the empty constructor.
     */
    Context this_context;

    //######################################################
    //#    Constructor
    //######################################################
    public stock_balance_tab_content(){

    }//end constructor

    //######################################################
    //#    Constructor
    //######################################################
    public stock_balance_tab_content(Context context, String category){
        // The category also goes into the arguments, so a fragment rebuilt by the system through the
        // empty constructor reads it back in onCreateView.
        selected_category = category;
        this_context   = context;
        Bundle args = new Bundle();
        args.putString("category", category);
        setArguments(args);
    }//end constructor

    //######################################################
    //#    OnCreateView
    //######################################################
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without arguments the empty default stays, and display_balance then takes the
        // per-category branch with an empty code.
        if (getArguments() != null) selected_category = getArguments().getString("category");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tab_layout_stock_balance, null);

        //Open POS Database
        posDB  = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);

        //Open Transaction Database
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);

        //Read settings
        // The settings cursor is opened and closed without reading any column, so none of the gst
        // fields are filled here.
        Cursor cursor_set = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_set != null) {
            cursor_set.moveToFirst();
        }

        // close() sits outside the null check above; rawQuery returns a cursor object even when
        // t_setting has no rows.
        cursor_set.close();

        //###############################
        //# Get Control
        //###############################
        report_table      = (TableLayout) view.findViewById(R.id.report_table);
        textView_big_title = (TextView) view.findViewById(R.id.textView_big_title);

         //#Get Category Name
        Cursor c_cat_info = posDB.rawQuery("select * from t_category where cat_code = ? ", new String[]{selected_category});
        // With "ALL", or any code missing from t_category, nothing matches and the title falls
        // back to "All".
        if( c_cat_info != null && c_cat_info.moveToFirst() ) {//#If the category exists, show its name as the title
            textView_big_title.setText(c_cat_info.getString(c_cat_info.getColumnIndex("cat_name")));
        }else{
            textView_big_title.setText("All");
        }
        // Closed on both branches, including when no category row was found.
        c_cat_info.close();


        //#Display stock balance
        display_balance(selected_category);

        return view;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // The isOpen checks let onDestroy run after onDestroyView without closing an already
        // closed handle; a later onCreateView reopens both.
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
        // Nothing is reloaded here, so stock changes made elsewhere show only after the view is
        // created again.
        super.onResume();

    }

    //######################################################
    //#    Display Balance
    //######################################################
    public void display_balance(String category) {
        //Empty the table
        report_table.removeAllViews();

        // The grey table background shows through the 1-pixel cell margins and draws the grid
        // lines. row1 leaves a line on the left and bottom of each cell, and row2 adds one on the
        // right. The header uses row2 for its last cell, while data rows use row1 for all four
        // cells, so only the header row has the right-hand edge.
        report_table.setStretchAllColumns(true);
        report_table.setBackgroundColor(Color.rgb(189, 195, 199));
        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row1.setMargins(1, 0, 0, 1);

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row2.setMargins(1, 0, 1, 1);


        //#Add Header Row
        TableRow rowh = new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        //Code Column
        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5, 5, 5, 5);

        TextView text1h = new TextView(getActivity());
        text1h.setText("Code");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);

        //Name Column
        LinearLayout cell2h = new LinearLayout(getActivity());
        cell2h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell2h.setLayoutParams(layout_param_row1);
        cell2h.setPadding(5, 5, 5, 5);
        cell2h.setGravity(Gravity.LEFT);

        TextView text2h = new TextView(getActivity());
        text2h.setText("Name");
        text2h.setTypeface(null, Typeface.BOLD);
        text2h.setGravity(Gravity.LEFT);
        cell2h.addView(text2h);

        //Quantity Column
        LinearLayout cell3h = new LinearLayout(getActivity());
        cell3h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell3h.setLayoutParams(layout_param_row1);
        cell3h.setPadding(5, 5, 5, 5);
        cell3h.setGravity(Gravity.RIGHT);

        TextView text3h = new TextView(getActivity());
        text3h.setText("Quantity");
        text3h.setTypeface(null, Typeface.BOLD);
        text3h.setGravity(Gravity.RIGHT);
        cell3h.addView(text3h);

        //UOM Column
        LinearLayout cell4h = new LinearLayout(getActivity());
        cell4h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell4h.setLayoutParams(layout_param_row2);
        cell4h.setPadding(5, 5, 5, 5);
        cell4h.setGravity(Gravity.LEFT);

        TextView text4h = new TextView(getActivity());
        text4h.setText("Base UOM");
        text4h.setTypeface(null, Typeface.BOLD);
        text4h.setGravity(Gravity.LEFT);
        cell4h.addView(text4h);

        rowh.addView(cell1h);
        rowh.addView(cell2h);
        rowh.addView(cell3h);
        rowh.addView(cell4h);

        report_table.addView(rowh);

        Cursor c;
        //# Query
        if( category.equals("ALL")) {
            // Rows are ordered by code, then name; "ALL" applies only the ACTIVE status filter,
            // and any other value is bound as the category parameter.
            c = posDB.rawQuery("Select *  from t_product  where pdt_status  = 'ACTIVE' " +
                " order by pdt_code, pdt_name ; ", null);
        }else{
            c = posDB.rawQuery("Select *  from t_product  where pdt_status  = 'ACTIVE' " +
                    " and pdt_category_code = ? order by pdt_code, pdt_name ; ", new String[]{category});
        }

        // getCount() > 0 ensures moveToFirst lands on a row before the do-while reads it; an empty
        // result skips the loop and leaves only the header row.
        if( c != null && c.getCount() > 0 ){
            c.moveToFirst();
        if( c != null ) {
            do {
                //# Add row
                TableRow row = new TableRow(getActivity());
                row.setGravity(Gravity.LEFT);

                //#Add Code
                LinearLayout cell1 = new LinearLayout(getActivity());
                cell1.setBackgroundColor(Color.WHITE);
                cell1.setLayoutParams(layout_param_row1);
                cell1.setPadding(5, 5, 5, 5);

                TextView text1 = new TextView(getActivity());
                // wrapString calls split on its input, so pdt_code, pdt_name and pdt_uom are
                // expected to hold non-NULL text.
                text1.setText( wrapString(c.getString(c.getColumnIndex("pdt_code")), "\n", 20) );
                text1.setGravity(Gravity.LEFT);
                cell1.addView(text1);

                //#Add Name
                LinearLayout cell2 = new LinearLayout(getActivity());
                cell2.setBackgroundColor(Color.WHITE);
                cell2.setLayoutParams(layout_param_row1);
                cell2.setPadding(5, 5, 5, 5);
                cell2.setGravity(Gravity.LEFT);

                TextView text2 = new TextView(getActivity());
                text2.setText(wrapString(c.getString(c.getColumnIndex("pdt_name")), "\n", 20));
                text2.setGravity(Gravity.LEFT);
                cell2.addView(text2);

                //#Add Quantity
                LinearLayout cell3 = new LinearLayout(getActivity());
                cell3.setBackgroundColor(Color.WHITE);
                cell3.setLayoutParams(layout_param_row1);
                cell3.setPadding(5, 5, 5, 5);
                cell3.setGravity(Gravity.RIGHT);

                TextView text3 = new TextView(getActivity());
                // The balance is read as a float and shown with two decimals, so 7.5 becomes
                // "7.50"; String.format uses the default locale, so the decimal separator follows
                // the device settings.
                text3.setText(String.valueOf(String.format("%.2f", c.getFloat(c.getColumnIndex("pdt_balance")))));
                text3.setGravity(Gravity.RIGHT);
                cell3.addView(text3);

                //#Add UOM
                LinearLayout cell4 = new LinearLayout(getActivity());
                cell4.setBackgroundColor(Color.WHITE);
                cell4.setLayoutParams(layout_param_row1);
                cell4.setPadding(5, 5, 5, 5);
                cell4.setGravity(Gravity.LEFT);

                TextView text4 = new TextView(getActivity());
                text4.setText(wrapString(c.getString(c.getColumnIndex("pdt_uom")), "\n", 20));
                text4.setGravity(Gravity.LEFT);
                cell4.addView(text4);


                // add views to row
                row.addView(cell1);
                row.addView(cell2);
                row.addView(cell3);
                row.addView(cell4);

                // add row to table
                report_table.addView(row);

            } while (c.moveToNext());
        }
    }
        // Closed after the if, so the cursor is released for empty results too.
        c.close();


    }



    //######################################################
    //#    Wrap String
    //######################################################
    public static String wrapString(String source, String deliminator, int length){
        // Words are added while the current line fits; otherwise the delimiter starts a new line.
        // A single word longer than length is never split.
        String target="";
        int lastdelimPos=0;
        // The -1 limit keeps empty strings, so doubled or trailing spaces survive as empty words
        // and are rebuilt in the output.
        String [] sourceWords = source.split(" ", -1);
        for(String word: sourceWords){
            // The line length is counted from lastdelimPos, where the current line starts.
            if(target.length() - lastdelimPos + word.length() > length){
                // When target is still empty and the first word exceeds length, the output starts
                // with the delimiter.
                target += deliminator + word;
                // Points at the first character of the word just moved, so for "tin" in the
                // example above it is 25 - 3 = 22, the start of the new line.
                lastdelimPos = target.length() - word.length();
            }
            else{
                // A space goes only between words, never before the first.
                target += target.isEmpty() ? "": " ";
                target+=word;
            }
        }
        return target;
    }


}
