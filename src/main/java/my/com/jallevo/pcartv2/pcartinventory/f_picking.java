/*
 * Lists open picking documents from a local transaction database and pulls fresh ones from a sync
 * server. onCreateView opens the settings and transaction databases and reads the server address
 * and credentials from the settings table. It then fills the list and wires up row taps,
 * pull-to-refresh, search and a sync button. Syncing downloads one JSON payload, inserts or
 * updates document headers and items in the transaction database on a background thread, then
 * redraws the list on the UI thread with the current search word. Every redraw goes through
 * display_transaction, and the server fields must be loaded by onCreateView before any sync
 * starts.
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

public class f_picking extends Fragment {

    ListView documentList;
    /**
     * Holds only the t_setting table read at view creation; picking data lives in tranDB.
     */
    SQLiteDatabase myDB;
    /**
     * Read by the list queries on the UI thread and written by the sync task's background thread.
     */
    SQLiteDatabase tranDB;
    SwipeRefreshLayout SwipeRefreshLayout;

    /**
     * Filled from the first t_setting row; they stay null if that table has no rows.
     */
    String server_address;
    String server_username;
    String server_password;
    String device_type = "";
    /**
     * Remembered so that a finished sync redraws with the same filter. onResume shows the
     * unfiltered list without clearing this field, so a later sync reapplies the old word.
     */
    String user_search_word = "";
    String android_id = "";

    /**
     * The context argument is ignored; a fresh fragment with no arguments is returned.
     */
    public static Fragment newInstance(Context context) {
        f_picking f = new f_picking();

        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_picking, null);
        myDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);
        documentList = (ListView) view.findViewById(R.id.documentList);
        // Sent to the server as the d parameter of the sync URL.
        android_id = Settings.Secure.getString( getActivity().getContentResolver(), Settings.Secure.ANDROID_ID );

        // Only the first row of t_setting is used; any further rows are ignored.
        Cursor c_setting = myDB.rawQuery("select * from t_setting ", null);
        if (c_setting != null) {
            if  (c_setting.moveToFirst()) {
                this.server_address     = c_setting.getString(c_setting.getColumnIndex("set_server_address"));
                this.server_username    = c_setting.getString(c_setting.getColumnIndex("set_server_username"));
                this.server_password    = c_setting.getString(c_setting.getColumnIndex("set_server_password"));
            }
        }
        c_setting.close();
        user_search_word = "";
        display_transaction(user_search_word);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's list_id view holds pkh_doc_id, because display_transaction maps the
                // "id" key onto it; picking_document receives it as the DocID extra.
                TextView txt = (TextView)view.findViewById(R.id.list_id);
                String doc_id_selected = txt.getText().toString();
                Intent act_open_entry = new Intent(view.getContext(), picking_document.class);
                act_open_entry.putExtra("DocID", doc_id_selected.toString() );
                startActivity(act_open_entry);
            }
        };

        documentList.setOnItemClickListener(itemClickListener);

        this.SwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // A pull gesture starts the same download as the sync button, through refresh_product.
        this.SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh_product();
            }
        });

        SearchView searchView = (SearchView) view.findViewById(R.id.documentSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search box clears the filter in both the field and the list.
                user_search_word = "";
                display_transaction(user_search_word);
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                // The list is filtered only when a query is submitted; onQueryTextChange does
                // nothing, so typing alone leaves the list unchanged.
                user_search_word = search_word;
                display_transaction(user_search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        ImageButton button_sync = (ImageButton) view.findViewById(R.id.btn_sync);
        button_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new task; on the default serial AsyncTask executor, repeated
                // taps queue downloads one after another.
                new download_transaction_async().execute();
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
        // Redrawing on every resume drops rows whose pkh_picking_status became non-empty while
        // this fragment was hidden.
        display_transaction("");
    }

    public void display_transaction(String search_word) {
        // Parallel arrays: the value under the i-th key is shown in the i-th view of row_picking.
        final String[] from = new String[] {"id", "doc_no", "customer", "date"};
        final int[] to = new int[] {R.id.list_id, R.id.list_doc_no, R.id.list_customer, R.id.list_date};

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c;
        // Only documents with a NULL or empty status are listed; ifnull turns NULL into '' so both
        // cases match.
        if ( search_word.equals("") ) {
            c = this.tranDB.rawQuery("SELECT  *  FROM t_picking_header where ifnull(pkh_picking_status,'')  ='' ", null);
        } else {
            // The word "AB" becomes "%AB%", matching any customer code, customer name or document
            // number containing AB. It is passed as a bound parameter, so quotes do no harm, but a
            // typed % or _ still acts as a wildcard.
            String like_word = "%" + search_word + "%";
            c = this.tranDB.rawQuery("SELECT *  FROM t_picking_header where ifnull(pkh_picking_status,'')  = ''  and " +
                    "(  pkh_customer_code like ? or pkh_customer_name like ?  " +
                    " or pkh_doc_no like ?   )  ", new String[] {like_word, like_word, like_word});
        }

        if (c != null) {
            if  (c.getCount()>0) {
                c.moveToFirst();
                if (c != null) {
                    do {
                        // A new map per row is needed; reusing one map would make every list entry
                        // show the last row's values.
                        map = new HashMap<String, String>();
                        map.put("id", c.getString(c.getColumnIndex("pkh_doc_id")));
                        map.put("doc_no", c.getString(c.getColumnIndex("pkh_doc_no")));
                        map.put("customer", c.getString(c.getColumnIndex("pkh_customer_name")));
                        map.put("date", c.getString(c.getColumnIndex("pkh_date")));
                        mylist.add(map);
                    } while (c.moveToNext());
                }
            }
            c.close();
        }

        // A new adapter is built on every call from the freshly queried list.
        MySimpleCursorAdapter productListAdapter = new MySimpleCursorAdapter(getActivity(), mylist,
                R.layout.row_picking, from, to);
        documentList.setAdapter(productListAdapter);
    }

    private void refresh_product() {
        // Acts only while the swipe spinner shows. The spinner is hidden at once because the
        // task's progress dialog takes over.
        if (SwipeRefreshLayout.isRefreshing()) {
            SwipeRefreshLayout.setRefreshing(false);
            new download_transaction_async().execute();
        }
    }

    /**
     * Takes no parameters and returns nothing; success is reported through download_status for
     * onPostExecute.
     */
    public class download_transaction_async extends AsyncTask<String, Integer, Void> {

        ProgressDialog pDialog;
        boolean download_status = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
            pDialog = new ProgressDialog( getActivity() );
            pDialog.setTitle("Getting Picking Documents");
            pDialog.setMessage("Please wait");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            String line = null;
            String login_link = "http://" + server_address + "/sync/get_picking_json.php?d=" + Uri.encode(android_id)  +
                    "&u=" + Uri.encode(server_username) + "&p=" + Uri.encode(server_password);

            try {
                String json_string = "";

                Log.d("GetDocument", "Start");
                // Credentials are left out of the log
                Log.d("GetDocument", "Connect: http://" + server_address + "/sync/get_picking_json.php");
                URL url = new URL(login_link);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                Log.d("GetDocument", "Connected");
                StringBuilder sb = new StringBuilder();

                // readLine drops line breaks, which does not affect parsing because JSON treats
                // newlines between tokens as whitespace.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                json_string = sb.toString();
                urlConnection.disconnect();
                in.close();

                sb.delete(0, sb.length());

                Log.d("GetDocument", "Content Return: " + json_string);

                // The reply must be an object holding "document" and "document_item" arrays. If
                // either is missing, the resulting JSONException reaches the final catch and
                // leaves download_status false, yet headers already written by the first loop stay
                // in tranDB.
                JSONObject allObject = new JSONObject(json_string);// Convert String to JSON Object
                JSONArray document  = allObject.getJSONArray("document");       // get JsonArray from JsonObject

                JSONObject oneObject;

                // Each record has its own try, so a record with a missing or wrong field is logged
                // and skipped while the rest still sync.
                for ( int getcount = 0; getcount < document.length(); getcount++) {
                    try {
                        Log.d("GetDocument", "Processing Object: " + String.valueOf(getcount) );
                        oneObject = document.getJSONObject(getcount);
                        Log.d("GetDocument", "ID: " + oneObject.getString("id"));
                        Log.d("GetDocument", "Status: " + oneObject.getString("doc_no"));

                        // Upsert keyed by pkh_doc_id. An existing row has only its descriptive
                        // columns rewritten, so its pkh_picking_status is kept. A new row is
                        // inserted without pkh_picking_status.
                        Cursor c = tranDB.rawQuery("select * from t_picking_header  where  pkh_doc_id = ? ",
                                new String[] {oneObject.getString("id")});
                        if ((c != null) && (c.moveToFirst())) {
                            tranDB.execSQL("update   t_picking_header  set  pkh_doc_no = ?," +
                                    "  pkh_customer_code= ?," +
                                    "  pkh_customer_name = ?," +
                                    "  pkh_date = ?," +
                                    "  created_date = ? ," +
                                    "  modified_date = ?  where pkh_doc_id = ? ;",
                                    new Object[] {oneObject.getString("doc_no"),
                                            oneObject.getString("customer_code"),
                                            oneObject.getString("customer_name"),
                                            oneObject.getString("date"),
                                            oneObject.getString("created_date"),
                                            oneObject.getString("modified_date"),
                                            oneObject.getString("id")});
                            Log.d("PSync", "- Update");
                        } else {
                            tranDB.execSQL("INSERT INTO t_picking_header (  pkh_doc_id, pkh_doc_no, " +
                                    "pkh_customer_code, pkh_customer_name, pkh_date, created_date, modified_date " +
                                    " )  VALUES  (?,?,?,?,?,?,?);",
                                    new Object[] {oneObject.getString("id"),
                                            oneObject.getString("doc_no"),
                                            oneObject.getString("customer_code"),
                                            oneObject.getString("customer_name"),
                                            oneObject.getString("date"),
                                            oneObject.getString("created_date"),
                                            oneObject.getString("modified_date")});
                            Log.d("PSync", "- Create");
                        }
                        c.close();

                    } catch ( JSONException e ) {
                        Log.d("GetDocument", "JSON Error" + e );
                    }

                }

                // Items are processed after all headers, each matched on the pair of document id
                // and item id, so the same item id may appear under different documents.
                JSONArray document_item  = allObject.getJSONArray("document_item");       // get JsonArray from JsonObject

                for ( int getcount = 0; getcount < document_item.length(); getcount++) {
                    try {
                        Log.d("GetDocument", "Processing Object: " + String.valueOf(getcount) );
                        oneObject = document_item.getJSONObject(getcount);
                        Log.d("GetDocument", "ID: " + oneObject.getString("id"));
                        Log.d("GetDocument", "DOC ID: " + oneObject.getString("doc_id"));

                        Cursor c = tranDB.rawQuery("select * from t_picking_item  where  pki_doc_id = ? and " +
                                "  pki_doc_item_id = ? ",
                                new String[] {oneObject.getString("doc_id"), oneObject.getString("id")});
                        if ((c != null) && (c.moveToFirst())) {
                            // The update rewrites product, unit, quantity and location; any other
                            // columns of the existing item row keep their values.
                            tranDB.execSQL("update   t_picking_item  set  pki_product_code = ?," +
                                    "  pki_product_barcode= ?," +
                                    "  pki_product_name = ?," +
                                    "  pki_uom = ?," +
                                    "  pki_quantity = ?," +
                                    "  pki_storage_location = ?    where  pki_doc_id = ? and " +
                                    "  pki_doc_item_id = ?  ;",
                                    new Object[] {oneObject.getString("code"),
                                            oneObject.getString("barcode"),
                                            oneObject.getString("name"),
                                            oneObject.getString("uom"),
                                            oneObject.getString("quantity"),
                                            oneObject.getString("location"),
                                            oneObject.getString("doc_id"),
                                            oneObject.getString("id")});
                            Log.d("PSync", "- Update");
                        } else {
                            // quantity is stored as the text that getString returns: a JSON number
                            // 5 becomes "5" and 5.0 becomes "5.0".
                            tranDB.execSQL("INSERT INTO t_picking_item (  pki_doc_id, pki_doc_item_id, pki_product_code, pki_product_barcode, " +
                                    "pki_product_name, pki_uom, pki_quantity, pki_storage_location " +
                                    " )  VALUES  (?,?,?,?,?,?,?,?);",
                                    new Object[] {oneObject.getString("doc_id"),
                                            oneObject.getString("id"),
                                            oneObject.getString("code"),
                                            oneObject.getString("barcode"),
                                            oneObject.getString("name"),
                                            oneObject.getString("uom"),
                                            oneObject.getString("quantity"),
                                            oneObject.getString("location")});
                            Log.d("PSync", "- Create");
                        }
                        c.close();

                    } catch ( JSONException e ) {
                        Log.d("GetDocument", "JSON Error" + e );
                    }

                }

                // Reached only after both arrays are walked; records skipped for JSON errors do
                // not clear this flag.
                download_status = true;
            } catch (MalformedURLException e) {
                Log.e("GetDocument", "URL Malformed ", e );
                e.printStackTrace();
            } catch (ProtocolException e) {
                Log.e("GetDocument", "Protocal Exception ", e );
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("GetDocument", "IO Exception ", e );
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("GetDocument", "Exception ", e );
                e.printStackTrace();
            }
            Log.d("GetDocument", "Done");
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            // A screen left while syncing (e.g. rotated) has no context; its views and dialog went with it.
            if (getContext() == null) return;
            pDialog.dismiss();
            if ( download_status ) {
                // Redraws with the word last submitted, so the filter the user set survives the
                // sync.
                display_transaction( user_search_word );
            } else {
                Toast toast = Toast.makeText(getContext(), "Please check your internet connection.", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
            // Clears the swipe spinner again, in case the user pulled to refresh while this
            // download was running.
            SwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Backed by a list of maps rather than a cursor; getView passes straight through to
     * SimpleAdapter, so rows are bound only by the from/to mapping.
     */
    public class MySimpleCursorAdapter extends SimpleAdapter {

        public MySimpleCursorAdapter(Context context, List<? extends Map<String, ?>> data,
                                     int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            return view;
        }
    }

}
