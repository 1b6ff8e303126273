/*
 * Android fragment that lists the delivery confirmation documents still waiting for confirmation,
 * lets the user search and open them, and pulls fresh documents from a server. onCreateView opens
 * the settings and transaction databases and reads the server settings from t_setting. It then
 * fills the list through display_transaction; tapping a row starts delivery_confirmation_document
 * with that row's document id. The sync button and the swipe gesture both run
 * download_transaction_async, which fetches JSON over HTTP and upserts headers and items into
 * tranDB. When the task finishes, it redraws the list using the stored search word.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class f_delivery_confirmation extends Fragment {
    /**
     * The field shares its class's name: in expressions such as SwipeRefreshLayout.isRefreshing()
     * it means this field, while in type positions such as SwipeRefreshLayout.OnRefreshListener it
     * still means the class.
     */
    SwipeRefreshLayout SwipeRefreshLayout;
    ListView documentList;
    /**
     * myDB is read here only for t_setting; tranDB holds the delivery headers and items that are
     * listed and synced.
     */
    SQLiteDatabase myDB;
    SQLiteDatabase tranDB;
    String device_type = "";
    /**
     * Holds the last submitted search so that display after a sync keeps the same filter; onResume
     * shows all documents but does not reset this value.
     */
    String user_search_word = "";

    /**
     * Sent to the server as the d parameter of the download request.
     */
    String android_id = "";

    /**
     * The three server settings are filled once in onCreateView from the first t_setting row and
     * stay null if that table has no rows.
     */
    String server_address;
    String server_username;
    String server_password;

    /**
     * The context argument is not used; the fragment is created without arguments.
     */
    public static Fragment newInstance (Context context){
        f_delivery_confirmation f = new f_delivery_confirmation();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.f_delivery_confirmation,null);

        // Both databases are private to the app and are created empty if they do not exist yet.
        myDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);

        documentList = (ListView) view.findViewById(R.id.documentList);
        android_id = Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID);

        //PSync
        Cursor settingCursor = myDB.rawQuery("select * from t_setting ",null);
        // Only the first row of t_setting is read; any further rows are ignored.
        if (settingCursor != null && settingCursor.moveToFirst()) {
            //Read the server connection settings
            server_address = settingCursor.getString(settingCursor.getColumnIndex("set_server_address"));
            server_username = settingCursor.getString(settingCursor.getColumnIndex("set_server_username"));
            server_password = settingCursor.getString(settingCursor.getColumnIndex("set_server_password"));
        }
        settingCursor.close();

        user_search_word = "";
        // The first display uses an empty search word, so every pending document is shown.
        display_transaction(user_search_word);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's list_id view holds dch_doc_id, because display_transaction maps the
                // "id" key to R.id.list_id; the id is therefore read from the view, not from the
                // data list.
                TextView txt =(TextView) view.findViewById(R.id.list_id);
                String doc_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(),delivery_confirmation_document.class);
                act_open_entry.putExtra("DocID",doc_id_selected.toString());
                startActivity(act_open_entry);
            }
        };

        documentList.setOnItemClickListener(itemClickListener);

        // Set OnRefreshListener on SwipeRefreshLayout
        SwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // A swipe calls refresh_product, which starts the same download as the sync button.
        SwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        refresh_product();
                    }
                }
        );

        SearchView searchView = (SearchView) view.findViewById(R.id.documentSearch);

        // Closing the search box clears the stored word and lists every pending document again.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // clear the search and show all documents
                user_search_word = "";
                display_transaction(user_search_word);
                // Returning false keeps the SearchView's default close handling, which clears the
                // text and dismisses the box.
                return false;
            }
        });

        // Filtering happens only on submit; onQueryTextChange does nothing, so typing alone leaves
        // the list unchanged.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                user_search_word = search_word;
                display_transaction(user_search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        //For PSync
        ImageButton button_sync = (ImageButton) view.findViewById(R.id.btn_sync);
        button_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created for each click because an AsyncTask instance can be
                // executed only once.
                download_transaction_async dta = new download_transaction_async();
                dta.execute();
            }
        });

        return view;

    }

    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing on return from the document screen drops any header whose
        // dch_confirmation_status has meanwhile become non-empty.
        display_transaction("");
    }

    /**
     * Rebuilds the whole list from tranDB each time and replaces the adapter. Only headers whose
     * dch_confirmation_status is null or empty are shown; ifnull turns null into '' so that both
     * cases pass the filter.
     */
    public void display_transaction(String search_word){
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor cursor;

        if(search_word.equals("")){
            cursor = tranDB.rawQuery("SELECT  *  " +
                    "FROM t_delivery_confirmation_header " +
                    "where ifnull(dch_confirmation_status,'')  ='' ",null);
        }else{
            // The same word is bound three times, wrapped in %, so it matches anywhere in the
            // customer code, customer name or document number; "ABC" becomes "%ABC%" and matches
            // "XABCY". A % or _ typed by the user also acts as a LIKE wildcard.
            cursor = tranDB.rawQuery("SELECT *  " +
                    "FROM t_delivery_confirmation_header " +
                    "where ifnull(dch_confirmation_status,'')  = ''  " +
                    "and (  dch_customer_code like ? " +
                    "or dch_customer_name like ?  " +
                    " or dch_doc_no like ?  " +
                    " )  " +
                    " ",new String[]{"%"+search_word+"%", "%"+search_word+"%", "%"+search_word+"%"});

        }


        // With no matching rows the loop is skipped and an empty adapter is still set, which
        // clears rows left from a previous search.
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            if (cursor != null) {
                do {
                    //Select the document header content
                    map = new HashMap<String, String>();
                    map.put("id", cursor.getString(cursor.getColumnIndex("dch_doc_id")));
                    map.put("doc_no", cursor.getString(cursor.getColumnIndex("dch_doc_no")));
                    map.put("customer", cursor.getString(cursor.getColumnIndex("dch_customer_name")));
                    map.put("date", cursor.getString(cursor.getColumnIndex("dch_date")));
                    //Add all the information into mylist
                    mylist.add(map);

                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        // The from keys and the to view ids are matched by position, so "id" fills list_id,
        // "doc_no" fills list_doc_no, and so on in row_delivery.
        MySimpleCursorAdapter productListAdapter = new MySimpleCursorAdapter(getActivity(), mylist,
                R.layout.row_delivery, new String[]{"id", "doc_no", "customer", "date"},
                new int[]{R.id.list_id, R.id.list_doc_no, R.id.list_customer, R.id.list_date});
        //Display into the screen
        documentList.setAdapter(productListAdapter);

    }

    /**
     * Despite its name, this is a SimpleAdapter over a list of maps, and getView only delegates to
     * the parent class.
     */
    public class MySimpleCursorAdapter extends SimpleAdapter {
        public MySimpleCursorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int pos, View inView, ViewGroup parent){
            View v = super.getView(pos, inView, parent);

            return v;
        }

    }

    /**
     * The download starts only while a swipe is refreshing. The spinner is stopped at once, and
     * the task's progress dialog shows the wait instead.
     */
    private void refresh_product() {
        //Turn off swipe control
        if (SwipeRefreshLayout.isRefreshing()) {
            SwipeRefreshLayout.setRefreshing(false);
            download_transaction_async dta = new download_transaction_async();
            dta.execute();
        }
    }

    //PSync DOC Section
    public class download_transaction_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        boolean download_status = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it blocks the screen until onPostExecute
            // dismisses it.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Getting Documents");
            pDialog.setMessage("Please wait");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(pDialog.STYLE_SPINNER);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(String... strings) {
            // The device id, username and password go as GET parameters, each escaped with
            // Uri.encode; server_address is inserted as stored, without escaping.
            String login_link = "http://"+server_address+"/sync/get_delivery_json.php?d="+Uri.encode(android_id)+"&u="+Uri.encode(server_username)+"&p="+Uri.encode(server_password);

            InputStream is;
            String json_string;

            try {
                Log.d("GetDocument","Start");
                //Make connection

                Log.d("GetDocument","Connect: "+"http://"+server_address+"/sync/get_delivery_json.php");
                URL url = new URL(login_link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Convert byte data received to string
                is = connection.getInputStream();
                // readLine drops the line breaks, so the JSON text is joined into one line; this
                // does not change the parsed result, because JSON needs no newlines between its
                // tokens.
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                Log.d("GetDocument","Connected");
                StringBuilder sb = new StringBuilder();


                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                json_string = sb.toString();
                connection.disconnect();
                is.close();

                sb.delete(0, sb.length());

                //Log
                Log.d("GetDocument","Content Return: "+ json_string);

                //Using JSONObject
                JSONObject jObject = new JSONObject(json_string);
                // The reply must be an object with a "document" array; if the key is missing, a
                // JSONException reaches the outer catch, so nothing is written and download_status
                // stays false.
                JSONArray jArray_content_order = jObject.getJSONArray("document");

                for(int i=0; i < jArray_content_order.length(); i++)
                {
                    // The inner try skips only the faulty element. Every getString in the argument
                    // array runs before execSQL, so an element missing any key writes nothing, and
                    // the loop continues with the next one.
                    try {
                        Log.d("GetDocument","Processing Object: "+String.valueOf(i));

                        // Pulling items from the array
                        JSONObject oneObject = jArray_content_order.getJSONObject(i);

                        Log.d("GetDocument","ID: "+oneObject.getString("id"));
                        Log.d("GetDocument","Status: "+oneObject.getString("doc_no"));

                        //Check data exist or not
                        Cursor cursor = tranDB.rawQuery("" +
                                "select * from t_delivery_confirmation_header  where  dch_doc_id = ? ",new String[]{oneObject.getString("id")});

                        // The header is keyed by dch_doc_id. The update rewrites every column
                        // except dch_confirmation_status, so a local confirmation status is kept,
                        // and a newly inserted header has no status, so it appears as pending.
                        if (cursor != null && cursor.moveToFirst()) {
                            //Data EXIST
                            //Update
                            tranDB.execSQL("update   t_delivery_confirmation_header  " +
                                    "set  dch_doc_no = ?, " +
                                    " dch_customer_code= ?, " +
                                    " dch_customer_name = ?, " +
                                    " dch_date = ?, " +
                                    " created_date = ? , " +
                                    " modified_date = ?  " +
                                    " where dch_doc_id = ? " +
                                    ";", new Object[]{oneObject.getString("doc_no"), oneObject.getString("customer_code"), oneObject.getString("customer_name"), oneObject.getString("date"), oneObject.getString("created_date"), oneObject.getString("modified_date"), oneObject.getString("id")});
                            Log.d("PSync", "- Update");


                        }else{
                            //Data NOT EXIST
                            //CREATE
                            tranDB.execSQL("INSERT INTO t_delivery_confirmation_header " +
                                    " (  " +
                                    " dch_doc_id, " +
                                    " dch_doc_no, " +
                                    " dch_customer_code, " +
                                    " dch_customer_name, " +
                                    " dch_date, " +
                                    " created_date, " +
                                    " modified_date " +
                                    " )  " +
                                    "VALUES  " +
                                    "(?,?,?,?,?,?,?);", new Object[]{oneObject.getString("id"), oneObject.getString("doc_no"), oneObject.getString("customer_code"), oneObject.getString("customer_name"), oneObject.getString("date"), oneObject.getString("created_date"), oneObject.getString("modified_date")});
                            Log.d("PSync", "- Create");

                        }
                        cursor.close();



                    } catch (JSONException e) {
                        Log.d("GetDocument","JSON Error"+e);
                    }
                }

                //Transaction ITEM
                JSONArray jArray_content_item = jObject.getJSONArray("document_item");

                // As with headers, a faulty item is logged and skipped, and the remaining items
                // are still processed.
                for(int i=0; i < jArray_content_item.length(); i++)
                {
                    try {
                        //get item information
                        Log.d("GetDocument","Processing Object: "+String.valueOf(i));

                        // Pulling items from the array
                        JSONObject oneObject = jArray_content_item.getJSONObject(i);

                        Log.d("GetDocument","ID: "+oneObject.getString("id"));
                        Log.d("GetDocument","DOC ID: "+oneObject.getString("doc_id"));

                        //Check data exist or not
                        Cursor cursor = tranDB.rawQuery("" +
                                "select * from t_delivery_confirmation_item  where  dci_doc_id = ? and   dci_doc_item_id = ? ",new String[]{oneObject.getString("doc_id"), oneObject.getString("id")});

                        if (cursor != null && cursor.moveToFirst()) {
                            //Data EXIST
                            //Update
                            tranDB.execSQL(" " +
                                    "update   t_delivery_confirmation_item  " +
                                    "set  dci_product_code = ?," +
                                    " dci_product_barcode= ?, " +
                                    " dci_product_name = ?, " +
                                    " dci_uom = ?, " +
                                    " dci_quantity = ?, " +
                                    " dci_storage_location = ?   " +
                                    " where  dci_doc_id = ? and   dci_doc_item_id = ?  " +
                                    ";", new Object[]{oneObject.getString("code"), oneObject.getString("barcode"), oneObject.getString("name"), oneObject.getString("uom"), oneObject.getString("quantity"), oneObject.getString("location"), oneObject.getString("doc_id"), oneObject.getString("id")});
                            Log.d("PSync", "- Update");
                        }else{
                            //Data NOT EXIST
                            //CREATE
                            tranDB.execSQL("INSERT INTO t_delivery_confirmation_item " +
                                    "" +
                                    " (  " +
                                    " dci_doc_id, " +
                                    " dci_doc_item_id, " +
                                    " dci_product_code, " +
                                    " dci_product_barcode, " +
                                    " dci_product_name, " +
                                    " dci_uom, " +
                                    " dci_quantity, " +
                                    " dci_storage_location " +
                                    " )  " +
                                    "VALUES  " +
                                    "(?,?,?,?,?,?,?,?);", new Object[]{oneObject.getString("doc_id"), oneObject.getString("id"), oneObject.getString("code"), oneObject.getString("barcode"), oneObject.getString("name"), oneObject.getString("uom"), oneObject.getString("quantity"), oneObject.getString("location")});
                            Log.d("PSync", "- Create");
                        }
                        cursor.close();

                    } catch (JSONException e) {
                        Log.d("GetDocument","JSON Error"+e);
                    }
                }

                //Set download status to true
                download_status = true;
            } catch (MalformedURLException e) {
                Log.e("GetDocument", "URL Malformed ", e);
                e.printStackTrace();
            } catch (ProtocolException e) {
                Log.e("GetDocument", "Protocal Exception ", e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("GetDocument", "IO Exception ", e);
                e.printStackTrace();
            }catch (Exception e){
                Log.e("GetDocument", "Exception ", e);
                e.printStackTrace();
            }

            try{
                Log.d("GetDocument","Done");
            }
            catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
            }


            return null;
        }
        @Override
        protected void onPostExecute(Void args) {
            // A screen left while syncing (e.g. rotated) has no context; its views and dialog went with it.
            if (getContext() == null) return;
            pDialog.dismiss();

            // On success the list is redrawn with the stored search word. Any failure, including a
            // malformed reply, shows the same connection message.
            if(download_status == true){
                display_transaction(user_search_word);
            }else{
                Toast toast = Toast.makeText(getContext(),"Please check your internet connection.",Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,10);
                toast.show();
            }

            //Stop the swipe refresh
            SwipeRefreshLayout.setRefreshing(false);
        }
    }
    //PSync Section Ends

}
