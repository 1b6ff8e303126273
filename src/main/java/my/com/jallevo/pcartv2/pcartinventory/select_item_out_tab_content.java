/*
 * Lists products from the local SQLite database for one category, or all of them, and records a
 * stock-out line chosen by the user. Tapping a row opens a full-screen dialog for quantity, UOM
 * and, depending on two flags read from t_setting, unit cost and storage location. On Add,
 * DialogCustomListener checks the input, works out cost and GST and inserts a 'STOCK_OUT' 'DRAFT'
 * row into t_draft_item in the transaction database, then finishes the host activity. The row
 * listener and the dialog listener share the tapped product id through pdt_id_selected, and both
 * use posDB, which onCreateView opens and onDestroyView closes.
 */
package my.com.jallevo.pcartv2.pcartinventory;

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

public class select_item_out_tab_content extends Fragment {
    ListView stockList;
    GridView stockList_grid;
    GridView GridView_product;
    /**
     * Set by the row click listener from the tapped row. DialogCustomListener reads it again when
     * Add is pressed to fetch the product.
     */
    String pdt_id_selected;
    String photo_path;

    SwipeRefreshLayout StockSwipeRefreshLayout;
    /**
     * Holds t_setting, t_product, t_gst and t_location. Writes go to tranDB.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Either "ALL", which skips the category filter in display_stock, or a value matched against
     * pdt_category_code.
     */
    String selected_category = "";
    String this_time_stamp = "";
    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0.0f;
    /**
     * Filled from t_setting in onCreateView. Only the exact text "YES" makes the storage location
     * shown and required.
     */
    String set_module_internal_inventory_management_with_stock_posting = "";
    /**
     * Only "YES" shows the unit cost field, requires it and uses the typed cost instead of the
     * product's pdt_cost.
     */
    String set_stock_out_use_cost = "";
    /**
     * Filled each time an item is added, just before the timestamp text is built from them.
     */
    private int yr, mon, dy, hr, min, sec;
    Context this_context;
    Activity this_parent_activity;
    Fragment this_parent_fragment;
    int this_qty;
    public select_item_out_tab_content() {
        super();
    }
    /**
     * Stores the category in the argument Bundle as well as the field. When the framework rebuilds
     * the fragment through the no-argument constructor, onCreateView can still recover the
     * category, but this_context is not restored.
     */
    public select_item_out_tab_content(Context context, String category) {
        super();
        selected_category = category;
        this_context = context;
        Bundle args = new Bundle();
        args.putString("category", category);
        setArguments(args);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reading the argument here covers both constructors, since the field alone is lost when
        // the fragment is recreated.
        if (getArguments() != null) selected_category = getArguments().getString("category");
        posDB = getActivity().openOrCreateDatabase("pcart_inventory_db", android.content.Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", android.content.Context.MODE_PRIVATE, null);

        View rootView;
        if(selected_category.equals("ALL")) {
            rootView = inflater.inflate(R.layout.select_item_in_tab_content, null);
        }else{
            rootView = inflater.inflate(R.layout.select_item_in_tab_content, null);
        }




        // Only the first t_setting row is read. If the table is empty, both flags stay "", which
        // hides the cost and location inputs.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null ) {
            if(cursor.moveToFirst()) {
                set_module_internal_inventory_management_with_stock_posting = cursor.getString(cursor.getColumnIndex("set_module_internal_inventory_management_with_stock_posting"));

                set_stock_out_use_cost = cursor.getString(cursor.getColumnIndex("set_stock_out_use_cost"));

            }

        }
        cursor.close();



        stockList = (ListView) rootView.findViewById(R.id.stockList);

        // The product id comes from the list_pdt_id view of the tapped row, which display_stock
        // binds from the "id" key.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                pdt_id_selected = txt.getText().toString();


                LayoutInflater layoutInflater
                        = LayoutInflater.from(getContext());
                View promptView = layoutInflater.inflate(R.layout.prompt_qty, parent, false);
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setView(promptView);


                final TextView promptview_stock_code = (TextView) promptView.findViewById(R.id.textView_stock_code);
                final TextView promptview_stock_name = (TextView) promptView.findViewById(R.id.textView_stock_name);

                // Holds only the product's own pdt_uom, so the spinner offers one choice. This
                // matches the fixed conversion of 1 used on Add.
                ArrayList<String> uom_list = new ArrayList<>();
                TextView promptview_storage_location_label = (TextView) promptView.findViewById(R.id.textView_storage_location);
                EditText promptview_storage_location_input = (EditText)promptView.findViewById(R.id.input_storage_location);
                TextView promptview_storage_location_label2 = (TextView) promptView.findViewById(R.id.textView_storage_location2);
                EditText promptview_storage_location_input2 = (EditText)promptView.findViewById(R.id.input_storage_location2);
                // The second storage location input is always hidden. Its text, normally empty, is
                // still saved as dfi_storage_location2.
                promptview_storage_location_label2.setVisibility(View.GONE);
                promptview_storage_location_input2.setVisibility(View.GONE);

                TextView input_unit_cost = (TextView) promptView.findViewById(R.id.input_unit_cost);
                TextView textView_unit_cost = (TextView) promptView.findViewById(R.id.textView_unit_cost) ;
                if(set_stock_out_use_cost.equals("YES")){
                    input_unit_cost.setVisibility(View.VISIBLE);
                    textView_unit_cost.setVisibility(View.VISIBLE);
                }else{
                    input_unit_cost.setVisibility(View.GONE);
                    textView_unit_cost.setVisibility(View.GONE);

                }



                if(!set_module_internal_inventory_management_with_stock_posting.equals("YES")){
                    promptview_storage_location_label.setVisibility(View.GONE);
                    promptview_storage_location_input.setVisibility(View.GONE);
                }



                // Fills the header and the UOM list for the tapped product. If no row matches, the
                // labels stay as in the layout and the list stays empty.
                Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id=? ", new String[]{pdt_id_selected});
                if (cursor_pdt_name != null  ) {
                    if(cursor_pdt_name.moveToFirst()) {
                        promptview_stock_code.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_code")));
                        promptview_stock_name.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));

                        uom_list.add(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_uom")));

                    }
                }
                cursor_pdt_name.close();

