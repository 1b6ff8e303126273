/*
 * Shows a per-product stock movement report for one category over a date range. onCreateView opens
 * two local SQLite databases, sets the range to run from the first of the current month to today,
 * titles the screen with the category name and wires two date pickers. Each picker's listener
 * updates its end of the range and calls display_movement again. display_movement sums transaction
 * quantities by module and stock code into three maps, then adds one table row per active product
 * by looking each product code up in those maps. The database handles opened in onCreateView are
 * used by every later redraw and are closed when the view or fragment is destroyed.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The category value "ALL" makes display_movement list every active product; any other value
 * filters products by pdt_category_code and is also used to look up the title.
 */
public class stock_movement_tab_content extends Fragment {

    //setup
    Activity this_parent_activity;
    Fragment this_parent_fragment;
    Context this_context;

    //variable
    ListView transactionList;
    /**
     * posDB is read for t_setting, t_category and t_product, while tranDB is read for
     * t_transaction_item. Both are assigned in onCreateView, so display_movement and the date
     * listeners depend on onCreateView having run first.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    String selected_category = "";
    String this_time_stamp = "";

    TextView textview_selected_date_start;
    TextView textview_selected_date_end;
    /**
     * Both range strings use the form year-MM-dd with zero padding. The query compares them to
     * sti_date as text, so zero padding keeps strings of equal length comparing in date order.
     */
    String report_selected_date_start;
    String report_selected_date_end;
    /**
     * yr, mon and dy hold the start date shown in the start picker, and yr2, mon2 and dy2 hold the
     * end date. The months are zero-based, as in Calendar and DatePicker, so they get +1 only when
     * formatted.
     */
    private int yr;
    private int mon;
    private int dy;
    private int yr2;
    private int mon2;
    private int dy2;
    private int hr;
    private int min;
    private int sec;
    TextView textView_big_title;

    String set_gst;
    String set_gst_computation;
    float set_gst_percentage;

    /**
     * Every display_movement call empties this table and rebuilds it, header first.
     */
    TableLayout report_table;

    SwipeRefreshLayout StockSwipeRefreshLayout;

    /**
     * When the system recreates the fragment it uses this constructor, so the category then comes
     * only from the arguments read in onCreateView.
     */
    public stock_movement_tab_content() {
        // Required empty public constructor
        this.set_gst = "";
        this.set_gst_computation = "";
        this.set_gst_percentage = 0.0f;
    }

    /**
     * The category is also put in the arguments, so a fragment that the system recreates through
     * the empty constructor reads it back in onCreateView; the context is not kept.
     */
    public stock_movement_tab_content(Context context , String category ) {
        this.set_gst = "";
        this.set_gst_computation = "";
        this.set_gst_percentage = 0.0f;
        this.selected_category = category;
        this.this_context = context;
        Bundle args = new Bundle();
        args.putString("category", category);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reading the argument here restores the category on a recreated fragment, where the field
        // would otherwise keep its initial value.
        if (getArguments() != null) selected_category = getArguments().getString("category");
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.tab_layout_stock_movement, null);

