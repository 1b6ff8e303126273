/*
 * Lists products from the product table for one category, or for every category when the category
 * is "ALL", narrowed by a search word. Tapping a row opens a full-screen entry dialog, and a valid
 * entry is saved as a STOCK_IN draft line in the transaction database before the hosting activity
 * is finished. Two settings read once in onCreateView decide whether the unit cost and storage
 * location fields are shown and required, both in the dialog and when it is checked. The row click
 * stores the chosen product id in a field, and the dialog's button listener reads that field on
 * save. Both databases are opened in onCreateView and closed when the view is destroyed, so each
 * new view opens them again.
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

/**
 * Each instance shows one category tab. The category value "ALL" turns off the category filter in
 * display_stock.
 */
public class select_item_in_tab_content extends Fragment {
    GridView GridView_product;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    Fragment this_parent_fragment;
    Activity this_parent_activity;
    /**
     * Stays empty only if no arguments were set. An empty category is not "ALL", so the list is
     * then filtered on pdt_category_code equal to the empty string.
     */
    String selected_category = "";
    /**
     * Rebuilt on each save as year-month-day hour:minute:second with a trailing space. The same
     * text is written as both the created and the modified date.
     */
    String this_time_stamp = "";
    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0;
    /**
     * Both settings count as on only when they equal "YES". The empty default keeps the unit cost
     * and location features off if t_setting has no row.
     */
    String set_module_internal_inventory_management_with_stock_posting = "";
    String set_stock_in_use_cost = "";
    String photo_path;
    /**
     * Set by the row click and read later by DialogCustomListener, so Add always saves whichever
     * product row was tapped last.
     */
    String pdt_id_selected;
    SwipeRefreshLayout StockSwipeRefreshLayout;
    ListView stockList;
    GridView stockList_grid;
    Context this_context;
    /**
     * Filled from the current time at each save, just before the timestamp text is built.
     */
    private int yr, mon, dy, hr, min, sec;
    int this_qty;

    /**
     * The system rebuilds fragments through this no-argument constructor, and the category then
     * comes back from the arguments.
     */
    public select_item_in_tab_content() {
    }

