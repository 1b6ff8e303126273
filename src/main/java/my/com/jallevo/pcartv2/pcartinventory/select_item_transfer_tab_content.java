/*
 * Lists products from the local inventory database for one category, or for all of them, and turns
 * a tapped product into a draft stock-transfer line. Settings read once in onCreateView decide
 * whether the quantity dialog also asks for a unit cost and for source and destination storage
 * locations. The row click stores the product id in a field. The dialog's button listener reads
 * that id, checks the typed values against the same settings and against the location table, and
 * works out cost and GST. It then inserts one DRAFT row into the transaction database and finishes
 * the host activity. Both databases are opened when the view is created and closed when it is
 * destroyed, so every query here assumes that window.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class select_item_transfer_tab_content extends Fragment {
    /**
     * Transaction database that receives the draft transfer rows; opened in onCreateView and
     * closed in onDestroyView.
     */
    SQLiteDatabase tranDB;
    /**
     * Inventory database holding products, settings, GST rates and locations; every read in this
     * class goes through it.
     */
    SQLiteDatabase posDB;

    SwipeRefreshLayout StockSwipeRefreshLayout;

    ListView stockList;
    /**
     * Set by the row click from the row's hidden id text and read later by the Add handler, so
     * each tap replaces the product the dialog writes.
     */
    String pdt_id_selected;
    int this_qty;
    String photo_path;

    Activity this_parent_activity;
    Fragment this_parent_fragment;

    /**
     * "ALL" turns off the category filter in display_stock; any other value is matched against
     * pdt_category_code.
     */
    String selected_category= "";
    /**
     * Filled from the current local time only when a draft row is written, to build
     * this_time_stamp.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * Built as year-month-day hour:minute:second with two-digit fields and a trailing space, and
     * used for both created_date and modified_date.
     */
    String this_time_stamp="";

    String set_gst ="";
    String set_gst_computation ="";
    float set_gst_percentage = 0;

    /**
     * Compared only with "YES"; any other value, including this empty default when t_setting has
     * no rows, hides and skips the two storage-location fields.
     */
    String set_module_internal_inventory_management_with_stock_posting = "";
    /**
     * When "YES" the user types the unit cost; otherwise the product's pdt_cost is used.
     */
    String set_stock_transfer_use_cost = "";

    Context this_context;

    GridView GridView_product;
    GridView stockList_grid;

    /**
     * Android uses this constructor when it recreates the fragment; the category then comes back
     * from the arguments in onCreateView.
     */
    public select_item_transfer_tab_content(){

    }

    /**
     * The category is also kept in the arguments Bundle, so it survives the fragment being
     * recreated; the context is not kept.
     */
    @SuppressLint("ValidFragment")
    public select_item_transfer_tab_content(Context context, String category ) {
        selected_category = category;
        this_context = context;
        Bundle args = new Bundle();
        args.putString("category", category);
        setArguments(args);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The saved argument takes precedence over the constructor value, which also restores the
        // category after Android recreates the fragment through the no-argument constructor.
        if (getArguments() != null) selected_category = getArguments().getString("category");

        // Opened on every view creation; onDestroyView closes both, so list and dialog queries are
        // valid only while the view exists.
        posDB = getActivity().openOrCreateDatabase("pcart_inventory_db", android.content.Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", android.content.Context.MODE_PRIVATE, null);

        View view;

        // Both branches inflate the same layout, so the category changes only the query, not the
        // view.
        if (selected_category.equals("ALL")) {
            view = inflater.inflate(R.layout.select_item_transfer_tab_content, null);
        } else {
            view = inflater.inflate(R.layout.select_item_transfer_tab_content, null);
        }

        //get storage location mode and transfer cost setting
        Cursor cursor = posDB.rawQuery("select * from t_setting   " , null);

        if (cursor != null){
            if  (cursor.moveToFirst()){
                set_module_internal_inventory_management_with_stock_posting = cursor.getString(cursor.getColumnIndex("set_module_internal_inventory_management_with_stock_posting"));
                set_stock_transfer_use_cost = cursor.getString(cursor.getColumnIndex("set_stock_transfer_use_cost"));

            }
        }
        cursor.close();

        stockList = (ListView) view.findViewById(R.id.stockList);

        // Each tap builds a fresh quantity dialog for the tapped product; the values it collects
        // are written only by DialogCustomListener.
        final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // display_stock binds the "id" key to list_pdt_id, so this text is the product's
                // pdt_id.
                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);

                pdt_id_selected = txt.getText().toString();

                final LayoutInflater li = LayoutInflater.from(getContext());
                View promptView = li.inflate(R.layout.prompt_qty, parent, false);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setView(promptView);

                //retrieve  detail from stock master
                TextView promptview_stock_code     = (TextView)promptView.findViewById(R.id.textView_stock_code);
                TextView promptview_stock_name     = (TextView)promptView.findViewById(R.id.textView_stock_name);
                // Holds only the product's own pdt_uom, so the spinner offers a single unit; it
                // stays empty if the product row is not found.
                ArrayList<String> uom_list = new ArrayList<>();

                //for unit cost
                TextView input_unit_cost       = (TextView)promptView.findViewById(R.id.input_unit_cost);
                TextView textView_unit_cost       = (TextView)promptView.findViewById(R.id.textView_unit_cost);

                // Visibility follows the same setting the Add handler checks, so the cost field is
                // validated only when the user can see it.
                if (set_stock_transfer_use_cost.equals("YES")){
                    input_unit_cost.setVisibility(View.VISIBLE);
                    textView_unit_cost.setVisibility(View.VISIBLE);

                }else{
                    input_unit_cost.setVisibility(View.GONE);
                    textView_unit_cost.setVisibility(View.GONE);

                }


                //for storage location 1
                TextView promptview_storage_location_label     = (TextView)promptView.findViewById(R.id.textView_storage_location);
                EditText promptview_storage_location_input       = (EditText)promptView.findViewById(R.id.input_storage_location);

                //for storage location 2
                TextView promptview_storage_location_label2     = (TextView)promptView.findViewById(R.id.textView_storage_location2);
                EditText promptview_storage_location_input2       = (EditText)promptView.findViewById(R.id.input_storage_location2);

                // Both location pairs are hidden unless stock posting is on; the Add handler skips
                // their checks under the same condition.
                if (!set_module_internal_inventory_management_with_stock_posting.equals("YES")){
                    promptview_storage_location_label.setVisibility(View.GONE);
                    promptview_storage_location_input.setVisibility(View.GONE);

                    promptview_storage_location_label2.setVisibility(View.GONE);
                    promptview_storage_location_input2.setVisibility(View.GONE);
                }

                // Fills the code and name labels and the UOM list from the product's master row.
                Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id = ? "  , new String[]{pdt_id_selected});

                if (cursor_pdt_name != null) {
                    if (cursor_pdt_name.moveToFirst()) {

                        promptview_stock_code.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_code")));
                        promptview_stock_name.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));

                        uom_list.add(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_uom")));
                    }
                }
                cursor_pdt_name.close();

                TextView input_qty       = (TextView)promptView.findViewById(R.id.input_qty);
                Spinner input_uom       = (Spinner) promptView.findViewById(R.id.input_uom);

                ArrayAdapter uom_list_Adapter = new ArrayAdapter(getContext(), R.layout.spinner_default, uom_list);
                input_uom.setAdapter(uom_list_Adapter);

                // Back and outside taps do not dismiss the dialog; it closes only through the
                // close button or a successful Add.
                alertDialogBuilder.setCancelable(false);

                final AlertDialog alertD = alertDialogBuilder.create();

                // Clearing these flags lets the dialog's text fields take focus and raise the
                // keyboard, which is then asked to stay visible.
                alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                // Copies the current window attributes and widens them to fill the screen in both
                // directions.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = alertD.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);

                alertD.show();

                Button button_add = (Button)promptView.findViewById(R.id.button_add);
                // Add and close share one listener class, which branches on the clicked view's id.
                button_add.setOnClickListener(new DialogCustomListener(alertD, promptView));

                ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
                button_close.setOnClickListener(new DialogCustomListener(alertD, promptView));
            }
        };


        stockList.setOnItemClickListener(itemClickListener);

        // onResume also calls display_stock, so the list is rebuilt again each time the fragment
        // comes back into view.
        display_stock(selected_category,"");

        StockSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.stock_swipe_refresh_layout);

        // Pulling to refresh only stops the refresh indicator; the list is not queried again.
        StockSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh_stock();
            }
        });

        final SearchView searchView  =(SearchView) view.findViewById(R.id.stockSearch);

        // Closing the search box drops the search word and shows the whole category again.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                display_stock(selected_category, "");
                return false;
            }

        });


        // Filtering happens only on submit; typing alone leaves the list unchanged.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                display_stock(selected_category, search_word );
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView(){
        // Closing here pairs with the openOrCreateDatabase calls in onCreateView.
        super.onDestroyView();

        // Both onDestroyView and onDestroy check isOpen, so closing twice is avoided.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Closes the inventory database again only if it is still open at this point.
        if (posDB.isOpen()) {
            posDB.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads with no search word, so any filter typed before leaving is dropped when the
        // fragment returns.
        display_stock(selected_category,"");
    }

    /**
     * Builds a parameterised product query from the category and search word, maps each row to a
     * string map and binds the maps to the list through a SimpleAdapter.
     */
    public void display_stock(String category, String search_word) {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        // The always-true-style first condition lets every later filter be appended as an "and"
        // clause.
        String query = " SELECT * FROM t_product where pdt_id > 0  ";
        ArrayList<String> query_args = new ArrayList<String>();

        if (!category.equals("ALL")) {
            query += " and  pdt_category_code =  ?  ";
            query_args.add(category);
        }

        // Any non-null word adds the filter; "" becomes the pattern "%%", which matches any
        // non-null name, code or barcode. For "cola" the pattern is "%cola%", checked against
        // name, code and barcode.
        if (search_word != null) {
            query += " and  (   pdt_name like ?  " +
                    "or pdt_code like ?   " +
                    " or pdt_barcode like ?   " +
                    "  )  ";
            String like_word = "%" + search_word + "%";
            query_args.add(like_word);
            query_args.add(like_word);
            query_args.add(like_word);
        }

        query += " order by pdt_name   ";
        // Arguments follow the order of the placeholders: category first when present, then the
        // same search pattern three times.
        Cursor c = posDB.rawQuery(query, query_args.toArray(new String[0]));

        // With no matching rows mylist stays empty and the adapter below clears the list.
        if (c != null && c.getCount()>0) {
            c.moveToFirst();
            if (c != null) {
                do {


                    String pdt_code = c.getString(c.getColumnIndex("pdt_code"));
                    String pdt_name = c.getString(c.getColumnIndex("pdt_name"));

                    // Cost is read as a float and shown with two decimals using the default
                    // locale, so 3.5 is shown as "3.50".
                    String pdt_cost = String.valueOf(c.getFloat(  c.getColumnIndex("pdt_cost"))  );
                    String pdt_uom = c.getString(c.getColumnIndex("pdt_uom"));
                    String pdt_barcode = c.getString(c.getColumnIndex("pdt_barcode"));
                    String pdt_id = c.getString(c.getColumnIndex("pdt_id"));

                    map = new HashMap<String, String>();

                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("cost", String.format("%.2f", Float.valueOf(pdt_cost))   );
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);

                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();

        if (category.equals("ALL")){
            SimpleAdapter stockListAdapter = new SimpleAdapter(
                    getActivity(),
                    mylist,
                    R.layout.row_stock,
                    new String[]{"id", "code", "name", "cost", "uom", "barcode"},
                    new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_cost, R.id.list_pdt_uom, R.id.list_pdt_barcode,});
            stockList.setAdapter(stockListAdapter);
        }else{
            SimpleAdapter stockListAdapter = new SimpleAdapter(
                    getActivity(),
                    mylist,
                    R.layout.row_stock,
                    new String[]{"id", "code", "name", "cost", "uom", "barcode"},
                    new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_cost, R.id.list_pdt_uom, R.id.list_pdt_barcode,});
            stockList.setAdapter(stockListAdapter);
        }
    }

    /**
     * Rounds by formatting with "#.##" in the default locale and parsing the text back; for
     * example 1.236 gives "1.24", then 1.24.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Locale.US symbols keep the decimal separator a dot so Float.valueOf can read the text back;
     * 12.3456 becomes "12.35" and then 12.35f, and 5.10 comes back as 5.1.
     */
    float roundTwoDecimals_f(float d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Float.valueOf(twoDForm.format(d));
    }


    /**
     * Only stops the swipe indicator; no data is reloaded here.
     */
    private void refresh_stock(){
        if(StockSwipeRefreshLayout.isRefreshing()) {
            StockSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Keeps the dialog and its inflated content so a click can read the inputs and then dismiss or
     * cancel that same dialog.
     */
    class DialogCustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;

        public DialogCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId())    {

                case R.id.button_add:
                    // Every check runs even after one fails, so each faulty field shows its own
                    // toast before the dialog stays open.
                    boolean entry_error = false;
                    //check if quantity insert
                    TextView input_qty       = (TextView)promptView.findViewById(R.id.input_qty);
                    Spinner input_uom       = (Spinner) promptView.findViewById(R.id.input_uom);
                    TextView input_unit_cost       = (TextView) promptView.findViewById(R.id.input_unit_cost);

                    // The quantity must be non-empty and parse as a float; parsing is the only
                    // format rule, so any number Float.valueOf accepts passes.
                    if( String.valueOf(input_qty.getText().toString()).equals("")  ){
                        entry_error = true;
                        Toast.makeText(getContext(), "Quantity is empty", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            Float.valueOf(input_qty.getText().toString());
                        } catch (NumberFormatException e) {
                            entry_error = true;
                            Toast.makeText(getContext(), "Invalid Quantity", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // The spinner holds the product's single UOM, so this fails only when that UOM
                    // text is empty.
                    if( String.valueOf(input_uom.getSelectedItem().toString()).equals("")  ){
                        entry_error = true;
                        Toast.makeText(getContext(), "UOM not specify", Toast.LENGTH_SHORT).show();
                    }

                    // Cost is checked only when the cost setting is "YES", matching the field's
                    // visibility in the dialog.
                    if (set_stock_transfer_use_cost.equals("YES")) {
                        if (String.valueOf(input_unit_cost.getText().toString()).equals("") ) {
                            entry_error = true;
                            Toast.makeText(getContext(), "Unit Cost is empty", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                Float.valueOf(input_unit_cost.getText().toString());
                            } catch (NumberFormatException e) {
                                entry_error = true;
                                Toast.makeText(getContext(), "Invalid Unit Cost", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    //for storage location
                    EditText promptview_storage_location_input       = (EditText)promptView.findViewById(R.id.input_storage_location);
                    EditText promptview_storage_location_input2       = (EditText)promptView.findViewById(R.id.input_storage_location2);

                    if (set_module_internal_inventory_management_with_stock_posting.equals("YES")){

                        if( String.valueOf(promptview_storage_location_input.getText().toString()).equals("")  ){
                            entry_error = true;
                            Toast.makeText(getContext(), "Storage Location is empty", Toast.LENGTH_SHORT).show();

                        }else{
                            // A location is valid only if some t_location row has exactly this
                            // loc_code.
                            Cursor cursor_check_location  = posDB.rawQuery("select * from t_location where loc_code = ? "   , new String[]{promptview_storage_location_input.getText().toString()});

                            if( cursor_check_location == null || !cursor_check_location.moveToFirst()){
                                entry_error = true;
                                Toast.makeText(getContext(), "Invalid Storage Location", Toast.LENGTH_SHORT).show();
                            }
                            cursor_check_location.close();
                        }

                        if( String.valueOf(promptview_storage_location_input2.getText().toString()).equals("")  ){
                            entry_error = true;
                            Toast.makeText(getContext(), "Storage Location (Transfer To) is empty", Toast.LENGTH_SHORT).show();

                        }else{
                            // The destination is checked separately from the source with the same
                            // rule.
                            Cursor cursor_check_location2  = posDB.rawQuery("select * from t_location where loc_code = ? "   , new String[]{promptview_storage_location_input2.getText().toString()});

                            if( cursor_check_location2 == null || !cursor_check_location2.moveToFirst()){
                                entry_error = true;
                                Toast.makeText(getContext(), "Invalid Storage Location (Transfer To) ", Toast.LENGTH_SHORT).show();
                            }
                            cursor_check_location2.close();
                        }
                    }

                    // On any error nothing is written and the dialog stays open for correction.
                    if (entry_error == false){


                        String quantity = input_qty.getText().toString();
                        String uom = String.valueOf(input_uom.getSelectedItem().toString());

                        // Quantity is parsed only after it is known to be a number.
                        float quantity_f = Float.valueOf(input_qty.getText().toString());

                        //for storage location
                        TextView input_storage_location       = (TextView)promptView.findViewById(R.id.input_storage_location);
                        TextView input_storage_location2       = (TextView)promptView.findViewById(R.id.input_storage_location2);

                        String storage_location = input_storage_location.getText().toString();
                        String storage_location2 = input_storage_location2.getText().toString();

                        // The product is read again by the stored id; if it is gone, no row is
                        // inserted, yet the dialog is still dismissed and the activity finished.
                        Cursor cursor_stk = posDB.rawQuery("select * from t_product where pdt_id = ? "  , new String[]{pdt_id_selected});

                        if (cursor_stk != null) {
                            if (cursor_stk.moveToFirst()) {

                                //calculate unit cost
                                float unit_cost = 0.00f;
                                float base_unit_cost = 0.00f;
                                // Fixed at 1, so base quantity equals quantity and base unit cost
                                // equals unit cost.
                                float conversion_value_f = 1.00f;
                                float total_cost_f = 0.00f;
                                float gst_percentage_f = 0;
                                float gst_amount_f = 0.00f;
                                float before_gst_amount_f = 0.00f;
                                float after_gst_amount_f = 0.00f;


                                // The typed cost was already checked as parseable above, so this
                                // parse happens only after that check.
                                if (set_stock_transfer_use_cost.equals("YES")) {
                                    unit_cost = Float.valueOf(input_unit_cost.getText().toString());
                                }else{
                                    unit_cost = cursor_stk.getFloat(cursor_stk.getColumnIndex("pdt_cost"));
                                }

                                // Quantity 4 at unit cost 2.50 gives a total of 10.00.
                                total_cost_f = unit_cost * quantity_f;

                                //retrieve gst details
                                Cursor cursor_gst = posDB.rawQuery("select * from t_gst where gst_code = ? "   , new String[]{String.valueOf(cursor_stk.getString(cursor_stk.getColumnIndex("pdt_gst_code")))});

                                if( cursor_gst != null){
                                    if( cursor_gst.moveToFirst()){

                                        gst_percentage_f = cursor_gst.getFloat(cursor_gst.getColumnIndex("gst_percentage")) ;
                                    }
                                }
                                cursor_gst.close();

                                String base_uom = String.valueOf(cursor_stk.getString(cursor_stk.getColumnIndex("pdt_uom")));
                                float base_quantity_f = quantity_f  * conversion_value_f;

                                base_unit_cost = unit_cost;

                                //calculate total price and GST (for t_draft)
                                //if inclusive, gst is already part of total cost (ie. before gst price is total price / (1+gst%)
                                if (cursor_stk.getString(cursor_stk.getColumnIndex("pdt_gst_mode"))   .equals("INCLUSIVE")) {

                                    // With total 106 and 6%: 106 / 106 * 6 = 6.00 GST, so the
                                    // amount before GST is 100 and the total stays 106.
                                    gst_amount_f = roundTwoDecimals_f(       (total_cost_f / (100 + gst_percentage_f)) * gst_percentage_f);
                                    before_gst_amount_f = total_cost_f - gst_amount_f;
                                    after_gst_amount_f = total_cost_f;

                                } else {

                                    // With total 100 and 6%: 100 / 100 * 6 = 6.00 GST, so before
                                    // is 100 and after is 106.
                                    gst_amount_f = roundTwoDecimals_f(  (total_cost_f / 100) * gst_percentage_f              );
                                    before_gst_amount_f = total_cost_f;
                                    after_gst_amount_f = total_cost_f + gst_amount_f;
                                }


                                // Uses device local time; Calendar months start at 0, hence the +1
                                // when formatting the month.
                                Calendar c = Calendar.getInstance();

                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);

                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);

                                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp += String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                                // Writes one draft line with module 'STOCK_TRANSFER', an empty
                                // remark and status 'DRAFT' as literals. The 22 values in the
                                // array must stay in the same order as the placeholders. Quantity
                                // is stored as typed, while the computed floats are stored through
                                // String.valueOf, so 2.5 is stored as "2.5".
                                tranDB.execSQL("insert into t_draft_item (   " +
                                        "dfi_module ,   " +
                                        "dfi_stock_code ,   " +
                                        "dfi_barcode ,   " +
                                        "dfi_factory_code ,   " +
                                        "dfi_stock_name ,   " +
                                        "dfi_uom ,   " +
                                        "dfi_base_uom ,   " +
                                        "dfi_quantity ,   " +
                                        "dfi_base_quantity ,   " +
                                        "dfi_conversion ,   " +
                                        "dfi_unit_cost ,   " +
                                        "dfi_base_unit_cost ,   " +
                                        "dfi_total_cost ,   " +
                                        "dfi_gst_mode ,   " +
                                        "dfi_gst_code ,   " +
                                        "dfi_gst_percentage ,   " +
                                        "dfi_remark ,   " +
                                        "dfi_status ,   " +
                                        "dfi_before_gst_amount ,   " +
                                        "dfi_gst_amount ,   " +
                                        "dfi_total_amount ,   " +
                                        "dfi_storage_location ,   " +
                                        "dfi_storage_location2 ,   " +
                                        "created_date,    " +
                                        "modified_date    " +

                                        ") values (  " +
                                        "'STOCK_TRANSFER',   " +
                                        "?,   " +
                                        "?,   " +
                                        "?,   " +
                                        "?,   " +
                                        "?,  " +
                                        "?,  " +
                                        "?,  " +
                                        "?,  " +
                                        "?,  " +
                                        "?,  " +
                                        "?,  " +
                                        "?,  " +
                                        "?,   " +
                                        "?,   " +
                                        "?,   " +
                                        "'',   " +
                                        "'DRAFT',   " +
                                        "?,  " +
                                        "?,  " +
                                        "?,  " +
                                        "?,  " +
                                        "?,  " +
                                        "?,  " +
                                        "?  " +
                                        " );", new Object[]{
                                        cursor_stk.getString(cursor_stk.getColumnIndex("pdt_code")),
                                        cursor_stk.getString(cursor_stk.getColumnIndex("pdt_barcode")),
                                        cursor_stk.getString(cursor_stk.getColumnIndex("pdt_factory_code")),
                                        cursor_stk.getString(cursor_stk.getColumnIndex("pdt_name")),
                                        uom,
                                        base_uom,
                                        quantity,
                                        String.valueOf(base_quantity_f),
                                        String.valueOf(conversion_value_f),
                                        String.valueOf(unit_cost),
                                        String.valueOf(base_unit_cost),
                                        String.valueOf(total_cost_f),
                                        cursor_stk.getString(cursor_stk.getColumnIndex("pdt_gst_mode")),
                                        cursor_stk.getString(cursor_stk.getColumnIndex("pdt_gst_code")),
                                        String.valueOf(gst_percentage_f),
                                        String.valueOf(before_gst_amount_f),
                                        String.valueOf(gst_amount_f),
                                        String.valueOf(after_gst_amount_f),
                                        storage_location,
                                        storage_location2,
                                        this_time_stamp,
                                        this_time_stamp
                                });

                            }
                        }
                        cursor_stk.close();

                        // Finishing the host activity after one insert means each opening of this
                        // screen adds at most one transfer line.
                        dialog.dismiss();
                        getActivity().finish();
                    }
                    break;

                case R.id.button_close:
                    // Closing drops the dialog without writing anything; the selected id stays set
                    // until the next tap.
                    dialog.cancel();
                    break;

                default:
                    break;
            }
        }
    }
}