        // openOrCreateDatabase creates an empty file if none exists, and the table queries below
        // expect their tables to be present.
        posDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);

        Cursor setting = posDB.rawQuery("select * from t_setting ",null);
        if (setting != null ) {
            if  (setting.moveToFirst()) {
            }
        }
        setting.close();

        textview_selected_date_start = (TextView)view.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView)view.findViewById(R.id.txt_selected_date_end);

        // The default range starts on day 1 of the current month and ends today. Only the start
        // day is forced, so the start and end month fields begin equal.
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = 1;

        yr2 = c.get(Calendar.YEAR);
        mon2 = c.get(Calendar.MONTH);
        dy2 = c.get(Calendar.DAY_OF_MONTH);

        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        // With mon 0 and dy 1 this gives the year followed by "-01-01"; a Calendar month of 11
        // formats as "12".
        report_selected_date_start = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy);
        report_selected_date_end = yr2 + "-" + String.format("%02d", mon2 + 1) + "-" + String.format("%02d", dy2);
        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);



        report_table = (TableLayout) view.findViewById(R.id.report_table);
        textView_big_title = (TextView) view.findViewById(R.id.textView_big_title);

        // The title comes from the category row whose cat_code matches. If no row matches, for
        // example when the value is "ALL" and no category carries that code, the title falls back
        // to "All".
        Cursor cursor_cat_info = posDB.rawQuery("select * from t_category where cat_code = ? ", new String[]{this.selected_category});

        if (cursor_cat_info != null && cursor_cat_info.moveToFirst()) {
            textView_big_title.setText(cursor_cat_info.getString(cursor_cat_info.getColumnIndex("cat_name")));
        } else {
            textView_big_title.setText("All");
        }
        cursor_cat_info.close();

        ImageButton btn_choose_date_start = (ImageButton)view.findViewById(R.id.btn_choose_date_start);

        btn_choose_date_start.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog opens on the current start selection, and dateListener
                        // receives the picked date.
                        new DatePickerDialog(getActivity(), dateListener, yr, mon, dy).show();


                    }
                }
        );

        ImageButton btn_choose_date_end = (ImageButton)view.findViewById(R.id.btn_choose_date_end);

        btn_choose_date_end.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog opens on the current end selection, and dateListener2
                        // receives the picked date.
                        new DatePickerDialog(getActivity(), dateListener2, yr2, mon2, dy2).show();



                    }
                }
        );



        display_movement(this.selected_category,report_selected_date_start,report_selected_date_end);

        return view;
    }


    /**
     * Stores the picked start date, reformats it and redraws with the existing end date. Nothing
     * orders the two dates, so a start later than the end matches no transactions and every
     * quantity cell stays blank.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;

            report_selected_date_start = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy);

            // The redraw runs before the labels are set, so the table and both labels show the
            // same range once this returns.
            display_movement(selected_category,report_selected_date_start,report_selected_date_end);
            textview_selected_date_start.setText(report_selected_date_start);
            textview_selected_date_end.setText(report_selected_date_end);
        }
    };

    /**
     * Mirrors dateListener for the end of the range, keeping the start date as it is.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;

            report_selected_date_end = yr2 + "-" + String.format("%02d", mon2 + 1) + "-" + String.format("%02d", dy2);
            display_movement(selected_category,report_selected_date_start,report_selected_date_end);
            textview_selected_date_start.setText(report_selected_date_start);
            textview_selected_date_end.setText(report_selected_date_end);
        }
    };


    /**
     * The handles are closed with the view because onCreateView opens new ones each time it builds
     * a view.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
        if ( posDB.isOpen()) { posDB.close();}
        if ( tranDB.isOpen()) { tranDB.close();}
    }


    /**
     * The isOpen checks skip handles that onDestroyView already closed.
     */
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
     * Rebuilds the whole table for the given category and inclusive date range. It needs
     * report_table and both databases set up by onCreateView, and it runs on the UI thread because
     * it creates views directly.
     */
    public void display_movement(String category,String selected_date_start,String selected_date_end) {

        // Clearing first stops repeated calls from stacking a second header and duplicate rows.
        report_table.removeAllViews();
        report_table.setStretchAllColumns(true);
        report_table.setBackgroundColor(Color.rgb(189,195,199));

        // Only the left and bottom margins are set, so the table's grey background shows through
        // as one-pixel grid lines.
        TableRow.LayoutParams layout_param_row1=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row1.setMargins(1, 0, 0, 1);

        // This variant also sets a right margin. Only the last two header cells use it; data rows
        // use layout_param_row1 for every cell.
        TableRow.LayoutParams layout_param_row2=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row2.setMargins(1, 0, 1, 1);

        // This header row labels the five columns that each product row fills in the same order.
        TableRow rowh= new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218,223,225));
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5,5,5,5);

        TextView text1h = new TextView(getActivity());
        text1h.setText(  "Code");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);

        LinearLayout cell2h = new LinearLayout(getActivity());
        cell2h.setBackgroundColor(Color.rgb(218,223,225));
        cell2h.setLayoutParams(layout_param_row1);
        cell2h.setPadding(5,5,5,5);
        cell2h.setGravity(Gravity.LEFT);

        TextView text2h = new TextView(getActivity());
        text2h.setText(  "Name");
        text2h.setTypeface(null, Typeface.BOLD);
        text2h.setGravity(Gravity.LEFT);
        cell2h.addView(text2h);


        LinearLayout cell3h = new LinearLayout(getActivity());
        cell3h.setBackgroundColor(Color.rgb(218,223,225));
        cell3h.setLayoutParams(layout_param_row1);
        cell3h.setPadding(5,5,5,5);
        cell3h.setGravity(Gravity.RIGHT);

        TextView text3h = new TextView(getActivity());
        text3h.setText(  "Stock In");
        text3h.setTypeface(null, Typeface.BOLD);
        text3h.setGravity(Gravity.RIGHT);
        cell3h.addView(text3h);

        LinearLayout cell4h = new LinearLayout(getActivity());
        cell4h.setBackgroundColor(Color.rgb(218,223,225));
        cell4h.setLayoutParams(layout_param_row2);
        cell4h.setPadding(5,5,5,5);
        cell4h.setGravity(Gravity.RIGHT);

        TextView text4h = new TextView(getActivity());
        text4h.setText(  "Stock Out");
        text4h.setTypeface(null, Typeface.BOLD);
        text4h.setGravity(Gravity.RIGHT);
        cell4h.addView(text4h);

        LinearLayout cell5h = new LinearLayout(getActivity());
        cell5h.setBackgroundColor(Color.rgb(218,223,225));
        cell5h.setLayoutParams(layout_param_row2);
        cell5h.setPadding(5,5,5,5);
        cell5h.setGravity(Gravity.RIGHT);

        TextView text5h = new TextView(getActivity());
        text5h.setText(  "Sales");
        text5h.setTypeface(null, Typeface.BOLD);
        text5h.setGravity(Gravity.RIGHT);
        cell5h.addView(text5h);


        rowh.addView(cell1h);
        rowh.addView(cell2h);
        rowh.addView(cell3h);
        rowh.addView(cell4h);
        rowh.addView(cell5h);

        report_table.addView(rowh);


        // Each map is keyed by stock code and holds the summed base quantity for one module within
        // the range.
        Map<String, Float> map_stock_in_qty = new HashMap<String, Float>();
        Map<String, Float> map_stock_out_qty = new HashMap<String, Float>();
        Map<String, Float> map_stock_sales_qty = new HashMap<String, Float>();


        // Grouping by module and stock code returns one summed row per pair. Both bounds are
        // inclusive text comparisons against sti_date, and transactions from any category are
        // summed because product filtering happens later.
        Cursor cursor_sum = tranDB.rawQuery("SELECT sum(sti_base_quantity) as movement_quantity , " +
                "   sti_stock_code ,  " +
                "   sti_module  " +
                "   FROM t_transaction_item  " +
                "   where  sti_date >= ? " +
                "   and sti_date <= ? " +
                "   group by sti_module , sti_stock_code  " +
                "   ;  ", new String[]{selected_date_start, selected_date_end});



        // An empty result skips the loop and leaves all three maps empty, so every quantity cell
        // stays blank.
        if (cursor_sum != null && cursor_sum.getCount() > 0) {

            if  (cursor_sum.moveToFirst()) {
                if (cursor_sum!=null) {


                    do {
                        // Each grouped row is filed by its module, and rows whose module matches
                        // none of the three names are ignored. For example, rows (STOCK_IN, A, 5)
                        // and (STOCK_SALES, A, 2) put 5 under A in the stock-in map and 2 under A
                        // in the sales map.
                        if (cursor_sum.getString(cursor_sum.getColumnIndex("sti_module")).equals("STOCK_IN")) {
                            float cur_value = 0.0f;

                            // GROUP BY makes each module and code pair unique, so this lookup
                            // starts from 0 unless the same code appears twice for the module.
                            if (map_stock_in_qty.containsKey(cursor_sum.getString(cursor_sum.getColumnIndex("sti_stock_code")))) {
                                cur_value = map_stock_in_qty.get(cursor_sum.getString(cursor_sum.getColumnIndex("sti_stock_code")));
                            }

                            cur_value = cur_value + cursor_sum.getFloat(cursor_sum.getColumnIndex("movement_quantity"));

                            map_stock_in_qty.put(cursor_sum.getString(cursor_sum.getColumnIndex("sti_stock_code")), cur_value);
                        }


                        // This block works the same way for STOCK_OUT rows.
                        if (cursor_sum.getString(cursor_sum.getColumnIndex("sti_module")).equals("STOCK_OUT")) {
                            float cur_value = 0.0f;

                            if (map_stock_out_qty.containsKey(cursor_sum.getString(cursor_sum.getColumnIndex("sti_stock_code")))) {
                                cur_value = map_stock_out_qty.get(cursor_sum.getString(cursor_sum.getColumnIndex("sti_stock_code")));
                            }

                            cur_value = cur_value + cursor_sum.getFloat(cursor_sum.getColumnIndex("movement_quantity"));

                            map_stock_out_qty.put(cursor_sum.getString(cursor_sum.getColumnIndex("sti_stock_code")), cur_value);
                        }


                        // This block works the same way for STOCK_SALES rows.
                        if (cursor_sum.getString(cursor_sum.getColumnIndex("sti_module")).equals("STOCK_SALES")) {
                            float cur_value = 0.0f;

                            if (map_stock_sales_qty.containsKey(cursor_sum.getString(cursor_sum.getColumnIndex("sti_stock_code")))) {
                                cur_value = map_stock_sales_qty.get(cursor_sum.getString(cursor_sum.getColumnIndex("sti_stock_code")));
                            }

                            cur_value = cur_value + cursor_sum.getFloat(cursor_sum.getColumnIndex("movement_quantity"));

                            map_stock_sales_qty.put(cursor_sum.getString(cursor_sum.getColumnIndex("sti_stock_code")), cur_value);
                        }

                    } while ( cursor_sum.moveToNext());

                }
            }

        }

        cursor_sum.close();


        //loop products
        Cursor c ;


        // The match is exact and case-sensitive, so "all" would be treated as a category code.
        if  ( category.equals("ALL")) {
             c  = posDB.rawQuery("Select *  from t_product  where pdt_status  = 'ACTIVE'  order by pdt_code, pdt_name ; ", null);
        } else {
             // The category goes in as a bound parameter, and rows come back sorted by code, then
             // name.
             c  = posDB.rawQuery("Select *  from t_product  where pdt_status  = 'ACTIVE'  and pdt_category_code = ?  order by pdt_code, pdt_name ; ", new String[]{category});
        }



        if (c != null && c.getCount()>0) {

            if  (c.moveToFirst()) {
                if (c!=null) {

                    do {

                        // Each product becomes one row, and its pdt_code is the key into all three
                        // maps.
                        TableRow row= new TableRow(getActivity());
                        row.setGravity(Gravity.LEFT);

                        LinearLayout cell1 = new LinearLayout(getActivity());
                        cell1.setBackgroundColor(Color.WHITE);
                        cell1.setLayoutParams(layout_param_row1);
                        cell1.setPadding(5,5,5,5);

                        TextView text1 = new TextView(getActivity());
                        // Codes and names are wrapped at about 20 characters with newlines so long
                        // values grow the row taller instead of wider.
                        text1.setText( wrapString(c.getString(c.getColumnIndex("pdt_code")),"\n",20));
                        text1.setGravity(Gravity.LEFT);
                        cell1.addView(text1);

                        LinearLayout cell2 = new LinearLayout(getActivity());
                        cell2.setBackgroundColor(Color.WHITE);
                        cell2.setLayoutParams(layout_param_row1);
                        cell2.setPadding(5,5,5,5);
                        cell2.setGravity(Gravity.LEFT);

                        TextView text2 = new TextView(getActivity());
                        text2.setText( wrapString(c.getString(c.getColumnIndex("pdt_name")),"\n",20));
                        text2.setGravity(Gravity.LEFT);
                        cell2.addView(text2);


                        LinearLayout cell3 = new LinearLayout(getActivity());
                        cell3.setBackgroundColor(Color.WHITE);
                        cell3.setLayoutParams(layout_param_row1);
                        cell3.setPadding(5,5,5,5);
                        cell3.setGravity(Gravity.RIGHT);


                        TextView text3 = new TextView(getActivity());

                        // A product with no movement of this kind gets an empty cell rather than
                        // zero. A present value is shown with two decimals, so 5.0 becomes "5.00",
                        // and String.format uses the default locale's decimal separator.
                        String stock_in_text = "";
                        if (map_stock_in_qty.containsKey(c.getString(c.getColumnIndex("pdt_code")))) {
                            stock_in_text = String.valueOf(String.format("%.2f",map_stock_in_qty.get(c.getString(c.getColumnIndex("pdt_code")))));
                        }
                        text3.setText( stock_in_text );
                        text3.setGravity(Gravity.RIGHT);
                        cell3.addView(text3);


                        LinearLayout cell4 = new LinearLayout(getActivity());
                        cell4.setBackgroundColor(Color.WHITE);
                        cell4.setLayoutParams(layout_param_row1);
                        cell4.setPadding(5,5,5,5);
                        cell4.setGravity(Gravity.RIGHT);

                        TextView text4 = new TextView(getActivity());

                        String stock_out_text = "";
                        if (map_stock_out_qty.containsKey(c.getString(c.getColumnIndex("pdt_code")))) {
                            stock_out_text = String.valueOf(String.format("%.2f",map_stock_out_qty.get(c.getString(c.getColumnIndex("pdt_code")))));
                        }
                        text4.setText( stock_out_text );
                        text4.setGravity(Gravity.RIGHT);
                        cell4.addView(text4);




                        LinearLayout cell5 = new LinearLayout(getActivity());
                        cell5.setBackgroundColor(Color.WHITE);
                        cell5.setLayoutParams(layout_param_row1);
                        cell5.setPadding(5,5,5,5);
                        cell5.setGravity(Gravity.RIGHT);

                        TextView text5 = new TextView(getActivity());

                        String sales_text = "";
                        // Sales quantities follow the same blank-or-two-decimals rule as the
                        // stock-in and stock-out columns.
                        if (map_stock_sales_qty.containsKey(c.getString(c.getColumnIndex("pdt_code")))) {
                            sales_text = String.valueOf(String.format("%.2f",map_stock_sales_qty.get(c.getString(c.getColumnIndex("pdt_code")))));
                        }
                        text5.setText( sales_text );
                        text5.setGravity(Gravity.RIGHT);
                        cell5.addView(text5);

                        row.addView(cell1);
                        row.addView(cell2);
                        row.addView(cell3);
                        row.addView(cell4);
                        row.addView(cell5);

                        report_table.addView(row);



                    } while ( c.moveToNext());

                }
            }


        }

        c.close();

    }


    /**
     * Greedily fills lines with space-separated words and starts a new line with the delimiter
     * when the next word would not fit. The joining space is not counted, so a line can reach
     * length + 1 characters. A null s throws NullPointerException from split.
     */
    public static String wrapString(String s, String deliminator, int length) {
        String result = "";
        int lastdelimPos = 0;
        // The -1 limit keeps empty tokens, so runs of spaces and trailing spaces survive as extra
        // spaces.
        for (String token : s.split(" ", -1)) {
            // The left side is the current line's length plus the word. For "aa bb cc" with length
            // 5, "bb" gives 2 + 2 = 4 and stays on the line, while "cc" gives 5 + 2 = 7 and moves
            // down.
            if (result.length() - lastdelimPos + token.length() > length) {
                // The new line begins with the word itself, with no space after the delimiter.
                result += (deliminator + token);
                // This records where the new line starts, so the token that opens it is counted.
                // A first token longer than length still puts the delimiter at the very start.
                lastdelimPos = result.length() - token.length();
            } else {
                // The first word goes in without a leading space, and later words on the same line
                // are joined by one space.
                result += (result.isEmpty() ? "" : " ") + token ;
            }
        }
        return result;
    }

}
