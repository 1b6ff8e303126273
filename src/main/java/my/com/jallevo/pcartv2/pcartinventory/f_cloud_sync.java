/*
 * Runs a two-way sync between the device's local SQLite inventory stores and a server reached over
 * HTTP, started from one button on this fragment. onCreateView opens the master and transaction
 * databases and reads the server address and credentials from t_setting. Each tap then runs a
 * fresh pCloudSync task. That task logs in through pSync_Login and downloads one XML document. It
 * upserts the settings, users, floors, locations, products, categories, customers, vendors,
 * warehouses and tax codes into the master database. It then pushes unsent header, item and
 * internal transaction rows one at a time through pSync_upload_data and reports through two
 * progress dialogs and a closing toast.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Fragment that keeps all sync state in plain fields shared between its UI callbacks and the
 * background task: the two database handles, the server settings, the parsed node lists, the
 * progress dialogs and the last server message. The inner task writes most of these from its
 * worker thread and the fragment's callbacks read them, so whatever one step leaves in a field is
 * what the next step sees.
 */
public class f_cloud_sync extends Fragment {

    /**
     * Master data store holding settings, users, floors, locations, products and the other lookup
     * tables that the download overwrites. It is opened in onCreateView, so a sync cannot start
     * before the view has been created.
     */
    SQLiteDatabase myDB;
    /**
     * Transaction store holding the device's own documents. The upload stage reads the rows whose
     * upload status is NULL, empty or NO, and sets each row to YES after the server accepts it.
     */
    SQLiteDatabase tranDB;
    /**
     * Factory used by the host. The context argument is not used and the returned fragment carries
     * no arguments, so all setup happens in onCreateView.
     */
    public static Fragment newInstance(Context context) {
        f_cloud_sync f = new f_cloud_sync();

        return f;

    }

    /**
     * Clock fields filled once per sync from Calendar right after the download is parsed. They
     * feed the batch timestamp that marks which rows came from the current download.
     */
    private int yr, mon , dy, hr, min , sec ;
    /**
     * Horizontal bar that shows the stage messages and a count. Its maximum is reset for each
     * stage: first to the total downloaded record count, then to each upload cursor's row count.
     */
    ProgressDialog pDialog;
    /**
     * Spinner shown over the bar while the login and the download are in flight. doInBackground
     * dismisses it once the XML is parsed and counted.
     */
    ProgressDialog pDialog_spin;
    /**
     * Endpoint URLs are built in doInBackground from the stored server address. The username and
     * password come from the first t_setting row and are used only by the login request.
     */
    String server_address , server_username , server_password ,  URL_login_check, URL_sync_download, URL_sync_stock_transaction_header, URL_sync_stock_transaction_item, URL_sync_internal_inventory_transaction;
    String URL_sync_inventory_posting, URL_sync_inventory_posting_internal ;
    /**
     * Scratch list reused by both pSync_Login and pSync_upload_data for the result elements of the
     * latest response. Each call replaces it, so it only means something right after the call that
     * set it.
     */
    NodeList nodelist_upload  ;
    /**
     * One list per element tag in the downloaded document, all filled from the same parse.
     * getElementsByTagName returns an empty list, not null, when a tag is absent, so a missing
     * section runs its loop zero times. The sections that delete afterwards still delete.
     */
    NodeList nodelist_setting , nodelist_user  ,nodelist_floor  ,nodelist_location  ,nodelist_category , nodelist_customer ,nodelist_warehouse , nodelist_vendor , nodelist_gst  , nodelist_product ;
    /**
     * Device identifier from Settings.Secure.ANDROID_ID. It is sent as d on login and as device_id
     * on every upload and posting request, which tells the server which device sent the data.
     */
    String android_id;
    /**
     * Message text of the last parsed upload response, whether or not it reported success.
     * onPostExecute shows it after a sync that did not complete, and it stays null until some
     * upload response has been parsed.
     */
    String cloud_msg;
    String set_device_code = "";
    /**
     * Set false in onPreExecute and set true only at the end of doInBackground when no upload
     * stage stopped on a refusal. onPostExecute chooses its toast from it.
     */
    boolean sync_complete ;
    /**
     * The running task instance, through which the task cancels itself. Each tap replaces it
     * because an AsyncTask instance can execute only once.
     */
    pCloudSync MypCloudSync ;
    /**
     * Position within the current upload stage. It is reset to zero for each of the three upload
     * loops and used as the bar's progress value.
     */
    int upload_counter;

    /**
     * Prepares the screen and the data the sync needs: opens both databases, reads the device id
     * and the server settings, wires the sync button and warns when no network is active. Every
     * call reopens the databases and rereads t_setting, so a change to the settings takes effect
     * the next time the view is created, not on the next tap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // openOrCreateDatabase creates an empty database file on first use. The queries here and
        // in the task depend on t_setting and the other tables already existing.
        myDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);
        // The layout is inflated without a parent, so layout parameters declared on its root are
        // not resolved against the container.
        View view = inflater.inflate(R.layout.f_cloud_sync, null);

        android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Only the first row of t_setting is read. With no row at all, the three server values
        // fall back to empty strings instead of staying null.
        Cursor cursor_pSync = myDB.rawQuery("select * from t_setting ",null);
        if (cursor_pSync != null && cursor_pSync.moveToFirst()) {
            server_address = cursor_pSync.getString(cursor_pSync.getColumnIndex("set_server_address"));
            server_username = cursor_pSync.getString(cursor_pSync.getColumnIndex("set_server_username"));
            server_password = cursor_pSync.getString(cursor_pSync.getColumnIndex("set_server_password"));
        } else {
            server_address = "";
            server_username = "";
            server_password = "";
        }


        // Each tap builds a new task because an AsyncTask runs only once. The non-cancelable
        // dialogs shown in onPreExecute cover the screen while a run is in progress.
        ImageButton button_sync = (ImageButton) view.findViewById(R.id.button_sync);
        button_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MypCloudSync = new pCloudSync();
                MypCloudSync.execute();
            }
        });

        // The network check only warns. The button stays active, and a sync started offline ends
        // in the login request's IOException handler, which reports a refused login.
        if (  isNetworkConnected() == false) {
            Toast toast = Toast.makeText(getActivity() , "Please check your Internet connection." , Toast.LENGTH_LONG);
            toast.show();
        }

     return view;


    }
    /**
     * Background task that performs one full sync. onPreExecute shows the dialogs. doInBackground
     * logs in, applies the download, pushes the uploads and publishes stage codes 0 to 4 to
     * onProgressUpdate. Afterwards either onPostExecute or onCancelled runs on the UI thread.
     * Every failure path calls cancel(true) on this instance, which makes the framework run
     * onCancelled instead of onPostExecute.
     */
    private class pCloudSync extends AsyncTask<String, Integer, Void> {

        /**
         * Result of pSync_Login for this run. It is false both when the server refuses and when
         * the request or the parse throws.
         */
        boolean login_status  ;
        String error_message = "";

        /**
         * Runs on the UI thread before the work starts. It builds and shows both dialogs and
         * clears the run's flags, so a success left in the shared field by an earlier task cannot
         * carry into this one.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("PSync", "PreExecute Start");
            // Both dialogs are created with the current activity, so the fragment must still be
            // attached when the task starts.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Data Sync");
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // The maximum starts at zero. doInBackground sets it to one for the login step before
            // it reports any progress.
            pDialog.setMax(0);
            pDialog.show();

            // The second dialog sits on top of the bar. Both are non-cancelable, so the user waits
            // until the task dismisses them.
            pDialog_spin = new ProgressDialog(getActivity());
            pDialog_spin.setTitle("Data Sync");
            pDialog_spin.setMessage("Downloading Data...");
            pDialog_spin.setIndeterminate(false);
            pDialog_spin.setCancelable(false);
            pDialog_spin.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog_spin.show();
            Log.d("PSync", "PreExecute Completed");

            sync_complete = false;
            login_status = false;
        }

        /**
         * Turns a stage code published by doInBackground into the bar's message: 0 is connecting,
         * 1 is downloading, and 2, 3 and 4 are the three upload stages. Any other code leaves the
         * message unchanged, and only the first value of each publish is read.
         */
        @Override
        protected void onProgressUpdate(Integer... this_progress) {
            super.onProgressUpdate(this_progress);

            if (this_progress[0].equals(0)) {
                pDialog.setMessage("Connecting");
            }

            if (this_progress[0].equals(1)) {
                pDialog.setMessage("Downloading");
            }

            if (this_progress[0].equals(2)) {
                pDialog.setMessage("Uploading Document Header");
            }

            if (this_progress[0].equals(3)) {
                pDialog.setMessage("Uploading Document Item");
            }

            if (this_progress[0].equals(4)) {
                pDialog.setMessage("Uploading Location Tagging Transaction");
            }
        }

