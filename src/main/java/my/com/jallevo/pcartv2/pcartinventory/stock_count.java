/*
 * Runs a stock count for one warehouse: a product code is typed (finished with Enter) or read from
 * the camera with ZBar. The code is looked up in the local product database, and a quantity dialog
 * then inserts or updates a pending count row in a separate transaction database. The list on
 * screen shows those pending rows. Saving uploads each pending row to the configured server with
 * one HTTP GET per row, and marks a row 'YES' when the server answers SUCCESS. The
 * manual_input_scan field is the shared hand-off point: both the keyboard path and the camera path
 * put the code there before pop_stock_count reads it.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

public class stock_count extends AppCompatActivity
{
    public static TabLayout tabLayout;
    public static ViewPager viewPager;

    /**
     * myDB holds reference data (products, warehouses, active user, settings). tranDB holds the
     * t_stock_count_item rows that this screen creates, edits, removes and uploads.
     */
    SQLiteDatabase myDB,tranDB;

    public static int int_items = 0 ;
    print_sticker MyPrintSticker ;
    AlertDialog camera_dialog;
    SwipeRefreshLayout SwipeRefreshLayout;
    ListView itemList ;
    ProgressBar progressBar;
    String warehouse_name = "" ;
    String cloud_msg = "",picking_server_message = "" ,server_address = "" , server_username = "" , server_password = "" ;
    NodeList nodelist_upload ;
    TextView completion_text,scanText;

    int total_picked = 0 , total_item = 0 ;

    TextView warehouse_title ;
    EditText manual_input_scan;
    String this_time_stamp = "",selected_warehouse_code = "",android_id = "",document_no = "",document_customer_name = "";
    Camera mCamera;
    CameraPreview mPreview;

    //Scan Code
    String scanned_code = "";

    /**
     * True only while camera frames are being delivered; doAutoFocus checks it so the refocus loop
     * stops once a code is found or the camera is released.
     */
    boolean previewing = false;

    //get user info
    String current_full_name = "";

    /**
     * ZBar scanner, rebuilt on each pop_camera call and read by previewCb for every preview frame.
     */
    ImageScanner scanner;
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();

    private int yr, mon, dy;
    private int  hr, min, sec;

    Uri imageUri;

    Uri selectedImage;
    LinkedHashMap mapData ;

    /**
     * Sounds created at the end of onCreate; pop_stock_count plays the success or fail sound, and
     * mp_beep is not played anywhere in this class.
     */
    MediaPlayer mp_beep,mp_beep_success,mp_beep_fail;

    String fileName;

    String set_stock_picking_exact_quantity = "";
    /**
     * Opens both databases, loads the active user, the server settings and the warehouse passed in
     * the intent, wires the list and the buttons, and shows the pending count rows for that
     * warehouse.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stock_count);

        // The same database names open the same files on each launch, so rows saved earlier are
        // still there when the screen is reopened.
        myDB = openOrCreateDatabase("pcart_inventory_db", MODE_PRIVATE, null);

        tranDB = openOrCreateDatabase("pcart_inventory_transaction_db", MODE_PRIVATE, null);

        itemList = (ListView)findViewById(R.id.scanList);


        // The device's ANDROID_ID is later sent as the "d" parameter of every upload request.
        android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Tapping a row reads the product code shown in that row and looks the product up again in
        // t_product, so the quantity dialog is keyed by the product's pdt_id rather than by the
        // stock count row.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView txt_id = (TextView) view.findViewById(R.id.list_id);
                TextView txt_code = (TextView) view.findViewById(R.id.list_code);
                TextView txt_name = (TextView) view.findViewById(R.id.list_name);




                // The code is bound as a parameter; if no product matches (for example, the
                // product was removed from t_product after counting), nothing opens.
                Cursor c = myDB.rawQuery("SELECT  *  FROM t_product " +

                        "  where ( pdt_code  = ? )    ", new String[] {txt_code.getText().toString()});
                if (c != null) {
                    if (c.getCount() > 0) {


                        if (c.moveToFirst()) {
                            String this_item_id = c.getString(c.getColumnIndex("pdt_id"));
                            String this_product_code = c.getString(c.getColumnIndex("pdt_code"));
                            String this_product_name = c.getString(c.getColumnIndex("pdt_name"));


                            pop_quantity_entry(this_item_id,this_product_code,this_product_name);
                        }
                    }
                }
                c.close();
            }
        };
        itemList.setOnItemClickListener(itemClickListener);



        // Only the first row of t_user_active is used; its full name is stamped into
        // sct_count_user on every insert and update.
        Cursor cursor_active = myDB.rawQuery("select * from t_user_active  " +

                "   ", null);
        if (cursor_active != null) {
            if (cursor_active.moveToFirst()) {
                current_full_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_full_name")));
            }
        }
        cursor_active.close();


        // Only the first settings row is read, and the server address, username and password stay
        // empty strings when the table is empty.
        Cursor cursor_setting = myDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                server_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_server_address"));
                server_username = cursor_setting.getString(cursor_setting.getColumnIndex("set_server_username"));
                server_password = cursor_setting.getString(cursor_setting.getColumnIndex("set_server_password"));

                set_stock_picking_exact_quantity=cursor_setting.getString(cursor_setting.getColumnIndex("set_stock_picking_exact_quantity"));
                // The screen is locked to portrait only when a settings row exists.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        cursor_setting.close();

        warehouse_title = (TextView)findViewById(R.id.warehouse_title);
        manual_input_scan = (EditText)findViewById(R.id.input_scan);

        ImageButton button_scan = (ImageButton) findViewById(R.id.btn_scan);
        ImageButton button_save = (ImageButton) findViewById(R.id.btn_save);

        // Without the "WarehouseCode" extra, selected_warehouse_code stays empty and the list is
        // not filled at start.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_warehouse_code = extras.getString("WarehouseCode");

            // A missing warehouse leaves the title unchanged, but the code is still used to filter
            // and save count rows.
            Cursor cursor_warehouse = myDB.rawQuery("select * from t_warehouse   " +
                    " where whs_code = '" + selected_warehouse_code + "' ", null);
            if (cursor_warehouse != null) {
                if (cursor_warehouse.moveToFirst()) {
                    warehouse_name = String.valueOf(cursor_warehouse.getString(cursor_warehouse.getColumnIndex("whs_name")));
                    warehouse_title.setText(warehouse_name);
                }
            }
            cursor_warehouse.close();

            // Needs selected_warehouse_code to be set first, because display_item filters rows by
            // it.
            display_item();

        }


        // Opens the camera dialog; a decoded code continues into pop_stock_count.
        button_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop_camera();
            }
        });

        // Asks for confirmation before uploading every pending row of this warehouse.
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm_posting_ask();
            }
        });
        mp_beep = MediaPlayer.create(this, R.raw.alert);
        mp_beep_success=MediaPlayer.create(this, R.raw.beep_success);
        mp_beep_fail=MediaPlayer.create(this, R.raw.buzzer);
    }
    /**
     * Logs each key event. On release of Enter it takes the typed text as the scanned code and
     * runs the product lookup. Both the press and the release of Enter return false without
     * calling super, so the default handling never receives the Enter key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        System.out.println(event.getAction() + " "+ event.getKeyCode() + " - " + (char)event.getUnicodeChar());

        // Only ACTION_UP triggers the lookup, so a single Enter press opens one dialog, not one
        // for the down event and another for the up event.
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
            {
                scanned_code = manual_input_scan.getText().toString();
                pop_stock_count();
            }
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        {

            return false;
        }
        else
            return super.dispatchKeyEvent(event);
    }


    private void refresh_item()
    {
        if(SwipeRefreshLayout.isRefreshing())
        {
            SwipeRefreshLayout.setRefreshing(false);
            display_item();
        }
    }


    /**
     * Rebuilds the list from scratch on each call. It reads only rows of the current warehouse
     * whose sct_upload_status is NULL or empty, so rows marked 'YES' after an upload drop out of
     * the list.
     */
    public void display_item()
    {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> map = new HashMap<String, String>();

        // Ordering by the timestamp string sorts rows chronologically, because the saved form
        // yyyy-MM-dd HH:mm:ss has fixed-width, zero-padded fields that compare correctly as text.
        Cursor c = tranDB.rawQuery("SELECT  *  FROM t_stock_count_item " +

                "  where sct_warehouse_code  ='" + selected_warehouse_code + "'   and ifnull(sct_upload_status,'')  ='' " +
                " order by sct_count_datetime " , null);

        if (c != null) {
            if (c.getCount() > 0) {

                if (c.moveToFirst()) {
                    // A fresh map is created for each row; reusing one map would make every list
                    // entry point to the last row's values.
                    do{
                        map = new HashMap<String, String>();
                        map.put("id", c.getString(c.getColumnIndex("sct_id")));
                        map.put("code", c.getString(c.getColumnIndex("sct_product_code")));
                        map.put("barcode", c.getString(c.getColumnIndex("sct_product_barcode")));
                        map.put("name", c.getString(c.getColumnIndex("sct_product_name")));


                        map.put("uom", c.getString(c.getColumnIndex("sct_uom")));
                        map.put("quantity", c.getString(c.getColumnIndex("sct_quantity")));

                        map.put("count_datetime", c.getString(c.getColumnIndex("sct_count_datetime")));
                        map.put("count_user", c.getString(c.getColumnIndex("sct_count_user")));




                        mylist.add(map);


                    }while (c.moveToNext());
                }
            }
        }
        // Only six keys are bound to row views; count_datetime and count_user are stored in each
        // map but are not displayed.
        MySimpleCursorAdapter productListAdapter = new MySimpleCursorAdapter(this, mylist,
                R.layout.row_stock_count_item,
                new String[] {"id", "code", "barcode", "name", "uom", "quantity"   },
                new int[] {R.id.list_id, R.id.list_code, R.id.list_barcode, R.id.list_name, R.id.list_uom, R.id.list_quantity  }   );

        itemList.setAdapter(productListAdapter);

    }


    /**
     * Rounds by formatting and parsing back, e.g. 3.14159 becomes "3.14" and then 3.14, while 1.5
     * stays "1.5" and 1.5 since "#" drops trailing zeros.
     */
    double roundTwoDecimals(double d)
    {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }
    /**
     * SimpleAdapter over the list of maps built in display_item; each key in "from" fills the view
     * with the same index in "to".
     */
    public class MySimpleCursorAdapter extends SimpleAdapter
    {
        public MySimpleCursorAdapter(Context context,
                                     List<? extends Map<String, ?>> data,
                                     int resource,
                                     String[] from,
                                     int[] to) {

            super(context, data, resource, from, to);

        }

        /**
         * Returns the row view that SimpleAdapter built, without changes.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            return view;
        }
    }



    /**
     * Closes the product database if it is still open when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (myDB.isOpen()) {
            myDB.close();
        }
    }


    /**
     * Looks up the text in manual_input_scan as either a product code or a barcode. A match opens
     * the quantity dialog; no match clears the input and shows a toast. When several products
     * match, only the first row returned is used.
     */
    public void pop_stock_count()
    {
        String user_scan_code = manual_input_scan.getText().toString();
        String this_item_id = "", this_product_code = "", this_product_name = "";

        boolean scan_product_found=false;

        // Both placeholders receive the same text, so one input can match either column.
        Cursor c = myDB.rawQuery("SELECT  *  FROM t_product  " +
                "  where ( pdt_code  = ?  or pdt_barcode  = ? )    ", new String[] {user_scan_code, user_scan_code});
        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    this_item_id = c.getString(c.getColumnIndex("pdt_id"));
                    this_product_code = c.getString(c.getColumnIndex("pdt_code"));
                    this_product_name = c.getString(c.getColumnIndex("pdt_name"));
                    scan_product_found=true;
                }
            }
        }
        c.close();
        // The success sound plays before the dialog opens; on failure the input is cleared so the
        // next scan starts from an empty field.
        if(scan_product_found==true){
            mp_beep_success.start();
            pop_quantity_entry(this_item_id,this_product_code,this_product_name);
        }else{
            mp_beep_fail.start();
            manual_input_scan.setText("");
            Toast toast = Toast.makeText(getApplicationContext(), "Invalid Scanned Code", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }
    }

    /**
     * Handles the three buttons of the quantity dialog. Each button gets its own instance, but all
     * of them share the same dialog and prompt view, so the product id and the quantity are read
     * from the dialog's views when a button is clicked.
     */
    class StockCountCustomListener implements View.OnClickListener{
        private final Dialog dialog;
        private final View promptView;

        public StockCountCustomListener(Dialog dialog,View promptView){
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v){
            TextView promptview_item_id = (TextView)promptView.findViewById(R.id.item_id);
            TextView promptview_title = (TextView)promptView.findViewById(R.id.textView_title);
            Cursor c_pdt,c_check;
            // The case is chosen by the id of the clicked view: button_close, button_remove or
            // button_ok.
            switch (v.getId()){
                // Closing leaves the database unchanged and only clears the input, ready for the
                // next scan.
                case R.id.button_close:
                    manual_input_scan.setText("");
                    dialog.cancel();
                    break;

                // The product is found again from the hidden item_id view to get its pdt_code,
                // which is the key that count rows are stored under.
                case R.id.button_remove:
                    c_pdt = myDB.rawQuery("SELECT  *  FROM t_product " +

                            "  where ( pdt_id  ='" + promptview_item_id.getText().toString() + "'  )    ", null);
                    if (c_pdt != null) {
                        if (c_pdt.getCount() > 0) {

                            if (c_pdt.moveToFirst()) {
                                // Deletes every count row for this product code in this warehouse,
                                // whatever its upload status, then refreshes the list.
                                tranDB.execSQL(" " +
                                        " delete from  t_stock_count_item  " +

                                        "where sct_product_code  ='" + c_pdt.getString(c_pdt.getColumnIndex("pdt_code")) + "' "
                                        +  "    and  sct_warehouse_code  ='" + selected_warehouse_code + "'    ;");

                                Toast toast = Toast.makeText(getApplicationContext(), promptview_title.getText().toString() + " removed", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                dialog.dismiss();
                                manual_input_scan.setText("");
                                display_item();
                            }
                        }
                    }
                    c_pdt.close();

                    break;

                // Saves the entered quantity: it updates the product's non-uploaded rows in this
                // warehouse if any exist, or else inserts a new one.
                case R.id.button_ok:

                    EditText input_qty = (EditText)promptView.findViewById(R.id.input_qty);
                    boolean error_found=false;



                    // Only an empty field is rejected; the text is otherwise stored as entered, so
                    // its content depends on the input type set in the layout.
                    if (input_qty.getText().toString().equals("")) {
                        error_found = true;
                        Toast toast = Toast.makeText(getApplicationContext(), "Quantity not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }

                    if(error_found == false){
                        // The time is taken once here, so the count time, created_date and
                        // modified_date of an insert all get the same value.
                        final Calendar c = Calendar.getInstance();
                        yr = c.get(Calendar.YEAR);
                        mon = c.get(Calendar.MONTH);
                        dy = c.get(Calendar.DAY_OF_MONTH);
                        hr = c.get(Calendar.HOUR_OF_DAY);
                        min = c.get(Calendar.MINUTE);
                        sec = c.get(Calendar.SECOND);

                        // Calendar.MONTH starts at 0, so it is shifted by one and padded: month
                        // index 2 becomes "03" and hour 9 becomes "09". The result has the form
                        // yyyy-MM-dd HH:mm:ss followed by a trailing space.
                        this_time_stamp = yr + "-" + String.format("%02d" ,mon+1)  + "-" + String.format("%02d" ,dy) + " ";
                        this_time_stamp = this_time_stamp + String.format("%02d" ,hr+0) + ":" + String.format("%02d" ,min+0) + ":" + String.format("%02d" ,sec) + " ";

                        c_pdt = myDB.rawQuery("SELECT  *  FROM t_product " +

                                "  where ( pdt_id  ='" + promptview_item_id.getText().toString() + "'  )    ", null);
                        if (c_pdt != null) {
                            if (c_pdt.getCount() > 0) {

                                if (c_pdt.moveToFirst()) {
                                    boolean entry_exist=false;
                                    // Looks for rows of this product and warehouse that are not
                                    // marked 'YES', the same condition the update below uses, so
                                    // the check and the update always cover the same rows.
                                    c_check = tranDB.rawQuery("SELECT  *  FROM t_stock_count_item  " +

                                            "  where sct_product_code  ='" + c_pdt.getString(c_pdt.getColumnIndex("pdt_code"))
                                            + "'     and  sct_warehouse_code  ='" + selected_warehouse_code
                                            + "'    and not ifnull(sct_upload_status,'')  ='YES'     "
                                            , null);
                                    if (c_check != null) {
                                        if (c_check.getCount() > 0) {
                                            if (c_check.moveToFirst()) {
                                                do{
                                                    entry_exist=true;
                                                }while (c_check.moveToNext());
                                            }
                                        }
                                    }
                                    c_check.close();
                                    // If several pending rows exist for the product, the update
                                    // below sets all of them to the new quantity.
                                    if(entry_exist){
                                        tranDB.execSQL(" update   t_stock_count_item " +
                                                " set   sct_quantity = ? ,   sct_count_datetime = ?"
                                                +  ",   sct_count_user =  ?" +
                                                "  where   sct_warehouse_code  = ?"
                                                + "    and sct_product_code  = ?" +
                                                "    and not ifnull(sct_upload_status,'')  = 'YES'   ;",
                                                new Object[] {input_qty.getText().toString(), this_time_stamp, current_full_name,
                                                        selected_warehouse_code, c_pdt.getString(c_pdt.getColumnIndex("pdt_code"))});
                                        Toast toast = Toast.makeText(getApplicationContext(), promptview_title.getText().toString() + " updated", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }else{

                                        // New rows start with an empty upload status, which puts
                                        // them in display_item's list and in the next upload
                                        // batch. The barcode, name and unit are copied from
                                        // t_product at count time.
                                        tranDB.execSQL(" insert into t_stock_count_item " +

                                                " (    sct_warehouse_code ,   sct_product_code ,   sct_product_barcode "
                                                + " ,   sct_product_name ,   sct_uom"
                                                + " ,   sct_quantity"

                                                + " ,   sct_count_datetime "
                                                + " ,   sct_count_user "

                                                + " ,   sct_upload_status"
                                                + " ,    created_date"
                                                + " ,    modified_date "
                                                +" ) values ( "
                                                + " ?, ?"
                                                + ", ?"

                                                + ", ?"
                                                + ", ?"

                                                + ", ?"

                                                + ", ?"
                                                + ", ?"

                                                + ", ''"

                                                + ", ?"
                                                + ", ?"
                                                + " ) ;",
                                                new Object[] {selected_warehouse_code,
                                                        c_pdt.getString(c_pdt.getColumnIndex("pdt_code")),
                                                        c_pdt.getString(c_pdt.getColumnIndex("pdt_barcode")),
                                                        c_pdt.getString(c_pdt.getColumnIndex("pdt_name")),
                                                        c_pdt.getString(c_pdt.getColumnIndex("pdt_uom")),
                                                        input_qty.getText().toString(),
                                                        this_time_stamp,
                                                        current_full_name,
                                                        this_time_stamp,
                                                        this_time_stamp});

                                        Toast toast = Toast.makeText(getApplicationContext(), promptview_title.getText().toString() + " added", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }


                                    // The dialog only closes after a row was written; if the
                                    // product id no longer matches t_product, nothing is saved and
                                    // the dialog stays open.
                                    dialog.dismiss();
                                    manual_input_scan.setText("");
                                    display_item();

                                }
                            }
                        }
                        c_pdt.close();



                    }

                    break;
                default:
                    // when no option selected
                    break;
            }
        }
    }


    /**
     * Builds a full-screen, non-cancelable quantity dialog for one product. It pre-fills the
     * quantity from the first pending count row of that product in this warehouse, so a repeat
     * scan edits the earlier count instead of starting from empty.
     */
    public void pop_quantity_entry(String this_item_id,String this_product_code,String this_product_name) {


        LayoutInflater li = LayoutInflater.from(stock_count.this);
        View promptView = li.inflate(R.layout.pop_count_quantity_confirmation, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(stock_count.this);
        alertDialogBuilder.setView(promptView);

        TextView promptview_item_id = (TextView)promptView.findViewById(R.id.item_id);
        TextView promptview_title = (TextView)promptView.findViewById(R.id.textView_title);
        TextView promptview_description = (TextView)promptView.findViewById(R.id.textView_product_info);
        EditText input_qty = (EditText)promptView.findViewById(R.id.input_qty);

        promptview_item_id.setText(this_item_id);
        promptview_title.setText(this_product_code);
        promptview_description.setText(this_product_name);

        // The hidden item_id view holds pdt_id, which is what StockCountCustomListener later reads
        // to find the product again.
        Cursor c_check = tranDB.rawQuery("SELECT  *  FROM t_stock_count_item  " +

                "  where sct_product_code  ='" + this_product_code +"'     and  sct_warehouse_code  ='" + selected_warehouse_code + "'    and not ifnull(sct_upload_status,'')  ='YES'     ", null);
        if (c_check != null) {
            if (c_check.getCount() > 0) {
                if (c_check.moveToFirst()) {
                    input_qty.setText(c_check.getString(c_check.getColumnIndex("sct_quantity")));
                }
            }
        }
        c_check.close();

        // Because the dialog cannot be cancelled, back or outside touches do not close it; it only
        // closes through the close, remove or ok buttons.
        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags lets the dialog's EditText take focus and open the soft keyboard.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); //Set focusable true
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); //Set keyboard show
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        alertD.show();


        // The buttons are looked up in promptView after show(); they belong to the inflated
        // layout, so the handlers work the same whether attached before or after showing.
        Button button_ok = (Button)promptView.findViewById(R.id.button_ok);
        button_ok.setOnClickListener(new StockCountCustomListener(alertD,promptView));

        Button button_remove = (Button)promptView.findViewById(R.id.button_remove);
        button_remove.setOnClickListener(new StockCountCustomListener(alertD,promptView));

        ImageButton button_close = (ImageButton)promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new StockCountCustomListener(alertD,promptView));
    }

    /**
     * Shows a Yes/Cancel dialog; only Yes starts the background upload.
     */
    public void confirm_posting_ask()
    {
        AlertDialog posting_confirmation_DialogBox = new AlertDialog.Builder(stock_count.this)
                .setTitle("Upload Stock Count Item")
                .setMessage("Are you sure want to upload ?")

                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        // An AsyncTask runs only once, so a new task object is created for each
                        // confirmed upload.
                        upload_stock_count_item_async posting_task = new upload_stock_count_item_async();
                        posting_task.execute();
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .create();
        posting_confirmation_DialogBox.show();
    }


    /**
     * Click handler for the camera dialog's close button: it closes the dialog and releases the
     * camera so that preview frames and refocus calls stop.
     */
    class CustomListener implements View.OnClickListener{
        private final Dialog dialog;
        private final View promptView;

        public CustomListener(Dialog dialog,View promptView){
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v){
            switch (v.getId()){
                case R.id.button_close:

                    dialog.cancel();
                    releaseCamera();
                    break;
                default:
                    // when no option selected
                    break;
            }
        }
    }

    /**
     * Opens the camera, sets up the ZBar scanner, starts the preview with previewCb and the
     * refocus loop, and shows it all in a full-screen dialog. When the camera cannot be opened, a
     * toast is shown and no dialog appears.
     */
    public void pop_camera() {
        View promptView = LayoutInflater.from(this).inflate(R.layout.pop_camera_simple, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        TextView promptview_title = (TextView)promptView.findViewById(R.id.textView_title1);
        promptview_title.setText("Scan QR");

        // Must be created before the first autoFocus call, because autoFocusCB posts onto this
        // handler.
        autoFocusHandler = new Handler();
        mCamera = getCameraInstance();
        // Returning here leaves camera_dialog and scanner as they were from any earlier call.
        if (mCamera == null) {
            Toast.makeText(this, "Camera not available", Toast.LENGTH_SHORT).show();
            return;
        }


        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // Sets the ZBar scan density on both axes for symbol type 0, which applies the setting to
        // all symbol types.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // The preview view is given the camera and both callbacks; previewCb and autoFocusCB are
        // also registered directly on the camera just below.
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);


        FrameLayout preview = (FrameLayout) promptView.findViewById(R.id.cameraPreview);
        preview.addView(mPreview);

        scanText = (TextView) promptView.findViewById(R.id.scanText);

        scanText.setText("Scanning...");

        // The frame callback is registered before startPreview, so the first frames are already
        // decoded; previewing is set to true before the first autoFocus so that the refocus loop
        // keeps running.
        mCamera.setPreviewCallback(previewCb);
        mCamera.startPreview();
        previewing = true;
        mCamera.autoFocus(autoFocusCB);



        // Non-cancelable, so the camera is only released through the close button or a successful
        // decode, not by the back key.
        alertDialogBuilder.setCancelable(false);
        camera_dialog = alertDialogBuilder.create();
        camera_dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); //Set focusable true
        camera_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); //Set keyboard show
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = camera_dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        camera_dialog.show();

        // Attached only after the dialog exists, because CustomListener needs camera_dialog in
        // order to cancel it.
        ImageButton button_close = (ImageButton)promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(camera_dialog,promptView));
    }

    /**
     * Handler created on the UI thread in pop_camera; it is used to delay each refocus request.
     */
    Handler autoFocusHandler;




    /**
     * Runs one second after each focus result. The previewing check stops the loop once scanning
     * ends, and it also avoids calling autoFocus on a camera that releaseCamera has set to null.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        // Each focus result schedules the next attempt, whether it succeeded or not, giving one
        // focus cycle roughly every second while previewing.
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };


    /**
     * Decodes each preview frame with ZBar. The first frame that contains a symbol stops the
     * preview, closes the dialog, releases the camera and passes the code through
     * manual_input_scan to pop_stock_count. Callbacks arrive on the thread that opened the camera,
     * which is the UI thread here, so views can be updated directly.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = parameters.getPreviewSize();

                // "Y800" tells ZBar to read the buffer as 8-bit greyscale; the default NV21
                // preview format starts with a full-size luminance plane, which is the part ZBar
                // reads.
                Image barcode = new Image(size.width, size.height, "Y800");
                barcode.setData(data);

                int result = scanner.scanImage(barcode);

                // scanImage returns the number of symbols found, so 0 means this frame had none
                // and the next frame is tried.
                if (result != 0) {
                    // The callback is removed and the preview stopped before handling the result,
                    // so no more frames are decoded after the first hit.
                    previewing = false;
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();

                    SymbolSet syms = scanner.getResults();
                    // Each decoded symbol triggers a lookup. The first pass already releases the
                    // camera, so later passes only repeat the dialog dismissal, the text update
                    // and the lookup.
                    for (Symbol sym : syms) {
                        scanText.setText("" + sym.getData());
                        camera_dialog.dismiss();
                        releaseCamera();

                        scanned_code = sym.getData();
                        manual_input_scan.setText(scanned_code);
                        pop_stock_count();
                    }
                }

            } catch (Exception e) {
                // frames that fail to decode are ignored
            }

        }
    };

    /**
     * Opens the default camera through the older Camera API; callers have to handle the null that
     * comes back when opening fails.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Safe to call more than once: after the first call mCamera is null and the body is skipped.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            // previewing is cleared first so a refocus already posted becomes a no-op, and the
            // frame callback is removed before the camera is released.
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }


    /**
     * Uploads the pending count rows of the current warehouse one by one on a background thread,
     * and marks each row the server accepts as 'YES'. A row whose request or parsing fails keeps
     * its status and is sent again on the next upload.
     */
    public class upload_stock_count_item_async extends AsyncTask<String, Integer, Void>
    {
        ProgressDialog pDialog ;

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        int success_count = 0, fail_count = 0;
        boolean haeder_update_success = false;

        int upload_counter = 0;

        /**
         * Runs on the UI thread before the upload and shows a non-cancelable progress dialog; its
         * maximum is set once the row count is known.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Cleared at the start of each run, so it carries no text from an earlier upload.
            picking_server_message = "";

            pDialog = new ProgressDialog(stock_count.this);
            pDialog.setTitle("Upload Stock Count Item");
            pDialog.setMessage("Please wait");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            pDialog.setMax(0);
            pDialog.show();
        }


        /**
         * Reads every row of this warehouse that is not 'YES' in sct_id order and sends one GET
         * request per row. Each exception is caught and logged inside the loop, so one failed row
         * does not stop the rest.
         */
        @Override
        protected Void doInBackground(String... strings) {
            haeder_update_success = false;


            // Uses "not 'YES'" rather than the empty-status filter of display_item, so rows with
            // any other status value are uploaded too.
            Cursor c_item = tranDB.rawQuery("SELECT  *  FROM t_stock_count_item " +

                    "  where sct_warehouse_code  ='" + selected_warehouse_code + "'   and not ifnull(sct_upload_status,'')  ='YES'  order by sct_id "  ,null);

            String upload_link = "";
            if (c_item != null) {
                if (c_item.getCount() > 0) {
                    // The maximum becomes the number of rows, e.g. 5 pending rows give a bar that
                    // runs from 0 to 5.
                    pDialog.setMax(c_item.getCount());

                    Log.d("PSync", "Total Record: " + String.valueOf(c_item.getCount()));
                    upload_counter = 0;

                    if (c_item.moveToFirst()) {
                        do {
                            // All values travel in the query string, each one passed through
                            // Uri.encode, so spaces, '&' or '=' inside a product code, user name
                            // or date do not break the parameter list. The request also carries
                            // the device id, username and password from t_setting.
                            upload_link ="http://" +
                                    server_address + "/sync/upload_stock_count_item_json.php?" +
                                    "d=" + Uri.encode(android_id) +
                                    "&u=" + Uri.encode(server_username) +
                                    "&p=" + Uri.encode(server_password) +

                                    "&sct_id=" + Uri.encode(c_item.getString(c_item.getColumnIndex("sct_id"))) +
                                    "&sct_warehouse_code=" + Uri.encode(c_item.getString(c_item.getColumnIndex("sct_warehouse_code"))) +
                                    "&sct_code=" + Uri.encode(c_item.getString(c_item.getColumnIndex("sct_product_code"))) +
                                    "&sct_barcode=" + Uri.encode(c_item.getString(c_item.getColumnIndex("sct_product_barcode"))) +

                                    "&sct_uom=" + Uri.encode(c_item.getString(c_item.getColumnIndex("sct_uom"))) +
                                    "&sct_quantity=" + Uri.encode(c_item.getString(c_item.getColumnIndex("sct_quantity"))) +



                                    "&sct_datetime=" + Uri.encode(c_item.getString(c_item.getColumnIndex("sct_count_datetime"))) +
                                    "&sct_user=" + Uri.encode(c_item.getString(c_item.getColumnIndex("sct_count_user")));

                            try {
                                Log.d("GetDocument", "Start");

                                URL url;
                                HttpURLConnection connection = null;
                                InputStream is;

                                BufferedReader br = null;
                                String line;

                                try {
                                    Log.d("GetDocument", "Connect: " + server_address);
                                    url = new URL(upload_link);
                                    // No request method is set, so HttpURLConnection sends a plain
                                    // GET; getInputStream throws an IOException for HTTP error
                                    // codes, which the catch below logs.
                                    connection = (HttpURLConnection) url.openConnection();
                                    is = connection.getInputStream();
                                    br = new BufferedReader(new InputStreamReader(is));
                                    Log.d("GetDocument", "Connected");
                                    StringBuilder sb = new StringBuilder();
                                    while ((line = br.readLine()) != null) {
                                        sb.append(line);
                                    }
                                    // The body is joined without line breaks, which is fine for
                                    // JSON, where the line breaks between tokens do not matter.
                                    String json_string = sb.toString();

                                    connection.disconnect();
                                    is.close();

                                    sb.delete(0, sb.length());

                                    Log.d("GetDocument", "Content Return: " + json_string);

                                    // The reply must be a JSON object with an "upload" array. A
                                    // missing key or a non-JSON body throws JSONException, which
                                    // the general Exception catch logs, and the row stays pending.
                                    JSONObject jsonObj = new JSONObject(json_string);
                                    JSONArray jArray_content_document = jsonObj.getJSONArray("upload");


                                    for (int i = 0; i < jArray_content_document.length(); i++)
                                    {

                                        Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                                        try {
                                            JSONObject oneObject = jArray_content_document.getJSONObject(i);

                                            try {
                                                Log.d("GetDocument", "Status: "  + oneObject.getString("status"));
                                                // Any array element with status SUCCESS marks the
                                                // row currently under the cursor, by its sct_id; the
                                                // element's own content is not used to pick the row.
                                                if (oneObject.getString("status").equals("SUCCESS")) {
                                                    tranDB.execSQL(" update t_stock_count_item " +
                                                            " set    sct_upload_status = 'YES' " +
                                                            "     where sct_id = '" + c_item.getString(c_item.getColumnIndex("sct_id")) + "'   ;");
                                                }

                                            } catch (JSONException e) {
                                                Log.d("GetDocument", "JSON Error" + e);
                                            }
                                        } catch (JSONException e) {
                                            Log.d("GetDocument", "JSON Error" + e);
                                        }
                                    }
                                } catch (MalformedURLException e) {
                                    // Each failure type is logged and then execution carries on
                                    // with the next row; nothing is reported to the user apart
                                    // from the log.
                                    Log.e("GetDocument", "URL Malformed ", e);
                                    e.printStackTrace();
                                } catch (ProtocolException e) {
                                    Log.e("GetDocument", "Protocal Exception ", e);
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    Log.e("GetDocument", "IO Exception ", e);
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    Log.e("GetDocument", "Exception ", e);
                                    e.printStackTrace();
                                }

                                Log.d("GetDocument", "Done");
                            } catch (Exception e) {
                                Log.e("GetDocument", "Connection Fail: ", e);
                            }
                        }while (c_item.moveToNext());
                    }
                }
            }
            c_item.close();


            return null;
        }


        /**
         * Runs on the UI thread after all rows have been tried: it closes the progress dialog and
         * reloads the list, from which the rows marked 'YES' have now disappeared.
         */
        @Override
        protected void onPostExecute(Void args) {
            // dismiss the dialog once all items are processed
            pDialog.dismiss();

            display_item();
        }
    }
}
