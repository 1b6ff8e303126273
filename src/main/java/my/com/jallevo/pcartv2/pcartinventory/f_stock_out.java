/*
 * Builds a stock-out document as a draft in the transaction database and later posts it through
 * inventory_posting. On creation the fragment opens two databases, fills the warehouse, vendor and
 * customer spinners from master tables in pcart_inventory_db, and reloads any saved STOCK_OUT
 * draft header and its items. auto_save keeps a single t_draft_header row for the STOCK_OUT
 * module, inserting it on the first save and updating it after that. It runs before the item
 * picker opens, before posting, on resume and on destroy. Items are added by the select_item_out
 * activity and removed here by long-press. Posting checks the draft, sends the header and items
 * on, deletes the draft rows and redraws the emptied form.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class f_stock_out extends Fragment {

    /**
     * Stores the picked date back into yr/mon/dy, so the next dialog opens on it, and writes it
     * into the date field as yyyy-MM-dd. The picker's month is 0-based, hence mon + 1: a pick with
     * monthOfYear 2 and dayOfMonth 5 gives the text Y-03-05, where Y is the chosen year.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;

            // The date is only shown on screen here; it reaches t_draft_header when auto_save next
            // reads the date field.
            selected_posting_date = String.valueOf(yr) + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", (dy));
            textview_sth_date.setText(selected_posting_date);
        }
    };

    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";

    /**
     * posDB holds the master tables (warehouse, vendor, customer) read to fill the spinners and
     * resolve names; tranDB holds the draft header and items. Both are opened in onCreateView and
     * closed in onDestroy.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Default date shown when no draft header exists; set to today in onCreateView and changed by
     * the date picker.
     */
    String selected_posting_date;

    /**
     * mon is 0-based, as Calendar and DatePickerDialog use it. auto_save overwrites these with the
     * current time, so after any save the picker reopens on today rather than on the last picked
     * date.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    /**
     * Item id of the row last long-pressed; the delete dialog and remove_item read this field at
     * click time rather than their item_id parameters.
     */
    String dfi_id_selected;

    ListView itemList;
    LinearLayout mylinearlayout;

    EditText textview_sth_date;
    Spinner spinner_sth_vendor_code;
    Spinner spinner_sth_customer_code;
    Spinner spinner_sth_warehouse_code;
    EditText textview_reference_no;
    EditText textview_remark;

    /**
     * Code-to-name maps that back the three spinners. A placeholder entry shown as '-' is put
     * first, and LinkedHashMap keeps insertion order, so it stays at position 0 with the rows
     * following in query order.
     */
    LinkedHashMap mapData_vendor;
    LinkedHashMap mapData_customer;
    LinkedHashMap mapData_warehouse;

    /**
     * The context argument is not used and no arguments bundle is set; the fragment reads all of
     * its state from the databases.
     */
    public static Fragment newInstance(Context context) {
        f_stock_out f = new f_stock_out();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both databases are opened in MODE_PRIVATE and created if absent; this method creates no
        // tables, so the queries below expect t_warehouse, t_vendor, t_customer and the draft
        // tables to exist already.
        posDB = getActivity().openOrCreateDatabase(
                "pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase(
                "pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_stock_out, null);


        mylinearlayout = (LinearLayout) view.findViewById(R.id.mylinearlayout);

        textview_sth_date = (EditText) view.findViewById(R.id.sth_date);

        spinner_sth_warehouse_code = (Spinner) view.findViewById(R.id.sth_warehouse_code);
        spinner_sth_vendor_code = (Spinner) view.findViewById(R.id.sth_vendor_code);
        spinner_sth_customer_code = (Spinner) view.findViewById(R.id.sth_customer_code);
        textview_reference_no = (EditText) view.findViewById(R.id.sth_reference_no);
        textview_remark = (EditText) view.findViewById(R.id.sth_remark);


        itemList = (ListView) view.findViewById(R.id.itemList);


        // Today's date is the default posting date; display_header_info at the end of this method
        // replaces it with the stored date when a draft header exists.
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);
        selected_posting_date = String.valueOf(yr) + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", (dy));
        textview_sth_date.setText(selected_posting_date);


        // One spinner entry per t_warehouse row, keyed by whs_code and labelled with whs_name. A
        // repeated code keeps its first position and the later row's name, since put on an
        // existing key does not move it.
        mapData_warehouse = new LinkedHashMap();
        mapData_warehouse.put("", "-");
        Cursor c_warehouse = posDB.rawQuery("SELECT * FROM t_warehouse   ", null);
        // moveToFirst is called only after a nonzero count, so the do-while always starts on a
        // valid row; with an empty table the spinner holds just the placeholder.
        if ((c_warehouse != null) && (c_warehouse.getCount() > 0)) {
            c_warehouse.moveToFirst();
            if (c_warehouse != null) {
                do {
                    mapData_warehouse.put(c_warehouse.getString(c_warehouse.getColumnIndex("whs_code")), c_warehouse.getString(c_warehouse.getColumnIndex("whs_name")));
                } while (c_warehouse.moveToNext());
            }
        }
        c_warehouse.close();
        // getSelectedItem on these spinners is cast to Map.Entry elsewhere in this class, so each
        // adapter item is one entry of the backing map.
        LinkedHashMapAdapter<String, String> warehouse_adapter = new LinkedHashMapAdapter<>(
                getContext(), R.layout.simple_spinner_pcart, mapData_warehouse);
        warehouse_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sth_warehouse_code.setAdapter(warehouse_adapter);


        // Same pattern as the warehouses: vdr_code keys with vdr_name labels after the
        // placeholder.
        mapData_vendor = new LinkedHashMap();
        mapData_vendor.put("", "-");
        Cursor c_vendor = posDB.rawQuery("SELECT * FROM t_vendor   ", null);
        if ((c_vendor != null) && (c_vendor.getCount() > 0)) {
            c_vendor.moveToFirst();
            if (c_vendor != null) {
                do {
                    mapData_vendor.put(c_vendor.getString(c_vendor.getColumnIndex("vdr_code")), c_vendor.getString(c_vendor.getColumnIndex("vdr_name")));
                } while (c_vendor.moveToNext());
            }
        }
        c_vendor.close();
        LinkedHashMapAdapter<String, String> vendor_adapter = new LinkedHashMapAdapter<>(
                getContext(), R.layout.simple_spinner_pcart, mapData_vendor);
        vendor_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sth_vendor_code.setAdapter(vendor_adapter);


        // Same pattern again for customers, keyed by cus_code and labelled with cus_name.
        mapData_customer = new LinkedHashMap();
        mapData_customer.put("", "-");
        Cursor c_customer = posDB.rawQuery("SELECT * FROM t_customer   ", null);
        if ((c_customer != null) && (c_customer.getCount() > 0)) {
            c_customer.moveToFirst();
            if (c_customer != null) {
                do {
                    mapData_customer.put(c_customer.getString(c_customer.getColumnIndex("cus_code")), c_customer.getString(c_customer.getColumnIndex("cus_name")));
                } while (c_customer.moveToNext());
            }
        }
        c_customer.close();
        LinkedHashMapAdapter<String, String> customer_adapter = new LinkedHashMapAdapter<>(
                getContext(), R.layout.simple_spinner_pcart, mapData_customer);
        customer_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sth_customer_code.setAdapter(customer_adapter);


        ImageButton btn_choose_date = (ImageButton) view.findViewById(R.id.btn_choose_date);
        btn_choose_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens on yr/mon/dy, which hold the last picked date or, after any auto_save, the
                // current date.
                new DatePickerDialog(getActivity(), dateListener, yr, mon, dy).show();
            }
        });


        FloatingActionButton fab_add_new = (FloatingActionButton) view.findViewById(R.id.add_new);
        fab_add_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving first writes the on-screen header to t_draft_header before the picker
                // activity covers this screen; onResume saves again and reloads the list so added
                // items show up.
                auto_save();
                Intent act_open_entry = new Intent(v.getContext(), select_item_out.class);
                startActivity(act_open_entry);
            }
        });

        ImageButton button_post = (ImageButton) view.findViewById(R.id.btn_post);
        button_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header is saved before the dialog because confirm_posting reads the values
                // it posts from t_draft_header, not from the views.
                auto_save();
                confirm_posting_ask();
            }
        });


        // Must run after the spinner adapters are set, since SelectSpinnerItemByKey casts each
        // spinner's adapter; a stored draft then overrides the defaults set above.
        display_header_info();
        display_item_list();

        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // auto_save runs before the databases are closed, because it still queries posDB and
        // writes to tranDB.
        auto_save();
        if (posDB.isOpen()) { posDB.close(); }
        if (tranDB.isOpen()) { tranDB.close(); }

    }
    @Override
    public void onResume() {
        super.onResume();

        // The header is saved before it is reloaded from the database, so edits made before the
        // pause are kept, and the list picks up any item changes made in the picker.
        auto_save();

        display_header_info();
        display_item_list();
    }


    /**
     * Only the Post button goes on to confirm_posting; Cancel just dismisses and leaves the draft
     * as it is.
     */
    public void confirm_posting_ask() {

        AlertDialog posting_confirmation_DialogBox = new AlertDialog.Builder(getContext())
                .setTitle("Stock Posting")
                .setMessage("Are you sure?")
                .setPositiveButton("Post", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        confirm_posting();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        posting_confirmation_DialogBox.show();
    }

    /**
     * Runs three checks, each with its own toast, and keeps going after a failure so every problem
     * is reported at once. If any check fails nothing is posted. On success it posts the single
     * STOCK_OUT header row and its items, then clears the draft.
     */
    public void confirm_posting() {

        boolean entry_error = false;

        // Counts only STOCK_OUT rows, so drafts stored for other modules in the same table do not
        // satisfy this check.
        Cursor cursor_item_count = tranDB.rawQuery("SELECT * FROM t_draft_item    where dfi_module = 'STOCK_OUT' ;  ", null);
        if ((cursor_item_count == null) || (cursor_item_count.getCount() <= 0)) {
            Toast.makeText(getContext(), "No Item found.", Toast.LENGTH_SHORT).show();
            entry_error = true;
        }
        cursor_item_count.close();
        // Only empty text is rejected; the date's format is not checked here.
        if (textview_sth_date.getText().toString().equals("")) {
            Toast.makeText(getContext(), "Posting Date not specify.", Toast.LENGTH_SHORT).show();
            entry_error = true;
        }
        // The warehouse is checked from the spinner, but the value posted comes from
        // t_draft_header, which matches only because the post button runs auto_save first.
        Map.Entry<String, String> item_warehouse_code = (Map.Entry<String, String>) spinner_sth_warehouse_code.getSelectedItem();
        if (item_warehouse_code.getKey().equals("")) {
            Toast.makeText(getContext(), "Warehouse not specify.", Toast.LENGTH_SHORT).show();
            entry_error = true;
        }

        if (entry_error == false) {

            String query = "Select * from t_draft_header where dfh_module = 'STOCK_OUT' ; ";
            Cursor cursor_header = tranDB.rawQuery(query, null);
            // If no header row exists, nothing is posted and no message is shown; the post
            // button's auto_save normally guarantees the row.
            if ((cursor_header != null) && (cursor_header.getCount() > 0)) {
                cursor_header.moveToFirst();
                if (cursor_header != null) {

                    inventory_posting MyInventory_Posting = new inventory_posting(getContext());
                    // Arguments go in this order: module, date, warehouse, an empty move-to
                    // warehouse, customer code and name, vendor code and name, reference and
                    // remark. The names come from the header row, as auto_save resolved them from
                    // the master tables.
                    MyInventory_Posting.post_header("STOCK_OUT",
                            (cursor_header.getString(cursor_header.getColumnIndex("dfh_date"))),
                            (cursor_header.getString(cursor_header.getColumnIndex("dfh_warehouse_code"))),
                            "",
                            (cursor_header.getString(cursor_header.getColumnIndex("dfh_customer_code"))),
                            (cursor_header.getString(cursor_header.getColumnIndex("dfh_customer_name"))),
                            (cursor_header.getString(cursor_header.getColumnIndex("dfh_vendor_code"))),
                            (cursor_header.getString(cursor_header.getColumnIndex("dfh_vendor_name"))),
                            (cursor_header.getString(cursor_header.getColumnIndex("dfh_reference_no"))),
                            (cursor_header.getString(cursor_header.getColumnIndex("dfh_remark"))));
                    // Each STOCK_OUT draft item is passed to post_item in cursor order;
                    // quantities, costs and amounts are read as floats, while codes, GST fields,
                    // remark and storage locations are read as text.
                    Cursor cursor_item = tranDB.rawQuery("SELECT * FROM t_draft_item    where dfi_module = 'STOCK_OUT' ;  ", null);
                    if ((cursor_item != null) && (cursor_item.getCount() > 0)) {
                        cursor_item.moveToFirst();
                        if (cursor_item != null) {
                            do {
                                MyInventory_Posting.post_item(cursor_item.getString(cursor_item.getColumnIndex("dfi_stock_code")),
                                        cursor_item.getString(cursor_item.getColumnIndex("dfi_barcode")),
                                        cursor_item.getString(cursor_item.getColumnIndex("dfi_factory_code")),
                                        cursor_item.getString(cursor_item.getColumnIndex("dfi_stock_name")),
                                        cursor_item.getString(cursor_item.getColumnIndex("dfi_uom")),
                                        cursor_item.getString(cursor_item.getColumnIndex("dfi_base_uom")),
                                        cursor_item.getFloat(cursor_item.getColumnIndex("dfi_quantity")),
                                        cursor_item.getFloat(cursor_item.getColumnIndex("dfi_base_quantity")),
                                        cursor_item.getFloat(cursor_item.getColumnIndex("dfi_conversion")),
                                        cursor_item.getFloat(cursor_item.getColumnIndex("dfi_unit_cost")),
                                        cursor_item.getFloat(cursor_item.getColumnIndex("dfi_base_unit_cost")),
                                        cursor_item.getFloat(cursor_item.getColumnIndex("dfi_total_cost")),
                                        cursor_item.getString(cursor_item.getColumnIndex("dfi_gst_mode")),
                                        cursor_item.getString(cursor_item.getColumnIndex("dfi_gst_code")),
                                        cursor_item.getString(cursor_item.getColumnIndex("dfi_gst_percentage")),
                                        cursor_item.getString(cursor_item.getColumnIndex("dfi_remark")),
                                        cursor_item.getFloat(cursor_item.getColumnIndex("dfi_before_gst_amount")),
                                        cursor_item.getFloat(cursor_item.getColumnIndex("dfi_gst_amount")),
                                        cursor_item.getFloat(cursor_item.getColumnIndex("dfi_total_amount")),
                                        cursor_item.getString(cursor_item.getColumnIndex("dfi_storage_location")),
                                        cursor_item.getString(cursor_item.getColumnIndex("dfi_storage_location2")));
                            } while (cursor_item.moveToNext());
                        }
                    }
                    cursor_item.close();
                    // Called once after the last post_item and before get_doc_no, so the posting
                    // object is driven through header, items, sum-up and then document number, in
                    // that order.
                    MyInventory_Posting.post_sum_up();

                    String posted_doc_no = MyInventory_Posting.get_doc_no();

                    // The draft rows are deleted only after the posting calls return, and only for
                    // the STOCK_OUT module, so other modules' drafts stay intact.
                    tranDB.execSQL("delete from      t_draft_header   where dfh_module  ='STOCK_OUT'  ;");
                    tranDB.execSQL("delete from      t_draft_item   where dfi_module  ='STOCK_OUT'  ;");

                    // With the header row gone, display_header_info takes its reset branch; that
                    // branch does not touch the warehouse spinner, so the warehouse selection
                    // stays as it was.
                    display_header_info();
                    display_item_list();

                    // The new document number is shown in a long snackbar anchored on the root
                    // layout.
                    Snackbar snackbar = Snackbar.make(mylinearlayout, "Stock Transaction Posted with #" + posted_doc_no,
                            Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(0xFF16A085);
                    snackbar.show();
                }
            }
            cursor_header.close();
        }
    }


    /**
     * With a header row, copies its fields into the views and selects each spinner by its stored
     * code; a code not present in a spinner leaves that spinner's selection unchanged. Without a
     * row it resets the date, vendor, customer, reference and remark.
     */
    public void display_header_info() {


        String query = "Select * from t_draft_header where dfh_module = 'STOCK_OUT' ; ";
        Cursor cursor_header = tranDB.rawQuery(query, null);
        if ((cursor_header != null) && (cursor_header.getCount() > 0)) {
            cursor_header.moveToFirst();
            if (cursor_header != null) {
                textview_sth_date.setText((cursor_header.getString(cursor_header.getColumnIndex("dfh_date"))));
                SelectSpinnerItemByKey(spinner_sth_warehouse_code, (cursor_header.getString(cursor_header.getColumnIndex("dfh_warehouse_code"))));
                SelectSpinnerItemByKey(spinner_sth_vendor_code, (cursor_header.getString(cursor_header.getColumnIndex("dfh_vendor_code"))));
                SelectSpinnerItemByKey(spinner_sth_customer_code, (cursor_header.getString(cursor_header.getColumnIndex("dfh_customer_code"))));
                textview_reference_no.setText((cursor_header.getString(cursor_header.getColumnIndex("dfh_reference_no"))));
                textview_remark.setText((cursor_header.getString(cursor_header.getColumnIndex("dfh_remark"))));
            }
        } else {

            // selected_posting_date is today's date or the last date picked in the dialog.
            textview_sth_date.setText(selected_posting_date);
            SelectSpinnerItemByKey(spinner_sth_vendor_code, "");
            SelectSpinnerItemByKey(spinner_sth_customer_code, "");
            textview_reference_no.setText("");
            textview_remark.setText("");
        }

        cursor_header.close();
    }

    /**
     * Rebuilds the whole list adapter on each call, one row map per STOCK_OUT draft item. The
     * quantity is shown with its unit, for example 12 and BOX give "12 BOX", and the total cost is
     * formatted to two decimals, so "7.5" shows as "7.50".
     */
    public void display_item_list() {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c = tranDB.rawQuery("SELECT * FROM t_draft_item    where dfi_module = 'STOCK_OUT' ;  ", null);
        if ((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();
            if (c != null) {
                do {
                    String dfi_id = c.getString(c.getColumnIndex("dfi_id"));
                    String dfi_code = c.getString(c.getColumnIndex("dfi_stock_code"));
                    String dfi_name = c.getString(c.getColumnIndex("dfi_stock_name"));
                    String dfi_barcode = c.getString(c.getColumnIndex("dfi_barcode"));
                    String dfi_quantity = c.getString(c.getColumnIndex("dfi_quantity"));
                    String dfi_uom = c.getString(c.getColumnIndex("dfi_uom"));
                    String dfi_amount = c.getString(c.getColumnIndex("dfi_total_cost"));
                    map = new HashMap<String, String>();
                    map.put("id", dfi_id);
                    map.put("code", dfi_code);
                    map.put("name", dfi_name);
                    map.put("barcode", dfi_barcode);
                    map.put("quantity", dfi_quantity + " " + dfi_uom);
                    map.put("amount", String.format("%.2f", Float.valueOf(dfi_amount)));
                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();

        // The key array and the view-id array pair up by position; "id" binds to list_stk_id,
        // which the long-click handler reads back.
        SimpleAdapter productListAdapter = new SimpleAdapter(getContext(), mylist, R.layout.row_stock_posting_item,
                new String[]{"id", "code", "name", "amount", "quantity", "barcode"},
                new int[]{R.id.list_stk_id, R.id.list_stk_code, R.id.list_stk_name, R.id.list_stk_amount, R.id.list_stk_quantity, R.id.list_stk_barcode});

        itemList.setAdapter(productListAdapter);

        // A long-press reads the item id from the row's bound list_stk_id view and stores it in
        // dfi_id_selected before the dialog opens; returning true keeps the press from also
        // counting as a normal click.
        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view_sub, int pos, long id) {
                TextView txt = (TextView) view_sub.findViewById(R.id.list_stk_id);
                dfi_id_selected = txt.getText().toString();
                remove_item_ask(dfi_id_selected);

                return true; // consumed
            }
        });
    }


    /**
     * Delete goes on to remove_item with dfi_id_selected as it stands when the button is tapped;
     * Cancel only dismisses.
     */
    public void remove_item_ask(String item_id) {

        AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(getContext())
                .setTitle("Remove Item")
                .setMessage("Do you want to remove this item?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        remove_item(dfi_id_selected);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        delete_confirmation_DialogBox.show();
    }

    /**
     * Reads the three spinner keys, looks up the customer and vendor names in posDB, builds a
     * timestamp, then inserts or updates the STOCK_OUT header row. The header amounts are always
     * written as zero here.
     */
    public void auto_save() {

        String customer_name = "";
        String vendor_name = "";
        Map.Entry<String, String> item_customer_code = (Map.Entry<String, String>) spinner_sth_customer_code.getSelectedItem();
        String customer_code = item_customer_code.getKey();
        Map.Entry<String, String> item_vendor_code = (Map.Entry<String, String>) spinner_sth_vendor_code.getSelectedItem();
        String vendor_code = item_vendor_code.getKey();
        Map.Entry<String, String> item_warehouse_code = (Map.Entry<String, String>) spinner_sth_warehouse_code.getSelectedItem();
        String warehouse_code = item_warehouse_code.getKey();

        // escape single quotes so the values stay inside their SQL string literals
        if (customer_code != null) customer_code = customer_code.replace("'", "''");
        if (vendor_code != null) vendor_code = vendor_code.replace("'", "''");
        if (warehouse_code != null) warehouse_code = warehouse_code.replace("'", "''");

        // The names are read from the master tables rather than from the spinner labels; the
        // placeholder code matches no row, so the name stays "".
        Cursor cursor_customer = posDB.rawQuery("select * from t_customer  where cus_code  = '" + customer_code + "' ", null);
        if ((cursor_customer != null) && cursor_customer.moveToFirst()) {
            customer_name = cursor_customer.getString(cursor_customer.getColumnIndex("cus_name"));
        }
        cursor_customer.close();
        Cursor cursor_vendor = posDB.rawQuery("select * from t_vendor  where vdr_code  = '" + vendor_code + "' ", null);
        if ((cursor_vendor != null) && cursor_vendor.moveToFirst()) {
            vendor_name = cursor_vendor.getString(cursor_vendor.getColumnIndex("vdr_name"));
        }
        cursor_vendor.close();
        // The names are escaped only after the lookup and just before they are built into the SQL
        // below.
        if (customer_name != null) customer_name = customer_name.replace("'", "''");
        if (vendor_name != null) vendor_name = vendor_name.replace("'", "''");

        float before_gst_amount = 0;
        float gst_amount = 0;
        float after_gst_amount = 0;

        // Formats the time as "yyyy-MM-dd HH:mm:ss " with a trailing space; hour 9, minute 5 and
        // second 7 give "09:05:07 ". This also resets yr/mon/dy, which the date picker opens on.
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);
        String this_time_stamp = String.valueOf(yr) + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", (dy)) + " ";
        this_time_stamp += String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", (sec)) + " ";


        final String Query = "Select * from t_draft_header where dfh_module = 'STOCK_OUT' ; ";
        Cursor cursor_check = tranDB.rawQuery(Query, null);
        // An insert happens only when no STOCK_OUT header exists, and the update matches by
        // module, so there is at most one draft header per module.
        if (cursor_check.getCount() <= 0) {
            cursor_check.close();

            // Codes and names have single quotes doubled, quotes are removed from the date, and
            // reference and remark have ' turned into a backtick. created_date and modified_date
            // both get the same timestamp, and the status starts as DRAFT.
            tranDB.execSQL("insert into t_draft_header " +
                    "(" +
                    "  " +
                    " dfh_module " +
                    ",  " +
                    " dfh_date " +
                    ",  " +
                    " dfh_warehouse_code " +
                    ",  " +
                    " dfh_warehouse_move_to_code " +
                    ",  " +
                    " dfh_customer_code " +
                    ",  " +
                    " dfh_customer_name " +
                    ",  " +
                    " dfh_vendor_code " +
                    ",  " +
                    " dfh_vendor_name " +
                    ",  " +
                    " dfh_reference_no " +
                    ",  " +
                    "  dfh_remark  " +
                    ",  " +
                    " dfh_status " +
                    ",  " +
                    " dfh_before_gst_amount " +
                    ",  " +
                    " dfh_gst_amount " +
                    ",  " +
                    " dfh_total_amount " +
                    ",  " +
                    " created_date " +
                    ", " +
                    "  modified_date  " +
                    " " +
                    ") values (" +
                    " " +
                    " 'STOCK_OUT' " +
                    ",  " +

                    " '" + textview_sth_date.getText().toString().replaceAll("'", "") + "' " +
                    ",  " +

                    " '" + warehouse_code + "' " +
                    ",  " +

                    " '" + "" + "' " +
                    ",  " +

                    " '" + customer_code + "' " +
                    ",  " +

                    " '" + customer_name + "' " +
                    ",  " +

                    " '" + vendor_code + "' " +
                    ",  " +

                    " '" + vendor_name + "' " +
                    ",  " +

                    " '" + textview_reference_no.getText().toString().replaceAll("'", "`") + "' " +
                    ",  " +

                    " '" + textview_remark.getText().toString().replaceAll("'", "`") + "' " +
                    ",  " +

                    " '" + "DRAFT" + "' " +
                    ",  " +

                    " '" + String.valueOf(before_gst_amount) + "' " +
                    ",  " +

                    " '" + String.valueOf(gst_amount) + "' " +
                    ",  " +

                    " '" + String.valueOf(after_gst_amount) + "' " +
                    ",  " +

                    " '" + this_time_stamp + "' " +
                    ", " +

                    " '" + this_time_stamp + "' " +
                    " " +
                    " " +
                    ");"
            );
        } else {
            cursor_check.close();
            // Rewrites every header field except created_date, so the creation time of the first
            // save is kept.
            tranDB.execSQL("update   t_draft_header  set    " +
                    "dfh_date = '" + textview_sth_date.getText().toString().replaceAll("'", "") + "' " +
                    ",   " +
                    "dfh_warehouse_code  = '" + warehouse_code + "' " +
                    ",   " +
                    "dfh_warehouse_move_to_code = '" + "" + "' " +
                    ",   " +
                    "dfh_customer_code  = '" + customer_code + "' " +
                    ",   " +
                    "dfh_customer_name  = '" + customer_name + "' " +
                    ",   " +
                    "dfh_vendor_code = '" + vendor_code + "' " +
                    ",   " +
                    "dfh_vendor_name = '" + vendor_name + "' " +
                    ",   " +
                    "dfh_reference_no = '" + textview_reference_no.getText().toString().replaceAll("'", "`") + "' " +
                    " " +
                    ",   " +
                    "dfh_remark = '" + textview_remark.getText().toString().replaceAll("'", "`") + "' " +
                    " " +
                    ",   " +
                    "dfh_status  = 'DRAFT' " +
                    ",   " +
                    "dfh_before_gst_amount = '" + String.valueOf(before_gst_amount) + "' " +
                    ",   " +
                    "dfh_gst_amount = '" + String.valueOf(before_gst_amount) + "' " +
                    " " +
                    ",   " +
                    "dfh_total_amount = '" + String.valueOf(after_gst_amount) + "' " +
                    " " +
                    ",   " +
                    "modified_date = '" + this_time_stamp + "' " +
                    "   where dfh_module  = 'STOCK_OUT'  ;");
        }
    }

    /**
     * Deletes the item by dfi_id_selected and redraws the list; the header row is left as it is.
     */
    public void remove_item(String item_id) {
        tranDB.execSQL("delete from      t_draft_item   where dfi_id  ='" + dfi_id_selected + "'  ;");
        display_item_list();
    }



    /**
     * Formats with "#.##" and parses the text back, so 3.14159 becomes 3.14 and 1.0 becomes "1"
     * and then 1.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Needs an ArrayAdapter; selects the first item equal to value and returns. If nothing
     * matches, the selection is left unchanged.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {

        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Matches on the entry key (the code) rather than the shown name, and selects the first match.
     * A value that matches no key, null included, leaves the current selection in place.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {

        LinkedHashMapAdapter<String, String> adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            Map.Entry<String, String> item = adapter.getItem(position);
            if (item.getKey().equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }
}