    /**
     * The category is also kept in the arguments, so a fragment rebuilt by the system through the
     * empty constructor gets it back in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public select_item_in_tab_content(Context context, String category) {
        this.selected_category = category;
        this.this_context = context;
        Bundle args = new Bundle();
        args.putString("category", category);
        setArguments(args);
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The category is taken from the arguments, so a rebuilt fragment gets back the same
        // category that the two-argument constructor set.
        if (getArguments() != null) selected_category = getArguments().getString("category");

        // These handles are opened again on every view creation because onDestroyView closes them.
        posDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);

        View v;
        // Both branches inflate the same layout, so the category does not change the view.
        if (selected_category.equals("ALL")) {
            v = inflater.inflate(R.layout.select_item_in_tab_content, null);
        } else {
            v = inflater.inflate(R.layout.select_item_in_tab_content, null);
        }

        // Only the first row of t_setting is read. Any further rows are ignored.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                set_module_internal_inventory_management_with_stock_posting = cursor_setting.getString(cursor_setting.getColumnIndex("set_module_internal_inventory_management_with_stock_posting"));
                set_stock_in_use_cost = cursor_setting.getString(cursor_setting.getColumnIndex("set_stock_in_use_cost"));
            }
        }
        cursor_setting.close();

        stockList = (ListView) v.findViewById(R.id.stockList);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {

                // The product id comes from the row's list_pdt_id view, which the adapter fills
                // from the "id" key.
                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                pdt_id_selected = txt.getText().toString();

                LayoutInflater li = LayoutInflater.from(getContext());
                View promptsView = li.inflate(R.layout.prompt_qty, parent, false);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                // set xml to alertdialog builder
                alertDialogBuilder.setView(promptsView);

                TextView promptview_stock_code = (TextView) promptsView.findViewById(R.id.textView_stock_code);
                TextView promptview_stock_name = (TextView) promptsView.findViewById(R.id.textView_stock_name);

                // Holds only the product's own unit, so the spinner has a single choice. If no
                // product matches the id, the list stays empty.
                ArrayList<String> uom_list = new ArrayList<>();

                TextView promptview_storage_location_label = (TextView) promptsView.findViewById(R.id.textView_storage_location);
                EditText promptview_storage_location_input = (EditText) promptsView.findViewById(R.id.input_storage_location);
                TextView promptview_storage_location_label2 = (TextView) promptsView.findViewById(R.id.textView_storage_location2);
                EditText promptview_storage_location_input2 = (EditText) promptsView.findViewById(R.id.input_storage_location2);

                // The second storage location field is always hidden here. On save its empty text
                // is still stored as dfi_storage_location2.
                promptview_storage_location_label2.setVisibility(View.GONE);
                promptview_storage_location_input2.setVisibility(View.GONE);

                //use stock cost set, same with unit cost input
                TextView input_unit_cost = (TextView) promptsView.findViewById(R.id.input_unit_cost);
                TextView textView_unit_cost = (TextView) promptsView.findViewById(R.id.textView_unit_cost);
                if (set_stock_in_use_cost.equals("YES")) {
                    input_unit_cost.setVisibility(View.VISIBLE);
                    textView_unit_cost.setVisibility(View.VISIBLE);
                } else {
                    input_unit_cost.setVisibility(View.GONE);
                    textView_unit_cost.setVisibility(View.GONE);
                }
                // The location field stays visible only when stock posting is on. The save check
                // requires it under the same setting.
                if (set_module_internal_inventory_management_with_stock_posting.equals("YES")) {
                    //show Location

                } else {
                    promptview_storage_location_label.setVisibility(View.GONE);
                    promptview_storage_location_input.setVisibility(View.GONE);
                }

                // Fills the dialog's code and name labels and the unit list from the tapped
                // product.
                Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id='" + pdt_id_selected + "' ", null);
                if (cursor_pdt_name != null) {
                    if (cursor_pdt_name.moveToFirst()) {

                        promptview_stock_code.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_code")));
                        promptview_stock_name.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));

                        uom_list.add(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_uom")));
                    }
                }
                cursor_pdt_name.close();

                final TextView input_qty = (TextView) promptsView.findViewById(R.id.input_qty);
                final Spinner input_uom = (Spinner) promptsView.findViewById(R.id.input_uom);

                ArrayAdapter<String> uom_list_Adapter = new ArrayAdapter<String>(getContext(),
                        R.layout.spinner_default, uom_list);
                input_uom.setAdapter(uom_list_Adapter);


                // create alert dialog
                alertDialogBuilder.setCancelable(false);
                final AlertDialog alertD = alertDialogBuilder.create();

                // Clearing these flags lets the dialog's text fields take focus and bring up the
                // keyboard. The soft input mode keeps the keyboard shown while the dialog is open.
                alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                // Copies the current window attributes and widens both sizes to match the parent,
                // so the dialog fills the screen.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = alertD.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);

                // show it
                alertD.show();
                // Add and close each get their own listener instance with the same dialog and
                // view. onClick tells the two apart by view id.
                Button button_add = (Button) promptsView.findViewById(R.id.button_add);
                button_add.setOnClickListener(new DialogCustomListener(alertD, promptsView));
                ImageButton button_close = (ImageButton) promptsView.findViewById(R.id.button_close);
                button_close.setOnClickListener(new DialogCustomListener(alertD, promptsView));
            }
        };
        stockList.setOnItemClickListener(itemClickListener);
        // Fills the list with every product in the category, because the empty search word matches
        // all names, codes and barcodes.
        display_stock(selected_category, "");

        StockSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.stock_swipe_refresh_layout);
        StockSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pulling to refresh does not reload the list.
                        refresh_stock();
                    }
                }
        );
        SearchView searchView = (SearchView) v.findViewById(R.id.stockSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                //search off, display back original
                display_stock(selected_category, "");
                // Returning false lets the SearchView carry out its usual close handling after the
                // list is reset.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                // Typing alone does not filter. The list changes only when a query is submitted.
                return false;
            }

            public boolean onQueryTextSubmit(String search_word) {
                // The submitted word replaces any earlier search. Returning false lets the
                // SearchView take its usual submit action.
                display_stock(selected_category, search_word);
                return false;
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The guard keeps a second close from running when both onDestroyView and onDestroy fire.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only posDB is closed here. tranDB is closed only in onDestroyView.
        if (posDB.isOpen()) {
            posDB.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the full category list, so a search shown before the pause is
        // dropped.
        display_stock(selected_category, "");
    }


    /**
     * Builds the query with placeholders and adds their values in the same order: the category
     * first, then the search pattern three times. Results replace the list adapter.
     */
    public void display_stock(String category, String search_word) {

        final ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> data = new HashMap<String, String>();

        ArrayList<String> query_args = new ArrayList<String>();
        // The pdt_id > 0 condition leaves out rows whose id is zero or below. It also gives a base
        // WHERE so every later filter can begin with "and".
        String query = " SELECT * FROM t_product where pdt_id > 0  ";
        if (!category.equals("ALL")) {
            query = query + " and  pdt_category_code =  ?  ";
            query_args.add(category);
        }

        // A search word of "cola" becomes "%cola%" for the name, code and barcode. An empty word
        // becomes "%%", which matches any row where at least one of these three is not null.
        if (search_word != null) {
            query = query + " and  (   pdt_name like ?  "
                    + "or pdt_code like ?   "
                    + " or pdt_barcode like ?   "
                    + "  )  ";
            String like_word = "%" + search_word + "%";
            query_args.add(like_word);
            query_args.add(like_word);
            query_args.add(like_word);
        }
        query = query + " order by pdt_name   ";

        Cursor c = posDB.rawQuery(query, query_args.toArray(new String[0]));
        // With no matching rows the list stays empty, and an empty adapter still replaces the old
        // one, which clears the view.
        if (c != null && (c.getCount() > 0)) {
            c.moveToFirst();
            if (c != null) {
                do {
                    String pdt_code = c.getString(c.getColumnIndex("pdt_code"));
                    String pdt_name = c.getString(c.getColumnIndex("pdt_name"));
                    // Cost is read as a float and later shown with two decimals. For example, 3.5
                    // is shown as "3.50", using the default locale's decimal separator.
                    String pdt_cost = String.valueOf(c.getFloat(c.getColumnIndex("pdt_cost")));
                    String pdt_uom = c.getString(c.getColumnIndex("pdt_uom"));
                    String pdt_barcode = c.getString(c.getColumnIndex("pdt_barcode"));
                    String pdt_id = c.getString(c.getColumnIndex("pdt_id"));

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("cost", String.format("%.2f", Float.valueOf(pdt_cost)));
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);
                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();


        // Both branches build the same adapter, so the category does not change how rows are
        // shown.
        if (category.equals("ALL")) {

            // Each key in the string array fills the view at the same position in the id array.
            // This is how "id" reaches the list_pdt_id view that the row click reads.
            SimpleAdapter stockListAdapter =
                    new SimpleAdapter(
                            getActivity(),
                            mylist,
                            R.layout.row_stock,
                            new String[]{"id", "code", "name", "cost", "uom", "barcode"},
                            new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_cost, R.id.list_pdt_uom, R.id.list_pdt_barcode});
            stockList.setAdapter(stockListAdapter);
        } else {

            final SimpleAdapter stockListAdapter =
                    new SimpleAdapter(
                            getActivity(),
                            mylist,
                            R.layout.row_stock,
                            new String[]{"id", "code", "name", "cost", "uom", "barcode"},
                            new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_cost, R.id.list_pdt_uom, R.id.list_pdt_barcode});

            stockList.setAdapter(stockListAdapter);

        }
    }