                TextView input_qty = (TextView) promptView.findViewById(R.id.input_qty);
                Spinner input_uom = (Spinner)promptView.findViewById(R.id.input_uom);
                ArrayAdapter uom_list_Adapter = new ArrayAdapter(getContext(), R.layout.spinner_default, uom_list);
                input_uom.setAdapter(uom_list_Adapter);

                // Back and outside taps do not dismiss the dialog. It closes only through the
                // close button or a successful Add.
                alertDialogBuilder.setCancelable(false);



                AlertDialog alertD = alertDialogBuilder.create();
                // Clearing these flags lets the dialog's text fields take focus and the soft
                // keyboard. The input mode then shows the keyboard as soon as the dialog opens.
                alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                // Copies the window's current attributes and widens them to match the parent, so
                // the dialog fills the screen.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = alertD.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                alertD.show();

                // Both buttons share one listener class, which tells them apart by view id. Each
                // listener gets the same dialog and view so it can read the inputs and close the
                // dialog.
                Button button_add = (Button) promptView.findViewById(R.id.button_add);
                button_add.setOnClickListener(new DialogCustomListener(alertD, promptView));
                ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
                button_close.setOnClickListener(new DialogCustomListener(alertD, promptView));
            }
        };
        stockList.setOnItemClickListener(itemClickListener);


        // An empty search word still adds the LIKE filter with pattern "%%". That pattern matches
        // rows where any of name, code or barcode is non-null.
        display_stock(selected_category, "");



        StockSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.stock_swipe_refresh_layout);
        // A pull only clears the spinner through refresh_stock. The list is not queried again
        // here.
        StockSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh_stock();
            }
        });


        final SearchView searchView = (SearchView) rootView.findViewById(R.id.stockSearch);
        // Closing the search box restores the unfiltered list for the category.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_stock(selected_category, "");
                return false;
            }
        });
        // Filtering happens only on submit. Typing alone changes nothing, because
        // onQueryTextChange returns false without querying.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                display_stock(selected_category, search_word);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return rootView;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both databases are closed here and opened again in onCreateView, so a view that is
        // created again gets fresh handles.
        if(posDB.isOpen()){
            posDB.close();
        }
        if(tranDB.isOpen()){
            tranDB.close();
        }

    }
    /**
     * Closes posDB again if it is still open. tranDB is closed only in onDestroyView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(posDB.isOpen()){
            posDB.close();
        }


    }

    /**
     * Rebuilds the list each time the fragment resumes, so it follows product changes made while
     * the user was elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        display_stock(selected_category, "");
    }


    /**
     * Builds the query with placeholders and adds each argument in the same order as its "?". For
     * category "KIT" and search "ab", the args are ["KIT", "%ab%", "%ab%", "%ab%"]. A null search
     * word skips the LIKE clause, and the rows come back sorted by name.
     */
    public void display_stock(String category, String search_word) {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        ArrayList<String> query_args = new ArrayList<String>();
        // The "pdt_id > 0" condition leaves out ids of zero or below. It also lets every later
        // clause start with "and".
        String query=" SELECT * FROM t_product where pdt_id > 0  ";
        if(!category.equals("ALL")){
            query +=" and  pdt_category_code =  ?  ";
            query_args.add(category);
        }
        if(search_word!=null){
            query +=" and  (   pdt_name like ?  or pdt_code like ?    or pdt_barcode like ?    )  ";
            String search_pattern = "%" + search_word + "%";
            query_args.add(search_pattern);
            query_args.add(search_pattern);
            query_args.add(search_pattern);
        }
        query +=" order by pdt_name   ";

        Cursor c = posDB.rawQuery(query, query_args.toArray(new String[0]));
        // With no matching rows, mylist stays empty, so the adapter set below clears the list on
        // screen.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {
                    String pdt_code = c.getString(c.getColumnIndex("pdt_code"));
                    String pdt_name = c.getString(c.getColumnIndex("pdt_name"));
                    // Cost is read as a float and shown with two decimals, so 1.5 appears as
                    // "1.50".
                    String pdt_cost = String.valueOf(c.getFloat(c.getColumnIndex("pdt_cost")));
                    String pdt_uom = c.getString(c.getColumnIndex("pdt_uom"));
                    String pdt_barcode = c.getString(c.getColumnIndex("pdt_barcode"));
                    String pdt_id = c.getString(c.getColumnIndex("pdt_id"));

                    map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("cost", String.format("%.2f",Float.valueOf(pdt_cost)));
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);

                    mylist.add(map);
                } while (c.moveToNext());
            }
        }

        c.close();

        // Each map key is bound to the row view of the same position. "id" goes to list_pdt_id,
        // which the click listener reads back.
        if(category.equals("ALL")){
            SimpleAdapter stockListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_stock, new String[]{"id", "code", "name", "cost", "uom", "barcode"}, new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_cost, R.id.list_pdt_uom, R.id.list_pdt_barcode});
            stockList.setAdapter(stockListAdapter);
        }else{
            SimpleAdapter stockListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_stock, new String[]{"id", "code", "name", "cost", "uom", "barcode"}, new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_cost, R.id.list_pdt_uom, R.id.list_pdt_barcode});
            stockList.setAdapter(stockListAdapter);
        }

    }

    /**
     * Rounds to at most two decimals by formatting with "#.##" in the default locale and parsing
     * the text back.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }
    /**
     * Same rounding, but with US symbols so the text always uses '.' and Float.valueOf can parse
     * it. For example, 3.14159 becomes "3.14" and then 3.14f, and 2.5 stays 2.5.
     */
    float roundTwoDecimals_f(float d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Float.valueOf(twoDForm.format(d));
    }
    /**
     * Only stops the refresh spinner if it is running. It does not reload data.
     */
    private void refresh_stock(){

        if(StockSwipeRefreshLayout.isRefreshing()) {
            StockSwipeRefreshLayout.setRefreshing(false);
        }

    }

    /**
     * Handles both the Add and close buttons of one quantity dialog. It keeps the dialog to close
     * it and the dialog view to read the inputs.
     */
    class DialogCustomListener implements View.OnClickListener{

        private final Dialog dialog;
        private final View promptView;

        public DialogCustomListener(Dialog dialog, View promptView){
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case  R.id.button_add:
                    // Every check below runs even after one fails, so each problem shows its own
                    // toast. The insert happens only when none set this flag.
                    boolean entry_error = false;

                    TextView input_qty = (TextView) promptView.findViewById(R.id.input_qty);
                    Spinner input_uom = (Spinner) promptView.findViewById(R.id.input_uom);
                    TextView input_unit_cost = (TextView) promptView.findViewById(R.id.input_unit_cost);

                    // Float.valueOf here only checks that the text parses; the value is parsed
                    // again after all checks pass. Any number it accepts, including zero or a
                    // negative value, passes.
                    if(String.valueOf(input_qty.getText().toString()).equals("")){
                        entry_error = true;
                        Toast.makeText(getContext(), "Quantity is empty", Toast.LENGTH_SHORT).show();
                    }else{
                        try {
                            Float.valueOf(input_qty.getText().toString());
                        } catch (NumberFormatException e) {
                            entry_error = true;
                            Toast.makeText(getContext(), "Invalid Quantity", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The spinner holds the product's pdt_uom, so this fails when that stored UOM
                    // is an empty string.
                    if(String.valueOf(input_uom.getSelectedItem().toString()).equals("")){
                        entry_error = true;
                        Toast.makeText(getContext(), "UOM not specify", Toast.LENGTH_SHORT).show();
                    }
                    // Unit cost is checked only when the setting shows the field. Otherwise the
                    // product's own cost is used later.
                    if(set_stock_out_use_cost.equals("YES")){
                        if(String.valueOf(input_unit_cost.getText().toString()).equals("")){
                            entry_error = true;
                            Toast.makeText(getContext(), "Unit Cost is empty", Toast.LENGTH_SHORT).show();
                        }else{
                            try {
                                Float.valueOf(input_unit_cost.getText().toString());
                            } catch (NumberFormatException e) {
                                entry_error = true;
                                Toast.makeText(getContext(), "Invalid Unit Cost", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    EditText promptview_storage_location_input = (EditText)promptView.findViewById(R.id.input_storage_location);
                    EditText promptview_storage_location_input2 = (EditText)promptView.findViewById(R.id.input_storage_location2);
                    // When posting is on, the typed location must exactly match a loc_code in
                    // t_location.
                    if(set_module_internal_inventory_management_with_stock_posting.equals("YES")){
                        if(String.valueOf(promptview_storage_location_input.getText().toString()).equals("")){
                            entry_error = true;
                            Toast.makeText(getContext(), "Storage Location is empty", Toast.LENGTH_SHORT).show();
                        }else{
                            Cursor cursor_check_location  = posDB.rawQuery("select * from t_location where loc_code =? ", new String[]{promptview_storage_location_input.getText().toString()});
                            if (!(cursor_check_location != null && cursor_check_location.moveToFirst())) {
                                entry_error = true;
                                Toast.makeText(getContext(), "Invalid Storage Location", Toast.LENGTH_SHORT).show();
                            }
                            cursor_check_location.close();
                        }

                    }





                    if (!entry_error) {
                        // The quantity is saved as the typed text, while quantity_f is used for
                        // the arithmetic.
                        String quantity = input_qty.getText().toString();
                        String uom = String.valueOf(input_uom.getSelectedItem().toString());


                        // This parse only runs after the quantity check above has passed.
                        float quantity_f = Float.valueOf(input_qty.getText().toString());

                        // Both location fields are read even when hidden, in which case their text
                        // is saved as it stands, normally empty.
                        TextView input_storage_location = (TextView) promptView.findViewById(R.id.input_storage_location);
                        TextView input_storage_location2 = (TextView) promptView.findViewById(R.id.input_storage_location2);
                        String storage_location = input_storage_location.getText().toString();
                        String storage_location2 = input_storage_location2.getText().toString();


                        // The product is fetched again by pdt_id_selected. If no row matches,
                        // nothing is inserted, but the dialog is still dismissed and the activity
                        // finished below.
                        Cursor cursor_stk = posDB.rawQuery("select * from t_product where pdt_id=? ", new String[]{pdt_id_selected});
                        if (cursor_stk != null  ) {
                            if(cursor_stk.moveToFirst()) {


                                float unit_cost_f = 0;
                                if(set_stock_out_use_cost.equals("YES")){
                                    unit_cost_f = Float.valueOf(input_unit_cost.getText().toString());
                                }else{
                                    unit_cost_f = cursor_stk.getFloat(cursor_stk.getColumnIndex("pdt_cost"));
                                }

                                // For example, a unit cost of 2.5 and a quantity of 4 give a total
                                // cost of 10.
                                float total_cost_f = unit_cost_f*quantity_f;
                                float gst_percentage_f=0.0f;
                                // If no t_gst row matches the product's GST code, the percentage
                                // stays 0 and the GST amount works out to 0.
                                Cursor cursor_gst = posDB.rawQuery("select * from t_gst where gst_code =? ", new String[]{String.valueOf(cursor_stk.getString(cursor_stk.getColumnIndex("pdt_gst_code")))});
                                if (cursor_gst!= null) {
                                    if(cursor_gst.moveToFirst()) {
                                        gst_percentage_f = cursor_gst.getFloat(cursor_gst.getColumnIndex("gst_percentage"));
                                    }
                                }
                                cursor_gst.close();

                                String base_uom = String.valueOf(cursor_stk.getString(cursor_stk.getColumnIndex("pdt_uom")));

                                // The conversion is fixed at 1, so the base quantity and base unit
                                // cost equal the entered quantity and the unit cost.
                                float conversion_value_f = 1 ;
                                float base_quantity_f = quantity_f * conversion_value_f;
                                float base_unit_cost_f = unit_cost_f ;

                                float before_gst_amount_f = 0;
                                float after_gst_amount_f = 0;
                                float gst_amount_f = 0;

                                // INCLUSIVE takes the GST out of the total; any other mode adds it on top
                                if(cursor_stk.getString(cursor_stk.getColumnIndex("pdt_gst_mode")).equals("INCLUSIVE")){
                                    // Takes the GST share out of a total that already includes it.
                                    // For a total of 106 at 6%, that is 106 / 106 * 6 = 6.00,
                                    // leaving 100 before GST and 106 after. Only the GST amount is
                                    // rounded.
                                    gst_amount_f = roundTwoDecimals_f((total_cost_f/(100+gst_percentage_f))*gst_percentage_f);
                                    before_gst_amount_f = total_cost_f - gst_amount_f;
                                    after_gst_amount_f = total_cost_f;

                                }else{
                                    // Adds GST on top of the total. For a total of 100 at 6%, the
                                    // GST is 6.00 and the amount after GST is 106.
                                    gst_amount_f = roundTwoDecimals_f((total_cost_f/100)*gst_percentage_f);
                                    before_gst_amount_f = total_cost_f;
                                    after_gst_amount_f =  total_cost_f + gst_amount_f;
                                }



                                // Builds a local timestamp as year-month-day hour:minute:second,
                                // with two-digit fields and a trailing space. The same text is
                                // used for both created_date and modified_date.
                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);
                                // Calendar.MONTH counts from 0, so 1 is added to get the calendar
                                // month number.
                                this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d", hr+0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                                // Module 'STOCK_OUT', an empty remark and status 'DRAFT' are
                                // literals in the SQL. The 22 placeholders take the array in
                                // column order, so any added column must keep both lists aligned.
                                // String.valueOf turns a null product column into the text "null".
                                tranDB.execSQL("insert into t_draft_item (   " +
                                        "dfi_module ,   dfi_stock_code ,   dfi_barcode ,   dfi_factory_code ,   dfi_stock_name ,   dfi_uom ,   dfi_base_uom ,   " +
                                        "dfi_quantity ,   dfi_base_quantity ,   dfi_conversion ,   dfi_unit_cost ,   " +
                                        "dfi_base_unit_cost ,   dfi_total_cost ,   dfi_gst_mode ,   dfi_gst_code ,   dfi_gst_percentage ,   dfi_remark ,   " +
                                        "dfi_status ,   dfi_before_gst_amount ,   dfi_gst_amount ,   dfi_total_amount ,   dfi_storage_location ,   dfi_storage_location2 ,   " +
                                        "created_date,    modified_date    ) " +
                                        "values (  'STOCK_OUT',   ?,   ?,   ?,   ?,   ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,   ?,   ?,   '',   'DRAFT',   ?,  ?,  ?,  ?,  ?,  ?,  ?  );",
                                        new Object[]{
                                                String.valueOf(cursor_stk.getString(cursor_stk.getColumnIndex("pdt_code"))),
                                                String.valueOf(cursor_stk.getString(cursor_stk.getColumnIndex("pdt_barcode"))),
                                                String.valueOf(cursor_stk.getString(cursor_stk.getColumnIndex("pdt_factory_code"))),
                                                String.valueOf(cursor_stk.getString(cursor_stk.getColumnIndex("pdt_name"))),
                                                uom,
                                                base_uom,
                                                quantity,
                                                String.valueOf(base_quantity_f),
                                                String.valueOf(conversion_value_f),
                                                String.valueOf(unit_cost_f),
                                                String.valueOf(base_unit_cost_f),
                                                String.valueOf(total_cost_f),
                                                String.valueOf(cursor_stk.getString(cursor_stk.getColumnIndex("pdt_gst_mode"))),
                                                String.valueOf(cursor_stk.getString(cursor_stk.getColumnIndex("pdt_gst_code"))),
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




                        // The dialog is closed and the host activity finished once every check
                        // passes, whether or not a row was written.
                        dialog.dismiss();
                        getActivity().finish();

                    }
                    break;

                // Cancel closes the dialog without writing anything, leaving the list open for
                // another choice.
                case  R.id.button_close:
                    dialog.cancel();
                    break;
            }
        }
    }

}
