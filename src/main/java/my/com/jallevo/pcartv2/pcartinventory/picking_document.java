/*
 * Shows one picking document from the local transaction database, lets the user mark its items as
 * picked by scanning or typing a product code, then uploads every item's picking result to a
 * server and marks the document header picked locally. onCreate reads the active user, the server
 * settings and the header for the DocID extra, then builds an Unpick and a Picked tab. A code from
 * the Enter key or the camera decoder runs pop_picking_count. Its dialog updates the item row, and
 * display_tab then recounts totals and rebuilds the tabs. The save button starts the upload task
 * only when the picked count equals the item count.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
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

public class picking_document extends AppCompatActivity {

    /**
     * myDB supplies the active user and settings rows; tranDB holds the picking header and item
     * rows that this screen reads and updates.
     */
    SQLiteDatabase myDB;
    SQLiteDatabase  tranDB;

    ListView itemList;
    String cloud_msg ="";
    String picking_server_message = "";
    String server_address = "";
    String server_username = "";
    String server_password = "";
    ProgressBar progressBar;
    /**
     * Both counters are reset and recomputed by display_tab from t_picking_item; the save button
     * and the upload task compare them, so they are only as current as the last display_tab call.
     */
    int total_picked = 0 ,total_item = 0;
    TextView completion_text ;
    /**
     * Built from the yr..sec fields when a quantity is confirmed and written as
     * pki_picked_datetime; it is overwritten on every confirmation.
     */
    String this_time_stamp = "";
    private  int yr,mon,dy,hr,min,sec;
    /**
     * Filled from the DocID intent extra and used in every header and item query and in the upload
     * URLs; without extras it keeps its initial value.
     */
    String selected_document_id = "";
    String android_id="";
    String document_no = "";
    String document_customer_name = "" ;
    TextView tv_doc_no,tv_customer;
    EditText manual_input_scan;
    /**
     * Last code taken from the input field on Enter or from a camera decode; the lookup itself
     * reads the input field, which both paths fill first.
     */
    String scanned_code = "";
    String current_full_name = "";
    MediaPlayer mp_beep ,mp_beep_success,mp_beep_fail;
    /**
     * Static so the pager, tab strip and page count are shared; int_items is set from
     * mytablist.size() in onCreate and returned by MyAdapter.getCount.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    public static int int_items = 0 ;
    /**
     * When the stored setting equals "YES", a confirmed quantity must match the required quantity
     * exactly; any other value accepts any non-empty quantity.
     */
    String set_stock_picking_exact_quantity = "";
    /**
     * One entry per tab: "code" is handed to the tab fragment and "name" becomes the tab title, so
     * list order is tab order.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();
    /**
     * refresh_item reads this field and calls isRefreshing on it.
     */
    SwipeRefreshLayout SwipeRefreshLayout;

    print_sticker MyPrintSticker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.picking_document);

        // Both databases are opened by name in private mode and created empty if absent.
        myDB = openOrCreateDatabase("pcart_inventory_db", MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pcart_inventory_transaction_db",MODE_PRIVATE, null);
        itemList = (ListView) findViewById(R.id.itemList);

        android_id =  Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        completion_text = (TextView) findViewById(R.id.completion_text);

        // Only the first row of t_user_active is used; its full name is later written as
        // pki_picked_user and sent to the server.
        Cursor cursor_active = myDB.rawQuery("select * from t_user_active     " , null);

        if (cursor_active != null  && cursor_active.moveToFirst()) {
            current_full_name = String.valueOf ( cursor_active.getString(cursor_active.getColumnIndex("aur_full_name")) );
        }
        cursor_active.close();

        Cursor cursor_setting = myDB.rawQuery("select * from t_setting " , null);

        // Server address, credentials and the exact-quantity rule come from the first settings
        // row; if there is none they stay as their initial values.
        if (cursor_setting != null  && cursor_setting.moveToFirst()) {

            server_address =  cursor_setting.getString(cursor_setting.getColumnIndex("set_server_address"));
            server_username =  cursor_setting.getString(cursor_setting.getColumnIndex("set_server_username"));
            server_password =  cursor_setting.getString(cursor_setting.getColumnIndex("set_server_password"));
            set_stock_picking_exact_quantity =  cursor_setting.getString(cursor_setting.getColumnIndex("set_stock_picking_exact_quantity")) ;

            // Portrait is requested only inside this branch, so it takes effect only when a
            // settings row exists.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ;

        }
        cursor_setting.close();

        tv_doc_no = (TextView) findViewById(R.id.doc_no) ;
        tv_customer = (TextView) findViewById(R.id.customer) ;

        manual_input_scan = (EditText) findViewById(R.id.input_scan);

        ImageButton button_scan = (ImageButton) findViewById(R.id.btn_scan);
        ImageButton button_save = (ImageButton) findViewById(R.id.btn_save);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            selected_document_id =   extras.getString("DocID");

            Log.d ("Got item id" , " " +selected_document_id) ;

            // The header row supplies the document number and customer shown at the top; when no
            // header matches, both text views keep their layout text.
            Cursor cursor_document_header = tranDB.rawQuery("select * from t_picking_header    where pkh_doc_id = '" + selected_document_id + "' " , null);

            if (cursor_document_header != null  && cursor_document_header.moveToFirst()) {
                document_no = String.valueOf ( cursor_document_header.getString(cursor_document_header.getColumnIndex("pkh_doc_no")) );
                document_customer_name = String.valueOf ( cursor_document_header.getString(cursor_document_header.getColumnIndex("pkh_customer_name")) );

                tv_doc_no.setText( document_no);
                tv_customer.setText( document_customer_name);
            }
            cursor_document_header.close();

        }

        // The codes UNPICK and PICKED are passed to each tab fragment through MyAdapter.getItem,
        // and the names become the tab titles.
        map = new HashMap<String, String>();
        map.put("code", "UNPICK");
        map.put("name", "Unpick");
        mytablist.add(map);

        map = new HashMap<String, String>();
        map.put("code", "PICKED");
        map.put("name", "Picked");
        mytablist.add(map);

        // The camera button opens the scanning dialog; a successful decode feeds the same lookup
        // as typing a code and pressing Enter.
        button_scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pop_camera();
            }
        });

        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Posting needs at least one picked item and every item picked. Example: 5 items
                // with 3 picked shows "Picking Incomplete."; a document with no item rows has 0
                // picked and is also refused.
                if (total_picked >0) {
                    if (total_item == total_picked) {
                        confirm_posting_ask();
                    } else {
                        Toast toast = Toast.makeText(picking_document.this, "Picking Incomplete.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(picking_document.this, "Picking Incomplete.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }


            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // Must be set before display_tab, because the adapter it creates reports int_items as its
        // page count.
        int_items = mytablist.size();



        display_tab();

        // Three players: the alert sound, the success beep played when a scanned code matches, and
        // the buzzer played when it does not.
        mp_beep = MediaPlayer.create(this, R.raw.alert);
        mp_beep_success = MediaPlayer.create(this, R.raw.beep_success);
        mp_beep_fail = MediaPlayer.create(this, R.raw.buzzer);

    }

    /**
     * Enter key-up copies the input field into scanned_code and runs the lookup. Every Enter
     * event, down or up, returns false without calling super, so Enter never reaches the focused
     * view and the input field gets no newline. All other keys go through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Prints each key event's action, key code and character to standard output.
        System.out.println( event.getAction() + " " + event.getKeyCode() + " - " + (char) event.getUnicodeChar());

        if(event.getAction() == KeyEvent.ACTION_UP) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)

            {

                scanned_code = manual_input_scan.getText().toString();
                pop_picking_count();
            }
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)

        {
            return false ;
        }

        return super.dispatchKeyEvent(event);

    }


    /**
     * Reloads only while the refresh indicator is showing; the indicator is turned off before
     * display_tab rebuilds the tabs.
     */
    private void refresh_item(){

        if (SwipeRefreshLayout.isRefreshing()){
            SwipeRefreshLayout.setRefreshing(false);
            display_tab();
        }

    }

    /**
     * Recounts the document's items and picked items, shows them on the progress bar and as text,
     * then replaces the pager adapter so both tabs are rebuilt from the database.
     */
    public void display_tab () {

        total_picked = 0 ;
        total_item = 0 ;

        // ifnull turns a null status into an empty string, so the equals check below never runs on
        // null and unpicked rows simply do not count as picked.
        Cursor c = tranDB.rawQuery("SELECT  ifnull(pki_picked_status,'')  as status  FROM t_picking_item   where pki_doc_id  ='" + selected_document_id + "'    " , null);

        // With no item rows both counters stay 0, giving a progress bar with maximum 0 and the
        // text "0/0".
        if (c != null && c.getCount() > 0) {

            c.moveToFirst();

            if (c != null) {

                // counting all items and the picked ones
                do {
                    if (c.getString(c.getColumnIndex("status")).equals("PICKED")){
                        total_picked += 1 ;
                    }
                    total_item +=1 ;

                } while (c.moveToNext());
            }
        }
        c.close();

        progressBar.setMax(total_item);
        progressBar.setProgress(total_picked);

        // Example: 5 item rows of which 3 have status PICKED give progress 3 of 5 and the text
        // "3/5".
        completion_text.setText( String.valueOf(total_picked) + "/" + String.valueOf(total_item) );

        // Clearing the adapter first and then setting a new MyAdapter makes the pager rebuild its
        // pages against the recounted data.
        viewPager.setAdapter(null);

        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));

        // A limit of 2 covers both tabs, so neither page is destroyed when the user swipes between
        // them.
        viewPager.setOffscreenPageLimit(2);

        // setupWithViewPager is posted so it runs after the new adapter is attached; it takes the
        // tab titles from MyAdapter.getPageTitle.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

    }


    /**
     * Lists the document's unpicked rows, ordered by storage location, into itemList through
     * MySimpleCursorAdapter.
     */
    public void display_item (){

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c = tranDB.rawQuery("SELECT  *  FROM t_picking_item   where pki_doc_id  ='" + selected_document_id + "'   and ifnull(pki_picked_status,'')  ='' "
                + " order by pki_storage_location " , null);

        if (c != null && c.getCount() > 0) {

            c.moveToFirst();

            if (c != null) {

                // looping through all rows and adding to list
                do {

                    // Each row becomes a map whose keys match the from array below. The datetime
                    // and user entries are stored but not bound, because only keys listed in that
                    // array reach a view.
                    HashMap<String, String> map2 = new HashMap<String, String>();
                    map2.put("id",  c.getString(c.getColumnIndex("pki_doc_item_id")));
                    map2.put("code",  c.getString(c.getColumnIndex("pki_product_code")));
                    map2.put("barcode",  c.getString(c.getColumnIndex("pki_product_barcode")));
                    map2.put("name",  c.getString(c.getColumnIndex("pki_product_name")));
                    map2.put("uom", c.getString(c.getColumnIndex("pki_uom")));
                    map2.put("quantity",  c.getString(c.getColumnIndex("pki_quantity")));
                    map2.put("location",  c.getString(c.getColumnIndex("pki_storage_location")));
                    map2.put("picking_status",  c.getString(c.getColumnIndex("pki_picked_status")));
                    map2.put("picking_datetime",  c.getString(c.getColumnIndex("pki_picked_datetime")) );
                    map2.put("picking_user",  c.getString(c.getColumnIndex("pki_picked_user")));

                    // Adding child data
                    mylist.add(map2);

                } while (c.moveToNext());
            }
        }

        // The from keys and the to view ids pair up by position, so adding a column means adding
        // to both arrays at the same index.
        ListAdapter productListAdapter = new MySimpleCursorAdapter (picking_document.this, mylist,
                R.layout.row_picking_item,
                new String[] {"id", "code","barcode", "name" , "uom" , "quantity" , "location" , "picking_status"},
                new int[] {R.id.list_id, R.id.list_code, R.id.list_barcode , R.id.list_name  ,  R.id.list_uom , R.id.list_quantity , R.id.list_location , R.id.list_picking_status});

        itemList.setAdapter(productListAdapter);

    }

    /**
     * Formats with at most two fraction digits and parses the text back. Example: 3.14159 gives
     * "3.14" and returns 3.14, and 2.0 gives "2" and returns 2.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Scans the spinner's ArrayAdapter in order and selects the first item equal to value; with no
     * match the selection is left unchanged. The spinner's adapter must be an ArrayAdapter or the
     * cast throws.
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
     * Same search as above, but compares the keys of a LinkedHashMapAdapter's entries, so a
     * spinner showing labels can be set by stored key.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only myDB is checked and closed here.
        if(myDB.isOpen()) myDB.close();
    }

    /**
     * Finds the first unpicked item of this document whose product code or barcode equals the
     * input field text. Example: a product on two rows at locations A and B opens the A row first;
     * once A is PICKED, the next scan of the same code opens B. A match shows the quantity dialog;
     * no match beeps, clears the field and shows a toast.
     */
    public void pop_picking_count() {

        String user_scan_code = manual_input_scan.getText().toString() ;
        String this_item_id = "" , this_product_code = "" ,  this_product_name = "" , this_product_quantity = "" ,this_product_quantity_picked = "";
        boolean scan_product_found = false ;

        // The scanned text is bound twice as query arguments, once for the code column and once
        // for the barcode column.
        Cursor c = tranDB.rawQuery("SELECT  *  FROM t_picking_item   where pki_doc_id  ='" + selected_document_id + "'   and" +
                " ( pki_product_code  = ?  or pki_product_barcode  = ? ) " +
                "  and ifnull(pki_picked_status,'')  ='' "
                + "  order by pki_storage_location  " , new String[] {user_scan_code, user_scan_code});

        if (c != null && c.getCount() > 0) {

            c.moveToFirst();

            if (c != null) {

                // pki_id is the local row key that the confirm step uses in its update; the upload
                // sends pki_doc_item_id instead.
                this_item_id = c.getString(c.getColumnIndex("pki_id"));
                this_product_code =   c.getString(c.getColumnIndex("pki_product_code"));
                this_product_name = c.getString(c.getColumnIndex("pki_product_name") );
                this_product_quantity = c.getString(c.getColumnIndex("pki_quantity"));
                this_product_quantity_picked = c.getString(c.getColumnIndex("pki_picked_quantity"));

                scan_product_found = true ;

            }
        }
        c.close();


        if (scan_product_found) {
            mp_beep_success.start();

            View promptView = LayoutInflater.from(this).inflate(R.layout.pop_picking_quantity_confirmation, null ,false);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(promptView);

            final TextView promptview_item_id = (TextView) promptView.findViewById(R.id.item_id);
            final TextView promptview_title = (TextView) promptView.findViewById(R.id.textView_title);
            final TextView promptview_description = (TextView) promptView.findViewById(R.id.textView_product_info);
            final TextView promptview_total_to_pick = (TextView) promptView.findViewById(R.id.textView_product_quantity);
            final TextView promptview_total_picked = (TextView) promptView.findViewById(R.id.textView_product_picked_quantity);

            final TextView promptview_input_quantity= (TextView) promptView.findViewById(R.id.input_qty);

            promptview_item_id.setText( this_item_id) ;
            promptview_title.setText( this_product_code) ;
            promptview_description.setText( this_product_name) ;
            promptview_total_to_pick.setText( this_product_quantity) ;
            promptview_total_picked.setText( this_product_quantity_picked) ;

            // The quantity field starts with the row's current pki_picked_quantity, not with the
            // required quantity.
            promptview_input_quantity.setText( this_product_quantity_picked) ;

            // Not cancelable, so back and outside touches do nothing; only the close and OK
            // buttons end the dialog.
            alertDialogBuilder.setCancelable(false);

            final AlertDialog alertD = alertDialogBuilder.create();

            // Clearing these two flags lets the dialog's quantity field take focus and show the
            // soft keyboard, and the soft input mode keeps the keyboard showing.
            alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            //This makes the dialog take up the full width and height
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);

            alertD.show();

            // OK and close share one listener class that switches on the clicked view's id; both
            // hold the same dialog and prompt view.
            Button button_ok = (Button) promptView.findViewById(R.id.button_ok);
            button_ok.setOnClickListener(new PickingCountCustomListener(alertD, promptView));

            ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new PickingCountCustomListener(alertD, promptView));

        } else {
            // On no match the input is cleared so the next scan or typed code starts from an empty
            // field.
            mp_beep_fail.start();
            manual_input_scan.setText("");

            Toast toast = Toast.makeText(getApplicationContext(), "Invalid Scanned Code" , Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }


    }

    /**
     * Handles the quantity dialog's buttons. Close clears the input and cancels. OK checks the
     * quantity, writes the pick to the item row and refreshes the screen.
     */
    class PickingCountCustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView ;

        public PickingCountCustomListener(Dialog dialog ,View promptView ) {
            this.dialog = dialog;
            this.promptView = promptView;

        }
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case  R.id.button_close:

                    manual_input_scan.setText("");
                    dialog.cancel();

                    break;

                case  R.id.button_ok:

                    TextView promptview_item_id = (TextView) promptView.findViewById(R.id.item_id);
                    TextView promptview_title = (TextView) promptView.findViewById(R.id.textView_title);
                    TextView promptview_total_to_pick = (TextView) promptView.findViewById(R.id.textView_product_quantity);
                    TextView promptview_total_picked = (TextView) promptView.findViewById(R.id.textView_product_picked_quantity);

                    EditText promptview_input_quantity= (EditText) promptView.findViewById(R.id.input_qty);

                    boolean error_found = false;

                    // An empty quantity sets the error flag, and the pick quantity below is then
                    // forced to 0 so the empty text is never parsed.
                    if (promptview_input_quantity.getText().toString().equals("")) {
                        error_found = true;
                        Toast toast = Toast.makeText(getApplicationContext(), "Quantity not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }

                    // Both values are parsed as doubles, so "5" and "5.0" compare as equal in the
                    // exact-quantity check.
                    double to_pick_quantity =  Double.valueOf( promptview_total_to_pick.getText().toString() );
                    double pick_quantity = error_found ? 0 : Double.valueOf( promptview_input_quantity.getText().toString() );

                    // Example: with the setting "YES", a required 10 and an entered 8 show the
                    // error and keep the dialog open; without it, 8 or 12 are both accepted.
                    if  ( !error_found && set_stock_picking_exact_quantity.equals("YES")) {
                        if (pick_quantity != to_pick_quantity) {
                            error_found = true;
                            Toast toast = Toast.makeText(getApplicationContext(), "Quantity must be equal to required quantity", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                        }
                    }

                    if (!error_found) {
                        // The current local time is copied into the shared yr..sec fields before
                        // the timestamp string is built from them.
                        Calendar c = Calendar.getInstance();
                        yr = c.get(Calendar.YEAR);
                        mon = c.get(Calendar.MONTH);
                        dy = c.get(Calendar.DATE);

                        hr = c.get(Calendar.HOUR_OF_DAY);
                        min = c.get(Calendar.MINUTE);
                        sec = c.get(Calendar.SECOND);

                        // Calendar.MONTH counts from 0, hence the +1. %02d pads each part to two
                        // digits, giving the form yyyy-MM-dd HH:mm:ss with a trailing space.
                        this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                        this_time_stamp = this_time_stamp + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", (sec)) + " ";

                        // Sets the typed quantity text, status PICKED, the timestamp and the
                        // active user's name on the row whose pki_id sits in the dialog's hidden
                        // id view. The quantity and user are bound arguments.
                        tranDB.execSQL(" update t_picking_item  set   " +
                                " pki_picked_quantity = ?,  " +
                                " pki_picked_status = 'PICKED' ,  " +
                                " pki_picked_datetime = '" + this_time_stamp + "' ,  " +
                                " pki_picked_user  = ?   " +
                                " where pki_id = '" + promptview_item_id.getText().toString() + "'   ;",
                                new Object[] {promptview_input_quantity.getText().toString(), current_full_name});

                        Toast toast = Toast.makeText(getApplicationContext(), promptview_title.getText().toString() + " (" + promptview_item_id.getText().toString() + ")marked as Picked", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();

                        // After dismissing, the input is cleared and display_tab recounts, so the
                        // save button sees the new totals and the row moves from Unpick to Picked.
                        dialog.dismiss();
                        manual_input_scan.setText("");
                        display_tab();
                    }
                    break;
            }
        }
    }

    /**
     * Asks for confirmation before upload; Yes starts a new upload task instance and Cancel only
     * closes the dialog.
     */
    public void confirm_posting_ask() {

        // User Is Prompt With Confirmation Dialog
        AlertDialog posting_confirmation_DialogBox = new AlertDialog.Builder(this)
                .setTitle("Update Document")
                .setMessage("Are you sure want mark this document as Picked ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // perform operation where user click on Yes
                        dialog.dismiss();

                        new update_document_picked_status_async().execute();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // perform operation where user click on No
                        dialog.dismiss();
                    }
                })
                .create();
        posting_confirmation_DialogBox.show();

    }

    /**
     * Uploads every item of the document one request at a time and counts the server's per-item
     * results. If the success count reaches the item count, it makes one more request for the
     * header. On full success the header is marked locally and the activity closes.
     */
    public class update_document_picked_status_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        /**
         * The counters belong to this task instance, and each Yes click creates a new instance, so
         * every attempt counts from zero.
         */
        int success_count = 0 , fail_count = 0 ;
        /**
         * Becomes true only when the header request is made and its response reports SUCCESS.
         */
        boolean haeder_update_success = false ;
        int upload_counter = 0 ;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            picking_server_message = "" ;
            pDialog = new ProgressDialog(picking_document.this);
            pDialog.setTitle("Updating Document Status");
            pDialog.setMessage("Please wait");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // The maximum starts at 0 and is set to the item count once the item query runs in the
            // background.
            pDialog.setMax(0);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(String... params) {

            haeder_update_success = false ;

            // Every item of the document is sent in pki_id order, whatever its status; the save
            // button has already required all of them to be PICKED.
            Cursor c_item= tranDB.rawQuery("SELECT  *  FROM t_picking_item   where pki_doc_id  ='" + selected_document_id + "'  order by pki_id " , null);

            if (c_item != null && c_item.getCount() > 0) {

                pDialog.setMax(c_item.getCount());

                Log.d("PSync", "Total Record: " + String.valueOf(c_item.getCount()));

                upload_counter = 0;

                c_item.moveToFirst();

                if (c_item != null) {

                    do {

                        // Each item request carries the device id, the stored credentials, the
                        // document id, the server-side item id and the item's status, datetime,
                        // quantity and user, each URI-encoded.
                        String login_link = "http://"+ server_address +"/sync/update_picking_status_json.php?"
                                + "d=" + Uri.encode(android_id) + "&u=" + Uri.encode(server_username) + "&p=" + Uri.encode(server_password)
                                +  "&pkh_id=" +  Uri.encode (c_item.getString(c_item.getColumnIndex("pki_doc_id")) )
                                +  "&pki_id=" +  Uri.encode (c_item.getString(c_item.getColumnIndex("pki_doc_item_id")) )
                                +  "&pki_status=" +  Uri.encode (c_item.getString(c_item.getColumnIndex("pki_picked_status")) )
                                +  "&pki_datetime=" +  Uri.encode (c_item.getString(c_item.getColumnIndex("pki_picked_datetime")) )
                                +  "&pki_quantity=" +  Uri.encode (c_item.getString(c_item.getColumnIndex("pki_picked_quantity")) )
                                +  "&pki_user=" +  Uri.encode (c_item.getString(c_item.getColumnIndex("pki_picked_user")) )
                                ;


                        // Each item's request has its own try block, so a network or parse failure
                        // is logged and the loop moves to the next item. Such an item adds to
                        // neither success_count nor fail_count.
                        try {
                            Log.d ("GetDocument" , "Start");
                            InputStream is = null;
                            String json_string = "";
                            // the query string holds the credentials, so only the address is logged
                            Log.d ("GetDocument" , "Connect: " + login_link.substring(0, login_link.indexOf('?')));
                            URL url = new URL(login_link);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                            is = connection.getInputStream();
                            BufferedReader br = new BufferedReader(new InputStreamReader(is));
                            Log.d ("GetDocument" , "Connected");
                            // read the response
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }

                            json_string = sb.toString();
                            // Disconnect
                            connection.disconnect();
                            is.close();
                            sb.delete(0, sb.length());


                            Log.d ("GetDocument" , "Content Return: " + json_string );

                            // The reply must be a JSON object holding an "update" array. Each
                            // element with status SUCCESS adds one success and any other status
                            // adds one failure. Example: 4 items that each return one SUCCESS
                            // element give success_count 4.
                            JSONObject jObj = new JSONObject(json_string);

                            // Getting Array of update results
                            JSONArray jArray_content_document = jObj.getJSONArray("update");

                            // looping through all update results
                            for (int i = 0; i < jArray_content_document.length(); i++) {

                                Log.d ("GetDocument" , "Processing Object: " + String.valueOf(i) );

                                try {
                                    JSONObject c = jArray_content_document.getJSONObject(i);

                                    Log.d ("GetDocument" , "Status: " + c.getString("status") );

                                    if (c.getString("status").equals("SUCCESS") ) {
                                        success_count += 1;
                                    }else {
                                        fail_count += 1;
                                    }

                                } catch (JSONException e) {
                                    Log.d ("GetDocument" , "JSON Error" + e);
                                }
                            }

                        } catch (MalformedURLException e) {
                            Log.e ("GetDocument" , "URL Malformed ", e);
                            e.printStackTrace();

                        } catch(ProtocolException e){
                            Log.e ("GetDocument" , "Protocal Exception ", e);
                            e.printStackTrace();

                        } catch (IOException e) {
                            Log.e ("GetDocument" , "IO Exception ", e);
                            e.printStackTrace();

                        } catch (Exception e) {
                            Log.e ("GetDocument" , "Exception ", e);
                            e.printStackTrace();

                        }

                        Log.d ("GetDocument" , "Done");


                    } while (c_item.moveToNext());
                }


            }
            c_item.close();


            // The header call runs only when the successes equal the item count from the last
            // display_tab. Example: 5 items, 4 successes and one timeout give 4 ≠ 5, so no header
            // request is made.
            if (success_count == total_item ){

                // The header request carries the same device id and credentials plus only the
                // document id.
                String login_link = "http://"+ server_address +"/sync/update_picking_document_status_json.php?"
                        + "d=" + Uri.encode(android_id) + "&u=" + Uri.encode(server_username) + "&p=" + Uri.encode(server_password)
                        +  "&pkh_id=" +  Uri.encode (selected_document_id)
                        ;


                try {
                    Log.d ("GetDocument" , "Start");
                    InputStream is = null;
                    String json_string = "";
                    // the query string holds the credentials, so only the address is logged
                    Log.d ("GetDocument" , "Connect: " + login_link.substring(0, login_link.indexOf('?')));
                    URL url = new URL(login_link);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    is = connection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    Log.d ("GetDocument" , "Connected");
                    // read the response
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    json_string = sb.toString();
                    // Disconnect
                    connection.disconnect();
                    is.close();
                    sb.delete(0, sb.length());


                    Log.d ("GetDocument" , "Content Return: " + json_string );

                    JSONObject jObj = new JSONObject(json_string);

                    // Getting Array of update results
                    JSONArray jArray_content_document = jObj.getJSONArray("update");

                    // looping through all update results
                    for (int i = 0; i < jArray_content_document.length(); i++) {

                        Log.d ("GetDocument" , "Processing Object: " + String.valueOf(i) );

                        try {
                            JSONObject c = jArray_content_document.getJSONObject(i);

                            Log.d ("GetDocument" , "Status: " + c.getString("status") );

                            // Every element overwrites the flag, so with several elements the last
                            // one decides the header result.
                            if (c.getString("status").equals("SUCCESS") ) {
                                haeder_update_success = true ;
                            }else {
                                haeder_update_success = false ;
                            }

                        } catch (JSONException e) {
                            Log.d ("GetDocument" , "JSON Error" + e);
                        }
                    }

                } catch (MalformedURLException e) {
                    Log.e ("GetDocument" , "URL Malformed ", e);
                    e.printStackTrace();

                } catch(ProtocolException e){
                    Log.e ("GetDocument" , "Protocal Exception ", e);
                    e.printStackTrace();

                } catch (IOException e) {
                    Log.e ("GetDocument" , "IO Exception ", e);
                    e.printStackTrace();

                } catch (Exception e) {
                    Log.e ("GetDocument" , "Exception ", e);
                    e.printStackTrace();

                }

                Log.d ("GetDocument" , "Done");


            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pDialog.dismiss();
            // Both conditions are needed: all items succeeded and the header request reported
            // SUCCESS. Only then is the local header marked UPLOADED and PICKED, after which
            // finish closes the screen.
            if (success_count == total_item  && haeder_update_success) {
                Toast toast = Toast.makeText(picking_document.this, "Update Successful", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
                tranDB.execSQL(" update t_picking_header  set   " +
                        " pkh_upload_status = 'UPLOADED' ,   " +
                        "  pkh_picking_status = 'PICKED' " +

                        "   where pkh_doc_id = '" +selected_document_id +  "'   ;");

                finish();

            } else {

                // On any other outcome the counts are shown and the screen stays open; a retry
                // sends every item again.
                Toast toast = Toast.makeText(picking_document.this, "Upload Fail (" + String.valueOf(success_count) + " success, " + String.valueOf(fail_count) + " fail)", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

            }
        }
    }

    /**
     * Opens a full-screen dialog with a live camera preview that ZBar decodes frame by frame. When
     * no camera can be opened it shows a toast and returns before any dialog or scanner is
     * created.
     */
    public void pop_camera() {

        View popCameraView = LayoutInflater.from(this).inflate(R.layout.pop_camera_simple, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(popCameraView);

        final TextView textView_title = (TextView) popCameraView.findViewById(R.id.textView_title1);

        textView_title.setText("Scan QR");

        autoFocusHandler = new Handler();

        mCamera = getCameraInstance();
        if (mCamera == null) {
            Toast.makeText(this, "Camera not available", Toast.LENGTH_SHORT).show();
            return;
        }

         /* Instance barcode scanner */
        scanner = new ImageScanner();
        // Config 0 applies to every symbol type; density 3 has ZBar scan every third pixel line in
        // each direction.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // CameraPreview gets the preview and autofocus callbacks, and the view is placed in the
        // dialog's frame.
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        FrameLayout preview = (FrameLayout) popCameraView.findViewById(R.id.cameraPreview);
        preview.addView(mPreview);

        scanText = (TextView) popCameraView.findViewById(R.id.scanText);
        scanText.setText("Scanning...");

        // previewing is set before the first autoFocus, because the autofocus loop only keeps
        // going while this flag is true.
        mCamera.setPreviewCallback(previewCb);
        mCamera.startPreview();
        previewing = true;
        mCamera.autoFocus(autoFocusCB);

        alertDialogBuilder.setCancelable(false);

        // Kept in a field because the preview callback dismisses it after a successful decode.
        camera_dialog = alertDialogBuilder.create();

        camera_dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        camera_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = camera_dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width and height
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        camera_dialog.show();

        ImageButton button_close = (ImageButton) popCameraView.findViewById(R.id.button_close);
        // Closing releases the camera as well as cancelling the dialog, so the next pop_camera
        // call can open it again.
        button_close.setOnClickListener(new CustomListener(camera_dialog, popCameraView));


    }

    /**
     * Camera, scanner and dialog state shared by pop_camera, the preview and autofocus callbacks,
     * and releaseCamera.
     */
    Camera mCamera;
    CameraPreview mPreview;
    ImageScanner scanner;
    Handler autoFocusHandler;
    AlertDialog camera_dialog;
    boolean previewing = false;

    /**
     * Runs one second after each focus attempt and starts another only while previewing, so the
     * loop stops after a decode or a release.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    /**
     * Wraps each raw preview frame as a Y800 greyscale image and runs ZBar on it. A nonzero result
     * means symbols were found: preview and callbacks stop first so no further frames arrive.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = parameters.getPreviewSize();

                Image barcode = new Image(size.width, size.height, "Y800");
                barcode.setData(data);

                int result = scanner.scanImage(barcode);

                if (result != 0) {

                    previewing = false;
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();

                    SymbolSet syms = scanner.getResults();
                    // For each decoded symbol the dialog is dismissed, the camera released and the
                    // text placed in the input field before the lookup runs. With several symbols
                    // in one frame, each gets its own lookup, and the repeated release does
                    // nothing once mCamera is null.
                    for (Symbol sym : syms) {

                        scanText.setText("" + sym.getData());

                        camera_dialog.dismiss();
                        releaseCamera();

                        scanned_code = sym.getData() ;

                        manual_input_scan.setText( scanned_code);

                        pop_picking_count() ;
                    }
                }
            } catch (Exception e) {
                // a frame that fails to scan is ignored
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        // Re-posts the focus request one second later whether or not focusing succeeded, which
        // gives a repeating focus cycle controlled by previewing.
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };


    /**
     * Camera.open() with no argument opens the first back-facing camera; any failure leaves c as
     * null.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    TextView scanText;

    /**
     * Clears the flag and the preview callback before release, then nulls mCamera so a second call
     * does nothing.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Handles the camera dialog; only the close button is wired to it, and that closes the dialog
     * and frees the camera.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView ;

        public CustomListener(Dialog dialog ,View promptView ) {
            this.dialog = dialog;
            this.promptView = promptView;

        }
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case  R.id.button_close:
                    dialog.cancel();
                    releaseCamera();

                    break;

            }
        }
    }

    String fileName;
    Uri imageUri;
    Uri selectedImage;
    LinkedHashMap mapData;
    NodeList nodelist_upload;

    /**
     * Creates one picking_item_tab_content page per tab, passing the application context, the
     * document id and the tab code. getCount returns int_items, which must not exceed mytablist's
     * size because getItem and getPageTitle index that list.
     */
    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            HashMap<String, String> tmpData = mytablist.get(position);

            return new picking_item_tab_content( getApplicationContext( ) , selected_document_id , tmpData.get("code")  ) ;
        }

        @Override
        public int getCount() {
            return int_items;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return mytablist.get(position).get("name");
        }
    }

    /**
     * Binds the item maps with SimpleAdapter and hides the location view when its text is empty.
     */
    public class MySimpleCursorAdapter extends SimpleAdapter{
        public MySimpleCursorAdapter(Context context,
                                     List<? extends Map<String, ?>> data, int resource,
                                     String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            TextView tv_location_code = (TextView) view.findViewById(R.id.list_location);

            // SimpleAdapter binds a missing or null location as empty text, so that case is hidden
            // too. The explicit VISIBLE branch is needed because a recycled row view may still be
            // GONE from its previous item.
            if( tv_location_code.getText().toString().equals("") ) {
                tv_location_code.setVisibility(View.GONE);
            } else {
                tv_location_code.setVisibility(View.VISIBLE);
            }

            return view;
        }}


}
