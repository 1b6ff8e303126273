/*
 * Keeps one draft stock-in document in the transaction database and lets the user edit and post
 * it. The draft is one t_draft_header row plus t_draft_item rows, both tagged with module
 * 'STOCK_IN'. onCreateView opens both databases, fills the warehouse, vendor and customer spinners
 * from the master tables, then copies the draft into the widgets. auto_save writes the widgets
 * back to the header, inserting it if absent and updating it otherwise, and runs before
 * select_item_in opens, before posting, on resume and on destroy. Posting hands the header and
 * items to inventory_posting, then deletes the draft and redraws an empty form.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class f_stock_in extends Fragment {
    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";
    /**
     * Holds the master tables t_warehouse, t_vendor and t_customer, while tranDB holds the draft
     * tables. Both handles are opened in onCreateView and closed in onDestroy, so every method
     * here must run between those two calls.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Each map goes from a code to its display name and begins with the "" to "-" entry. Insertion
     * order is kept, so spinner position 0 is always "-", and the codes follow in query order.
     */
    LinkedHashMap mapData_customer;
    LinkedHashMap mapData_vendor;
    LinkedHashMap mapData_warehouse;
    LinearLayout mylinearlayout;

    Spinner spinner_sth_customer_code;
    Spinner spinner_sth_vendor_code;
    Spinner spinner_sth_warehouse_code;
    /**
     * Posting date as yyyy-MM-dd, set to today in onCreateView and changed by the date picker. It
     * is shown when there is no draft header to load.
     */
    String selected_posting_date;
    ListView itemList;
    /**
     * Id of the item row last long-pressed. It is set before the delete dialog opens and is what
     * remove_item deletes.
     */
    String dfi_id_selected;

    EditText textview_remark;
    EditText textview_sth_date;
    EditText textview_reference_no;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The header is saved before the handles close, because auto_save reads posDB and writes
        // tranDB.
        auto_save();
        if (posDB.isOpen()) { posDB.close(); }
        if (tranDB.isOpen()) { tranDB.close(); }
    }

    /**
     * Reloading on resume picks up items added in select_item_in. The header is saved first, so a
     * draft row exists and edits not yet saved are kept, and then shown again.
     */
    @Override
    public void onResume() {
        super.onResume();

        auto_save();

        display_header_info();
        display_item_list();
    }

    /**
     * The context argument is not used; the fragment gets no arguments bundle.
     */
    public static Fragment newInstance(Context context) {
        f_stock_in f = new f_stock_in();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // openOrCreateDatabase creates the file if it does not exist. The returned handles stay
        // open for the fragment's life.
        posDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_stock_in, null);

        mylinearlayout = (LinearLayout) view.findViewById(R.id.mylinearlayout);
        textview_sth_date = view.findViewById(R.id.sth_date);
        spinner_sth_warehouse_code = view.findViewById(R.id.sth_warehouse_code);
        spinner_sth_vendor_code = view.findViewById(R.id.sth_vendor_code);
        spinner_sth_customer_code = view.findViewById(R.id.sth_customer_code);
        textview_reference_no = view.findViewById(R.id.sth_reference_no);
        textview_remark = view.findViewById(R.id.sth_remark);

        itemList = view.findViewById(R.id.itemList);

        // The current date seeds yr, mon and dy, which the date picker later opens on.
        // Calendar.MONTH counts from 0, hence the +1. For example month index 2 and day 5 give
        // "-03-05".
        java.util.Calendar c = java.util.Calendar.getInstance();
        yr = c.get(java.util.Calendar.YEAR);
        mon = c.get(java.util.Calendar.MONTH);
        dy = c.get(java.util.Calendar.DAY_OF_MONTH);
        hr = c.get(java.util.Calendar.HOUR_OF_DAY);
        min = c.get(java.util.Calendar.MINUTE);
        sec = c.get(java.util.Calendar.SECOND);
        selected_posting_date = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);

        // This default stays visible only until display_header_info loads a saved draft date.
        textview_sth_date.setText(selected_posting_date);

        mapData_warehouse = new LinkedHashMap<String, String>();
        // The "" key comes first so a new form starts on "-". An empty warehouse key is what
        // confirm_posting rejects as no warehouse chosen.
        mapData_warehouse.put("", "-");

        String query = "SELECT * FROM t_warehouse   ";

        Cursor c_warehouse = posDB.rawQuery(query, null);
        // getCount is checked before moveToFirst because the do-while reads the first row without
        // testing it. If a code appears twice, the later name replaces the earlier one but keeps
        // the first position.
        if (c_warehouse != null && c_warehouse.getCount() > 0) {
            c_warehouse.moveToFirst();
            if (c_warehouse != null) {
                do {
                    mapData_warehouse.put(c_warehouse.getString(c_warehouse.getColumnIndex("whs_code")), c_warehouse.getString(c_warehouse.getColumnIndex("whs_name")));
                } while (c_warehouse.moveToNext());
            }
        }
        c_warehouse.close();

        // The adapter's items are Map.Entry pairs, which is why getSelectedItem results are cast
        // to Map.Entry and SelectSpinnerItemByKey compares keys.
        LinkedHashMapAdapter warehouse_adapter = new LinkedHashMapAdapter<String, String>(getContext(),
                R.layout.simple_spinner_pcart, mapData_warehouse);

        warehouse_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sth_warehouse_code.setAdapter(warehouse_adapter);

        // Vendor
        mapData_vendor = new LinkedHashMap<String, String>();
        mapData_vendor.put("", "-");

        query = "SELECT * FROM t_vendor   ";

        // Same load as the warehouse list: "-" first, then code to vdr_name for every vendor row.
        Cursor c_vendor = posDB.rawQuery(query, null);
        if (c_vendor != null && c_vendor.getCount() > 0) {
            c_vendor.moveToFirst();
            if (c_vendor != null) {
                do {
                    mapData_vendor.put(c_vendor.getString(c_vendor.getColumnIndex("vdr_code")), c_vendor.getString(c_vendor.getColumnIndex("vdr_name")));
                } while (c_vendor.moveToNext());
            }
        }
        c_vendor.close();

        LinkedHashMapAdapter vendor_adapter = new LinkedHashMapAdapter<String, String>(getContext(),
                R.layout.simple_spinner_pcart, mapData_vendor);

        vendor_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sth_vendor_code.setAdapter(vendor_adapter);

        mapData_customer = new LinkedHashMap<String, String>();
        mapData_customer.put("", "-");

        query = "SELECT * FROM t_customer   ";

        // Same load again, from t_customer, keyed by cus_code with cus_name shown.
        Cursor c_customer = posDB.rawQuery(query, null);
        if (c_customer != null && c_customer.getCount() > 0) {
            c_customer.moveToFirst();
            if (c_customer != null) {
                do {
                    mapData_customer.put(c_customer.getString(c_customer.getColumnIndex("cus_code")), c_customer.getString(c_customer.getColumnIndex("cus_name")));
                } while (c_customer.moveToNext());
            }
        }
        c_customer.close();

        LinkedHashMapAdapter customer_adapter = new LinkedHashMapAdapter<String, String>(getContext(),
                R.layout.simple_spinner_pcart, mapData_customer);

        customer_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sth_customer_code.setAdapter(customer_adapter);


        ImageButton btn_choose_date = view.findViewById(R.id.btn_choose_date);
        btn_choose_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The picker opens on yr, mon and dy. The chosen date comes back through
                // dateListener.
                new DatePickerDialog(getActivity(), dateListener, yr, mon, dy).show();
            }
        });
        FloatingActionButton fab_add_new = view.findViewById(R.id.add_new);
        fab_add_new.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saving first makes sure a draft header exists and keeps the current field values
                // while select_item_in is in front. onResume then reloads them along with the new
                // items.
                auto_save();

                final Intent act_open_entry = new Intent(v.getContext(), select_item_in.class);
                startActivity(act_open_entry);
            }
        });


        ImageButton button_post = view.findViewById(R.id.btn_post);
        button_post.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // confirm_posting reads the header from tranDB, not from the widgets, so the
                // widgets must be saved before posting.
                auto_save();

                confirm_posting_ask();
            }
        });

        // Loads any draft left from an earlier session, overwriting the defaults set above.
        display_header_info();
        display_item_list();

        return view;
    }

    /**
     * Only the Post button continues to confirm_posting; Cancel just closes the dialog.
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
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        posting_confirmation_DialogBox.show();
    }

    public void confirm_posting() {


        // All three checks run even after one fails, so several toasts can show at once. Posting
        // goes ahead only if none failed.
        boolean entry_error = false;

        // Only the row count matters here; one draft item is enough to pass.
        Cursor cursor_item_count = tranDB.rawQuery("SELECT * FROM t_draft_item    where dfi_module = 'STOCK_IN' ;  ", null);
        if (cursor_item_count == null || cursor_item_count.getCount() <= 0) {
            entry_error = true;
            Toast.makeText(getContext(), "No Item found.", Toast.LENGTH_SHORT).show();
        }
        cursor_item_count.close();

        // The date is checked in the widget, which auto_save has just copied into the header.
        if (textview_sth_date.getText().toString().equals("")) {
            entry_error = true;
            Toast.makeText(getContext(), "Posting Date not specify.", Toast.LENGTH_SHORT).show();
        }
        final Map.Entry<String, String> item_warehouse_code = (Map.Entry<String, String>) spinner_sth_warehouse_code.getSelectedItem();
        // An empty key means the "-" entry is selected.
        if (item_warehouse_code.getKey().equals("")) {
            entry_error = true;
            Toast.makeText(getContext(), "Warehouse not specify.", Toast.LENGTH_SHORT).show();
        }

        if (!entry_error) {


            String query = "Select * from t_draft_header where dfh_module = 'STOCK_IN' ; ";
            final Cursor cursor_header = tranDB.rawQuery(query, null);
            // A header normally exists because auto_save ran just before. If none is found,
            // nothing is posted and no message is shown.
            if (cursor_header != null && cursor_header.getCount() > 0) {

                cursor_header.moveToFirst();

                if (cursor_header != null) {
                    // inventory_posting is used in a fixed order: post_header once, post_item for
                    // each draft row, post_sum_up, then get_doc_no. The fourth header argument is
                    // passed as an empty string.
                    inventory_posting Inventory_Posting = new inventory_posting(getContext());
                    Inventory_Posting.post_header(
                            "STOCK_IN",
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_date"))
                            , cursor_header.getString(cursor_header.getColumnIndex("dfh_warehouse_code")),
                            ""
                            , cursor_header.getString(cursor_header.getColumnIndex("dfh_customer_code")),
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_customer_name")),
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_vendor_code")),
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_vendor_name")),
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_reference_no")),
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_remark"))
                    );
                    String query_items = "SELECT * FROM t_draft_item    where dfi_module = 'STOCK_IN' ;  ";
                    Cursor cursor_item = tranDB.rawQuery(query_items, null);

                    // Each draft row is passed in column order. Quantities, costs and amounts are
                    // read as floats, and the GST percentage is read as a string.
                    if (cursor_item != null && cursor_item.getCount() > 0) {
                        cursor_item.moveToFirst();
                        if (cursor_item != null) {
                            do {

                                Inventory_Posting.post_item(
                                        cursor_item.getString(cursor_item.getColumnIndex("dfi_stock_code")),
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
                                        cursor_item.getString(cursor_item.getColumnIndex("dfi_storage_location2"))

                                );

                            }
                            while (cursor_item.moveToNext());
                        }
                    }
                    cursor_item.close();
                    // post_sum_up runs after every item is posted, and the document number is read
                    // only after that.
                    Inventory_Posting.post_sum_up();
                    String posted_doc_no = Inventory_Posting.get_doc_no();

                    // Removing both draft row sets makes the redraw below show an empty form. The
                    // date falls back to selected_posting_date and the item list becomes empty.
                    tranDB.execSQL("delete from      t_draft_header   where dfh_module  ='" + "STOCK_IN" + "'" + "  ;");
                    tranDB.execSQL("delete from      t_draft_item   where dfi_module  ='" + "STOCK_IN" + "'" + "  ;");

                    display_header_info();
                    display_item_list();

                    Snackbar snackbar = Snackbar.make(mylinearlayout, "Stock Transaction Posted with #" + posted_doc_no, Snackbar.LENGTH_LONG);
                    // The colour is a full-alpha ARGB value applied to the snackbar's background
                    // view.
                    snackbar.getView().setBackgroundColor(0xFF16A085);
                    snackbar.show();
                }
            }
            cursor_header.close();
        }
    }

    /**
     * Copies the saved header into the widgets. With no header, it resets date, vendor, customer,
     * reference and remark, but leaves the warehouse spinner on its current choice.
     */
    public void display_header_info() {
        String query = "Select * from t_draft_header where dfh_module = 'STOCK_IN' ; ";
        final Cursor cursor_header = tranDB.rawQuery(query, null);
        if (cursor_header != null && cursor_header.getCount() > 0) {

            cursor_header.moveToFirst();
            if (cursor_header != null) {
                textview_sth_date.setText(cursor_header.getString(cursor_header.getColumnIndex("dfh_date")));
                // If the saved code is no longer in the spinner's map, SelectSpinnerItemByKey
                // finds no match and the selection stays as it was.
                SelectSpinnerItemByKey(spinner_sth_warehouse_code, cursor_header.getString(cursor_header.getColumnIndex("dfh_warehouse_code")));
                SelectSpinnerItemByKey(spinner_sth_vendor_code, cursor_header.getString(cursor_header.getColumnIndex("dfh_vendor_code")));
                SelectSpinnerItemByKey(spinner_sth_customer_code, cursor_header.getString(cursor_header.getColumnIndex("dfh_customer_code")));
                textview_reference_no.setText(cursor_header.getString(cursor_header.getColumnIndex("dfh_reference_no")));
                textview_remark.setText( cursor_header.getString(cursor_header.getColumnIndex("dfh_remark")));
            }

        } else {
            textview_sth_date.setText(selected_posting_date);
            SelectSpinnerItemByKey(spinner_sth_vendor_code, "");
            SelectSpinnerItemByKey(spinner_sth_customer_code, "");

            textview_reference_no.setText("");
            textview_remark.setText("");
        }
        cursor_header.close();
    }

    /**
     * Rebuilds the item list from the draft items. Each row becomes a HashMap whose keys are bound
     * to row views by the SimpleAdapter below.
     */
    public void display_item_list() {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c = tranDB.rawQuery("SELECT * FROM t_draft_item    where dfi_module = 'STOCK_IN' ;  ", null);
        if (c != null && c.getCount() > 0) {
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
                    // Quantity and unit are joined with a space, so quantity "2.0" and uom "BOX"
                    // show as "2.0 BOX".
                    map.put("quantity", dfi_quantity + " " + dfi_uom);
                    // Total cost is shown with two decimals, so "7.5" shows as "7.50".
                    map.put("amount", String.format("%.2f", Float.valueOf(dfi_amount)));
                    mylist.add(map);
                }
                while (c.moveToNext());
            }
        }
        c.close();

        // The key array and the view id array pair up by position; "id" fills list_stk_id, which
        // the long-press handler reads back.
        SimpleAdapter productListAdapter = new SimpleAdapter(getContext(), mylist,
                R.layout.row_stock_posting_item,
                new String[]{"id", "code", "name", "amount", "quantity", "barcode"},
                new int[]{R.id.list_stk_id, R.id.list_stk_code, R.id.list_stk_name, R.id.list_stk_amount, R.id.list_stk_quantity, R.id.list_stk_barcode});
        itemList.setAdapter(productListAdapter);

        // The handler is set again on every refresh. It takes the row's id from the row view's
        // text rather than from the list data.
        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id) {
                TextView txt = view.findViewById(R.id.list_stk_id);
                dfi_id_selected = txt.getText().toString();
                remove_item_ask(dfi_id_selected);

                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    /**
     * The Delete button removes the item whose id is in dfi_id_selected.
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
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        delete_confirmation_DialogBox.show();
    }

    /**
     * Reads the three spinner codes, looks up the customer and vendor names, and writes one
     * STOCK_IN header row, inserting it if none exists and updating it otherwise. The three amount
     * fields are always written as 0.
     */
    public void auto_save() {

        String customer_code = "";
        String customer_name = "";
        String vendor_code = "";
        String vendor_name = "";
        String warehouse_code = "";

        // Each spinner holds Map.Entry items, so the key is the code and "" stands for the "-"
        // entry.
        final Map.Entry<String, String> item_customer_code = (Map.Entry<String, String>) spinner_sth_customer_code.getSelectedItem();
        customer_code = item_customer_code.getKey();

        final Map.Entry<String, String> item_vendor_code = (Map.Entry<String, String>) spinner_sth_vendor_code.getSelectedItem();
        vendor_code = item_vendor_code.getKey();

        final Map.Entry<String, String> item_warehouse_code = (Map.Entry<String, String>) spinner_sth_warehouse_code.getSelectedItem();
        warehouse_code = item_warehouse_code.getKey();

        // If no customer row matches the code, customer_name stays "". The vendor lookup below
        // works the same way.
        String query = "select * from t_customer  where cus_code  = ? ";
        Cursor cursor_customer = posDB.rawQuery(query, new String[]{String.valueOf(customer_code)});
        if (cursor_customer != null && cursor_customer.moveToFirst()) {
            customer_name = cursor_customer.getString(cursor_customer.getColumnIndex("cus_name"));
        }
        cursor_customer.close();

        query = "select * from t_vendor  where vdr_code  = ? ";
        Cursor cursor_vendor = posDB.rawQuery(query, new String[]{String.valueOf(vendor_code)});
        if (cursor_vendor != null && cursor_vendor.moveToFirst()) {
            vendor_name = cursor_vendor.getString(cursor_vendor.getColumnIndex("vdr_name"));
        }
        cursor_vendor.close();

        float before_gst_amount = 0;
        float gst_amount = 0;
        float after_gst_amount = 0;

        // These are the same yr..sec fields the date picker opens on, so each save sets them back
        // to the current time.
        java.util.Calendar c = java.util.Calendar.getInstance();
        yr = c.get(java.util.Calendar.YEAR);
        mon = c.get(java.util.Calendar.MONTH);
        dy = c.get(java.util.Calendar.DAY_OF_MONTH);
        hr = c.get(java.util.Calendar.HOUR_OF_DAY);
        min = c.get(java.util.Calendar.MINUTE);
        sec = c.get(java.util.Calendar.SECOND);

        // The timestamp comes out as "yyyy-MM-dd HH:mm:ss " with a trailing space. For example
        // hour 9, minute 5 and second 7 give "09:05:07 ".
        String this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
        this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

        String Query = "Select * from t_draft_header where dfh_module = 'STOCK_IN' ; ";
        Cursor cursor_check = tranDB.rawQuery(Query, null);
        // Insert or update depends only on whether any STOCK_IN header row exists.
        if (cursor_check.getCount() <= 0) {
            cursor_check.close();

            String sqlInsert = "insert into t_draft_header (  " +
                    " dfh_module ,  " +
                    " dfh_date ,  " +
                    " dfh_warehouse_code ,  " +
                    " dfh_warehouse_move_to_code ,  " +
                    " dfh_customer_code ,  " +
                    " dfh_customer_name ,  " +
                    " dfh_vendor_code ,  " +
                    " dfh_vendor_name ,  " +
                    " dfh_reference_no ,  " +
                    " dfh_remark ,  " +
                    " dfh_status ,  " +
                    " dfh_before_gst_amount ,  " +
                    " dfh_gst_amount ,  " +
                    " dfh_total_amount ,  " +
                    " created_date,   " +
                    " modified_date   " +
                    " ) values ( " +
                    " 'STOCK_IN', " +
                    "  ?, " +
                    "  ?, " +
                    "  '', " +
                    "  ?, " +
                    "  ?, " +
                    " ?, " +
                    "  ?, " +
                    " ?, " +
                    "  ?, " +
                    "  'DRAFT', " +
                    "  ?, " +
                    " ?, " +
                    " ?, " +
                    " ?, " +
                    " ? " +
                    " );";
            // Quotes are stripped from the date and turned into backticks in the reference and
            // remark. created_date and modified_date both get the same timestamp on insert.
            tranDB.execSQL(sqlInsert, new Object[]{
                    textview_sth_date.getText().toString().replaceAll("'", ""),
                    warehouse_code,
                    customer_code,
                    customer_name,
                    vendor_code,
                    vendor_name,
                    textview_reference_no.getText().toString().replaceAll("'", "`"),
                    textview_remark.getText().toString().replaceAll("'", "`"),
                    String.valueOf(before_gst_amount),
                    String.valueOf(gst_amount),
                    String.valueOf(after_gst_amount),
                    this_time_stamp,
                    this_time_stamp});
        } else {
            cursor_check.close();

            String update_header = "update   t_draft_header  set    " +
                    " dfh_date = ? , " +
                    "  dfh_warehouse_code  = ?, " +
                    "  dfh_warehouse_move_to_code = '', " +
                    "  dfh_customer_code  = ?, " +
                    "  dfh_customer_name  = ?, " +
                    " dfh_vendor_code = ?, " +
                    " dfh_vendor_name = ?, " +
                    " dfh_reference_no = ? , " +
                    " dfh_remark = ? , " +
                    " dfh_status  = 'DRAFT', " +
                    " dfh_before_gst_amount = ?, " +
                    " dfh_gst_amount = ? , " +
                    " dfh_total_amount = ? , " +
                    " modified_date = ?  " +
                    " where dfh_module  = '" + "STOCK_IN" + "'  ;";

            // Updates every header row for the module. created_date is left alone and only
            // modified_date is refreshed.
            tranDB.execSQL(update_header, new Object[]{
                    textview_sth_date.getText().toString().replaceAll("'", ""),
                    warehouse_code,
                    customer_code,
                    customer_name,
                    vendor_code,
                    vendor_name,
                    textview_reference_no.getText().toString().replaceAll("'", "`"),
                    textview_remark.getText().toString().replaceAll("'", "`"),
                    String.valueOf(before_gst_amount),
                    String.valueOf(before_gst_amount),
                    String.valueOf(after_gst_amount),
                    this_time_stamp});
        }
    }


    /**
     * Deletes the row named by dfi_id_selected, then redraws the list so the row disappears.
     */
    public void remove_item(String item_id) {
        String strSQL = "delete from      t_draft_item   where dfi_id  ='" + dfi_id_selected + "'  ;";
        tranDB.execSQL(strSQL);

        display_item_list();

    }

    /**
     * Formats with at most two decimals and parses the text back, so 3.14159 becomes 3.14 and 1.5
     * stays 1.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first position whose adapter item equals value. If none matches, the selection
     * is left unchanged. The spinner's adapter must be an ArrayAdapter.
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
     * Selects the first entry whose key equals value, leaving the selection unchanged when nothing
     * matches. The spinner's adapter must be a LinkedHashMapAdapter.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {

            final Map.Entry<String, String> item = adapter.getItem(position);
            if (item.getKey().equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Shared by onCreateView, auto_save and dateListener. Only yr, mon and dy feed the picker; hr,
     * min and sec are used only for auto_save's timestamp.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * monthOfYear counts from 0, like Calendar.MONTH, so the +1 gives the month number. The new
     * date reaches the header only on the next auto_save.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            selected_posting_date = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
            textview_sth_date.setText(selected_posting_date);

        }
    };
}
