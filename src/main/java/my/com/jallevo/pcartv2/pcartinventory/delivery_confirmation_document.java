/*
 * Confirms each line item of one delivery document against scanned product codes, then sends the
 * confirmations to a server. onCreate reads the active user, the server settings and the document
 * header from two local SQLite databases, using the DocID intent extra, and builds two tabs whose
 * fragments list that document's unconfirmed and confirmed items. A code typed into the input box
 * and ended with Enter, or decoded from a camera preview frame, is matched against unconfirmed
 * items. A match opens a quantity dialog whose OK button writes the confirmation and redraws the
 * tabs and the progress count. When every item is confirmed, the save button asks for approval and
 * runs a background task that sends each item and then the header, marking the local header
 * uploaded only when all of them succeed.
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

public class delivery_confirmation_document extends AppCompatActivity {


    /**
     * Filled from Calendar by the quantity dialog's OK handler and used only to build
     * this_time_stamp there.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * myDB holds the user and settings tables; tranDB holds the delivery confirmation header and
     * item tables.
     */
    SQLiteDatabase myDB;
    SQLiteDatabase tranDB;
    Uri imageUri;
    ListView itemList;
    TextView tv_doc_no;
    TextView tv_customer;
    EditText manual_input_scan;

    NodeList nodelist_upload;
    LinkedHashMap mapData;

    print_sticker MyPrintSticker;

    SwipeRefreshLayout SwipeRefreshLayout;
    /**
     * Server address and credentials come from the first t_setting row and stay empty strings when
     * no setting row exists.
     */
    String cloud_msg = "";
    String delivery_confirmation_server_message = "";
    String server_address = "";
    String server_username = "";
    String server_password = "";

    /**
     * Built as "yyyy-MM-dd HH:mm:ss " with a trailing space, and stored as the confirmation time
     * of an item.
     */
    String this_time_stamp = "";
    /**
     * Comes from the DocID extra; if the intent has no extras it stays "", and every document
     * query then filters on an empty document id.
     */
    String selected_document_id = "";
    /**
     * Sent as the d parameter on every server request to identify the device.
     */
    String android_id = "";
    String document_no = "";
    String document_customer_name = "";
    String scanned_code = "";

    //----camera scanning

    MediaPlayer mp_beep;
    /**
     * Kept as a field so the preview callback can dismiss the camera dialog once a code is
     * decoded.
     */
    AlertDialog camera_dialog;
    Camera mCamera;
    CameraPreview mPreview;
    Handler autoFocusHandler;
    TextView scanText;

    ImageScanner scanner;

    /**
     * True while the camera preview runs; doAutoFocus reads it before each new focus request, so
     * clearing it stops the focus loop.
     */
    boolean previewing = false;


    Uri selectedImage;
    String fileName;
    /**
     * Full name of the active user, written into dci_confirmed_user for each item this screen
     * confirms.
     */
    String current_full_name = "";
    ProgressBar progressBar;
    TextView completion_text;

    MediaPlayer mp_beep_success;
    MediaPlayer mp_beep_fail;


    /**
     * One map per tab with a "code" used as the fragment's status filter and a "name" used as the
     * tab title; MyAdapter reads it by position.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();

    /**
     * Assigned "YES" on both branches in onCreate, so the OK handler always requires the entered
     * quantity to equal the document quantity.
     */
    String set_stock_confirmation_exact_quantity = "";

    /**
     * Static, so these are shared by every instance of this screen; int_items is the tab count
     * that MyAdapter reports.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    public static int int_items = 0;
    /**
     * Recomputed by display_tab from the item table; the save button and the upload task compare
     * them.
     */
    int total_confirmed = 0;
    int total_item = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_confirmation_document);

        // Both databases are opened by name in the app's private storage and are created empty if
        // they do not exist yet.
        myDB = openOrCreateDatabase("pcart_inventory_db", MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pcart_inventory_transaction_db", MODE_PRIVATE, null);

        itemList = (ListView) findViewById(R.id.itemList);

        android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        //====progress

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Placeholder range; display_tab replaces the maximum with the document's item count.
        progressBar.setMax(100);
        progressBar.setProgress(0);

        completion_text =(TextView) findViewById(R.id.completion_text);

        // Only the first active-user row is read; with no rows, current_full_name stays "".
        final Cursor cursor_active = myDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null) {
            if  (cursor_active.moveToFirst()) {
                // String.valueOf turns a NULL column into the text "null" instead of leaving a
                // null reference.
                current_full_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_full_name")));
            }
        }
        cursor_active.close();

        // Query For Setting

        final Cursor cursor_setting = myDB.rawQuery("select * from t_setting ", null);
        // Only the first settings row is used; portrait is locked only when such a row exists.
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            server_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_server_address"));
            server_username = cursor_setting.getString(cursor_setting.getColumnIndex("set_server_username"));
            server_password = cursor_setting.getString(cursor_setting.getColumnIndex("set_server_password"));

            //----lock to portrait
            set_stock_confirmation_exact_quantity = "YES";
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }else{

            // no setting found
            set_stock_confirmation_exact_quantity = "YES";

        }
        cursor_setting.close();

        //-----------------


        tv_doc_no = (TextView)findViewById(R.id.doc_no);
        tv_customer = (TextView)findViewById(R.id.customer);
        manual_input_scan = (EditText) findViewById(R.id.input_scan);
        // Both buttons are local; only their listeners keep a reference.
        ImageButton button_scan = (ImageButton)findViewById(R.id.btn_scan);
        ImageButton   button_save = (ImageButton)findViewById(R.id.btn_save);

        //---Get Document ID

        Bundle extras = getIntent().getExtras();
        // Without extras the header fields on screen stay blank and no document is selected.
        if(extras !=null)
        {
            selected_document_id  = extras.getString("DocID");
            Log.d("Got item id", " " + selected_document_id);

            // The header row supplies the document number and customer name shown at the top.
            final Cursor cursor_document_header = tranDB.rawQuery("select * from t_delivery_confirmation_header    where dch_doc_id = '" + selected_document_id + "' ", null);
            if (cursor_document_header != null) {
                if  (cursor_document_header.moveToFirst()) {
                    document_no = String.valueOf(cursor_document_header.getString(cursor_document_header.getColumnIndex("dch_doc_no")));
                    document_customer_name = String.valueOf(cursor_document_header.getString(cursor_document_header.getColumnIndex("dch_customer_name")));

                    tv_doc_no.setText(document_no);
                    tv_customer.setText(document_customer_name);
                }

            }
            cursor_document_header.close();


        }


        //--------------------------Tab---------------------------------------

        map = new HashMap<String, String>();
        // Tab order fixes positions: position 0 shows UNCONFIRM items and position 1 shows
        // CONFIRMED items.
        map.put("code", "UNCONFIRM");
        map.put("name","Unconfirm");
        mytablist.add(map);

        map = new HashMap<String, String>();
        map.put("code", "CONFIRMED");
        map.put("name","Confirmed");
        mytablist.add(map);

        //---------camera button-----------

        button_scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                pop_camera();
            }

        });

        // Posting needs at least one confirmed item and every item confirmed: with 5 of 5 it asks
        // to post; with 4 of 5, or with an empty document where 0 equals 0, it shows "Confirmation
        // Incomplete.".
        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (total_confirmed > 0) {

                    if (total_item == total_confirmed) {

                        confirm_posting_ask();
                    }else{

                        Toast toast = Toast.makeText(delivery_confirmation_document.this, "Confirmation Incomplete.", Toast.LENGTH_SHORT);

                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }


                }else{

                    Toast toast = Toast.makeText(delivery_confirmation_document.this, "Confirmation Incomplete.", Toast.LENGTH_SHORT);

                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }

            }

        });


        // These must be assigned before display_tab, which attaches the adapter and tabs to them.
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager)findViewById(R.id.viewpager);

        // Two maps were added above, so the pager has two pages.
        int_items = mytablist.size();

        // Fills the progress bar and builds the tab pages for the first time.
        display_tab();

        // The success sound plays when a scan matches an item and the buzzer when it does not.
        mp_beep  = MediaPlayer.create(this, R.raw.alert);
        mp_beep_success  = MediaPlayer.create(this, R.raw.beep_success);
        mp_beep_fail  = MediaPlayer.create(this, R.raw.buzzer);



    }




    /**
     * Handles hardware key events such as a keyboard-style scanner that types a code and ends it
     * with Enter.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Prints every key event's action, key code and character to standard output.
        System.out.println(event.getAction() + " " + event.getKeyCode()  + " - " + (char)event.getUnicodeChar());

        // Only the key-up of Enter starts the lookup, so one Enter press runs it once and not for
        // both down and up.
        if(event.getAction() == KeyEvent.ACTION_UP) {

            if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                // The lookup reads the input box again itself; scanned_code only keeps a copy of
                // what was typed.
                scanned_code = manual_input_scan.getText().toString();
                pop_confirmation_count();

            }
        }

        // Both down and up Enter events return false without calling super, so they never reach
        // the focused views; other keys go through normally, so typed characters still land in the
        // input box.
        if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

            return false;
        }
        return super.dispatchKeyEvent(event);
    }




    /**
     * Redraws only when the swipe indicator is spinning, stopping the spinner first.
     */
    private void refresh_item() {

        if  (SwipeRefreshLayout.isRefreshing()) {
            SwipeRefreshLayout.setRefreshing(false);

            display_tab();
        }
    }



    /**
     * Recounts the document's items, updates the progress display and rebuilds the tab pages; it
     * runs after each confirmation, so the counts always come from the database and not from the
     * screen.
     */
    public void display_tab() {


        //Create Status
        total_confirmed = 0;
        total_item = 0;
        String tmp_status = "";
        // ifnull maps a NULL status to "", so getString never returns null here and equals cannot
        // fail; statuses CONFIRMED, '' and NULL give total_item 3 and total_confirmed 1.
        final Cursor c =  tranDB.rawQuery("SELECT  ifnull(dci_confirmed_status,'')  as status  FROM t_delivery_confirmation_item   where dci_doc_id  ='" + selected_document_id + "'    " , null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            // Every row counts toward total_item; only the exact text CONFIRMED counts as
            // confirmed.
            if (c != null) {
                do {
                    tmp_status = c.getString(c.getColumnIndex("status"));
                    if (tmp_status.equals("CONFIRMED")) {
                        total_confirmed ++;
                    }
                    total_item ++;
                } while (c.moveToNext());
            }
        }
        c.close();

        //update result

        progressBar.setMax(total_item);
        progressBar.setProgress(total_confirmed);
        completion_text.setText(String.valueOf(total_confirmed)+ "/" +String.valueOf(total_item));

        //Pager Setup
        viewPager.setAdapter(null);
        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        // A limit of 2 keeps the pages next to the current one alive, which with two tabs covers
        // both.
        viewPager.setOffscreenPageLimit(2);


        // Posted to the UI message queue, so the tabs are linked to the pager after this method
        // returns instead of during it.
        tabLayout.post(new Runnable(){
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

    }

    //Fragment
    public class MyAdapter extends FragmentPagerAdapter {

        /**
         * Builds one fragment per tab from mytablist; the fragment gets the application context,
         * the document id and the tab's status code.
         */
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 yields a fragment with code UNCONFIRM and position 1 one with code CONFIRMED.
         */
        @Override
        public Fragment getItem( int position) {

            HashMap<String, String> tmpData = mytablist.get(position);

            return new delivery_confirmation_item_tab_content(getApplicationContext(),selected_document_id,tmpData.get("code"));

        }

        /**
         * Returns the static tab count set in onCreate, not mytablist's current size.
         */
        @Override
        public int getCount() {
            return int_items;
        }

        /**
         * Tab titles come from each map's "name" entry: "Unconfirm" and "Confirmed".
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mytablist.get(position).get("name");
        }
    }




    /**
     * Loads the document's unconfirmed items, ordered by storage location, into itemList through a
     * row layout.
     */
    public void display_item() {

        final ArrayList<HashMap<String, String>> mylist =new ArrayList<HashMap<String,String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        String tmp_id ="";
        String tmp_barcode ="";
        String tmp_code ="";
        String tmp_name ="";
        String tmp_uom ="";
        String tmp_quantity ="";
        String tmp_location ="";

        String tmp_confirmation_status ="";
        String tmp_confirmation_datetime ="";
        String tmp_confirmation_user ="";


        // The same unconfirmed filter as the scan lookup: NULL or empty dci_confirmed_status.
        final Cursor c =  tranDB.rawQuery("SELECT  *  FROM t_delivery_confirmation_item   where dci_doc_id  ='" + selected_document_id + "'   and ifnull(dci_confirmed_status,'')  ='' " + " order by dci_storage_location " , null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {
                    tmp_id = c.getString(c.getColumnIndex("dci_doc_item_id"));
                    tmp_code = c.getString(c.getColumnIndex("dci_product_code"));
                    tmp_barcode = c.getString(c.getColumnIndex("dci_product_barcode"));
                    tmp_name = c.getString(c.getColumnIndex("dci_product_name"));
                    tmp_uom = c.getString(c.getColumnIndex("dci_uom"));
                    tmp_quantity = c.getString(c.getColumnIndex("dci_quantity"));
                    tmp_location = c.getString(c.getColumnIndex("dci_storage_location"));

                    // The three confirmation_ values come from the dci_picked_ columns, not from
                    // the dci_confirmed_ columns.
                    tmp_confirmation_status = c.getString(c.getColumnIndex("dci_picked_status"));
                    tmp_confirmation_datetime = c.getString(c.getColumnIndex("dci_picked_datetime"));
                    tmp_confirmation_user = c.getString(c.getColumnIndex("dci_picked_user"));



                    // A new map per row is needed; reusing one map would make every list entry
                    // point to the last row's values.
                    map = new HashMap<String, String>();
                    map.put("id", tmp_id);
                    map.put("code", tmp_code);
                    map.put("barcode", tmp_barcode);
                    map.put("name", tmp_name);
                    map.put("uom", tmp_uom);
                    map.put("quantity", tmp_quantity);
                    map.put("location", tmp_location);
                    map.put("confirmation_status", tmp_confirmation_status);
                    map.put("confirmation_datetime", tmp_confirmation_datetime);
                    map.put("confirmation_user", tmp_confirmation_user);

                    mylist.add(map);


                } while (c.moveToNext());
            }
        }

        // The from keys and to view ids pair by index, so "location" fills list_location;
        // confirmation_datetime and confirmation_user stay in the maps but are not bound to any
        // view.
        MySimpleCursorAdapter productListAdapter = new MySimpleCursorAdapter(this, mylist, R.layout.row_delivery_item,
                new String[] {"id", "code","barcode", "name", "uom","quantity", "location", "confirmation_status"},
                new int[] {R.id.list_id, R.id.list_code,R.id.list_barcode, R.id.list_name, R.id.list_uom,R.id.list_quantity,R.id.list_location,R.id.list_confirmation_status});

        itemList.setAdapter(productListAdapter);

    }


    /**
     * SimpleAdapter that also hides the location line of a row when its text is empty.
     */
    public class MySimpleCursorAdapter extends SimpleAdapter {

        public MySimpleCursorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super binds the mapped values first, so the location text read next is already this
            // row's value.
            View view = super.getView(position, convertView, parent);

            TextView tv_location_code = (TextView) view.findViewById(R.id.list_location);
            // SimpleAdapter shows a null value as empty text, so rows without a location are
            // hidden too.
            if (tv_location_code.getText().toString().equals("")) {


                tv_location_code.setVisibility(View.GONE);
            } else {

                // Rows are recycled through convertView, so a row hidden for an earlier item must
                // be shown again here.
                tv_location_code.setVisibility(View.VISIBLE);

            }
            return view;
        }


    }


    /**
     * Formats to at most two decimals and parses back: 1.006 becomes "1.01" and then 1.01, while
     * 3.0 becomes "3" and then 3.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }


    /**
     * Selects the first adapter item equal to value; if nothing matches, the current selection is
     * kept. The spinner's adapter must be an ArrayAdapter for the cast to succeed.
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
     * Same search as above, but over a LinkedHashMapAdapter, comparing each entry's key rather
     * than the whole item.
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


    /**
     * Closes the settings and user database when the screen is destroyed, if it is still open.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (myDB.isOpen()) {
            myDB.close();
        }
    }



    /**
     * Looks up the code in the input box among the document's unconfirmed items and opens the
     * quantity dialog for the first match, or plays the buzzer and shows an error when none
     * matches.
     */
    public void pop_confirmation_count(){

        // Reads the input box, not scanned_code; the camera path therefore writes the decoded code
        // into the box before calling here.
        String user_scan_code = manual_input_scan.getText().toString();
        String this_item_id = "";
        String this_product_code = "";
        String this_product_name = "";
        String this_product_quantity = "";
        String this_product_quantity_confirmed = "";
        boolean scan_product_found = false;

        //scan on UNCONFIRM Tab View Only

        final Cursor c =  tranDB.rawQuery("SELECT  *  FROM t_delivery_confirmation_item   where dci_doc_id  ='" + selected_document_id + "'   and ( dci_product_code  = ?  or dci_product_barcode  = ? )   and ifnull(dci_confirmed_status,'')  =''  " + " order by dci_storage_location  "  , new String[] {user_scan_code, user_scan_code});
        if (c != null && c.getCount() > 0) {
            // Only the first row is used: if two unconfirmed rows share a barcode at locations A1
            // and B2, the A1 row opens first and the next scan finds B2.
            c.moveToFirst();
            if (c != null) {
                // dci_id is the row key that the OK handler later uses in its update.
                this_item_id = c.getString(c.getColumnIndex("dci_id"));
                this_product_code = c.getString(c.getColumnIndex("dci_product_code"));
                this_product_name = c.getString(c.getColumnIndex("dci_product_name"));
                this_product_quantity = c.getString(c.getColumnIndex("dci_quantity"));
                // The confirmed quantity prefills the input; for a row never confirmed it may be
                // null, which shows empty text and makes OK report "Quantity not specify".
                this_product_quantity_confirmed = c.getString(c.getColumnIndex("dci_confirmed_quantity"));

                scan_product_found = true;
            }
        }
        c.close();

        if (scan_product_found) {

            mp_beep_success.start();

            LayoutInflater li = LayoutInflater.from(this);
            View promptView = li.inflate(R.layout.pop_delivery_quantity_confirmation, null,false);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(delivery_confirmation_document.this);

            alertDialogBuilder.setView(promptView);

            // Item id, code and quantities are kept in the dialog's own views, so the OK handler
            // reads them back from there instead of from shared fields.
            TextView promptview_item_id = (TextView)promptView.findViewById(R.id.item_id);

            TextView promptview_title = (TextView)promptView.findViewById(R.id.textView_title);

            TextView promptview_description = (TextView)promptView.findViewById(R.id.textView_product_info);

            TextView promptview_total_to_confirm = (TextView)promptView.findViewById(R.id.textView_product_quantity);

            TextView promptview_total_confirmed = (TextView)promptView.findViewById(R.id.textView_product_confirmed_quantity);

            TextView promptview_input_quantity = (TextView)promptView.findViewById(R.id.input_qty);

            promptview_item_id.setText(this_item_id);
            promptview_title.setText(this_product_code);
            promptview_description.setText(this_product_name);
            promptview_total_to_confirm.setText(this_product_quantity);
            promptview_total_confirmed.setText(this_product_quantity_confirmed);
            promptview_input_quantity.setText(this_product_quantity_confirmed);



            // setup a dialog window
            alertDialogBuilder.setCancelable(false);

            final AlertDialog alertD = alertDialogBuilder.create();

            //To Show Keyboard Pop up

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




            // Both buttons share one listener class, which tells them apart by view id.
            Button button_ok = (Button) promptView.findViewById(R.id.button_ok);
            button_ok.setOnClickListener(new ConfirmationCountCustomListener(alertD, promptView));


            ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new ConfirmationCountCustomListener(alertD, promptView));

        }else{

            // No match: the buzzer sounds and the input box is emptied so the next code starts
            // clean.
            mp_beep_fail.start();
            manual_input_scan.setText("");

            //error no item found
            Toast toast = Toast.makeText(getApplicationContext(), "Invalid Scanned Code", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();

        }
    }

    /**
     * Handles the quantity dialog's OK and close buttons; it holds the dialog to close and its
     * view so that the values shown in that dialog can be read back.
     */
    class ConfirmationCountCustomListener implements android.view.View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;


        public ConfirmationCountCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;

        }

        @Override
        public void onClick(View v) {
            switch  (v.getId())
            {

                case R.id.button_ok:

                    TextView promptview_item_id = (TextView)promptView.findViewById(R.id.item_id);

                    TextView promptview_title = (TextView)promptView.findViewById(R.id.textView_title);

                    TextView promptview_total_to_confirm = (TextView)promptView.findViewById(R.id.textView_product_quantity);

                    TextView promptview_total_confirmed = (TextView)promptView.findViewById(R.id.textView_product_confirmed_quantity);

                    EditText input_qty = (EditText)promptView.findViewById(R.id.input_qty);

                    boolean error_found = false;


                    // Empty input sets error_found, which skips both the quantity check and the
                    // save below.
                    if (input_qty.getText().toString().equals("")) {
                        //Fail Empty String
                        error_found = true;

                        Toast toast = Toast.makeText(getApplicationContext(), "Quantity not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }


                    //Check Quantity
                    if (!error_found) {
                        // Both values are compared as doubles, so "5" and "5.0" count as equal.
                        double to_confirm_quantity = Double.valueOf(promptview_total_to_confirm.getText().toString());
                        double confirm_quantity = Double.valueOf(input_qty.getText().toString());

                        // With the exact rule, document quantity 5 accepts 5 and rejects 4 with a
                        // toast, leaving the dialog open for another try.
                        if (set_stock_confirmation_exact_quantity.equals("YES")) {

                            if (confirm_quantity != to_confirm_quantity) {

                                //Different Quantity not allow
                                error_found = true;

                                Toast toast = Toast.makeText(getApplicationContext(), "Quantity must be equal to document quantity", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();

                            }
                        }
                    }



                    if (!error_found) {

                        //-----get timestamp

                        Calendar c = Calendar.getInstance();
                        // Calendar months start at zero, hence mon + 1 when formatting: month
                        // index 2 is written as "03".
                        yr=c.get(Calendar.YEAR);
                        mon=c.get(Calendar.MONTH);
                        dy=c.get(Calendar.DAY_OF_MONTH);
                        hr=c.get(Calendar.HOUR_OF_DAY);
                        min=c.get(Calendar.MINUTE);
                        sec=c.get(Calendar.SECOND);
                        this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" +  String.format("%02d", dy) + " ";
                        this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" +  String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " " ;


                        // Updates the row by its dci_id with bound arguments; the raw input text
                        // is stored as the quantity, not the parsed double.
                        tranDB.execSQL(
                                " update t_delivery_confirmation_item  " +
                                        "set    dci_confirmed_quantity = ?," +
                                        "  dci_confirmed_status = 'CONFIRMED' ," +
                                        "  dci_confirmed_datetime = ? ," +
                                        "  dci_confirmed_user  = ?  " +
                                        "   where dci_id = ?  " +
                                        " ;",
                                new Object[] {input_qty.getText().toString(), this_time_stamp, current_full_name, promptview_item_id.getText().toString()});


                        Toast toast = Toast.makeText(getApplicationContext(), promptview_title.getText().toString()+" ("+promptview_item_id.getText().toString()+")marked as Confirmed", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();


                        //clear reset
                        dialog.dismiss();
                        manual_input_scan.setText("");

                        //display item
                        display_tab();


                    }


                    break;


                // Close discards the dialog without writing anything to the database.
                case R.id.button_close:
                    //clear reset
                    manual_input_scan.setText("");
                    dialog.cancel();
                    break;

            }


        }
    }

    /**
     * Sends the document's confirmations in two phases: one request per item, then one header
     * request only when every item came back SUCCESS; the result is shown and stored on the UI
     * thread.
     */
    public class update_document_confirmed_status_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog;
        String json_string = "";
        ArrayList<HashMap<String, String>> mylist =new ArrayList<HashMap<String,String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        /**
         * Counts start at zero for each new task; confirm_posting_ask creates a new one on every
         * Yes.
         */
        int success_count = 0;
        int fail_count = 0;

        /**
         * Set only by the header request; it stays false when that request is skipped or fails.
         */
        boolean haeder_update_success = false;
        int upload_counter = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work; the shared server message is
            // cleared and the progress dialog is shown.
            delivery_confirmation_server_message = "";

            pDialog = new ProgressDialog(delivery_confirmation_document.this);
            pDialog.setTitle("Updating Document Status");
            pDialog.setMessage("Please wait");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);

            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // The maximum stays 0 until the item count is known in doInBackground.
            pDialog.setMax(0);

            pDialog.show();

        }

        @Override
        protected Void doInBackground(String... params) {

            String login_link = "";

            haeder_update_success = false;


            // All of the document's items, in dci_id order, are sent whatever their status.
            final Cursor c_item =  tranDB.rawQuery("SELECT  *  FROM t_delivery_confirmation_item  " +
                    " where dci_doc_id  ='" + selected_document_id + "'  order by dci_id ", null);
            if (c_item != null && c_item.getCount() > 0) {

                pDialog.setMax(c_item.getCount());

                Log.d("PSync", "Total Record: " + String.valueOf(c_item.getCount()));

                upload_counter = 0;
                c_item.moveToFirst();
                if (c_item != null) {
                    do {
                        // Each value is passed through Uri.encode so spaces, ampersands and
                        // similar characters do not break the query string.
                        login_link = "http://" + server_address
                                + "/sync/update_confirmation_status_json.php?d=" + Uri.encode(android_id)
                                + "&u=" + Uri.encode(server_username)
                                + "&p=" + Uri.encode(server_password)
                                + "&dch_id=" + Uri.encode(c_item.getString(c_item.getColumnIndex("dci_doc_id")))
                                + "&dci_id=" + Uri.encode(c_item.getString(c_item.getColumnIndex("dci_doc_item_id")))
                                + "&dci_status=" + Uri.encode(c_item.getString(c_item.getColumnIndex("dci_confirmed_status")))
                                + "&dci_datetime=" + Uri.encode(c_item.getString(c_item.getColumnIndex("dci_confirmed_datetime")))
                                + "&dci_quantity=" + Uri.encode(c_item.getString(c_item.getColumnIndex("dci_confirmed_quantity")))
                                + "&dci_user=" + Uri.encode(c_item.getString(c_item.getColumnIndex("dci_confirmed_user")))

                        ;


                        // get the JSON from URL
                        try {

                            Log.d("GetDocument", "Start");

                            URL url = null;
                            HttpURLConnection connection = null;
                            String line;

                            try {

                                url = new URL(login_link);
                                Log.d("GetDocument", "Connect: " + url.getProtocol() + "://" + url.getAuthority() + url.getPath());
                                connection = (HttpURLConnection) url.openConnection();

                                InputStream is = connection.getInputStream();
                                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                                Log.d("GetDocument", "Connected");

                                StringBuilder sb = new StringBuilder();

                                // Lines of the response body are joined without separators before
                                // being parsed as JSON.
                                while ((line = br.readLine()) != null) {
                                    sb.append(line);
                                }

                                json_string = sb.toString();
                                connection.disconnect();
                                is.close();
                                sb.delete(0, sb.length());

                                Log.d("GetDocument", "Content Return: " + json_string);

                                JSONObject json_response = new JSONObject(json_string);
                                // The response must hold an "update" array; each object in it with
                                // status SUCCESS adds to success_count and any other status adds
                                // to fail_count, so counts follow objects, not requests.
                                JSONArray jArray_content_document = json_response.getJSONArray("update");

                                for (int i = 0; i < jArray_content_document.length(); i++) {

                                    Log.d("GetDocument", "Processing Object: " + String.valueOf(i));

                                    try {

                                        JSONObject oneObject = jArray_content_document.getJSONObject(i);

                                        Log.d("GetDocument", "Status: " + oneObject.getString("status"));

                                        if (oneObject.getString("status").equals("SUCCESS")) {
                                            success_count ++;

                                        }else{
                                            fail_count ++;
                                        }


                                    } catch (JSONException e) {
                                        Log.d("GetDocument", "JSON Error" + e);
                                    }

                                }




                            } catch (MalformedURLException e) {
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


                    } while (c_item.moveToNext());
                }
            }
            c_item.close();


            //Check Header Transmit Once All Item Success

            if (success_count == total_item) {

                //--- if all item  upload success then header

                login_link = "http://" + server_address
                        + "/sync/update_confirmation_document_status_json.php?d=" + Uri.encode(android_id)
                        + "&u=" + Uri.encode(server_username)
                        + "&p=" + Uri.encode(server_password)
                        + "&dch_id=" + Uri.encode(selected_document_id);

                // get the JSON from URL
                try {

                    Log.d("GetDocument", "Start");

                    URL url = null;
                    HttpURLConnection connection = null;
                    String line;

                    try {

                        url = new URL(login_link);
                        Log.d("GetDocument", "Connect: " + url.getProtocol() + "://" + url.getAuthority() + url.getPath());
                        connection = (HttpURLConnection) url.openConnection();

                        InputStream is = connection.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));

                        Log.d("GetDocument", "Connected");

                        StringBuilder sb = new StringBuilder();

                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }

                        json_string = sb.toString();
                        connection.disconnect();
                        is.close();
                        sb.delete(0, sb.length());

                        Log.d("GetDocument", "Content Return: " + json_string);

                        JSONObject json_response = new JSONObject(json_string);
                        // Each object overwrites the flag, so the status of the last object in the
                        // array decides it.
                        JSONArray jArray_content_document = json_response.getJSONArray("update");

                        for (int i = 0; i < jArray_content_document.length(); i++) {

                            Log.d("GetDocument", "Processing Object: " + String.valueOf(i));

                            try {

                                JSONObject oneObject = jArray_content_document.getJSONObject(i);

                                Log.d("GetDocument", "Status: " + oneObject.getString("status"));

                                if (oneObject.getString("status").equals("SUCCESS")) {
                                    haeder_update_success = true;

                                }else{
                                    haeder_update_success = false;
                                }

                            } catch (JSONException e) {
                                Log.d("GetDocument", "JSON Error" + e);
                            }

                        }


                    } catch (MalformedURLException e) {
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


            }

            return null;
        }


        @Override
        protected void onPostExecute(Void args) {
            pDialog.dismiss();
            if ((success_count == total_item) && (haeder_update_success==true)) {

                Toast toast = Toast.makeText(delivery_confirmation_document.this, "Update Successful", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

                //mark android table as UPLOADED status
                tranDB.execSQL(
                        " update t_delivery_confirmation_header  " +
                                "set    dch_upload_status = 'UPLOADED' ," +
                                "    dch_confirmation_status = 'CONFIRMED'  " +
                                "   where dch_doc_id = '"+selected_document_id+"'  " +
                                " ;");

                // Closes this screen once the document is marked locally.
                finish();



            }else{

                Toast toast = Toast.makeText(delivery_confirmation_document.this, "Upload Fail (" + String.valueOf(success_count) + " success, " + String.valueOf(fail_count) + " fail)" , Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();


            }

        }

    }


    /**
     * Asks before posting; Yes closes the prompt and starts a new upload task, Cancel only closes
     * the prompt.
     */
    public void confirm_posting_ask() {

        AlertDialog posting_confirmation_DialogBox = new AlertDialog.Builder(this)
                .setTitle("Update Document")
                .setMessage("Are you sure want mark this document as Confirmed ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();

                        new update_document_confirmed_status_async()
                                .execute();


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
     * Opens a full-screen camera dialog that shows a live preview and decodes codes from each
     * frame; a decoded code is fed into the same lookup as a typed one.
     */
    public void pop_camera(){

        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.pop_camera_simple, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(delivery_confirmation_document.this);


        alertDialogBuilder.setView(promptView);

        TextView promptview_title = (TextView)promptView.findViewById(R.id.textView_title1);
        promptview_title.setText("Scan QR");

        autoFocusHandler = new Handler();
        // Without a camera a toast is shown and the method returns before any dialog is built.
        mCamera = getCameraInstance();
        if (mCamera == null) {
            Toast.makeText(this, "Camera not available", Toast.LENGTH_SHORT).show();
            return;
        }

        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // Scan density settings for the zbar scanner, created anew for each dialog.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // The preview view receives both callbacks so it can restart the preview and focus when
        // its surface changes.
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        FrameLayout preview = (FrameLayout) promptView.findViewById(R.id.cameraPreview);
        preview.addView(mPreview);

        scanText = (TextView) promptView.findViewById(R.id.scanText);

        scanText.setText("Scanning...");

        // Frames start flowing to previewCb; previewing is set before the first autofocus so the
        // focus loop keeps running.
        mCamera.setPreviewCallback(previewCb);
        mCamera.startPreview();
        previewing = true;
        // Starts the focus loop: each completion schedules doAutoFocus a second later, which
        // focuses again while previewing is true.
        mCamera.autoFocus(autoFocusCB);


        // setup a dialog window
        alertDialogBuilder.setCancelable(false);

        camera_dialog = alertDialogBuilder.create();


        //To Show Keyboard Pop up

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



        // The close button must release the camera as well as close the dialog, which
        // CustomListener does.
        ImageButton button_close = (ImageButton)promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(camera_dialog, promptView));



    }

    /**
     * Listener for the camera dialog; it handles only the close button.
     */
    class CustomListener implements android.view.View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;


        public CustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;

        }

        @Override
        public void onClick(View v) {
            switch  (v.getId())
            {



                case R.id.button_close:
                    //clear reset
                    dialog.cancel();
                    releaseCamera();
                    break;




            }


        }
    }



    /**
     * Camera.open() opens the first back-facing camera; any exception, for example when the camera
     * is busy, yields null.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Clears previewing first, so a pending doAutoFocus skips its call; removes the frame callback
     * before release; sets mCamera to null, so a repeat call does nothing.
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
     * Posted by autoFocusCB; re-arms focus only while previewing is true.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing) mCamera.autoFocus(autoFocusCB);
        }
    };


    /**
     * Each preview frame is wrapped as a Y800 grayscale image and scanned; a non-zero result is
     * the number of symbols found.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            // On a hit, previewing is cleared and frame delivery stopped before the results are
            // used, so later frames do not start a second lookup.
            if (result != 0) {
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                SymbolSet syms = scanner.getResults();
                // For a single decoded symbol, its text is shown, the dialog is closed, the camera
                // released, the code put into the input box and the lookup run, just like an Enter
                // press.
                for (Symbol sym : syms) {
                    scanText.setText("" + sym.getData());
                    camera_dialog.dismiss();
                    releaseCamera();

                    scanned_code = sym.getData();
                    manual_input_scan.setText(scanned_code);
                    pop_confirmation_count();
                }
            }
            } catch (Exception e) {
                // scan errors are ignored
            }

        }

    };


// Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        // Schedules the next focus attempt 1000 ms after each completion, whether or not focusing
        // succeeded.
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

}
