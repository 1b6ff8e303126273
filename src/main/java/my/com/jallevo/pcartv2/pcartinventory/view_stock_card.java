/*
 * Shows a stock card for one product: a table of its stock movements between two chosen dates,
 * with an opening balance, a running balance after each movement and a closing balance. onCreate
 * opens two local SQLite databases, sets the range to the first of the current month through
 * today, looks up the product passed as the "ID" extra and draws the table through
 * display_stock_card. Each date picker listener stores the picked date in the shared yr/mon/dy or
 * yr2/mon2/dy2 fields, rebuilds the matching yyyy-MM-dd string and redraws the whole table using
 * both strings. display_stock_card works backward from the product's stored balance to the opening
 * figure, then forward through the movements in the range. wrapString breaks cell text onto new
 * lines.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Calendar;

public class view_stock_card extends AppCompatActivity {

    /**
     * The title shows the product name; the two date views echo the range strings after every
     * change.
     */
    TextView textView_big_title,textview_selected_date_start,textview_selected_date_end;
    /**
     * Rebuilt from scratch on each display_stock_card call.
     */
    TableLayout report_table;
    /**
     * posDB holds t_product (code, name, stored balance) and tranDB holds t_transaction_item, the
     * movement rows; both are opened in onCreate and closed in onDestroy.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    String this_time_stamp = "";
    /**
     * selected_stock_id comes from the launching intent; selected_stock_code is filled from the
     * matching t_product row and is the key every later query uses.
     */
    String selected_stock_id = "";
    String selected_stock_code = "";
    /**
     * Both range strings are zero-padded yyyy-MM-dd because the queries compare them with sti_date
     * as text: an unpadded month 9 would sort after month 10, since '9' is greater than '1'.
     */
    String report_selected_date_start,report_selected_date_end;
    /**
     * Picker state: yr/mon/dy for the start and yr2/mon2/dy2 for the end, with months zero-based
     * as Calendar and DatePicker give them; they seed the dialogs so each reopens on the last
     * chosen date.
     */
    private int yr,mon,dy,dy2,mon2,yr2,hr, min,sec;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_stock_card);

        // Both databases stay open for the activity's whole life because the date listeners query
        // again on every change.
        posDB = this.openOrCreateDatabase("pcart_inventory_db", MODE_PRIVATE, null);
        tranDB = this.openOrCreateDatabase("pcart_inventory_transaction_db", MODE_PRIVATE, null);

        textView_big_title = (TextView)findViewById(R.id.textView_big_title);
        report_table = (TableLayout)findViewById(R.id.report_table);
        textview_selected_date_start = (TextView)findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView)findViewById(R.id.txt_selected_date_end);

        // Default range: the start keeps the current year and month but day 1, the end is today,
        // so the card opens month to date.
        Calendar calendar = Calendar.getInstance();
        yr = (calendar.get(Calendar.YEAR));
        mon = (calendar.get(Calendar.MONTH));
        dy = 1;

        yr2 = (calendar.get(Calendar.YEAR));
        mon2 = (calendar.get(Calendar.MONTH));
        dy2 = (calendar.get(Calendar.DATE));
        hr = (calendar.get(Calendar.HOUR_OF_DAY));
        min = (calendar.get(Calendar.MINUTE));
        sec = (calendar.get(Calendar.SECOND));

        // Calendar.MONTH is zero-based, hence the +1; March comes back as 2 and is written as
        // "03".
        report_selected_date_start = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy);
        report_selected_date_end = yr2 + "-" + String.format("%02d", mon2 + 1) + "-" + String.format("%02d", dy2);

        // Display selected date
        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);


        // Without extras no lookup or drawing happens here; the table stays empty until a date is
        // picked, which then draws with the still-empty code.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_stock_id = extras.getString("ID");
            Log.d("Got item id", " " + selected_stock_id);
            // The code, not the id, is kept because the transaction rows are keyed by
            // sti_stock_code.
            Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[]{String.valueOf(selected_stock_id)});

            // moveToFirst is false when no product has this id, leaving the title and table
            // untouched.
            if (cursor != null && cursor.moveToFirst()) {
                selected_stock_code = cursor.getString(cursor.getColumnIndex("pdt_code"));


                textView_big_title.setText(cursor.getString(cursor.getColumnIndex("pdt_name")));
                display_stock_card(selected_stock_code, report_selected_date_start, report_selected_date_end);
            }
            cursor.close();

        }
        final ImageButton btn_choose_date_start = (ImageButton) findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the current start date; dateListener receives the choice.
                new DatePickerDialog(view_stock_card.this, dateListener, yr, mon, dy).show();
            }
        });
        final ImageButton btn_choose_date_end = (ImageButton) findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the current end date; dateListener2 receives the choice.
                new DatePickerDialog(view_stock_card.this, dateListener2, yr2, mon2, dy2).show();
            }
        });

    }

    /**
     * Field initializers run when the activity object is built, before onCreate, so this listener
     * exists by the time a button can be clicked.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The fields are updated first so the next dialog opens on this date.
            view_stock_card.this.yr = year;
            view_stock_card.this.mon = monthOfYear;
            view_stock_card.this.dy = dayOfMonth;

            report_selected_date_start = view_stock_card.this.yr + "-" + String.format("%02d", view_stock_card.this.mon + 1) + "-" + String.format("%02d", view_stock_card.this.dy);
            // Redraws with the new start and the unchanged end; a start after the end yields no
            // movement rows, only the opening and closing rows.
            display_stock_card(selected_stock_code, report_selected_date_start, report_selected_date_end);

            textview_selected_date_start.setText(report_selected_date_start);
            textview_selected_date_end.setText(report_selected_date_end);

        }
    };

    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Same steps as dateListener, applied to the end of the range.
            view_stock_card.this.yr2 = year;
            view_stock_card.this.mon2 = monthOfYear;
            view_stock_card.this.dy2 = dayOfMonth;

            report_selected_date_end = view_stock_card.this.yr2 + "-" + String.format("%02d", view_stock_card.this.mon2 + 1) + "-" + String.format("%02d", view_stock_card.this.dy2);
            display_stock_card(selected_stock_code, report_selected_date_start, report_selected_date_end);

            // Both views are reset although only one string changed, keeping the display in step
            // with the fields.
            textview_selected_date_start.setText(report_selected_date_start);
            textview_selected_date_end.setText(report_selected_date_end);

        }

    };


    /**
     * Rebuilds the whole table for one stock code and date range: a header, an opening row, one
     * row per movement in the range and a closing row. Range bounds are inclusive text comparisons
     * against sti_date. The opening figure is the stored product balance minus the sum of every
     * movement dated on or after the start; each movement row then adds its quantity to a running
     * total, which the closing row shows.
     */
    public void display_stock_card(String stock_code, String selected_date_start, String selected_date_end){

        // Clearing first stops repeated calls from stacking tables after a date change.
        report_table.removeAllViews();
        report_table.setStretchAllColumns(true);
        // The grey table background shows through the 1-pixel cell margins below and acts as the
        // grid lines between cells.
        report_table.setBackgroundColor(Color.rgb(189,195,199));
        //set padding between lines and columns
        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row1.setMargins(1, 0, 0, 1);

        // layout_param_row2 adds a right margin as well and is used only for the header's last
        // cell.
        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row2.setMargins(1, 0, 1, 1);

        // Draw header
        TableRow rowh = new TableRow(this);
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(this);
        cell1h.setBackgroundColor(Color.rgb(218,223,225)); //Light grey
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5,5,5,5);

        TextView text1h = new TextView(this);
        text1h.setText("Date");
        text1h.setTypeface(null, Typeface.BOLD); //Bold
        text1h.setGravity(Gravity.LEFT);

        cell1h.addView(text1h);

        LinearLayout cell2h = new LinearLayout(this);
        cell2h.setBackgroundColor(Color.rgb(218,223,225)); //Light grey
        cell2h.setLayoutParams(layout_param_row1);
        cell2h.setPadding(5,5,5,5);
        cell2h.setGravity(Gravity.LEFT);

        TextView text2h = new TextView(this);
        text2h.setText("Document No.");
        text2h.setTypeface(null, Typeface.BOLD); //Bold
        text2h.setGravity(Gravity.LEFT);
        cell2h.addView(text2h);

        LinearLayout cell3h = new LinearLayout(this);
        cell3h.setBackgroundColor(Color.rgb(218,223,225)); //Light grey
        cell3h.setLayoutParams(layout_param_row1);
        cell3h.setPadding(5,5,5,5);
        cell3h.setGravity(Gravity.LEFT);

        TextView text3h = new TextView(this);
        text3h.setText("Type");
        text3h.setTypeface(null, Typeface.BOLD); //Bold
        text3h.setGravity(Gravity.LEFT);
        cell3h.addView(text3h);

        LinearLayout cell4h = new LinearLayout(this);
        cell4h.setBackgroundColor(Color.rgb(218,223,225)); //Light grey
        cell4h.setLayoutParams(layout_param_row1);
        cell4h.setPadding(5,5,5,5);
        // Quantity and balance columns are right-aligned in both the cell and its text.
        cell4h.setGravity(Gravity.RIGHT);

        TextView text4h = new TextView(this);
        text4h.setText("In (+)");
        text4h.setTypeface(null, Typeface.BOLD); //Bold
        text4h.setGravity(Gravity.RIGHT);
        cell4h.addView(text4h);

        LinearLayout cell5h = new LinearLayout(this);
        cell5h.setBackgroundColor(Color.rgb(218,223,225)); //Light grey
        cell5h.setLayoutParams(layout_param_row1);
        cell5h.setPadding(5,5,5,5);
        cell5h.setGravity(Gravity.RIGHT);

        TextView text5h = new TextView(this);
        text5h.setText("Out (-)");
        text5h.setTypeface(null, Typeface.BOLD); //Bold
        text5h.setGravity(Gravity.RIGHT);
        cell5h.addView(text5h);

        LinearLayout cell6h = new LinearLayout(this);
        cell6h.setBackgroundColor(Color.rgb(218,223,225)); //Light grey
        cell6h.setLayoutParams(layout_param_row2);
        cell6h.setPadding(5,5,5,5);
        cell6h.setGravity(Gravity.RIGHT);

        TextView text6h = new TextView(this);
        text6h.setText("Balance");
        text6h.setTypeface(null, Typeface.BOLD); //Bold
        text6h.setGravity(Gravity.RIGHT);
        cell6h.addView(text6h);

        // Cells are added in the column order the header names, and every later row follows the
        // same order.
        rowh.addView(cell1h);
        rowh.addView(cell2h);
        rowh.addView(cell3h);
        rowh.addView(cell4h);
        rowh.addView(cell5h);
        rowh.addView(cell6h);




        report_table.addView(rowh);


        // The product's stored balance is the anchor the opening balance is derived from; if no
        // product row matches it stays 0.
        Cursor cursor = posDB.rawQuery("select * from t_product"
                + "        where pdt_code = ? ", new String[]{String.valueOf(stock_code)});

        float current_balance = 0;

        //Grab curent balance
        if (cursor != null && cursor.moveToFirst()) {

            current_balance = 0 + cursor.getFloat(cursor.getColumnIndex("pdt_balance"));
        }
        cursor.close();

        // accum_balance is the running total shared by the opening, movement and closing rows; it
        // stays 0 unless the opening query sets it.
        float accum_balance = 0;

        //Calculate openning balance
        Cursor cursor_openning = tranDB.rawQuery("SELECT sum(sti_base_quantity) as open_balance "
                +"   FROM t_transaction_item "
                +"   where sti_date >= ? "
                +"   and sti_module in (?, ?, ?, ?) "
                +"   and sti_stock_code = ?;  ", new String[]{String.valueOf(selected_date_start), "STOCK_IN", "RETURN", "STOCK_OUT", "SALES", String.valueOf(stock_code)});
        // The sum has no upper date bound: it takes every movement of the four modules dated on or
        // after the start, so subtracting it from the stored balance gives the balance just before
        // the start. With a stored 50 and quantities 20 and -5 since the start, the opening is 50
        // - 15 = 35. SUM without GROUP BY returns one row even when nothing matches, its value
        // then NULL.
        if (cursor_openning != null && cursor_openning.getCount() > 0) {
            cursor_openning.moveToFirst();
            if (cursor_openning != null){
                accum_balance = current_balance - cursor_openning.getFloat(cursor_openning.getColumnIndex("open_balance"));
            }
        }
        cursor_openning.close();
        TableRow row_o = new TableRow(this);
        row_o.setGravity(Gravity.LEFT);

        LinearLayout cell1o = new LinearLayout(this);
        cell1o.setBackgroundColor(Color.WHITE);
        cell1o.setLayoutParams(layout_param_row1);
        cell1o.setPadding(5,5,5,5);

        TextView text1o = new TextView(this);
        // The opening row leaves the document, type and quantity columns empty and shows only the
        // derived balance.
        text1o.setText(wrapString("Openning", "\n", 20));
        text1o.setTypeface(null, Typeface.BOLD); //Bold
        text1o.setGravity(Gravity.LEFT);
        cell1o.addView(text1o);

        LinearLayout cell2o = new LinearLayout(this);
        cell2o.setBackgroundColor(Color.WHITE);
        cell2o.setLayoutParams(layout_param_row1);
        cell2o.setPadding(5,5,5,5);
        cell2o.setGravity(Gravity.LEFT);

        TextView text2o = new TextView(this);
        text2o.setText(wrapString("",  "\n", 20));
        text2o.setGravity(Gravity.LEFT);
        cell2o.addView(text2o);

        LinearLayout cell3o = new LinearLayout(this);
        cell3o.setBackgroundColor(Color.WHITE);
        cell3o.setLayoutParams(layout_param_row1);
        cell3o.setPadding(5,5,5,5);
        cell3o.setGravity(Gravity.LEFT);

        TextView text3o = new TextView(this);
        text3o.setText(wrapString("", "\n", 20));
        text3o.setGravity(Gravity.LEFT);
        cell3o.addView(text3o);

        LinearLayout cell4o = new LinearLayout(this);
        cell4o.setBackgroundColor(Color.WHITE);
        cell4o.setLayoutParams(layout_param_row1);
        cell4o.setPadding(5,5,5,5);
        cell4o.setGravity(Gravity.RIGHT);

        TextView text4o = new TextView(this);
        text4o.setText("");
        text4o.setGravity(Gravity.RIGHT);
        cell4o.addView(text4o);

        LinearLayout cell5o = new LinearLayout(this);
        cell5o.setBackgroundColor(Color.WHITE);
        cell5o.setLayoutParams(layout_param_row1);
        cell5o.setPadding(5,5,5,5);
        cell5o.setGravity(Gravity.RIGHT);

        TextView text5o = new TextView(this);
        text5o.setText("");
        text5o.setGravity(Gravity.RIGHT);
        cell5o.addView(text5o);

        LinearLayout cell6o = new LinearLayout(this);
        cell6o.setBackgroundColor(Color.WHITE);
        cell6o.setLayoutParams(layout_param_row1);
        cell6o.setPadding(5,5,5,5);
        cell6o.setGravity(Gravity.RIGHT);

        TextView text6o = new TextView(this);
        text6o.setText(String.valueOf(String.format("%.2f", accum_balance)));
        text6o.setTypeface(null, Typeface.BOLD); //Bold
        text6o.setGravity(Gravity.RIGHT);
        cell6o.addView(text6o);



        row_o.addView(cell1o);
        row_o.addView(cell2o);
        row_o.addView(cell3o);
        row_o.addView(cell4o);
        row_o.addView(cell5o);
        row_o.addView(cell6o);

        report_table.addView(row_o);



        // Process item transaction

        Cursor cursor_items = tranDB.rawQuery("select * " +
                " from t_transaction_item" +
                "  where sti_stock_code  = ?" +
                "  and sti_date  >= ?" +
                "  and sti_date  <= ?" +
                "  order by sti_date , sti_id ; ",
                new String[]{String.valueOf(stock_code), String.valueOf(selected_date_start), String.valueOf(selected_date_end)});



        // Rows come ordered by sti_date then sti_id, so the running balance follows the movements
        // in order and same-day rows follow id order.
        if (cursor_items != null && cursor_items.getCount() > 0) {
            cursor_items.moveToFirst();
            if (cursor_items != null) {
                do {
                    // The document number shown is the prefix and number joined with no separator.
                    String doc_no = cursor_items.getString(cursor_items.getColumnIndex("sti_doc_prefix")) + cursor_items.getString(cursor_items.getColumnIndex("sti_doc_no"));
                    String module = cursor_items.getString(cursor_items.getColumnIndex("sti_module"));

                    TableRow row = new TableRow(this);
                    row.setGravity(Gravity.LEFT);

                    LinearLayout cell1 = new LinearLayout(this);
                    cell1.setBackgroundColor(Color.WHITE);
                    cell1.setLayoutParams(layout_param_row1);
                    cell1.setPadding(5, 5, 5, 5);

                    TextView text1 = new TextView(this);
                    // Each text cell goes through wrapString with a 20-character line width.
                    text1.setText(wrapString(cursor_items.getString(cursor_items.getColumnIndex("sti_date")), "\n", 20));
                    text1.setGravity(Gravity.LEFT);
                    cell1.addView(text1);

                    LinearLayout cell2 = new LinearLayout(this);
                    cell2.setBackgroundColor(Color.WHITE);
                    cell2.setLayoutParams(layout_param_row1);
                    cell2.setPadding(5, 5, 5, 5);
                    cell2.setGravity(Gravity.LEFT);

                    TextView text2 = new TextView(this);
                    text2.setText(wrapString(doc_no,  "\n", 20));
                    text2.setGravity(Gravity.LEFT);
                    cell2.addView(text2);

                    LinearLayout cell3 = new LinearLayout(this);
                    cell3.setBackgroundColor(Color.WHITE);
                    cell3.setLayoutParams(layout_param_row1);
                    cell3.setPadding(5, 5, 5, 5);
                    cell3.setGravity(Gravity.LEFT);

                    TextView text3 = new TextView(this);
                    text3.setText(wrapString(module, "\n", 20));
                    text3.setGravity(Gravity.LEFT);
                    cell3.addView(text3);

                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);

                    // STOCK_IN and RETURN fill the In column; STOCK_OUT and SALES fill the Out
                    // column; any other module leaves both empty and does not change the balance,
                    // matching the four modules the opening sum includes.
                    if (cursor_items.getString(cursor_items.getColumnIndex("sti_module")).equals("STOCK_IN") || cursor_items.getString(cursor_items.getColumnIndex("sti_module")).equals("RETURN")) {
                        LinearLayout cell4 = new LinearLayout(this);
                        cell4.setBackgroundColor(Color.WHITE);
                        cell4.setLayoutParams(layout_param_row1);
                        cell4.setPadding(5, 5, 5, 5);
                        cell4.setGravity(Gravity.RIGHT);

                        TextView text4 = new TextView(this);
                        text4.setText(String.valueOf(String.format("%.2f", cursor_items.getFloat(cursor_items.getColumnIndex("sti_base_quantity")))));
                        text4.setGravity(Gravity.RIGHT);
                        cell4.addView(text4);


                        LinearLayout cell5 = new LinearLayout(this);
                        cell5.setBackgroundColor(Color.WHITE);
                        cell5.setLayoutParams(layout_param_row1);
                        cell5.setPadding(5, 5, 5, 5);
                        cell5.setGravity(Gravity.RIGHT);

                        TextView text5 = new TextView(this);
                        text5.setText("");
                        text5.setGravity(Gravity.RIGHT);
                        cell5.addView(text5);

                        row.addView(cell4);
                        row.addView(cell5);

                        // Both the In and the Out branch add sti_base_quantity unchanged, so the
                        // direction the balance moves comes from the sign stored with the
                        // quantity, just as in the opening sum.
                        accum_balance = accum_balance + cursor_items.getFloat(cursor_items.getColumnIndex("sti_base_quantity"));
                    } else if (cursor_items.getString(cursor_items.getColumnIndex("sti_module")).equals("STOCK_OUT") || cursor_items.getString(cursor_items.getColumnIndex("sti_module")).equals("SALES")) {

                        LinearLayout cell4 = new LinearLayout(this);
                        cell4.setBackgroundColor(Color.WHITE);
                        cell4.setLayoutParams(layout_param_row1);
                        cell4.setPadding(5, 5, 5, 5);
                        cell4.setGravity(Gravity.RIGHT);

                        TextView text4 = new TextView(this);
                        text4.setText("");
                        text4.setGravity(Gravity.RIGHT);
                        cell4.addView(text4);


                        LinearLayout cell5 = new LinearLayout(this);
                        cell5.setBackgroundColor(Color.WHITE);
                        cell5.setLayoutParams(layout_param_row1);
                        cell5.setPadding(5, 5, 5, 5);
                        cell5.setGravity(Gravity.RIGHT);

                        TextView text5 = new TextView(this);
                        // The Out column shows the stored quantity as it is, sign included.
                        text5.setText(String.valueOf(String.format("%.2f", cursor_items.getFloat(cursor_items.getColumnIndex("sti_base_quantity")))));
                        text5.setGravity(Gravity.RIGHT);
                        cell5.addView(text5);

                        row.addView(cell4);
                        row.addView(cell5);

                        accum_balance = accum_balance + cursor_items.getFloat(cursor_items.getColumnIndex("sti_base_quantity"));

                    } else {

                        LinearLayout cell4 = new LinearLayout(this);
                        cell4.setBackgroundColor(Color.WHITE);
                        cell4.setLayoutParams(layout_param_row1);
                        cell4.setPadding(5, 5, 5, 5);
                        cell4.setGravity(Gravity.RIGHT);

                        TextView text4 = new TextView(this);
                        text4.setText("");
                        text4.setGravity(Gravity.RIGHT);
                        cell4.addView(text4);


                        LinearLayout cell5 = new LinearLayout(this);
                        cell5.setBackgroundColor(Color.WHITE);
                        cell5.setLayoutParams(layout_param_row1);
                        cell5.setPadding(5, 5, 5, 5);
                        cell5.setGravity(Gravity.RIGHT);

                        TextView text5 = new TextView(this);
                        text5.setText("");
                        text5.setGravity(Gravity.RIGHT);
                        cell5.addView(text5);

                        row.addView(cell4);
                        row.addView(cell5);

                    }

                    LinearLayout cell6 = new LinearLayout(this);
                    cell6.setBackgroundColor(Color.WHITE);
                    cell6.setLayoutParams(layout_param_row1);
                    cell6.setPadding(5, 5, 5, 5);
                    cell6.setGravity(Gravity.RIGHT);

                    TextView text6 = new TextView(this);
                    // The balance after this movement, to two decimals.
                    text6.setText(String.valueOf(String.format("%.2f", accum_balance)));
                    text6.setGravity(Gravity.RIGHT);
                    cell6.addView(text6);

                    row.addView(cell6);

                    report_table.addView(row);
                } while (cursor_items.moveToNext());
            }
        }
        // When no movement falls in the range, only the opening and closing rows appear, both
        // showing the same figure.
        cursor_items.close();

        // The closing row mirrors the opening row's layout.
        TableRow row_c = new TableRow(this);
        row_c.setGravity(Gravity.LEFT);

        LinearLayout cell1c = new LinearLayout(this);
        cell1c.setBackgroundColor(Color.WHITE);
        cell1c.setLayoutParams(layout_param_row1);
        cell1c.setPadding(5,5,5,5);

        TextView text1c = new TextView(this);
        text1c.setText(wrapString("Closing", "\n", 20));
        text1c.setGravity(Gravity.LEFT);
        text1c.setTypeface(null, Typeface.BOLD); //Bold
        cell1c.addView(text1c);

        LinearLayout cell2c = new LinearLayout(this);
        cell2c.setBackgroundColor(Color.WHITE);
        cell2c.setLayoutParams(layout_param_row1);
        cell2c.setPadding(5,5,5,5);
        cell2c.setGravity(Gravity.LEFT);

        TextView text2c = new TextView(this);
        text2c.setText(wrapString("", "\n", 20));
        text2c.setGravity(Gravity.LEFT);
        cell2c.addView(text2c);

        LinearLayout cell3c = new LinearLayout(this);
        cell3c.setBackgroundColor(Color.WHITE);
        cell3c.setLayoutParams(layout_param_row1);
        cell3c.setPadding(5,5,5,5);
        cell3c.setGravity(Gravity.LEFT);

        TextView text3c = new TextView(this);
        text3c.setText(wrapString("", "\n", 20));
        text3c.setGravity(Gravity.LEFT);
        cell3c.addView(text3c);

        LinearLayout cell4c = new LinearLayout(this);
        cell4c.setBackgroundColor(Color.WHITE);
        cell4c.setLayoutParams(layout_param_row1);
        cell4c.setPadding(5,5,5,5);
        cell4c.setGravity(Gravity.RIGHT);

        TextView text4c = new TextView(this);
        text4c.setText("");
        text4c.setGravity(Gravity.RIGHT);
        cell4c.addView(text4c);

        LinearLayout cell5c = new LinearLayout(this);
        cell5c.setBackgroundColor(Color.WHITE);
        cell5c.setLayoutParams(layout_param_row1);
        cell5c.setPadding(5,5,5,5);
        cell5c.setGravity(Gravity.RIGHT);

        TextView text5c = new TextView(this);
        text5c.setText("");
        text5c.setGravity(Gravity.RIGHT);
        cell5c.addView(text5c);

        LinearLayout cell6c = new LinearLayout(this);
        cell6c.setBackgroundColor(Color.WHITE);
        cell6c.setLayoutParams(layout_param_row1);
        cell6c.setPadding(5,5,5,5);
        cell6c.setGravity(Gravity.RIGHT);

        TextView text6c = new TextView(this);
        // The closing figure is the opening plus every in-range movement of the four modules.
        text6c.setText(String.valueOf(String.format("%.2f", accum_balance)));
        text6c.setGravity(Gravity.RIGHT);
        text6c.setTypeface(null, Typeface.BOLD); //Bold
        cell6c.addView(text6c);


        row_c.addView(cell1c);
        row_c.addView(cell2c);
        row_c.addView(cell3c);
        row_c.addView(cell4c);
        row_c.addView(cell5c);
        row_c.addView(cell6c);

        report_table.addView(row_c);
    }


    /**
     * Rounds by formatting with "#.##" and parsing the text back, so 3.14159 becomes 3.14 and 2.5
     * stays 2.5 because # digits are optional. DecimalFormat rounds half-even by default.
     */
    double roundTwoDecimals(double d)
    {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Closes both databases opened in onCreate; isOpen skips one that is already closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen()) posDB.close();
        if (tranDB.isOpen()) tranDB.close();
    }

    /**
     * Joins the space-separated words of s, inserting deliminator before a word when the current
     * line plus that word would exceed length characters. The check counts the line's characters
     * and the word but not the joining space. With ("aaaa bbbb", "\n", 6), "aaaa" gives 0 + 4 = 4
     * and is kept, while "bbbb" gives 4 + 4 = 8 > 6, so the result is "aaaa\nbbbb". An empty s
     * returns empty text.
     */
    public static String wrapString(String s, String deliminator, int length)
    {
        String result = "";
        int lastdelimPos = 0;

        // The -1 limit keeps the empty tokens from repeated or trailing spaces, so those spaces
        // survive in the output.
        for (String token : s.split(" ", -1))
        {
            // result.length() - lastdelimPos is the length of the current line; a first word
            // longer than length is also preceded by the delimiter, since the empty result gives 0
            // plus its length.
            if (result.length() - lastdelimPos + token.length() > length)
            {
                // On a break the word follows the delimiter directly, with no space.
                result = result + deliminator + token;
                // lastdelimPos is set to the new line's start, so the token that opens it is
                // counted.
                lastdelimPos = result.length() - token.length();
            }
            else
            {
                // No space goes before the very first word; later words on the same line are
                // joined with one space.
                result = result + (result.isEmpty() ? "" : " ") + token;
            }
        }
        return result;
    }
}