        /**
         * Does the whole sync on a worker thread in a fixed order: build the URLs, log in,
         * download and parse one XML document, apply each table section, upload headers, items and
         * internal transactions, then call the two posting endpoints. A record error stops its own
         * section and cancels the task, but the later sections still run. An error anywhere else
         * lands in the outer catch, which cancels the task and ends the work. The outcome travels
         * through sync_complete, cloud_msg and the cancelled state.
         */
        @Override
        protected Void doInBackground(String... params) {

            try {

                URL_login_check =  "http://" + server_address + "/sync/login.php";
                URL_sync_download = "http://" + server_address + "/sync/inventory_list.php";
                URL_sync_stock_transaction_header = "http://" + server_address + "/sync/stock_posting_header.php";
                URL_sync_stock_transaction_item = "http://" + server_address + "/sync/stock_posting_item.php";
                URL_sync_internal_inventory_transaction = "http://" + server_address + "/sync/internal_inventory_transaction.php";
                URL_sync_inventory_posting = "http://" + server_address + "/sync/inventory_posting_stock.php";
                URL_sync_inventory_posting_internal = "http://" + server_address + "/sync/inventory_posting_stock_internal.php";

                // Stage 0. The bar's range is set to a single step so that a successful login can
                // show as a full bar.
                publishProgress(0);
                pDialog.setMax(1);
                pDialog.setProgress(0);

                // Blocking login request. Nothing is downloaded or uploaded unless the server
                // answers SUCCESS.
                login_status = pSync_Login();

                boolean upload_error = false;

                if (login_status == true) {

                    // Login succeeded, so the one-step bar is filled before the download starts.
                    pDialog.setProgress(1);
                    String download_link = URL_sync_download + "?u=" + Uri.encode("") + "&p=" + Uri.encode("");
                    Log.d("PSync", "S3: Start Downloading from: " + download_link);
                    URL url = new URL(download_link);
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();

                    // Opens the stream and parses the whole download into memory in one step. A
                    // network or XML error here goes to the outer handler, which cancels the task
                    // before any table is changed.
                    Document doc = db.parse(new InputSource(url.openStream()));
                    doc.getDocumentElement().normalize();

                    // Every section is taken from the same document by tag name. An absent tag
                    // gives an empty list, and that section's loop then does nothing.
                    nodelist_setting  = doc.getElementsByTagName("setting");
                    nodelist_user  = doc.getElementsByTagName("user");
                    nodelist_floor  = doc.getElementsByTagName("floor_setting");
                    nodelist_location  = doc.getElementsByTagName("location");
                    nodelist_product  = doc.getElementsByTagName("product");
                    nodelist_category  = doc.getElementsByTagName("category");
                    nodelist_customer  = doc.getElementsByTagName("customer");
                    nodelist_vendor  = doc.getElementsByTagName("vendor");
                    nodelist_warehouse  = doc.getElementsByTagName("warehouse");
                    nodelist_gst  = doc.getElementsByTagName("gst");

                    Integer total_record_processed = 0;
                    Integer total_record = 0;
                    // The bar maximum is the sum of the record counts of the nine table sections.
                    // For example, 2 users, 1 floor, 10 locations, 40 products, 5 categories, 3
                    // customers, 2 vendors, 1 warehouse and 2 tax codes give 66.
                    total_record = nodelist_user.getLength() + nodelist_floor.getLength() + nodelist_location.getLength() + nodelist_product.getLength() + nodelist_category.getLength() ;
                    total_record = total_record + nodelist_customer.getLength() + nodelist_vendor.getLength() + nodelist_warehouse.getLength() + nodelist_gst.getLength();
                    pDialog.setMax(total_record);
                    Log.d("PSync", "Total All: " + total_record);
                    // The download is complete, so the spinner is dismissed and only the counting
                    // bar remains for the apply phase.
                    pDialog_spin.dismiss();
                    // Stage 1 message. From here the bar advances by one for each element visited
                    // in any section.
                    publishProgress(1);

                    Node nNode;
                    Element eElement;

                    // The timestamp is taken once, after the download, so every row written in
                    // this run carries the same batch value.
                    Calendar c = Calendar.getInstance();

                    yr= c.get(Calendar.YEAR);
                    mon= c.get(Calendar.MONTH);
                    dy= c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);   //HOUR_OF_DAY  ,       HOUR use 12-hr
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    String this_time_stamp = "";
                    // Builds the batch stamp as the year, zero-padded month and day, a space, then
                    // zero-padded 24-hour time and a trailing space. Calendar months start at 0,
                    // hence mon+1: mon 2, dy 5, hr 9, min 7, sec 3 give month 03, day 05 and time
                    // 09:07:03. The trailing space is part of the stored value, and the deletes
                    // after each section compare against this exact string.
                    this_time_stamp = yr + "-" + String.format("%02d",mon+1) + "-" + String.format("%02d",dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" +String.format("%02d",min+0)+":" +String.format("%02d", sec)+ " ";

                    String current_date = yr + "-" + String.format("%02d",mon+1) + "-" + String.format("%02d",dy);


                    // Settings section. Each element overwrites the five stock options on every
                    // row of t_setting, because the update has no where clause, so with several
                    // setting elements the last one wins.
                    if (nodelist_setting != null) {
                        Log.d("PSync", "NodeList Setting Obtained");
                            for (int temp = 0; temp < nodelist_setting.getLength(); temp++) {
                                // Progress counts every element visited, including one that fails
                                // partway.
                                total_record_processed = total_record_processed + 1;
                                Log.d("PSync", "Setting Count: " + String.valueOf(temp));
                                pDialog.setProgress(total_record_processed);
                                // Per-record handler. Any exception, including a missing child tag
                                // reported by getNode, cancels the task, dismisses both dialogs
                                // and leaves this section's loop, while later sections still run.
                                try {
                                    nNode = nodelist_setting.item(temp);
                                    // getElementsByTagName returns only elements, so every item
                                    // reaching this check passes it and is cast to Element.
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        eElement = (Element) nNode;
                                        Log.d("PSync", "[set_stock_picking_exact_quantity] : " + getNode("stock_picking_exact_quantity", eElement));
                                        Log.d("PSync", "[set_stock_in_use_cost] : " + getNode("stock_in_use_cost", eElement));
                                        Log.d("PSync", "[set_stock_out_use_cost] : " + getNode("stock_out_use_cost", eElement));
                                        Log.d("PSync", "[set_stock_transfer_use_cost] : " + getNode("stock_transfer_use_cost", eElement));
                                        Log.d("PSync", "[set_module_internal_inventory_management_with_stock_posting] : " + getNode("internal_inventory_management_with_stock_posting", eElement));


                                        myDB.execSQL(   "update   t_setting  set "

                                                        + "  set_stock_picking_exact_quantity = ?, "
                                                        + "  set_stock_in_use_cost = ?, "
                                                        + "  set_stock_out_use_cost = ?, "
                                                        + "  set_stock_transfer_use_cost = ?, "
                                                        + "  set_module_internal_inventory_management_with_stock_posting = ? "

                                                        + "   ;"
                                                , new Object[]{
                                                        getNode( "stock_picking_exact_quantity", eElement),
                                                        getNode( "stock_in_use_cost", eElement),
                                                        getNode( "stock_out_use_cost", eElement),
                                                        getNode( "stock_transfer_use_cost", eElement),
                                                        getNode( "internal_inventory_management_with_stock_posting", eElement)
                                                }
                                        );

                                        Log.d("PSync", "- Update");

                                    }

                                } catch (Exception e) {
                                    // The dialogs are dismissed here from the worker thread, and
                                    // again by onCancelled once the task returns.
                                    Log.d("PSync", "Exception Error 1", e);
                                    MypCloudSync.cancel(true);
                                    pDialog.dismiss();
                                    pDialog_spin.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                    }else {
                        Log.d("PSync", "NodeList Setting Null");
                    }


                    // Users are matched by usr_name. An existing row gets its password and every
                    // permission field refreshed, and a new name gets a row whose created_date
                    // comes from the server. Users missing from the download stay on the device,
                    // since this section has no batch stamp and no delete.
                    if (nodelist_user != null) {
                        Log.d("PSync", "NodeList User Obtained");
                            for (int temp = 0; temp < nodelist_user.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                Log.d("PSync", "User Count: " + String.valueOf(temp));
                                pDialog.setProgress(total_record_processed);
                                try {
                                    nNode = nodelist_user.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        eElement = (Element) nNode;
                                        Log.d("PSync", "[User] Username: " + getNode("name", eElement) + ", Full Name: "
                                                + getNode("full_name", eElement));

                                        // The lookup by the downloaded name only decides between
                                        // update and insert. No column of the found row is read.
                                        Cursor cursor_pSync = myDB.rawQuery("select * from t_user "
                                                + " where "
                                                + " usr_name = ? "
                                                , new String[]{ getNode("name", eElement) });
                                        // moveToFirst returns false for an empty result, which
                                        // selects the insert branch. A name that appears twice in
                                        // the download is therefore inserted once and then updated
                                        // by its second element.
                                        if (cursor_pSync != null && cursor_pSync.moveToFirst()) {
                                            myDB.execSQL("update   t_user  set "

                                                            + " usr_full_name = ?, "
                                                            + " usr_password= ?, "
                                                            + " usr_group = ?, "

                                                            + " usr_stock_in = ?, "
                                                            + " usr_stock_out = ?, "
                                                            + " usr_stock_transfer = ?, "
                                                            + " usr_picking = ?, "
                                                            + " usr_delivery_confirmation = ?, "
                                                            + " usr_stock_count = ?, "

                                                            + " usr_check_in = ?, "
                                                            + " usr_check_out = ?, "
                                                            + " usr_internal_use = ?, "

                                                            + " modified_date = ? "
                                                            + " where "
                                                            + " usr_name = ? "
                                                            + "  ;"
                                                    , new Object[]{
                                                            getNode( "full_name", eElement),
                                                            getNode( "password", eElement),
                                                            getNode( "group", eElement),

                                                            getNode( "ivt_stock_in", eElement),
                                                            getNode( "ivt_stock_out", eElement),
                                                            getNode( "ivt_stock_transfer", eElement),
                                                            getNode( "ivt_picking", eElement),
                                                            getNode( "ivt_delivery_confirmation", eElement),
                                                            getNode( "ivt_count", eElement),

                                                            getNode( "ivt_check_in", eElement),
                                                            getNode( "ivt_check_out", eElement),
                                                            getNode( "ivt_internal_use", eElement),

                                                            getNode( "modified_date", eElement),
                                                            getNode( "name", eElement)
                                                    }
                                            );

                                            Log.d("PSync", "- Update");

                                        } else {
                                            // The insert lists usr_stock_count after the check-in
                                            // group, while the update lists it earlier. Each
                                            // values array follows its own column list, so
                                            // ivt_count lands in usr_stock_count in both branches.
                                            myDB.execSQL("INSERT INTO t_user ( "
                                                            + " usr_name, "
                                                            + " usr_full_name, "
                                                            + " usr_password, "
                                                            + " usr_group, "

                                                            + " usr_stock_in, "
                                                            + " usr_stock_out, "
                                                            + " usr_stock_transfer, "
                                                            + " usr_picking, "
                                                            + " usr_delivery_confirmation, "

                                                            + " usr_check_in, "
                                                            + " usr_check_out, "
                                                            + " usr_internal_use, "
                                                            + " usr_stock_count, "

                                                            + " created_date, "
                                                            + " modified_date "
                                                            + " ) "
                                                            + " VALUES "
                                                            + " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);"
                                                    , new Object[]{
                                                            getNode("name", eElement),
                                                            getNode("full_name", eElement),
                                                            getNode("password", eElement),
                                                            getNode("group", eElement),

                                                            getNode("ivt_stock_in", eElement),
                                                            getNode("ivt_stock_out", eElement),
                                                            getNode("ivt_stock_transfer", eElement),
                                                            getNode("ivt_picking", eElement),
                                                            getNode("ivt_delivery_confirmation", eElement),

                                                            getNode("ivt_check_in", eElement),
                                                            getNode("ivt_check_out", eElement),
                                                            getNode("ivt_internal_use", eElement),
                                                            getNode("ivt_count", eElement),

                                                            getNode("created_date", eElement),
                                                            getNode("modified_date", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Create");

                                        }
                                        cursor_pSync.close();
                                    }

                                } catch (Exception e) {
                                    Log.d("PSync", "Exception Error 1", e);
                                    MypCloudSync.cancel(true);
                                    pDialog.dismiss();
                                    pDialog_spin.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                    }else {
                        Log.d("PSync", "NodeList User Null");
                    }

                    // t_floor is emptied before the loop, so the loop rebuilds the table from the
                    // download and any floor missing from it disappears. An absent floor_setting
                    // section leaves the table empty.
                    if (nodelist_floor != null) {
                        Log.d("PSync", "NodeList Floor Setting Obtained");
                        // The delete runs before any record is read and is not undone if a record
                        // later fails. A run that stops partway therefore leaves only the floors
                        // read before the failure.
                        myDB.execSQL( "delete from    t_floor  ;" );

                            for (int temp = 0; temp < nodelist_floor.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                Log.d("PSync", "Floor Count: " + String.valueOf(temp));
                                pDialog.setProgress(total_record_processed);
                                try {
                                    nNode = nodelist_floor.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        eElement = (Element) nNode;
                                        Log.d("PSync", "[Floor] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement) );

                                        Cursor cursor_pSync = myDB.rawQuery("select * from t_floor "
                                                + " where "
                                                + " flr_code = ? "
                                                , new String[]{ getNode("code", eElement) });
                                        if (cursor_pSync != null && cursor_pSync.moveToFirst()) {
                                            myDB.execSQL("update   t_floor  set "

                                                            + " flr_name = ?, "
                                                            + " flr_warehouse_code = ?, "
                                                            + " flr_status = ?, "
                                                            + " flr_sort_key= ?, "
                                                            + " modified_date = ? "
                                                            + " where "
                                                            + " flr_name = ? "
                                                            + "  ;"
                                                    , new Object[]{
                                                            getNode( "name", eElement),
                                                            getNode( "whse_code", eElement),
                                                            getNode( "status", eElement),
                                                            getNode( "sort_key", eElement),
                                                            getNode( "modified_date", eElement),
                                                            getNode( "name", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Update");

                                        } else {
                                            myDB.execSQL("INSERT INTO t_floor ( "
                                                            + " flr_code, "
                                                            + " flr_name, "
                                                            + " flr_warehouse_code, "
                                                            + " flr_status, "
                                                            + " flr_sort_key, "
                                                            + " created_date, "
                                                            + " modified_date "
                                                            + " ) "
                                                            + " VALUES "
                                                            + " (?,?,?,?,?,?,?);"
                                                    , new Object[]{
                                                            getNode("code", eElement),
                                                            getNode("name", eElement),
                                                            getNode("whse_code", eElement),
                                                            getNode("status", eElement),
                                                            getNode("sort_key", eElement),
                                                            getNode("created_date", eElement),
                                                            getNode("modified_date", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Create");

                                        }
                                        cursor_pSync.close();
                                    }

                                } catch (Exception e) {
                                    Log.d("PSync", "Exception Error 1", e);
                                    MypCloudSync.cancel(true);
                                    pDialog.dismiss();
                                    pDialog_spin.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                    }else {
                        Log.d("PSync", "NodeList Floor Setting Null");
                    }

                    // Locations are upserted by loc_code with their name, floor code, position and
                    // size from the download. None are deleted, so a location dropped on the
                    // server stays on the device.
                    if (nodelist_location != null) {
                        Log.d("PSync", "NodeList Location Setting Obtained");
                            for (int temp = 0; temp < nodelist_location.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                Log.d("PSync", "Location Count: " + String.valueOf(temp));
                                pDialog.setProgress(total_record_processed);
                                try {
                                    nNode = nodelist_location.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        eElement = (Element) nNode;
                                        Log.d("PSync", "[Location] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement) );

                                        Cursor cursor_pSync = myDB.rawQuery("select * from t_location "
                                                + " where "
                                                + " loc_code = ? "
                                                , new String[]{ getNode("code", eElement) });
                                        if (cursor_pSync != null && cursor_pSync.moveToFirst()) {
                                            myDB.execSQL("update   t_location  set "

                                                            + " loc_name = ?, "
                                                            + " loc_floor_code = ?, "
                                                            + " loc_x = ?, "
                                                            + " loc_y = ?, "
                                                            + " loc_width = ?, "
                                                            + " loc_height = ?, "
                                                            + " modified_date = ? "
                                                            + " where "
                                                            + " loc_code = ? "
                                                            + "  ;"
                                                    , new Object[]{
                                                            getNode( "name", eElement),
                                                            getNode( "floor", eElement),
                                                            getNode( "position_x", eElement),
                                                            getNode( "position_y", eElement),
                                                            getNode( "width", eElement),
                                                            getNode( "height", eElement),
                                                            getNode( "modified_date", eElement),
                                                            getNode( "code", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Update");

                                        } else {
                                            myDB.execSQL("INSERT INTO t_location ( "
                                                            + " loc_code, "
                                                            + " loc_name, "
                                                            + " loc_floor_code, "
                                                            + " loc_x, "
                                                            + " loc_y, "
                                                            + " loc_width, "
                                                            + " loc_height, "
                                                            + " created_date, "
                                                            + " modified_date "
                                                            + " ) "
                                                            + " VALUES "
                                                            + " (?,?,?,?,?,?,?,?,?);"
                                                    , new Object[]{
                                                            getNode("code", eElement),
                                                            getNode("name", eElement),
                                                            getNode("floor", eElement),
                                                            getNode("position_x", eElement),
                                                            getNode("position_y", eElement),
                                                            getNode("width", eElement),
                                                            getNode("height", eElement),
                                                            getNode("created_date", eElement),
                                                            getNode("modified_date", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Create");

                                        }
                                        cursor_pSync.close();
                                    }

                                } catch (Exception e) {
                                    Log.d("PSync", "Exception Error 1", e);
                                    MypCloudSync.cancel(true);
                                    pDialog.dismiss();
                                    pDialog_spin.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                    }else {
                        Log.d("PSync", "NodeList Location Setting Null");
                    }

                    // Products follow the batch pattern: each matched or new row gets
                    // this_time_stamp in pdt_sync_batch, and after the loop every row with any
                    // other stamp is deleted. With products A and B on the device and only B in
                    // the download, B is updated, A keeps its old stamp and is removed.
                    if (nodelist_product != null) {
                        Log.d("PSync", "NodeList Product Obtained");
                            for (int temp = 0; temp < nodelist_product.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                Log.d("PSync", "Product Count: " + String.valueOf(temp));
                                pDialog.setProgress(total_record_processed);
                                try {
                                    nNode = nodelist_product.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        eElement = (Element) nNode;
                                        Log.d("PSync", "[Product] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement) );
                                        //---------- SEARCH FOR EXISTING RECORD --------------
                                        Cursor cursor_pSync = myDB.rawQuery("select * from t_product "
                                                + " where "
                                                + " pdt_code = ? "
                                                , new String[]{ getNode("code", eElement) });
                                        // An existing row was found by pdt_code. The stored
                                        // balance is read here before the update replaces it with
                                        // the downloaded value.
                                        if (cursor_pSync != null && cursor_pSync.moveToFirst()) {

                                            double balance_before = cursor_pSync.getDouble(cursor_pSync.getColumnIndex("pdt_balance"));
                                            // Double.valueOf throws on a blank or non-numeric
                                            // balance, and getNode returns an empty string for an
                                            // empty element. Such a product already on the device
                                            // therefore fails as a record and cancels the sync.
                                            double balance_after = Double.valueOf(getNode( "balance", eElement));

                                            if(balance_after>cursor_pSync.getDouble(cursor_pSync.getColumnIndex("pdt_balance"))) {
                                                double balanceIncrease = ( balance_after - cursor_pSync.getDouble(cursor_pSync.getColumnIndex("pdt_balance"))) ;

                                            }
                                            if(balance_after<cursor_pSync.getDouble(cursor_pSync.getColumnIndex("pdt_balance"))) {
                                                double balanceDecrease = (cursor_pSync.getDouble(cursor_pSync.getColumnIndex("pdt_balance")) - balance_after) ;

                                            }

                                            //---------- UPDATE T_PRODUCT WITH THE LATEST DATA --------------
                                            myDB.execSQL("update  t_product  set "

                                                            + " pdt_barcode = ?, "
                                                            + " pdt_category_code= ?, "
                                                            + " pdt_name = ?, "
                                                            + " pdt_uom = ?, "
                                                            + " pdt_price = ?, "
                                                            + " pdt_price_2 = ?, "
                                                            + " pdt_price_3 = ?, "
                                                            + " pdt_price_4 = ?, "
                                                            + " pdt_price_5 = ?, "
                                                            + " pdt_cost = ?, "
                                                            + " pdt_price_group_1 = ?, "
                                                            + " pdt_price_group_2 = ?, "
                                                            + " pdt_price_group_3 = ?, "
                                                            + " pdt_price_group_4 = ?, "
                                                            + " pdt_price_group_5 = ?, "
                                                            + " pdt_scale_price_1 = ?, "
                                                            + " pdt_scale_price_2 = ?, "
                                                            + " pdt_scale_price_3 = ?, "
                                                            + " pdt_scale_price_4 = ?, "
                                                            + " pdt_scale_price_5 = ?, "
                                                            + " pdt_scale_price_1_min_qty = ?, "
                                                            + " pdt_scale_price_2_min_qty = ?, "
                                                            + " pdt_scale_price_3_min_qty = ?, "
                                                            + " pdt_scale_price_4_min_qty = ?, "
                                                            + " pdt_scale_price_5_min_qty = ?, "
                                                            + " pdt_gst_code = ?, "
                                                            + " pdt_gst_mode = ?, "
                                                            + " pdt_balance = ?, "
                                                            + " pdt_supplier = ?, "
                                                            + " pdt_discount_allow = ?, "
                                                            + " pdt_select_color = ?, "
                                                            + " pdt_select_size = ?, "
                                                            + " pdt_select_pattern = ?, "
                                                            + " pdt_featured = ?, "
                                                            + " pdt_decimal_quantity = ?, "
                                                            + " pdt_category_1 = ?, "
                                                            + " pdt_category_2 = ?, "
                                                            + " pdt_category_3 = ?, "
                                                            + " pdt_balance = ?, "
                                                            + " pdt_inventory_tracking = ?, "
                                                            + " pdt_status = ?, "
                                                            + " pdt_sync_batch = ?, "
                                                            + " modified_date = ? "
                                                            + " where "
                                                            + " pdt_code = ? "
                                                            + "  ;"
                                                    , new Object[]{
                                                            getNode( "barcode", eElement),
                                                            getNode( "category_code", eElement),
                                                            getNode( "name", eElement),
                                                            getNode( "uom", eElement),
                                                            getNode( "price", eElement),
                                                            getNode( "price_2", eElement),
                                                            getNode( "price_3", eElement),
                                                            getNode( "price_4", eElement),
                                                            getNode( "price_5", eElement),
                                                            getNode( "cost", eElement),
                                                            getNode( "price_group1", eElement),
                                                            getNode( "price_group2", eElement),
                                                            getNode( "price_group3", eElement),
                                                            getNode( "price_group4", eElement),
                                                            getNode( "price_group5", eElement),
                                                            getNode( "scale_price_1", eElement),
                                                            getNode( "scale_price_2", eElement),
                                                            getNode( "scale_price_3", eElement),
                                                            getNode( "scale_price_4", eElement),
                                                            getNode( "scale_price_5", eElement),
                                                            getNode( "scale_price_1_min_qty", eElement),
                                                            getNode( "scale_price_2_min_qty", eElement),
                                                            getNode( "scale_price_3_min_qty", eElement),
                                                            getNode( "scale_price_4_min_qty", eElement),
                                                            getNode( "scale_price_5_min_qty", eElement),
                                                            getNode( "gst_code", eElement),
                                                            getNode( "gst_mode", eElement),
                                                            getNode( "balance", eElement),
                                                            getNode( "supplier", eElement),
                                                            getNode( "discount_allow", eElement),
                                                            getNode( "select_color", eElement),
                                                            getNode( "select_size", eElement),
                                                            getNode( "select_pattern", eElement),
                                                            getNode( "featured", eElement),
                                                            getNode( "decimal_quantity", eElement),
                                                            getNode( "category_1", eElement),
                                                            getNode( "category_2", eElement),
                                                            getNode( "category_3", eElement),
                                                            getNode( "balance", eElement),
                                                            getNode( "inventory_tracking", eElement),
                                                            getNode( "status", eElement),
                                                            this_time_stamp,
                                                            getNode( "modified_date", eElement),
                                                            getNode( "code", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Update");
                                        } else {
                                            // New product: the same fields as the update plus
                                            // pdt_code and created_date. The batch stamp goes into
                                            // pdt_sync_batch, so the delete after the loop keeps
                                            // the new row.
                                            myDB.execSQL("INSERT INTO t_product ( "
                                                            + " pdt_code, "
                                                            + " pdt_barcode, "
                                                            + " pdt_category_code, "
                                                            + " pdt_name, "
                                                            + " pdt_uom, "
                                                            + " pdt_price, "
                                                            + " pdt_price_2, "
                                                            + " pdt_price_3, "
                                                            + " pdt_price_4, "
                                                            + " pdt_price_5, "
                                                            + " pdt_cost, "
                                                            + " pdt_price_group_1, "
                                                            + " pdt_price_group_2, "
                                                            + " pdt_price_group_3, "
                                                            + " pdt_price_group_4, "
                                                            + " pdt_price_group_5, "
                                                            + " pdt_scale_price_1, "
                                                            + " pdt_scale_price_2, "
                                                            + " pdt_scale_price_3, "
                                                            + " pdt_scale_price_4, "
                                                            + " pdt_scale_price_5, "
                                                            + " pdt_scale_price_1_min_qty, "
                                                            + " pdt_scale_price_2_min_qty, "
                                                            + " pdt_scale_price_3_min_qty, "
                                                            + " pdt_scale_price_4_min_qty, "
                                                            + " pdt_scale_price_5_min_qty, "
                                                            + " pdt_gst_code, "
                                                            + " pdt_gst_mode, "
                                                            + " pdt_balance, "
                                                            + " pdt_supplier, "
                                                            + " pdt_discount_allow, "
                                                            + " pdt_select_color, "
                                                            + " pdt_select_size, "
                                                            + " pdt_select_pattern, "
                                                            + " pdt_featured, "
                                                            + " pdt_decimal_quantity, "
                                                            + " pdt_category_1, "
                                                            + " pdt_category_2, "
                                                            + " pdt_category_3, "
                                                            + " pdt_balance, "
                                                            + " pdt_inventory_tracking, "
                                                            + " pdt_status, "
                                                            + " pdt_sync_batch, "
                                                            + " created_date, "
                                                            + " modified_date "
                                                            + " ) "
                                                            + " VALUES "
                                                            + " (?,?,?,?,?,?,?,?,?,?,"
                                                            + "?,?,?,?,?,?,?,?,?,?,"
                                                            + "?,?,?,?,?,?,?,?,?,?,"
                                                            + "?,?,?,?,?,?,?,?,?,?,"
                                                            + "?,?,?,?,?);"
                                                    , new Object[]{
                                                            getNode("code", eElement),
                                                            getNode("barcode", eElement),
                                                            getNode("category_code", eElement),
                                                            getNode("name", eElement),
                                                            getNode("uom", eElement),
                                                            getNode("price", eElement),
                                                            getNode("price_2", eElement),
                                                            getNode("price_3", eElement),
                                                            getNode("price_4", eElement),
                                                            getNode("price_5", eElement),
                                                            getNode("cost", eElement),
                                                            getNode("price_group1", eElement),
                                                            getNode("price_group2", eElement),
                                                            getNode("price_group3", eElement),
                                                            getNode("price_group4", eElement),
                                                            getNode("price_group5", eElement),
                                                            getNode("scale_price_1", eElement),
                                                            getNode("scale_price_2", eElement),
                                                            getNode("scale_price_3", eElement),
                                                            getNode("scale_price_4", eElement),
                                                            getNode("scale_price_5", eElement),
                                                            getNode("scale_price_1_min_qty", eElement),
                                                            getNode("scale_price_2_min_qty", eElement),
                                                            getNode("scale_price_3_min_qty", eElement),
                                                            getNode("scale_price_4_min_qty", eElement),
                                                            getNode("scale_price_5_min_qty", eElement),
                                                            getNode("gst_code", eElement),
                                                            getNode("gst_mode", eElement),
                                                            getNode("balance", eElement),
                                                            getNode("supplier", eElement),
                                                            getNode("discount_allow", eElement),
                                                            getNode("select_color", eElement),
                                                            getNode("select_size", eElement),
                                                            getNode("select_pattern", eElement),
                                                            getNode("featured", eElement),
                                                            getNode("decimal_quantity", eElement),
                                                            getNode("category_1", eElement),
                                                            getNode("category_2", eElement),
                                                            getNode("category_3", eElement),
                                                            getNode("balance", eElement),
                                                            getNode("inventory_tracking", eElement),
                                                            getNode("status", eElement),
                                                            this_time_stamp,
                                                            getNode("created_date", eElement),
                                                            getNode("modified_date", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Create");

                                        }
                                        cursor_pSync.close();
                                    }

                                } catch (Exception e) {
                                    Log.d("PSync", "Exception Error 1", e);
                                    MypCloudSync.cancel(true);
                                    pDialog.dismiss();
                                    pDialog_spin.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        // A record that failed cancelled the sync, so the rows not yet read are kept.
                        if (!isCancelled()) myDB.execSQL("delete from t_product  " + " where not pdt_sync_batch = '" + this_time_stamp + "' ;");
                    }else {
                        Log.d("PSync", "NodeList Product Null");
                    }

                    // Categories use the same batch stamp and delete as products, keyed by
                    // cat_code.
                    if (nodelist_category != null) {
                        Log.d("PSync", "NodeList Category Obtained");
                            for (int temp = 0; temp < nodelist_category.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                Log.d("PSync", "Category Count: " + String.valueOf(temp));
                                pDialog.setProgress(total_record_processed);
                                try {
                                    nNode = nodelist_category.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        eElement = (Element) nNode;
                                        Log.d("PSync", "Processing XML Node");
                                        Log.d("PSync", "[Category] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement) );

                                        Cursor cursor_pSync = myDB.rawQuery("select * from t_category "
                                                + " where "
                                                + " cat_code = ? "
                                                , new String[]{ getNode("code", eElement) });
                                        // For an existing code, the name, sorting and status are
                                        // refreshed and the row is restamped. The new stamp is
                                        // what keeps it from the delete after the loop.
                                        if (cursor_pSync != null && cursor_pSync.moveToFirst()) {
                                            myDB.execSQL("update   t_category  set "
                                                            + " cat_name = ?, "
                                                            + " cat_sorting = ?, "
                                                            + " cat_status = ?, "
                                                            + " cat_sync_batch = ?, "
                                                            + " modified_date = ? "
                                                            + " where "
                                                            + " cat_code = ? "
                                                            + "  ;"
                                                    , new Object[]{
                                                            getNode( "name", eElement),
                                                            getNode( "sorting", eElement),
                                                            getNode( "status", eElement),
                                                            this_time_stamp,
                                                            getNode( "modified_date", eElement),
                                                            getNode( "code", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Update");
                                        } else {
                                            myDB.execSQL("INSERT INTO t_category ( "
                                                            + " cat_code, "
                                                            + " cat_name, "
                                                            + " cat_sorting, "
                                                            + " cat_status, "
                                                            + " cat_sync_batch, "
                                                            + " created_date, "
                                                            + " modified_date "
                                                            + " ) "
                                                            + " VALUES "
                                                            + " (?,?,?,?,?,?,?);"
                                                    , new Object[]{
                                                            getNode("code", eElement),
                                                            getNode("name", eElement),
                                                            getNode("sorting", eElement),
                                                            getNode("status", eElement),
                                                            this_time_stamp,
                                                            getNode("created_date", eElement),
                                                            getNode("modified_date", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Create");

                                        }
                                        cursor_pSync.close();
                                    }

                                } catch (Exception e) {
                                    Log.d("PSync", "Exception Error 1", e);
                                    MypCloudSync.cancel(true);
                                    pDialog.dismiss();
                                    pDialog_spin.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        // isCancelled reflects the whole task, not this section. A failed product
                        // record therefore also keeps stale categories, customers, vendors,
                        // warehouses and tax codes, because every later delete is skipped too.
                        if (!isCancelled()) myDB.execSQL("delete from t_category  " + " where not cat_sync_batch = '" + this_time_stamp + "' ;");
                    }else {
                        Log.d("PSync", "NodeList Category Null");
                    }

                    // Customers are upserted by cus_code with tax number, status, discount and
                    // both addresses, followed by the batch delete.
                    if (nodelist_customer != null) {
                        Log.d("PSync", "NodeList Customer Obtained");
                            for (int temp = 0; temp < nodelist_customer.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                Log.d("PSync", "Customer Count: " + String.valueOf(temp));
                                pDialog.setProgress(total_record_processed);
                                try {
                                    nNode = nodelist_customer.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        eElement = (Element) nNode;
                                        Log.d("PSync", "Processing XML Node");
                                        Log.d("PSync", "[Customer] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement) );

                                        Cursor cursor_pSync = myDB.rawQuery("select * from t_customer "
                                                + " where "
                                                + " cus_code = ? "
                                                , new String[]{ getNode("code", eElement) });
                                        // The update keeps the customer's existing created_date
                                        // and replaces the other fields. Only the insert branch
                                        // takes created_date from the server.
                                        if (cursor_pSync != null && cursor_pSync.moveToFirst()) {
                                            myDB.execSQL("update   t_customer  set "
                                                            + " cus_name = ?, "
                                                            + " cus_gst_no = ?, "
                                                            + " cus_status = ?, "
                                                            + " cus_discount_percentage = ?, "
                                                            + " cus_address_billing = ?, "
                                                            + " cus_address_delivery = ?, "
                                                            + " cus_sync_batch = ?, "
                                                            + " modified_date = ? "
                                                            + " where "
                                                            + " cus_code = ? "
                                                            + "  ;"
                                                    , new Object[]{
                                                            getNode( "name", eElement),
                                                            getNode( "gst_no", eElement),
                                                            getNode( "status", eElement),
                                                            getNode( "discount_percentage", eElement),
                                                            getNode( "address_billing", eElement),
                                                            getNode( "address_delivery", eElement),
                                                            this_time_stamp,
                                                            getNode( "modified_date", eElement),
                                                            getNode( "code", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Update");
                                        } else {
                                            myDB.execSQL("INSERT INTO t_customer ( "
                                                            + " cus_code, "
                                                            + " cus_name, "
                                                            + " cus_gst_no, "
                                                            + " cus_status, "
                                                            + " cus_discount_percentage, "
                                                            + " cus_address_billing, "
                                                            + " cus_address_delivery, "
                                                            + " cus_sync_batch, "
                                                            + " created_date, "
                                                            + " modified_date "
                                                            + " ) "
                                                            + " VALUES "
                                                            + " (?,?,?,?,?,?,?,?,?,?);"
                                                    , new Object[]{
                                                            getNode("code", eElement),
                                                            getNode("name", eElement),
                                                            getNode("gst_no", eElement),
                                                            getNode("status", eElement),
                                                            getNode("discount_percentage", eElement),
                                                            getNode("address_billing", eElement),
                                                            getNode("address_delivery", eElement),
                                                            this_time_stamp,
                                                            getNode("created_date", eElement),
                                                            getNode("modified_date", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Create");

                                        }
                                        cursor_pSync.close();
                                    }

                                } catch (Exception e) {
                                    Log.d("PSync", "Exception Error 1", e);
                                    MypCloudSync.cancel(true);
                                    pDialog.dismiss();
                                    pDialog_spin.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        // With an empty or absent customer section, every row carrying an older
                        // stamp is removed, since no row received this run's value.
                        if (!isCancelled()) myDB.execSQL("delete from t_customer  " + " where not cus_sync_batch = '" + this_time_stamp + "' ;");
                    }else {
                        Log.d("PSync", "NodeList Customer Null");
                    }

                    // Vendors mirror customers field for field, keyed by vdr_code and stamped in
                    // vdr_sync_batch.
                    if (nodelist_vendor != null) {
                        Log.d("PSync", "NodeList Vendor Obtained");
                            for (int temp = 0; temp < nodelist_vendor.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                Log.d("PSync", "Vendor Count: " + String.valueOf(temp));
                                pDialog.setProgress(total_record_processed);
                                try {
                                    nNode = nodelist_vendor.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        eElement = (Element) nNode;
                                        Log.d("PSync", "Processing XML Node");
                                        Log.d("PSync", "[Vendor] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement) );

                                        Cursor cursor_pSync = myDB.rawQuery("select * from t_vendor "
                                                + " where "
                                                + " vdr_code = ? "
                                                , new String[]{ getNode("code", eElement) });
                                        if (cursor_pSync != null && cursor_pSync.moveToFirst()) {
                                            myDB.execSQL("update   t_vendor  set "
                                                            + " vdr_name = ?, "
                                                            + " vdr_gst_no = ?, "
                                                            + " vdr_status = ?, "
                                                            + " vdr_discount_percentage = ?, "
                                                            + " vdr_address_billing = ?, "
                                                            + " vdr_address_delivery = ?, "
                                                            + " vdr_sync_batch = ?, "
                                                            + " modified_date = ? "
                                                            + " where "
                                                            + " vdr_code = ? "
                                                            + "  ;"
                                                    , new Object[]{
                                                            getNode( "name", eElement),
                                                            getNode( "gst_no", eElement),
                                                            getNode( "status", eElement),
                                                            getNode( "discount_percentage", eElement),
                                                            getNode( "address_billing", eElement),
                                                            getNode( "address_delivery", eElement),
                                                            this_time_stamp,
                                                            getNode( "modified_date", eElement),
                                                            getNode( "code", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Update");
                                        } else {
                                            myDB.execSQL("INSERT INTO t_vendor ( "
                                                            + " vdr_code, "
                                                            + " vdr_name, "
                                                            + " vdr_gst_no, "
                                                            + " vdr_status, "
                                                            + " vdr_discount_percentage, "
                                                            + " vdr_address_billing, "
                                                            + " vdr_address_delivery, "
                                                            + " vdr_sync_batch, "
                                                            + " created_date, "
                                                            + " modified_date "
                                                            + " ) "
                                                            + " VALUES "
                                                            + " (?,?,?,?,?,?,?,?,?,?);"
                                                    , new Object[]{
                                                            getNode("code", eElement),
                                                            getNode("name", eElement),
                                                            getNode("gst_no", eElement),
                                                            getNode("status", eElement),
                                                            getNode("discount_percentage", eElement),
                                                            getNode("address_billing", eElement),
                                                            getNode("address_delivery", eElement),
                                                            this_time_stamp,
                                                            getNode("created_date", eElement),
                                                            getNode("modified_date", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Create");

                                        }
                                        cursor_pSync.close();
                                    }

                                } catch (Exception e) {
                                    Log.d("PSync", "Exception Error 1", e);
                                    MypCloudSync.cancel(true);
                                    pDialog.dismiss();
                                    pDialog_spin.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        // A row whose vdr_sync_batch is NULL survives this delete. In SQL, not
                        // (NULL = value) evaluates to NULL rather than true, so the row does not
                        // match.
                        if (!isCancelled()) myDB.execSQL("delete from t_vendor  " + " where not vdr_sync_batch = '" + this_time_stamp + "' ;");
                    }else {
                        Log.d("PSync", "NodeList Vendor Null");
                    }

                    // Warehouses carry only a code, a name, the stamp and the two dates, and
                    // follow the same upsert and batch delete.
                    if (nodelist_warehouse != null) {
                        Log.d("PSync", "NodeList Warehouse Obtained");
                            for (int temp = 0; temp < nodelist_warehouse.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                Log.d("PSync", "Warehouse Count: " + String.valueOf(temp));
                                pDialog.setProgress(total_record_processed);
                                try {
                                    nNode = nodelist_warehouse.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        eElement = (Element) nNode;
                                        Log.d("PSync", "Processing XML Node");
                                        Log.d("PSync", "[Warehouse] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement) );

                                        Cursor cursor_pSync = myDB.rawQuery("select * from t_warehouse "
                                                + " where "
                                                + " whs_code = ? "
                                                , new String[]{ getNode("code", eElement) });
                                        if (cursor_pSync != null && cursor_pSync.moveToFirst()) {
                                            myDB.execSQL("update   t_warehouse  set "

                                                            + " whs_name = ?, "
                                                            + " whs_sync_batch = ?, "
                                                            + " modified_date = ? "
                                                            + " where "
                                                            + " whs_code = ? "
                                                            + "  ;"
                                                    , new Object[]{
                                                            getNode( "name", eElement),
                                                            this_time_stamp,
                                                            getNode( "modified_date", eElement),
                                                            getNode( "code", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Update");
                                        } else {
                                            myDB.execSQL("INSERT INTO t_warehouse ( "
                                                            + " whs_code, "
                                                            + " whs_name, "
                                                            + " whs_sync_batch, "
                                                            + " created_date, "
                                                            + " modified_date "
                                                            + " ) "
                                                            + " VALUES "
                                                            + " (?,?,?,?,?);"
                                                    , new Object[]{
                                                            getNode("code", eElement),
                                                            getNode("name", eElement),
                                                            this_time_stamp,
                                                            getNode("created_date", eElement),
                                                            getNode("modified_date", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Create");

                                        }
                                        cursor_pSync.close();
                                    }

                                } catch (Exception e) {
                                    Log.d("PSync", "Exception Error 1", e);
                                    MypCloudSync.cancel(true);
                                    pDialog.dismiss();
                                    pDialog_spin.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        if (!isCancelled()) myDB.execSQL("delete from t_warehouse  " + " where not whs_sync_batch = '" + this_time_stamp + "' ;");
                    }else {
                        Log.d("PSync", "NodeList Warehouse Null");
                    }

                    // Tax codes are keyed by gst_code and store a name and a percentage. The
                    // percentage is written as the downloaded text and is not parsed here.
                    if (nodelist_gst != null) {
                        Log.d("PSync", "NodeList GST Obtained");
                            for (int temp = 0; temp < nodelist_gst.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                Log.d("PSync", "GST Count: " + String.valueOf(temp));
                                pDialog.setProgress(total_record_processed);
                                try {
                                    nNode = nodelist_gst.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        eElement = (Element) nNode;
                                        Log.d("PSync", "Processing XML Node");
                                        Log.d("PSync", "[GST] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement) );

                                        Cursor cursor_pSync = myDB.rawQuery("select * from t_gst "
                                                + " where "
                                                + " gst_code = ? "
                                                , new String[]{ getNode("code", eElement) });
                                        // A tax code already on the device keeps its created_date,
                                        // and the new stamp protects it from the delete below.
                                        if (cursor_pSync != null && cursor_pSync.moveToFirst()) {
                                            myDB.execSQL("update   t_gst  set "
                                                            + " gst_name = ?, "
                                                            + " gst_percentage = ?, "
                                                            + " gst_sync_batch = ?, "
                                                            + " modified_date = ? "
                                                            + " where "
                                                            + " gst_code = ? "
                                                            + "  ;"
                                                    , new Object[]{
                                                            getNode( "name", eElement),
                                                            getNode( "percentage", eElement),
                                                            this_time_stamp,
                                                            getNode( "modified_date", eElement),
                                                            getNode( "code", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Update");
                                        } else {
                                            myDB.execSQL("INSERT INTO t_gst ( "
                                                            + " gst_code, "
                                                            + " gst_name, "
                                                            + " gst_percentage, "
                                                            + " gst_sync_batch, "
                                                            + " created_date, "
                                                            + " modified_date "
                                                            + " ) "
                                                            + " VALUES "
                                                            + " (?,?,?,?,?,?);"
                                                    , new Object[]{
                                                            getNode("code", eElement),
                                                            getNode("name", eElement),
                                                            getNode("percentage", eElement),
                                                            this_time_stamp,
                                                            getNode("created_date", eElement),
                                                            getNode("modified_date", eElement)
                                                    }
                                            );
                                            Log.d("PSync", "- Create");
                                        }
                                        cursor_pSync.close();
                                    }

                                } catch (Exception e) {
                                    Log.d("PSync", "Exception Error 1", e);
                                    MypCloudSync.cancel(true);
                                    pDialog.dismiss();
                                    pDialog_spin.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        // Last batch delete of the apply phase. From here on the run works on the
                        // transaction database.
                        if (!isCancelled()) myDB.execSQL("delete from t_gst  " + " where not gst_sync_batch = '" + this_time_stamp + "' ;");
                    } else {
                        Log.d("PSync", "NodeList GST Null");
                    }

                    //-----------UPLOAD HEADER -----------
                    publishProgress(2);
                    // Stage 2. Unsent headers are those whose upload status is NULL, empty or NO.
                    // ifnull maps NULL to NO in the first test and to an empty string in the
                    // second, so either test catches a NULL.
                    Log.d("PSync", "Start Uploading Header...");
                    Cursor c_device_sth = tranDB.rawQuery("SELECT * FROM t_transaction_header "
                            + "   where ifnull(sth_upload_status,'NO') ='NO' "
                            + "   or ifnull(sth_upload_status,'') ='' "
                            + "   ;"
                            , null);
                    // A stage with no unsent rows goes straight to closing its cursor, and the bar
                    // keeps the range and position left by the previous stage.
                    if (c_device_sth != null && c_device_sth.getCount() > 0) {
                        // The bar's range switches to this stage's row count, so progress restarts
                        // from the first header.
                        pDialog.setMax(c_device_sth.getCount());
                        Log.d("PSync", "Total Record: " + String.valueOf(c_device_sth.getCount())  );
                        upload_counter = 0;
                        // The cursor is placed on its first row before the do-while, which handles
                        // that row before testing moveToNext. The count check above ensures the
                        // first row exists.
                        c_device_sth.moveToFirst();
                        if (c_device_sth != null) {
                            do {
                                Log.d("PSync", "Uploading: " + c_device_sth.getString(c_device_sth.getColumnIndex("sth_doc_no")));

                                    Map<String, String> data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("sth_doc_prefix", c_device_sth.getString(c_device_sth.getColumnIndex("sth_doc_prefix")));
                                    data_hashmap.put("sth_date", c_device_sth.getString(c_device_sth.getColumnIndex("sth_date")));
                                    // The server receives the document number with its prefix in
                                    // front, and the prefix is also sent on its own. A prefix SI
                                    // with number 0001 goes up as SI0001.
                                    data_hashmap.put("sth_doc_no", c_device_sth.getString(c_device_sth.getColumnIndex("sth_doc_prefix")) + c_device_sth.getString(c_device_sth.getColumnIndex("sth_doc_no")));
                                    data_hashmap.put("sth_module", c_device_sth.getString(c_device_sth.getColumnIndex("sth_module")));
                                    // The local warehouse1 and warehouse2 columns are sent under
                                    // the names sth_warehouse_code and sth_warehouse_code2.
                                    data_hashmap.put("sth_warehouse_code", c_device_sth.getString(c_device_sth.getColumnIndex("sth_warehouse1_code")));
                                    data_hashmap.put("sth_warehouse_code2", c_device_sth.getString(c_device_sth.getColumnIndex("sth_warehouse2_code")));
                                    data_hashmap.put("sth_customer_code", c_device_sth.getString(c_device_sth.getColumnIndex("sth_customer_code")));
                                    data_hashmap.put("sth_customer_name", c_device_sth.getString(c_device_sth.getColumnIndex("sth_customer_name")));
                                    data_hashmap.put("sth_vendor_code", c_device_sth.getString(c_device_sth.getColumnIndex("sth_vendor_code")));
                                    data_hashmap.put("sth_vendor_name", c_device_sth.getString(c_device_sth.getColumnIndex("sth_vendor_name")));
                                    data_hashmap.put("sth_reference_no", c_device_sth.getString(c_device_sth.getColumnIndex("sth_reference_no")));
                                    data_hashmap.put("sth_remark", c_device_sth.getString(c_device_sth.getColumnIndex("sth_remark")));
                                    data_hashmap.put("sth_status", c_device_sth.getString(c_device_sth.getColumnIndex("sth_status")));
                                    data_hashmap.put("sth_before_gst_amount", c_device_sth.getString(c_device_sth.getColumnIndex("sth_before_gst_amount")));
                                    data_hashmap.put("sth_gst_amount", c_device_sth.getString(c_device_sth.getColumnIndex("sth_gst_amount")));
                                    data_hashmap.put("sth_total_amount", c_device_sth.getString(c_device_sth.getColumnIndex("sth_total_amount")));
                                    // The device id read in onCreateView is added to every header,
                                    // so the server can tell which device sent it.
                                    data_hashmap.put("device_id", android_id);
                                    data_hashmap.put("created_date", c_device_sth.getString(c_device_sth.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_sth.getString(c_device_sth.getColumnIndex("modified_date")));

                                // The counter advances before the request, so the bar shows the
                                // row being sent, not only the finished ones.
                                upload_counter = upload_counter + 1;
                                pDialog.setProgress(upload_counter);
                                boolean upload_status = pSync_upload_data(URL_sync_stock_transaction_header, data_hashmap);
                                // On the first refused header the loop stops and leaves that row
                                // and every later one at NO for the next sync. The item and
                                // internal stages still run afterwards.
                                if (upload_status == false) {
                                    upload_error = true;
                                    break;
                                }

                                // The row is marked YES, keyed by sth_id, only after the server
                                // reported SUCCESS. If the run stops between the reply and this
                                // update, the header is sent again next time.
                                tranDB.execSQL("update t_transaction_header "
                                        + "   set sth_upload_status ='YES' "
                                        + " where "
                                        + " sth_id = '" + c_device_sth.getString(c_device_sth.getColumnIndex("sth_id")) + "' "
                                        + " ; "
                                );
                            } while (c_device_sth.moveToNext());
                        }
                    }
                    // Closed after the loop, whether the loop ended normally or by break.
                    c_device_sth.close();

                    //-----------UPLOAD ITEM -----------
                    publishProgress(3);
                    Log.d("PSync", "Start Uploading Item...");
                    // Stage 3. Items use the same unsent filter and stop-at-first-refusal rule as
                    // headers. They are sent even when a header in this run was refused.
                    Cursor c_device_sti = tranDB.rawQuery("SELECT * FROM t_transaction_item "
                            + "   where ifnull(sti_upload_status,'NO') ='NO' "
                            + "   or ifnull(sti_upload_status,'') ='' "
                            + "   ;"
                            , null);
                    if (c_device_sti != null && c_device_sti.getCount() > 0) {
                        pDialog.setMax(c_device_sti.getCount());
                        Log.d("PSync", "Total Record: " + String.valueOf(c_device_sti.getCount())  );
                        upload_counter = 0;
                        c_device_sti.moveToFirst();
                        if (c_device_sti != null) {
                            do {
                                Log.d("PSync", "Uploading: " + c_device_sti.getString(c_device_sti.getColumnIndex("sti_id")));

                                    Map<String, String> data_hashmap = new HashMap<String, String>();
                                    // sti_id goes up with each item. For headers, by contrast,
                                    // sth_id is used only locally to mark the row.
                                    data_hashmap.put("sti_id", c_device_sti.getString(c_device_sti.getColumnIndex("sti_id")));
                                    data_hashmap.put("sti_doc_prefix", c_device_sti.getString(c_device_sti.getColumnIndex("sti_doc_prefix")));
                                    // As with headers, the document number is sent as the prefix
                                    // followed by the number.
                                    data_hashmap.put("sti_doc_no", c_device_sti.getString(c_device_sti.getColumnIndex("sti_doc_prefix")) + c_device_sti.getString(c_device_sti.getColumnIndex("sti_doc_no")));
                                    data_hashmap.put("sti_module", c_device_sti.getString(c_device_sti.getColumnIndex("sti_module")));
                                    data_hashmap.put("sti_warehouse_code", c_device_sti.getString(c_device_sti.getColumnIndex("sti_warehouse1_code")));
                                    data_hashmap.put("sti_warehouse_code2", c_device_sti.getString(c_device_sti.getColumnIndex("sti_warehouse2_code")));
                                    data_hashmap.put("sti_date", c_device_sti.getString(c_device_sti.getColumnIndex("sti_date")));
                                    data_hashmap.put("sti_stock_code", c_device_sti.getString(c_device_sti.getColumnIndex("sti_stock_code")));
                                    data_hashmap.put("sti_barcode", c_device_sti.getString(c_device_sti.getColumnIndex("sti_barcode")));
                                    data_hashmap.put("sti_factory_code", c_device_sti.getString(c_device_sti.getColumnIndex("sti_factory_code")));
                                    data_hashmap.put("sti_stock_name", c_device_sti.getString(c_device_sti.getColumnIndex("sti_stock_name")));
                                    data_hashmap.put("sti_uom", c_device_sti.getString(c_device_sti.getColumnIndex("sti_uom")));
                                    data_hashmap.put("sti_base_uom", c_device_sti.getString(c_device_sti.getColumnIndex("sti_base_uom")));
                                    data_hashmap.put("sti_quantity", c_device_sti.getString(c_device_sti.getColumnIndex("sti_quantity")));
                                    data_hashmap.put("sti_base_quantity", c_device_sti.getString(c_device_sti.getColumnIndex("sti_base_quantity")));
                                    data_hashmap.put("sti_conversion", c_device_sti.getString(c_device_sti.getColumnIndex("sti_conversion")));
                                    data_hashmap.put("sti_unit_cost", c_device_sti.getString(c_device_sti.getColumnIndex("sti_unit_cost")));
                                    data_hashmap.put("sti_base_unit_cost", c_device_sti.getString(c_device_sti.getColumnIndex("sti_base_unit_cost")));
                                    data_hashmap.put("sti_total_cost", c_device_sti.getString(c_device_sti.getColumnIndex("sti_total_cost")));
                                    data_hashmap.put("sti_gst_mode", c_device_sti.getString(c_device_sti.getColumnIndex("sti_gst_mode")));
                                    data_hashmap.put("sti_gst_code", c_device_sti.getString(c_device_sti.getColumnIndex("sti_gst_code")));
                                    data_hashmap.put("sti_gst_percentage", c_device_sti.getString(c_device_sti.getColumnIndex("sti_gst_percentage")));
                                    data_hashmap.put("sti_remark", c_device_sti.getString(c_device_sti.getColumnIndex("sti_remark")));
                                    data_hashmap.put("sti_status", c_device_sti.getString(c_device_sti.getColumnIndex("sti_status")));
                                    data_hashmap.put("sti_before_gst_amount", c_device_sti.getString(c_device_sti.getColumnIndex("sti_before_gst_amount")));
                                    data_hashmap.put("sti_gst_amount", c_device_sti.getString(c_device_sti.getColumnIndex("sti_gst_amount")));
                                    data_hashmap.put("sti_total_amount", c_device_sti.getString(c_device_sti.getColumnIndex("sti_total_amount")));
                                    data_hashmap.put("sti_storage_location", c_device_sti.getString(c_device_sti.getColumnIndex("sti_storage_location")));
                                    data_hashmap.put("sti_storage_location2", c_device_sti.getString(c_device_sti.getColumnIndex("sti_storage_location2")));
                                    data_hashmap.put("device_id", android_id);
                                    data_hashmap.put("created_date", c_device_sti.getString(c_device_sti.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_sti.getString(c_device_sti.getColumnIndex("modified_date")));

                                upload_counter = upload_counter + 1;
                                pDialog.setProgress(upload_counter);
                                boolean upload_status = pSync_upload_data(URL_sync_stock_transaction_item, data_hashmap);
                                if (upload_status == false) {
                                    upload_error = true;
                                    break;
                                }

                                // The item is flagged by sti_id only after a SUCCESS reply.
                                tranDB.execSQL("update t_transaction_item "
                                        + "   set sti_upload_status ='YES' "
                                        + " where "
                                        + " sti_id = '" + c_device_sti.getString(c_device_sti.getColumnIndex("sti_id")) + "' "
                                        + " ; "
                                );
                            } while (c_device_sti.moveToNext());
                        }
                    }
                    c_device_sti.close();


                    //-----------UPLOAD INTERNAL INVENTORY TRASACTION -----------
                    publishProgress(4);
                    Log.d("PSync", "Start Uploading Internal Inventory Transaction...");
                    // Stage 4. Internal transactions are location, product, type, user and
                    // quantity rows, uploaded and flagged the same way through iit_id.
                    Cursor c_device_internal_transaction = tranDB.rawQuery("SELECT * FROM t_internal_inventory_transaction "
                            + "   where ifnull(iit_upload_status,'NO') ='NO' "
                            + "   or ifnull(iit_upload_status,'') ='' "
                            + "   ;"
                            , null);
                    if (c_device_internal_transaction != null && c_device_internal_transaction.getCount() > 0) {
                        pDialog.setMax(c_device_internal_transaction.getCount());
                        Log.d("PSync", "Total Record: " + String.valueOf(c_device_internal_transaction.getCount())  );
                        upload_counter = 0;
                        c_device_internal_transaction.moveToFirst();
                        if (c_device_internal_transaction != null) {
                            do {
                                Log.d("PSync", "Uploading: " + c_device_internal_transaction.getString(c_device_internal_transaction.getColumnIndex("iit_id")));

                                // A new map per row, so no key from an earlier row carries into
                                // the next request.
                                Map<String, String> data_hashmap_tag = new HashMap<String, String>();
                                data_hashmap_tag.put("iit_id", c_device_internal_transaction.getString(c_device_internal_transaction.getColumnIndex("iit_id")));
                                data_hashmap_tag.put("iit_location_code", c_device_internal_transaction.getString(c_device_internal_transaction.getColumnIndex("iit_location_code")));
                                data_hashmap_tag.put("iit_product_code", c_device_internal_transaction.getString(c_device_internal_transaction.getColumnIndex("iit_product_code")));
                                data_hashmap_tag.put("iit_type", c_device_internal_transaction.getString(c_device_internal_transaction.getColumnIndex("iit_type")));
                                data_hashmap_tag.put("iit_user", c_device_internal_transaction.getString(c_device_internal_transaction.getColumnIndex("iit_user")));
                                data_hashmap_tag.put("iit_quantity", c_device_internal_transaction.getString(c_device_internal_transaction.getColumnIndex("iit_quantity")));
                                data_hashmap_tag.put("device_id", android_id);
                                data_hashmap_tag.put("created_date", c_device_internal_transaction.getString(c_device_internal_transaction.getColumnIndex("created_date")));
                                data_hashmap_tag.put("modified_date", c_device_internal_transaction.getString(c_device_internal_transaction.getColumnIndex("modified_date")));

                                upload_counter = upload_counter + 1;
                                pDialog.setProgress(upload_counter);
                                // Same single-request helper as for headers and items. Its boolean
                                // alone decides whether the loop continues.
                                boolean upload_status = pSync_upload_data(URL_sync_internal_inventory_transaction, data_hashmap_tag);
                                if (upload_status == false) {
                                    upload_error = true;
                                    break;
                                }

                                tranDB.execSQL("update t_internal_inventory_transaction "
                                        + "   set iit_upload_status ='YES' "
                                        + " where "
                                        + " iit_id = '" + c_device_internal_transaction.getString(c_device_internal_transaction.getColumnIndex("iit_id")) + "' "
                                        + " ; "
                                );
                            } while (c_device_internal_transaction.moveToNext());
                        }
                    }
                    c_device_internal_transaction.close();

                    //-----------UPDATE INVENTORY POSTING---------
                    Map<String, String> data_hashmap = new HashMap<String, String>();
                    // After the uploads, the two posting endpoints are called with only the device
                    // id. Their results are not read, and they run even when an upload stage
                    // stopped, so they do not affect sync_complete.
                    data_hashmap.put("device_id", android_id);
                    pSync_upload_data(URL_sync_inventory_posting, data_hashmap);

                    // A new map for the second posting call, again holding only the device id.
                    Map<String, String> data_hashmap2 = new HashMap<String, String>();
                    data_hashmap2.put("device_id", android_id);
                    pSync_upload_data(URL_sync_inventory_posting_internal, data_hashmap2);


                    pDialog.setProgress(8);
                    Log.d("PSync", "Start Uploading Compound Payment...");

                    // The sync counts as complete when no upload stage stopped on a refusal. A
                    // record error in the apply phase cancels the task instead, so onPostExecute
                    // does not run in that case.
                    if (upload_error == false) {
                        sync_complete = true;
                    }


                } else {
                    // The login was refused or failed. The task cancels itself and neither
                    // database is touched.
                    Log.d("PSync", "Login Fail: Kick Out");
                    MypCloudSync.cancel(true);
                    pDialog.dismiss();
                    pDialog_spin.dismiss();
                }

            } catch (Exception e) {
                // Catches anything thrown outside the per-record handlers: a bad URL, a network or
                // parse error on the download, a database error during the uploads, or a null
                // password reaching md5. It cancels the task so that onCancelled runs.
                Log.d("PSync", "Exception Error 2" , e);
                MypCloudSync.cancel(true);
                pDialog.dismiss();
                pDialog_spin.dismiss();
            }

            return null;
        }

        /**
         * Runs on the UI thread instead of onPostExecute whenever the task cancelled itself. It
         * dismisses both dialogs and shows the same Login Fail toast whichever step called cancel.
         */
        @Override
        protected void onCancelled() {
            pDialog.dismiss();
            pDialog_spin.dismiss();

            Toast toast = Toast.makeText(getActivity() , "Login Fail" , Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0 , 10);
            toast.show();
        }


        /**
         * Runs only when the task was not cancelled. A complete sync shows a completion toast, and
         * otherwise the toast carries cloud_msg, the message from the last upload response parsed.
         */
        @Override
        protected void onPostExecute(Void args) {
            Log.d("PSync", "PostExecute");
            pDialog.dismiss();
            pDialog_spin.dismiss();

            if (sync_complete){
                Toast toast = Toast.makeText(getActivity() , "Cloud Sync Completed" , Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0 , 10);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getActivity() , "Sync Error:\n" + cloud_msg , Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0 , 10);
                toast.show();
            }
        }


    }

    /**
     * Sends one record to a script as GET query parameters. It returns true when any upload
     * element in the XML reply has status SUCCESS. Every failure, from a bad URL to unparsable
     * XML, is logged and yields false. cloud_msg is left holding the message of the last upload
     * element read.
     */
    public boolean pSync_upload_data(String data_url, Map<String, String> data_hashmap) {

        // Starts false, and only a SUCCESS element can set it, so every exception path returns
        // false.
        boolean upload_status = false;
        // The script path is followed by the fixed u and p parameters, then by one pair per map
        // entry.
        String upload_link = data_url + "?u=" + Uri.encode("") + "&p=" + Uri.encode("");

        // Each entry is appended as an encoded pair in HashMap iteration order, which is
        // unspecified. String.valueOf turns a null column value into the text null. Uri.encode
        // turns a value such as A B into A%20B.
        for (Map.Entry<String, String> entry : data_hashmap.entrySet()) {
            upload_link = upload_link + "&" + Uri.encode(String.valueOf(entry.getKey())) + "=" + Uri.encode(String.valueOf(entry.getValue()));
        }

        try {
            URL url = new URL(upload_link);
            Log.d("PSync", "Connect: " + upload_link);

            // The request uses GET, so all of the record's data travels in the URL and a long
            // record makes a long URL.
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            Log.d("PSync", "Connected");
            // getInputStream throws an IOException for an HTTP error status. The IOException
            // handler catches it and the method returns false.
            InputStream inputStream = urlConnection.getInputStream();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // A reply that is not well-formed XML fails to parse and goes to the SAXException
            // handler, and the method returns false.
            Document doc = db.parse(new InputSource(inputStream));
            doc.getDocumentElement().normalize();

            // Only elements tagged upload are read. A reply without one leaves upload_status false
            // and cloud_msg unchanged.
            nodelist_upload = doc.getElementsByTagName("upload");
            Node nNode;
            Element eElement;

            Log.d("PSync", "Getting Upload Result");
            // Every upload element is visited and none ends the loop early, so cloud_msg ends up
            // holding the last element's message.
            for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {

                try {
                    nNode = nodelist_upload.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        eElement = (Element) nNode;

                        // A status other than SUCCESS does not reset the flag, so among several
                        // upload elements a single SUCCESS makes the call succeed. getNode throws
                        // if status is missing, and the inner catch logs that element and moves
                        // on.
                        if (getNode("status", eElement).equals("SUCCESS")) {
                            upload_status = true;
                            cloud_msg = getNode("message", eElement);
                        } else {
                            cloud_msg = getNode("message", eElement);
                        }
                        Log.d("PSync", "Success Upload: " + cloud_msg);
                    }
                } catch (Exception e) {
                    Log.e("PSync", "XML Parsing Exception ", e);
                    e.printStackTrace();
                }
            }
        } catch (MalformedURLException e) {
            Log.d("PSync", "URL Malformed ", e);
            e.printStackTrace();
        } catch (ProtocolException e) {
            Log.d("PSync", "Protocal Exception ", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("PSync", "IO Exception ", e);
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            Log.d("PSync", "Configuration Exception ", e);
            e.printStackTrace();
        } catch (SAXException e) {
            Log.d("PSync", "SAX Exception ", e);
            e.printStackTrace();
        }
        return upload_status;
    }


    /**
     * Asks the login script whether the stored credentials are valid for this device. It returns
     * true when any login element has status SUCCESS, and any network or XML failure is logged and
     * treated as a refusal.
     */
    public boolean pSync_Login() {

        boolean login_check = false;
        // The query carries the username as u, the MD5 hex of the password as p, the device id as
        // d and the fixed app name INVENTORY as a. A null stored password makes md5 throw here,
        // before the try, and the exception surfaces in doInBackground's outer catch.
        String login_link = URL_login_check + "?u=" + Uri.encode(String.valueOf(server_username)) + "&p=" + Uri.encode(md5(server_password))
                 + "&d=" + Uri.encode(String.valueOf(android_id)) + "&a=INVENTORY"
                 + "&t=" + Uri.encode("");
        try {
            URL url = new URL(login_link);
            // The full link carries the credentials, so only the endpoint is logged
            Log.d("PSync", "Connect: " + URL_login_check);

            // Same GET-and-parse sequence as pSync_upload_data. An error status or an unreachable
            // host ends in the IOException handler with a false result.
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            Log.d("PSync", "Connected");
            InputStream inputStream = urlConnection.getInputStream();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(inputStream));
            doc.getDocumentElement().normalize();

            // Reuses nodelist_upload for the login elements, so after this call the field no
            // longer holds upload results.
            nodelist_upload = doc.getElementsByTagName("login");
            Node nNode;
            Element eElement;

            Log.d("PSync", "Getting Login Result");
            // A reply with no login element leaves login_check false, which doInBackground treats
            // as a refused login.
            for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {


                try {
                    nNode = nodelist_upload.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        eElement = (Element) nNode;
                        String login_msg;

                        // login_msg is only written to the log. Unlike the upload message, it is
                        // not kept for the user.
                        if (getNode("status", eElement).equals("SUCCESS")) {
                            login_check = true;
                            login_msg = getNode("message", eElement);
                        } else {
                            login_msg = getNode("message", eElement);
                        }

                        Log.d("PSync", "Login Message: " + login_msg);

                    }
                } catch (Exception e) {
                    Log.e("PSync", "XML Parsing Exception ", e);
                    e.printStackTrace();
                }
            }
        } catch (MalformedURLException e) {
            Log.d("PSync", "URL Malformed ", e);
            e.printStackTrace();
        } catch (ProtocolException e) {
            Log.d("PSync", "Protocal Exception ", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("PSync", "IO Exception ", e);
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            Log.d("PSync", "Configuration Exception ", e);
            e.printStackTrace();
        } catch (SAXException e) {
            Log.d("PSync", "SAX Exception ", e);
            e.printStackTrace();
        }
        return login_check;

    }

    /**
     * Rounds to at most two decimals by formatting and parsing back. 3.14159 becomes the text 3.14
     * and then the double 3.14, and 7.0 becomes the text 7 and then 7.0. DecimalFormat rounds
     * half-even by default, and the result is the nearest double to that text.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));

    }

    /**
     * Returns the text of the first child of the first descendant named sTag: Box for
     * <name>Box</name>, and an empty string for <name/>. If no such descendant exists, item(0) is
     * null and the call throws NullPointerException, which the callers' catch blocks handle. If
     * that first child is an element rather than text, getNodeValue returns null.
     */
    private static String getNode(String sTag, Element eElement) {

        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        // An element with no children, such as an empty tag, has no first child. The empty string
        // is returned instead of calling getNodeValue on null.
        if (nlList.item(0) == null){
            return "";
        }else {
            Node nValue = nlList.item(0);
            // Only the first child is read, so text broken by a comment or a nested element is cut
            // off at its first piece.
            return nValue.getNodeValue();
        }
    }

    /**
     * True when the system reports any active network, whether or not the server can be reached
     * through it.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Returns the MD5 digest of the string as lowercase hex, 32 characters long. It returns an
     * empty string only if the MD5 algorithm is unavailable.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes without an argument uses the platform default charset, which determines the
            // bytes hashed for any non-ASCII character.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a negative byte into 0 to 255 before conversion. Byte -1
                // gives ff, and byte 10 gives a, which the loop below pads to 0a.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single hex digits to two places, so each of the 16 digest bytes contributes
                // exactly two characters, 32 in all.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only after NoSuchAlgorithmException, in which case pSync_Login sends an empty
        // hash as p.
        return "";
    }
}
