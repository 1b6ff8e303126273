/*
 * Edits and posts one draft stock transfer: a header row and item rows in the transaction
 * database, each tagged with module 'STOCK_TRANSFER', with warehouse, vendor and customer choices
 * filled from master tables in the inventory database. onCreateView opens both databases, builds
 * the spinners and loads the draft through display_header_info and display_item_list. auto_save
 * copies the on-screen header into the draft before item selection opens, before the posting
 * dialog, on resume and on destroy, so the stored header tracks the form. confirm_posting
 * validates the form, passes the stored header and items to inventory_posting, then deletes the
 * draft and reloads the screen. The add button opens select_item_transfer, and a long press
 * removes an item row.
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

public class f_stock_transfer  extends Fragment {

    /**
     * Anchor view for the Snackbar shown after a successful post.
     */
    LinearLayout mylinearlayout;
    /**
     * Date parts as Calendar gives them, so mon is zero-based (January is 0) and gets 1 added
     * whenever a date string is built; the date picker opens on these values.
     */
    private int yr, mon, dy;
    private int hr, min, sec;
    /**
     * Assigned near the end of onCreateView; the date button reads it only when clicked, so the
     * later assignment is in place by then.
     */
    private DatePickerDialog.OnDateSetListener dateListener;

    /**
     * Posting date text built as year, two-digit month and two-digit day joined by dashes; it
     * fills the date field when no draft header exists.
     */
    String selected_posting_date;
    /**
     * Item id from the last long-pressed row; the delete dialog and remove_item both read this
     * field.
     */
    String dfi_id_selected ;
    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";

    EditText textview_sth_date;
    EditText textview_reference_no;
    EditText textview_remark;
    Spinner spinner_sth_vendor_code;
    Spinner spinner_sth_customer_code;
    Spinner spinner_sth_warehouse_code;
    Spinner spinner_sth_warehouse_code2;
    ListView itemList;
    /**
     * Code-to-name maps behind the spinners; each starts with an empty-code "-" entry, and
     * LinkedHashMap keeps that entry first, followed by rows in query order, so position 0 means
     * nothing chosen.
     */
    LinkedHashMap mapData_vendor;
    LinkedHashMap mapData_customer;
    LinkedHashMap mapData_warehouse;
    /**
     * tranDB holds the draft header and items; posDB holds warehouse, vendor and customer master
     * data. Both are opened in onCreateView and closed in onDestroy.
     */
    SQLiteDatabase tranDB;
    SQLiteDatabase posDB;

    /**
     * Returns a new fragment with no arguments set; all state is loaded from the databases when
     * the view is created.
     */
    public static Fragment newInstance(Context context) {
        f_stock_transfer f = new f_stock_transfer();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both databases are opened first because spinner filling, display_header_info and
        // display_item_list all query them later in this method.
        posDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);
        View view = inflater.inflate(R.layout.f_stock_transfer, null);

        mylinearlayout = (LinearLayout) view.findViewById(R.id.mylinearlayout);
        textview_sth_date   =   (EditText)  view.findViewById(R.id.sth_date);
        spinner_sth_warehouse_code   =   (Spinner)  view.findViewById(R.id.sth_warehouse_code);
        spinner_sth_warehouse_code2   =   (Spinner)  view.findViewById(R.id.sth_warehouse_code2);
        spinner_sth_vendor_code   =   (Spinner)  view.findViewById(R.id.sth_vendor_code);
        spinner_sth_customer_code   =   (Spinner)  view.findViewById(R.id.sth_customer_code);
        textview_reference_no = (EditText) view.findViewById(R.id.sth_reference_no);
        textview_remark     = (EditText) view.findViewById(R.id.sth_remark);
        itemList = (ListView) view.findViewById(R.id.itemList);



        //obtain current system date / time
        final Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);

        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        // Calendar months run 0 to 11, so mon+1 with %02d turns index 0 into "01"; the day is
        // padded the same way, so day 5 becomes "05".
        selected_posting_date =  yr + "-" + String.format("%02d", (mon+1)) + "-" + String.format("%02d", dy)  ;
        textview_sth_date.setText(selected_posting_date);


        // The empty key comes first so a fresh spinner shows "-" and confirm_posting can detect a
        // missing warehouse by its empty key; a code repeated in the table keeps one entry holding
        // the last name read.
        mapData_warehouse = new LinkedHashMap();
        mapData_warehouse.put("", "-"  );
        // Reads every warehouse row; when the table is empty, only the "-" entry remains.
        Cursor c_warehouse = posDB.rawQuery("SELECT * FROM t_warehouse   ", null);
        if (c_warehouse != null && c_warehouse.getCount() > 0) {
            c_warehouse.moveToFirst();
            if (c_warehouse != null) {
                do {
                    mapData_warehouse.put(c_warehouse.getString(c_warehouse.getColumnIndex("whs_code")), c_warehouse.getString(c_warehouse.getColumnIndex("whs_name"))  );
                } while (c_warehouse.moveToNext());
            }
        }
        c_warehouse.close();
        LinkedHashMapAdapter warehouse_adapter = new LinkedHashMapAdapter<>(
                getContext(),
                R.layout.simple_spinner_pcart,
                mapData_warehouse   );
        // The closed spinner uses simple_spinner_pcart, and the open list uses the platform
        // dropdown item layout.
        warehouse_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sth_warehouse_code.setAdapter(warehouse_adapter);
        // One adapter serves both the from and to warehouse spinners; each spinner keeps its own
        // selected position, so both offer the same list independently.
        spinner_sth_warehouse_code2.setAdapter(warehouse_adapter);


        // The vendor and customer lists follow the warehouse pattern: an empty "-" entry first,
        // then code to name from the master table.
        mapData_vendor = new LinkedHashMap();
        mapData_vendor.put("", "-"  );
        Cursor c_vendor = posDB.rawQuery("SELECT * FROM t_vendor   ", null);
        if (c_vendor != null && c_vendor.getCount() > 0) {
            c_vendor.moveToFirst();
            if (c_vendor != null) {
                do {
                    mapData_vendor.put(c_vendor.getString(c_vendor.getColumnIndex("vdr_code")), c_vendor.getString(c_vendor.getColumnIndex("vdr_name"))  );
                } while (c_vendor.moveToNext());
            }
        }
        c_vendor.close();
        LinkedHashMapAdapter vendor_adapter = new LinkedHashMapAdapter<>(
                getContext(),
                R.layout.simple_spinner_pcart,
                mapData_vendor   );
        vendor_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sth_vendor_code.setAdapter(vendor_adapter);


        mapData_customer = new LinkedHashMap();
        mapData_customer.put("", "-"  );
        Cursor c_customer = posDB.rawQuery("SELECT * FROM t_customer   ", null);
        if (c_customer != null && c_customer.getCount() > 0) {
            c_customer.moveToFirst();
            if (c_customer != null) {
                do {
                    mapData_customer.put(c_customer.getString(c_customer.getColumnIndex("cus_code")), c_customer.getString(c_customer.getColumnIndex("cus_name"))  );
                } while (c_customer.moveToNext());
            }
        }
        c_customer.close();
        LinkedHashMapAdapter customer_adapter = new LinkedHashMapAdapter<>(
                getContext(),
                R.layout.simple_spinner_pcart,
                mapData_customer   );
        customer_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sth_customer_code.setAdapter(customer_adapter);







        ImageButton btn_choose_date        = (ImageButton) view.findViewById(R.id.btn_choose_date);
        btn_choose_date.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // dateListener is read at click time, after
                                                   // onCreateView has assigned it; the dialog opens on
                                                   // the current yr, mon, dy, which auto_save resets to
                                                   // today.
                                                   new DatePickerDialog(getActivity(), dateListener, yr, mon, dy).show();
                                               }
        });




        // add new entry on click fab button
        FloatingActionButton fab_add_new = (FloatingActionButton) view.findViewById(R.id.add_new);
        fab_add_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the header first so the draft in tranDB still holds the form's values when
                // this screen resumes after item selection.
                auto_save();
                Intent act_open_entry = new Intent(v.getContext(), select_item_transfer.class);
                startActivity(act_open_entry);

            }
        });






        ImageButton button_post = (ImageButton) view.findViewById(R.id.btn_post);
        button_post.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // Saving before the dialog matters because
                                                   // confirm_posting validates from the form but posts
                                                   // the header it reads from tranDB.
                                                   auto_save();
                                                   confirm_posting_ask();
                                               }
        });






        dateListener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // Stores the picked date so the next picker opens on it, until auto_save
                // overwrites these fields with today.
                yr =  year;
                mon = monthOfYear;
                dy  = dayOfMonth;

                selected_posting_date =  yr + "-" + String.format("%02d", (mon+1)) + "-" + String.format("%02d", dy)  ;
                textview_sth_date.setText(selected_posting_date);

            }
        };



        // Loads any stored draft over the defaults set above; an existing header replaces today's
        // date and the spinner choices.
        display_header_info();
        display_item_list();

        return view;
    }






    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Runs after super.onDestroy but while the databases are still open, since auto_save
        // writes through tranDB and reads posDB; the close calls must follow it.
        auto_save();
        if (posDB.isOpen()) { posDB.close(); }
        if (tranDB.isOpen()) { tranDB.close(); }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The header is saved first, so edits made before the pause are kept. The screen then
        // reloads on return from item selection, so newly added items appear.
        auto_save();
        display_header_info();
        display_item_list();
    }




    /**
     * Only the Post button leads to confirm_posting; Cancel just closes the dialog and leaves the
     * draft as saved.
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


    /**
     * Checks every rule before deciding, so several toasts can appear at once; posting needs at
     * least one draft item, a non-empty date and both warehouses chosen.
     */
    public void confirm_posting() {

        boolean entry_error = false;

        // Only the row count matters here; the items are queried again for posting.
        Cursor cursor_item_count = tranDB.rawQuery("SELECT * FROM t_draft_item    where dfi_module = 'STOCK_TRANSFER' " + "; ", null);
        if(cursor_item_count != null  && cursor_item_count.getCount() > 0) {
            //do nothing
        } else {
            Toast.makeText(getContext(), "No Item found.", Toast.LENGTH_SHORT).show();
            entry_error = true;
        }
        cursor_item_count.close();


        // The date is checked as text only, so any non-empty value passes.
        if(textview_sth_date.getText().toString().equals("")) {
            Toast.makeText(getContext(), "Posting Date not specify.", Toast.LENGTH_SHORT).show();
            entry_error = true;
        }



        // The selected item is a Map.Entry from LinkedHashMapAdapter whose key is the code; the
        // "-" placeholder has an empty key, which the checks below treat as not chosen.
        Map.Entry<String, String> item_warehouse_code = (Map.Entry<String, String>) spinner_sth_warehouse_code.getSelectedItem();
        String warehouse_code = item_warehouse_code.getKey() ;

        Map.Entry<String, String> item_warehouse_code2 = (Map.Entry<String, String>) spinner_sth_warehouse_code2.getSelectedItem();
        String warehouse_code2 = item_warehouse_code2.getKey() ;

        if(warehouse_code.equals("")) {
            Toast.makeText(getContext(), "From Warehouse not specify.", Toast.LENGTH_SHORT).show();
            entry_error = true;
        }
        if(warehouse_code2.equals("")) {
            Toast.makeText(getContext(), "To Warehouse not specify.", Toast.LENGTH_SHORT).show();
            entry_error = true;
        }


        if( entry_error == false  ) {


            String query ="Select * from t_draft_header where dfh_module = 'STOCK_TRANSFER' ; ";
            Cursor cursor_header = tranDB.rawQuery(query, null );
            if(cursor_header != null  && cursor_header.getCount() > 0) {
                cursor_header.moveToFirst();
                if(cursor_header != null) {

                    // The calls run in a fixed sequence on one inventory_posting object:
                    // post_header once, post_item for each draft item, post_sum_up, and then
                    // get_doc_no for the number shown to the user.
                    inventory_posting MyInventory_Posting =new inventory_posting(getContext());
                    // Header values come from the stored draft, which auto_save refreshed just
                    // before the confirmation dialog opened.
                    MyInventory_Posting.post_header(
                            "STOCK_TRANSFER",
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_date")),
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_warehouse_code")),
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_warehouse_move_to_code")),
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_customer_code")),
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_customer_name")),
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_vendor_code")),
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_vendor_name")),
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_reference_no")),
                            cursor_header.getString(cursor_header.getColumnIndex("dfh_remark"))
                    );


                    // Items are posted in the order the query returns them; there is no ORDER BY,
                    // so SQLite's scan order decides.
                    Cursor cursor_item = tranDB.rawQuery("SELECT * FROM t_draft_item    where dfi_module = 'STOCK_TRANSFER' " + "; ", null);
                    if(cursor_item != null  && cursor_item.getCount() > 0) {
                        cursor_item.moveToFirst();
                        if(cursor_item != null) {
                            do {
                                // Quantity, cost and amount columns are read as floats, while the
                                // GST mode, code and percentage are passed as text through
                                // getString.
                                MyInventory_Posting.post_item(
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
                            }while (cursor_item.moveToNext());
                        }
                    }
                    cursor_item.close();

                    MyInventory_Posting.post_sum_up();
                    String posted_doc_no = MyInventory_Posting.get_doc_no();


                    // Clearing both tables for this module ends the draft; the next auto_save
                    // finds no header and inserts a new one.
                    tranDB.execSQL("delete from      t_draft_header   where dfh_module  ='STOCK_TRANSFER'  ;");
                    tranDB.execSQL("delete from      t_draft_item   where dfi_module  ='STOCK_TRANSFER'  ;");
                    // With no header left, display_header_info takes its empty branch, and the
                    // item list reloads empty.
                    display_header_info();
                    display_item_list();

                    // Shows the document number returned by get_doc_no, anchored to
                    // mylinearlayout.
                    Snackbar snackbar =  Snackbar.make(mylinearlayout,"Stock Transaction Posted with #" + posted_doc_no,Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(0xff16a085);
                    snackbar.show();




                }
            }
            // When no header row exists, nothing is posted and no message is shown; auto_save, run
            // before the dialog, inserts a header when one is missing.
            cursor_header.close();
        }


    }








    /**
     * Copies the stored draft header into the form, choosing spinner entries by code through
     * SelectSpinnerItemByKey; a code not in a spinner's list leaves that spinner where it was.
     */
    public void display_header_info() {

        String query ="Select * from t_draft_header where dfh_module = 'STOCK_TRANSFER' ; ";
        Cursor cursor_header = tranDB.rawQuery(query, null );
        if(cursor_header != null  && cursor_header.getCount() > 0) {
            cursor_header.moveToFirst();
            if(cursor_header != null) {

                // A null column sets the text field to empty, since TextView treats null text as
                // "".
                textview_sth_date.setText(cursor_header.getString(cursor_header.getColumnIndex("dfh_date"))      );
                SelectSpinnerItemByKey(spinner_sth_warehouse_code ,       cursor_header.getString(cursor_header.getColumnIndex("dfh_warehouse_code"))      );
                SelectSpinnerItemByKey(spinner_sth_warehouse_code2 ,       cursor_header.getString(cursor_header.getColumnIndex("dfh_warehouse_move_to_code"))      );
                SelectSpinnerItemByKey(spinner_sth_vendor_code ,       cursor_header.getString(cursor_header.getColumnIndex("dfh_vendor_code"))      );
                SelectSpinnerItemByKey(spinner_sth_customer_code ,       cursor_header.getString(cursor_header.getColumnIndex("dfh_customer_code"))      );
                textview_reference_no.setText(cursor_header.getString(cursor_header.getColumnIndex("dfh_reference_no"))      );
                textview_remark.setText(cursor_header.getString(cursor_header.getColumnIndex("dfh_remark"))      );

            }
        } else {

            // With no header, the date falls back to selected_posting_date and vendor and customer
            // go back to the "-" entry; both warehouse spinners keep their current selection.
            textview_sth_date.setText(selected_posting_date);
            SelectSpinnerItemByKey(spinner_sth_vendor_code ,  ""     );
            SelectSpinnerItemByKey(spinner_sth_customer_code ,  ""     );
            textview_reference_no.setText("");
            textview_remark.setText("");

        }
        cursor_header.close();


        };





    /**
     * Rebuilds the whole list from tranDB on each call; SimpleAdapter pairs the from-keys with the
     * to-ids by position, so "amount" fills list_stk_amount.
     */
    public void display_item_list() {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        Cursor c = tranDB.rawQuery("SELECT * FROM t_draft_item    where dfi_module = 'STOCK_TRANSFER' " + "; ", null);
        if(c != null  && c.getCount() > 0) {
            c.moveToFirst();
                if(c != null) {
                do {
                    // The id goes into the row so a long press can read it back from the list
                    // view.
                    String  dfi_id         = c.getString(c.getColumnIndex("dfi_id"));
                    String  dfi_code       = c.getString(c.getColumnIndex("dfi_stock_code"));
                    String  dfi_name       = c.getString(c.getColumnIndex("dfi_stock_name"));
                    String  dfi_barcode       = c.getString(c.getColumnIndex("dfi_barcode"));
                    String  dfi_quantity       = c.getString(c.getColumnIndex("dfi_quantity"));
                    String  dfi_uom       = c.getString(c.getColumnIndex("dfi_uom"));
                    String  dfi_amount       = c.getString(c.getColumnIndex("dfi_total_cost"));
                    map = new HashMap<String, String>();
                    map.put("id", dfi_id);
                    map.put("code", dfi_code);
                    map.put("name", dfi_name);
                    map.put("barcode", dfi_barcode);
                    // Quantity and unit share one cell, so quantity "2" and unit "BOX" give "2
                    // BOX"; the amount is total cost at two decimals, so "12.5" shows as "12.50".
                    map.put("quantity", dfi_quantity + " " + dfi_uom);
                    map.put("amount", String.format("%.2f", Float.valueOf(dfi_amount)) );
                    mylist.add(map);
                }while (c.moveToNext());
            }
        }
        c.close();
        SimpleAdapter productListAdapter = new SimpleAdapter(getContext(), mylist, R.layout.row_stock_posting_item,
                new String[]{"id", "code", "name", "amount", "quantity", "barcode"}, new int[]{R.id.list_stk_id, R.id.list_stk_code, R.id.list_stk_name, R.id.list_stk_amount, R.id.list_stk_quantity, R.id.list_stk_barcode});
        itemList.setAdapter(productListAdapter);



        // Set again on each rebuild, replacing the previous listener; returning true consumes the
        // long press, so no normal click follows.
        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view_sub,
                                           int pos, long id) {

                // The id is read back from the row's list_stk_id view, since the row maps built
                // above are not kept after this method.
                TextView txt = (TextView) view_sub.findViewById(R.id.list_stk_id);
                dfi_id_selected = txt.getText().toString();
                remove_item_ask(dfi_id_selected);

                return true;
            }
        });

    }


    /**
     * The Delete button acts on dfi_id_selected, the field set by the long press, rather than on
     * item_id; on the path shown, both hold the same id.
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
     * Writes the form into the single draft header for this module, inserting the row when none
     * exists and updating it otherwise, so repeated calls keep one header. The status is set to
     * 'DRAFT' and the amount columns to zero.
     */
    public void auto_save() {


        String customer_name = "";
        String vendor_name   = "";


        // Each spinner's selection is a Map.Entry keyed by code; the "-" entry yields an empty
        // code.
        Map.Entry<String, String> item_customer_code = (Map.Entry<String, String>) spinner_sth_customer_code.getSelectedItem();
        String customer_code = item_customer_code.getKey() ;

        Map.Entry<String, String> item_vendor_code = (Map.Entry<String, String>) spinner_sth_vendor_code.getSelectedItem();
        String vendor_code = item_vendor_code.getKey() ;

        Map.Entry<String, String> item_warehouse_code = (Map.Entry<String, String>) spinner_sth_warehouse_code.getSelectedItem();
        String warehouse_code = item_warehouse_code.getKey() ;

        Map.Entry<String, String> item_warehouse_code2 = (Map.Entry<String, String>) spinner_sth_warehouse_code2.getSelectedItem();
        String warehouse_code2 = item_warehouse_code2.getKey() ;



        // Names are looked up by code in posDB; an empty or unknown code matches no row, and the
        // name stays "".
        Cursor cursor_customer = posDB.rawQuery("select * from t_customer  where cus_code  = ? "  , new String[]{String.valueOf(customer_code)});
        if(cursor_customer != null && cursor_customer.moveToFirst()) {
            customer_name = cursor_customer.getString(cursor_customer.getColumnIndex("cus_name")) ;
        }
        cursor_customer.close();


        Cursor cursor_vendor = posDB.rawQuery("select * from t_vendor  where vdr_code  = ? "  , new String[]{String.valueOf(vendor_code)});
        if(cursor_vendor != null && cursor_vendor.moveToFirst()) {
            vendor_name = cursor_vendor.getString(cursor_vendor.getColumnIndex("vdr_name")) ;
        }
        cursor_vendor.close();


        float before_gst_amount =  0;
        float gst_amount        =  0;
        float after_gst_amount  =  0;

        //obtain current system date / time
        final Calendar c = Calendar.getInstance();
        // These assignments overwrite the shared yr, mon and dy fields, so after any save the date
        // picker opens on today, not on the last picked date; selected_posting_date is left
        // unchanged.
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);

        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        String this_time_stamp = yr + "-" + String.format("%02d", (mon+1)) + "-" + String.format("%02d", dy) + " ";


        // Appends the time as 24-hour HH:mm:ss with a trailing space, so hour 9, minute 5 and
        // second 30 give "09:05:30 ".
        this_time_stamp = this_time_stamp + String.format("%02d", (hr+0)) + ":" + String.format("%02d", (min+0)) + ":" + String.format("%02d", sec) + " ";




        String Query ="Select * from t_draft_header where dfh_module = 'STOCK_TRANSFER' ; ";
        Cursor cursor_check = tranDB.rawQuery(Query, null );
        // The cursor is closed in both branches before the write.
        if( cursor_check.getCount() <= 0) {
            cursor_check.close();

            // Values are bound as parameters; the date has single quotes stripped, and the
            // reference and remark have them replaced with backticks. created_date and
            // modified_date both get this_time_stamp.
            tranDB.execSQL(
                    "insert into t_draft_header (   dfh_module ,   dfh_date ,   dfh_warehouse_code ,   dfh_warehouse_move_to_code ,   dfh_customer_code ,   dfh_customer_name ,   dfh_vendor_code ,   dfh_vendor_name ,   dfh_reference_no ,   dfh_remark ,   dfh_status ,   dfh_before_gst_amount ,   dfh_gst_amount ,   dfh_total_amount ,   created_date,    modified_date    ) values (  " +
                            "'STOCK_TRANSFER'," +
                            "?," +
                            "?," +
                            "?," +
                            "?," +
                            "?," +
                            "?," +
                            "?," +
                            "?," +
                            "?," +
                            "'DRAFT'," +
                            "?," +
                            "?," +
                            "?," +
                            "?," +
                            "?  );",
                    new Object[]{
                            (textview_sth_date.getText().toString()).replaceAll("'", ""),
                            warehouse_code,
                            warehouse_code2,
                            customer_code,
                            customer_name,
                            vendor_code,
                            vendor_name,
                            (textview_reference_no.getText().toString()).replaceAll("'", "`"),
                            (textview_remark.getText().toString()).replaceAll("'", "`"),
                            String.valueOf(before_gst_amount),
                            String.valueOf(gst_amount),
                            String.valueOf(after_gst_amount),
                            this_time_stamp,
                            this_time_stamp
                    }
            );


        } else {
            cursor_check.close();
            // The update leaves created_date unchanged and refreshes modified_date; the WHERE
            // clause matches every header row for this module.
            tranDB.execSQL("update   t_draft_header  "
                    + "set    dfh_date = ? "
                    + ",   dfh_warehouse_code = ?" +
                    ",   dfh_warehouse_move_to_code = ?" +
                    ",   dfh_customer_code  = ?" +
                    ",   dfh_customer_name  = ?" +
                    ",   dfh_vendor_code = ?" +
                    ",   dfh_vendor_name = ?" +
                    ",   dfh_reference_no = ? "
                    + ",   dfh_remark = ? "
                    + ",   dfh_status  = 'DRAFT'"
                    + ",   dfh_before_gst_amount = ?"
                    + ",   dfh_gst_amount = ? "
                    + ",   dfh_total_amount = ? "
                    + ",   modified_date = ?"
                    + "   where dfh_module  = 'STOCK_TRANSFER'  ;",
                    new Object[]{
                            (textview_sth_date.getText().toString()).replaceAll("'", ""),
                            warehouse_code,
                            warehouse_code2,
                            customer_code,
                            customer_name,
                            vendor_code,
                            vendor_name,
                            (textview_reference_no.getText().toString()).replaceAll("'", "`"),
                            (textview_remark.getText().toString()).replaceAll("'", "`"),
                            String.valueOf(before_gst_amount),
                            String.valueOf(before_gst_amount),
                            String.valueOf(after_gst_amount),
                            this_time_stamp
                    });
        }



    }







    /**
     * Deletes the row whose id equals dfi_id_selected, then rebuilds the list so the removed row
     * disappears.
     */
    public void remove_item(String item_id) {
        tranDB.execSQL("delete from      t_draft_item   where dfi_id  ='" + dfi_id_selected + "'  ;");
        display_item_list();
    }








    /**
     * Formats with "#.##", which keeps at most two decimals and drops trailing zeros, then parses
     * the text back, so 3.14159 becomes 3.14 and 2.50 becomes 2.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }







    /**
     * Scans the adapter items in order and compares each with value using equals; it selects the
     * first match and leaves the selection alone when none matches. The spinner's adapter must be
     * an ArrayAdapter for the cast to succeed.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }


    /**
     * Same scan as SelectSpinnerItemByValue but matched on the entry key, the code; a null or
     * missing value leaves the current selection unchanged.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            Map.Entry<String, String> item = adapter.getItem(position);
            if(item.getKey().equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

}
