/*
 * Shows one transaction header and its item lines, looked up by the sth_id passed in the Intent
 * extras. onCreate opens the same two databases as the list screen, fills the header TextViews
 * from t_transaction_header, then lists the matching t_transaction_item rows in itemList. If the
 * id has no header row, the fields stay blank and no items are loaded. The delete, print and PDF
 * buttons are hidden, and the delete listener picks between reject_invoice_ask and a
 * special-password dialog that leads to reject_invoice. Both databases are closed in onDestroy.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class transaction_detail extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy; tranDB supplies both the header and the item
     * rows.
     */
    SQLiteDatabase posDB, tranDB;

    TextView fsth_id, fsth_date, fsth_doc_no, fsth_warehouse1_code, fsth_warehouse2_code, fsth_cus_code, fsth_cus_name,
            fsth_vdr_code, fsth_vdr_name, fsth_reference_no, fsth_remark, fsth_status, fsth_upload_status;

    ListView itemList;

    String this_time_stamp = "";
    String set_gst, set_gst_computation;
    /**
     * selected_sth_id starts as the Intent extra and is then replaced by the sth_id read back from
     * the header row, which also keys the item query.
     */
    String selected_sth_id = "", selected_sth_doc_no = "";

    /**
     * set_special_password decides the delete path: empty goes straight to reject_invoice_ask, and
     * any other value must be typed into access_special_module's dialog.
     */
    String set_special_password = "", set_open_drawer = "";
    float set_gst_percentage = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transaction_detail);

        /* Get sqlite database */
        posDB = openOrCreateDatabase("pcart_inventory_db",Context.MODE_PRIVATE,null);
        tranDB = openOrCreateDatabase("pcart_inventory_transaction_db",Context.MODE_PRIVATE,null);
        /* Query t_setting */
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " ,null);
        if (cursor_setting!= null){cursor_setting.moveToFirst();}
        cursor_setting.close();

        /* Find view by Id */
        itemList = (ListView) findViewById(R.id.itemList);
        fsth_date = (TextView) findViewById(R.id.txt_sth_date);
        fsth_doc_no = (TextView) findViewById(R.id.txt_sth_doc_no);
        fsth_warehouse1_code = (TextView) findViewById(R.id.txt_sth_warehouse1_code);
        fsth_warehouse2_code = (TextView) findViewById(R.id.txt_sth_warehouse2_code);
        fsth_cus_code = (TextView) findViewById(R.id.txt_sth_customer_code);
        fsth_cus_name = (TextView) findViewById(R.id.txt_sth_customer_name);
        fsth_vdr_code = (TextView) findViewById(R.id.txt_sth_vendor_code);
        fsth_vdr_name = (TextView) findViewById(R.id.txt_sth_vendor_name);
        fsth_reference_no = (TextView) findViewById(R.id.txt_sth_reference_no);
        fsth_remark = (TextView) findViewById(R.id.txt_sth_remark);
        fsth_status = (TextView) findViewById(R.id.txt_sth_status);
        fsth_upload_status = (TextView) findViewById(R.id.txt_sth_upload_status);

        /* Button for transaction detail */
        ImageButton button_delete = (ImageButton)findViewById(R.id.btn_transaction_delete);
        ImageButton button_print = (ImageButton)findViewById(R.id.btn_transaction_print);
        ImageButton button_pdf = (ImageButton)findViewById(R.id.btn_pdf);
        // The buttons are hidden from the start, though a delete listener is still attached below.
        button_delete.setVisibility(View.GONE);
        button_print.setVisibility(View.GONE);
        button_pdf.setVisibility(View.GONE);

        /* Get transaction id from previous page */
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // The id arrives as text from the list screen's list_stk_id cell and is bound as a
            // query argument.
            selected_sth_id = extras.getString("sth_id");
            Log.d("Got Doc No: "," "+selected_sth_id);
            Cursor cursor = tranDB.rawQuery("select * from t_transaction_header where sth_id = ? ",
                    new String[] {selected_sth_id});

            // moveToFirst returns false for an unknown id, which skips all field filling and item
            // loading; only the first matching header is used.
            if(cursor != null && cursor.moveToFirst()){
                selected_sth_id = cursor.getString(cursor.getColumnIndex("sth_id"));
                // The document number is prefix and number joined with no separator, as on the
                // list screen.
                fsth_doc_no.setText(cursor.getString(cursor.getColumnIndex("sth_doc_prefix"))
                        +cursor.getString(cursor.getColumnIndex("sth_doc_no")));
                fsth_date.setText(cursor.getString(cursor.getColumnIndex("sth_date")));
                fsth_warehouse1_code.setText(cursor.getString(cursor.getColumnIndex("sth_warehouse1_code")));
                fsth_warehouse2_code.setText(cursor.getString(cursor.getColumnIndex("sth_warehouse2_code")));
                fsth_cus_code.setText(cursor.getString(cursor.getColumnIndex("sth_customer_code")));
                fsth_cus_name.setText(cursor.getString(cursor.getColumnIndex("sth_customer_name")));
                fsth_vdr_code.setText(cursor.getString(cursor.getColumnIndex("sth_vendor_code")));
                fsth_vdr_name.setText(cursor.getString(cursor.getColumnIndex("sth_vendor_name")));
                fsth_reference_no.setText(cursor.getString(cursor.getColumnIndex("sth_reference_no")));
                fsth_remark.setText(cursor.getString(cursor.getColumnIndex("sth_remark")));
                fsth_status.setText(cursor.getString(cursor.getColumnIndex("sth_status")));
                fsth_upload_status.setText(cursor.getString(cursor.getColumnIndex("sth_upload_status")));

                /* Display items */
                ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> map;

                // Items are tied to the header by sti_header_id; the query has no ORDER BY, so no
                // order is requested.
                Cursor c = tranDB.rawQuery( "SELECT * FROM t_transaction_item    where sti_header_id = ?  " , new String[] {selected_sth_id});

                if(c != null && c.getCount() > 0){

                    c.moveToFirst();

                    if (c != null) {
                        do {
                            String sti_id = c.getString(c.getColumnIndex("sti_id"));
                            String sti_name = c.getString(c.getColumnIndex("sti_stock_name"));
                            String sti_code = c.getString(c.getColumnIndex("sti_stock_code"));
                            String sti_quantity = c.getString(c.getColumnIndex("sti_quantity"));
                            String sti_uom = c.getString(c.getColumnIndex("sti_uom"));
                            String sti_amount = c.getString(c.getColumnIndex("sti_total_cost"));
                            String sti_status = c.getString(c.getColumnIndex("sti_status"));



                            map = new HashMap<String, String>();
                            map.put("id", sti_id);
                            map.put("code", sti_code);
                            map.put("name",sti_name);
                            map.put("other", "");
                            map.put("quantity", sti_quantity+" "+sti_uom);
                            // sti_total_cost is parsed as a float and shown with two decimals, so
                            // 12.5 becomes 12.50; a NULL or non-numeric value throws here.
                            map.put("amount", String.format("%.2f", Float.valueOf(sti_amount)));
                            map.put("status", sti_status);
                            // This second put replaces the empty "other" set above with the base
                            // quantity and unit in brackets, so 24 and PCS give (24 PCS).
                            map.put("other", "("+c.getString(c.getColumnIndex("sti_base_quantity"))
                                    +" "+c.getString(c.getColumnIndex("sti_base_uom"))+")");
                            mylist.add(map);
                        } while (c.moveToNext());
                    }
                }

                c.close();

                // Keys and view ids pair by position, so the order of both arrays must match.
                SimpleAdapter productListAdapter = new SimpleAdapter(
                        this, mylist, R.layout.row_transaction_item,
                        new String[] {"id", "code", "name", "amount", "quantity", "other", "status"},
                        new int[] {R.id.list_sti_id, R.id.list_sti_code, R.id.list_sti_name,
                                R.id.list_sti_amount,R.id.list_sti_quantity,R.id.list_other,R.id.list_status}
                );

                itemList.setAdapter(productListAdapter);
            }

            // Closed outside the moveToFirst branch so the cursor is released whether or not the
            // header was found.
            cursor.close();

        }

        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(set_special_password.equals("")){
                    reject_invoice_ask();
                }
                else { access_special_module(v); }
            }
        });
    }

    /* Method to check special password */
    public void access_special_module(final View view){

        /* prompt dialog box */
        View promptPassword = LayoutInflater.from(this).inflate(R.layout.prompt_special_password, null);

        // The dialog inflates prompt_special_password, and the OK handler reads the typed text
        // through the dialog by the id special_password.
        AlertDialog myAdminDialogBox = new AlertDialog.Builder(this)
                .setTitle("Reject")
                .setMessage("Enter Special Password to Proceed")
                .setView(promptPassword)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Dialog dlg = (Dialog) arg0;
                        EditText etxtName = (EditText) dlg.findViewById(R.id.special_password);
                        // Only a non-empty input equal to set_special_password, compared
                        // case-sensitively, calls reject_invoice; other input takes no action in
                        // this handler.
                        if (etxtName.getText().toString().length()>0){
                            String input_pwd = etxtName.getText().toString();

                            /* if password same then can go ahead */
                            if(input_pwd.equals(set_special_password)){
                                dlg.dismiss();
                                reject_invoice();
                            }
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        myAdminDialogBox.show();
    }

    public void reject_invoice_ask(){

    }

    public void reject_invoice(){

    }

    @Override
    public void onBackPressed(){
        // Back finishes the activity, returning to the screen that started it.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The databases are closed before super.onDestroy, and isOpen avoids closing one that is
        // already closed.
        if(posDB.isOpen()){ posDB.close(); }
        if(tranDB.isOpen()){ tranDB.close(); }
        super.onDestroy();
    }

    /* to reduce decimal places */
    double roundTwoDecimals(double d) {
        // The pattern #.## keeps at most two decimals and drops trailing zeros, then the text is
        // parsed back; 3.14159 gives 3.14 and 2.5 stays 2.5. DecimalFormat rounds HALF_EVEN by
        // default, so 0.125 gives 0.12.
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));

    }

    /* Select the spinner item equal to value */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value)
    {
        // The spinner must have an ArrayAdapter. Items are compared with equals against value and
        // the first match is selected; with no match the selection is left unchanged.
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }
}