    /**
     * Uses the same format-then-parse rounding as roundTwoDecimals_f, but on doubles and with the
     * default locale's symbols.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    float roundTwoDecimals_f(float d) {
        // Rounds by formatting with at most two decimals and parsing back, e.g. 6.3649 becomes
        // 6.36. The format uses US symbols, so the text parses back with Float.valueOf whatever
        // the default locale.
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Float.valueOf(twoDForm.format(d));
    }

    private void refresh_stock() {
        // only stops the refresh indicator
        if (StockSwipeRefreshLayout.isRefreshing()) {
            StockSwipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Handles both dialog buttons. It keeps the dialog so it can close it, and the inflated prompt
     * view so it can read the entered values on Add.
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

            // Chooses the action by the id of the clicked view, either add or close.
            switch (v.getId()) {
                case R.id.button_add:

                    // Every check runs even after one fails, so several error toasts can show from
                    // one press. Saving happens only if none of the checks set this flag.
                    boolean entry_error = false;

                    final TextView input_qty = (TextView) promptView.findViewById(R.id.input_qty);
                    final Spinner input_uom = (Spinner) promptView.findViewById(R.id.input_uom);
                    final TextView input_unit_cost = (TextView) promptView.findViewById(R.id.input_unit_cost);
                    final TextView textView_unit_cost = (TextView) promptView.findViewById(R.id.textView_unit_cost);

                    TextView promptview_storage_location_input = (TextView) promptView.findViewById(R.id.input_storage_location);
                    TextView promptview_storage_location_input2 = (TextView) promptView.findViewById(R.id.input_storage_location2);

                    String storage_location = promptview_storage_location_input.getText().toString();
                    String storage_location2 = promptview_storage_location_input2.getText().toString();

                    // Only emptiness and whether the text parses as a float are checked here. The
                    // value itself is not limited.
                    if (String.valueOf(input_qty.getText().toString()).equals("")) {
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
                    if (String.valueOf(input_uom.getSelectedItem().toString()).equals("")) {
                        entry_error = true;
                        Toast.makeText(getContext(), "UOM not specify", Toast.LENGTH_SHORT).show();
                    }
                    //check stock_in_use_cost
                    if (set_stock_in_use_cost.equals("YES")) {
                        if (String.valueOf(input_unit_cost.getText().toString()).equals("")) {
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
                    // These are the same location views fetched above, taken here as EditText for
                    // the location check.
                    EditText promptview_storage_location_input_current = (EditText) promptView.findViewById(R.id.input_storage_location);
                    EditText promptview_storage_location_input2_current = (EditText) promptView.findViewById(R.id.input_storage_location2);

                    // When stock posting is on, the location text must match a loc_code in
                    // t_location exactly. Otherwise it fails with "Invalid Storage Location".
                    if (set_module_internal_inventory_management_with_stock_posting.equals("YES")) {
                        //need to check location
                        if (String.valueOf(promptview_storage_location_input_current.getText().toString()).equals("")) {
                            entry_error = true;
                            Toast.makeText(getContext(), "Storage Location is empty", Toast.LENGTH_SHORT).show();
                        } else {
                            //  check location exist or not
                            Cursor cursor_check_location = posDB.rawQuery("select * from t_location where loc_code = ? ", new String[]{promptview_storage_location_input_current.getText().toString()});
                            if (cursor_check_location != null) {
                                if (cursor_check_location.moveToFirst()) {
                                    //location okay
                                } else {
                                    entry_error = true;
                                    Toast.makeText(getContext(), "Invalid Storage Location", Toast.LENGTH_SHORT).show();
                                }
                            }
                            cursor_check_location.close();
                        }
                    }

                    if (!entry_error) {
                        //quantity
                        String quantity = input_qty.getText().toString();
                        //uom
                        String uom = String.valueOf(input_uom.getSelectedItem().toString());


                        // Reached only when quantity is a number, as checked above. The raw text
                        // is stored as dfi_quantity while the parsed value drives the cost maths.
                        float quantity_f = Float.valueOf(input_qty.getText().toString());

                        // Reads the product again by the stored id to get its cost, tax and code
                        // fields for the draft line.
                        Cursor cursor_stk = posDB.rawQuery("select * from t_product where pdt_id='" + pdt_id_selected + "' ", null);
                        if (cursor_stk != null) {
                            if (cursor_stk.moveToFirst()) {
                                float unit_cost_f;
                                // The unit cost comes from the dialog when the cost setting is on.
                                // Otherwise it is the product's stored pdt_cost.
                                if (set_stock_in_use_cost.equals("YES")) {
                                     unit_cost_f = Float.valueOf(input_unit_cost.getText().toString());
                                } else {
                                     unit_cost_f = cursor_stk.getFloat(cursor_stk.getColumnIndex("pdt_cost"));
                                }

                                // Total cost is unit cost times quantity. For example, 2.5 × 4
                                // gives 10.0.
                                float total_cost_f = unit_cost_f * quantity_f;
                                // The tax rate stays 0 when no t_gst row matches the product's tax
                                // code, so the tax amount is then 0.
                                float gst_percentage_f = 0;
                                Cursor cursor_gst = posDB.rawQuery("select * from t_gst where gst_code ='" + cursor_stk.getString(cursor_stk.getColumnIndex("pdt_gst_code")) + "' ", null);
                                if (cursor_gst != null) {
                                    if (cursor_gst.moveToFirst()) {
                                        gst_percentage_f = cursor_gst.getFloat(cursor_gst.getColumnIndex("gst_percentage"));
                                    }
                                }
                                cursor_gst.close();

                                //assume base not change here
                                String base_uom = String.valueOf(cursor_stk.getString(cursor_stk.getColumnIndex("pdt_uom")));
                                // The conversion factor is fixed at 1, so the base quantity and
                                // base unit cost equal the entered quantity and unit cost.
                                float conversion_value_f = 1;
                                float base_quantity_f = quantity_f * conversion_value_f;
                                float base_unit_cost_f = unit_cost_f;//same as conversion is 1

                                float before_gst_amount_f;
                                float gst_amount_f;
                                float after_gst_amount_f;
                                // INCLUSIVE treats the total as already including tax. With a
                                // total of 106 and a rate of 6, the tax is 106/106×6 = 6.00, the
                                // amount before tax is 100 and the amount after is 106. Any other
                                // mode adds tax on top: a total of 100 at 6 gives 6.00 tax and 106
                                // after.
                                if (cursor_stk.getString(cursor_stk.getColumnIndex("pdt_gst_mode")).equals("INCLUSIVE")) {
                                    //extract gst from total amount
                                    gst_amount_f = roundTwoDecimals_f((total_cost_f / (100 + gst_percentage_f)) * gst_percentage_f);
                                    before_gst_amount_f = total_cost_f - gst_amount_f;
                                    after_gst_amount_f = total_cost_f;
                                } else {
                                    gst_amount_f = roundTwoDecimals_f(total_cost_f / 100 * gst_percentage_f);
                                    before_gst_amount_f = total_cost_f;
                                    after_gst_amount_f = total_cost_f + gst_amount_f;
                                }

                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);

                                // Calendar.MONTH counts from zero, so one is added. Each part is
                                // padded to two digits.
                                this_time_stamp = String.valueOf(yr) + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", sec) + " ";

                                // The module, remark and status are fixed literals: 'STOCK_IN',
                                // empty, and 'DRAFT'. The other 22 columns take placeholders,
                                // which are filled in column order by the array below.
                                String sql_draft = "insert into t_draft_item ("
                                        + "   dfi_module "
                                        + ",   dfi_stock_code "
                                        + ",   dfi_barcode "
                                        + ",   dfi_factory_code "
                                        + ",   dfi_stock_name "
                                        + ",   dfi_uom "
                                        + ",   dfi_base_uom "
                                        + ",   dfi_quantity "
                                        + ",   dfi_base_quantity "
                                        + ",   dfi_conversion "
                                        + ",   dfi_unit_cost "
                                        + ",   dfi_base_unit_cost "
                                        + ",   dfi_total_cost "
                                        + ",   dfi_gst_mode "
                                        + ",   dfi_gst_code "
                                        + ",   dfi_gst_percentage "
                                        + ",   dfi_remark "
                                        + ",   dfi_status "
                                        + ",   dfi_before_gst_amount "
                                        + ",   dfi_gst_amount "
                                        + ",   dfi_total_amount "
                                        + ",   dfi_storage_location "
                                        + ",   dfi_storage_location2 "
                                        + ",   created_date,    modified_date    "
                                        + ") values ("
                                        + "  'STOCK_IN'"
                                        + ",   ?"
                                        + ",   ?"
                                        + ",   ?"
                                        + ",   ?"
                                        + ",   ?"
                                        + ",  ?"
                                        + ",  ?"
                                        + ",  ?"
                                        + ",  ?"
                                        + ",  ?"
                                        + ",  ?"
                                        + ",  ?"
                                        + ",  ?"
                                        + ",   ?"
                                        + ",   ?"
                                        + ",   ''"
                                        + ",   'DRAFT'"
                                        + ",   ?"
                                        + ",  ?"
                                        + ",  ?"
                                        + ",  ?"
                                        + ",  ?"
                                        + ",  ?"
                                        + ",  ?"
                                        + "  );";
                                // Numbers are bound as text made by String.valueOf, so a total of
                                // 10.0f is stored as "10.0". The quantity is bound as the text
                                // that was typed.
                                tranDB.execSQL(sql_draft, new Object[]{
                                        cursor_stk.getString(cursor_stk.getColumnIndex("pdt_code")),
                                        cursor_stk.getString(cursor_stk.getColumnIndex("pdt_barcode")),
                                        cursor_stk.getString(cursor_stk.getColumnIndex("pdt_factory_code")),
                                        cursor_stk.getString(cursor_stk.getColumnIndex("pdt_name")),
                                        uom,
                                        base_uom,
                                        quantity,
                                        String.valueOf(base_quantity_f),
                                        String.valueOf(conversion_value_f),
                                        String.valueOf(unit_cost_f),
                                        String.valueOf(base_unit_cost_f),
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
                        // If the product row is no longer found, nothing is inserted, but the
                        // dialog is still dismissed and the activity still finishes.
                        cursor_stk.close();

                        // After a valid Add, the dialog closes and the hosting activity ends, so
                        // only one item is added per visit.
                        dialog.dismiss();
                        getActivity().finish();
                    }

                    break;
                case R.id.button_close:
                    // Closes the dialog without saving. The fragment and its list stay open.
                    dialog.cancel();
                    break;
            }

        }
    }

}
