/*
 * Lists the products stored in the local t_product table, filters them by a submitted search word,
 * and opens form_product to add or edit one. onCreateView opens the inventory database, fills the
 * list through display_product, and wires up the row click, add button, print dialog, swipe
 * refresh and search box. display_product is the only place the list is rebuilt: search submit,
 * search close and onResume all call it. Each rebuild also recounts total_product_show, which the
 * print dialog reads.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class f_product extends Fragment {


    ListView productList ;

    /**
     * Opened in onCreateView before the first display_product call; every later rebuild queries
     * through this same handle.
     */
    SQLiteDatabase myDB;
    String device_type = "" ;
    /**
     * Holds the last submitted search word; onResume does not use it and always reloads with an
     * empty word.
     */
    String user_search_word  = "" ;
    /**
     * Number of rows produced by the latest display_product; the print dialog reads it at click
     * time, so the count follows the current filter.
     */
    Integer  total_product_show = 0 ;
    SwipeRefreshLayout ProductSwipeRefreshLayout ;
    public static Fragment newInstance(Context context) {
        f_product f = new f_product();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.f_product, null);
        // The same database file name is opened by the other inventory screens, so they all see
        // the same t_product rows.
        myDB=getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);

        productList = (ListView) view.findViewById(R.id.productList);

        Cursor c_setting =myDB.rawQuery("select * from t_setting ",null);
        if (c_setting !=null)   { c_setting.moveToFirst(); }
        c_setting.close();
        user_search_word="";


        // An empty word makes display_product take its unfiltered branch, so the screen opens with
        // every product.
        display_product(user_search_word);

        // The product id is read back from the row's list_pdt_id view, which SimpleAdapter filled
        // from the "id" key, rather than being derived from the list position.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view , int position, long id) {
                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                final String pdt_id_selected =  txt.getText().toString() ;
                Intent act_open_entry = new Intent(view.getContext(), form_product.class);
                act_open_entry.putExtra("ProductID",pdt_id_selected.toString());
                startActivity(act_open_entry);
            }
        };
        productList.setOnItemClickListener(itemClickListener);

        ImageButton button_add_product = (ImageButton)view.findViewById(R.id.btn_product_add) ;
        button_add_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent act_open_entry = new Intent(view.getContext(), form_product.class);
                // An empty ProductID is passed here, while a row click passes the row's pdt_id.
                act_open_entry.putExtra("ProductID","");
                startActivity(act_open_entry);
            }
        });

        ImageButton button_print_product = (ImageButton)view.findViewById(R.id.btn_product_print) ;
        button_print_product.setOnClickListener(new View.OnClickListener() {
            @Override   public void onClick(View view) {
                // The message is built when the button is clicked; for example, after a search
                // that matched 3 rows it reads "Print all 3 Product item(s)?".
                AlertDialog print_confirmation_DialogBox = new AlertDialog.Builder(getContext())
                        .setTitle("Print")
                        .setMessage( "Print all " + total_product_show + " Product item(s)?"   )
                        .setPositiveButton("Print", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if ((device_type.equals("STANDARD"))){
                                }
                                if (device_type.equals("JOLIMARK")) {
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }}).create();
                print_confirmation_DialogBox.show();
            }
        });

        ProductSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.product_swipe_refresh_layout);
        // A pull-to-refresh only calls refresh_product, which hides the spinner; the list itself
        // is rebuilt elsewhere.
        ProductSwipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()  {   @Override  public void onRefresh() { refresh_product();        }   }  );

        SearchView searchView = (SearchView) view.findViewById(R.id.productSearch);
        // Closing the search box clears the stored word and reloads the full list; returning false
        // lets the SearchView carry out its normal close handling.
        searchView.setOnCloseListener( new SearchView.OnCloseListener() {
            @Override
            public boolean onClose()
            {
                user_search_word = "" ;
                display_product(user_search_word);
                return false;
            }
        });
        // Filtering happens only on submit: onQueryTextChange returns false without calling
        // display_product, so typing alone leaves the list unchanged.
        searchView.setOnQueryTextListener(  new SearchView.OnQueryTextListener()   {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                user_search_word = search_word ;
                display_product(user_search_word);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) { return false; }
        });


        if ((device_type.equals("STANDARD"))){
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                }
            });
        }






        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if ((device_type.equals("STANDARD"))){
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloading here makes adds and edits from form_product show up on return; because it
        // passes "", any search filter is dropped.
        display_product("");
    }

    /**
     * Rebuilds the list adapter from t_product. An empty word selects all rows; otherwise the word
     * is wrapped as %word% and matched with LIKE against name, code and barcode. For example, "ab"
     * becomes "%ab%" and matches a code "AB-01", since SQLite LIKE ignores ASCII case by default.
     * The word is passed as bound arguments, so quotes in it do not alter the SQL. When no rows
     * match, an empty adapter is set and the list is cleared.
     */
    public   void display_product (String search_word )
    {
        // The count is reset so that it reflects only the rows of this query.
        total_product_show  = 0 ;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();


        Cursor c ;
        if (search_word.equals("")) {
            c = myDB.rawQuery("SELECT pdt_id,pdt_code ,pdt_name, pdt_price , pdt_uom,  pdt_barcode FROM t_product "  ,null);
        } else {
            String like_word = "%" + search_word + "%";
            c = myDB.rawQuery("SELECT pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom ,  pdt_barcode  FROM t_product where (  pdt_name like ? or pdt_code like ?   or pdt_barcode like ?   )   "  ,
                    new String[] {like_word, like_word, like_word});
        }


        if (c!=null && c.getCount()>0)
        {

            // Column indexes are looked up once, before the loop, and reused for every row.
            int Column1 = c.getColumnIndex("pdt_code");
            int Column2 = c.getColumnIndex("pdt_name");
            int Column3 = c.getColumnIndex("pdt_price");
            int Column4 = c.getColumnIndex("pdt_uom");
            int Column5 = c.getColumnIndex("pdt_barcode");
            int Column6 = c.getColumnIndex("pdt_id");
            c.moveToFirst();
            if (c != null) {
                do {
                    String pdt_code = c.getString(Column1);
                    String pdt_name = c.getString(Column2);
                    // Price is read as a float and later formatted with two decimals, so a stored
                    // 12.5 is shown as "12.50".
                    String pdt_price = String.valueOf( c.getFloat(Column3) );
                    String pdt_uom = c.getString(Column4);
                    String pdt_barcode = c.getString(Column5);
                    String pdt_id = c.getString(Column6);

                    // A new map is made for each row; reusing one map would make every list entry
                    // point at the same object and show the last row.
                    map = new HashMap<String, String>();
                    map.put("code", pdt_code );
                    map.put("name", pdt_name );
                    map.put("price", String.format("%.2f", Float.valueOf(pdt_price)) );
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode );
                    map.put("id", pdt_id );
                    mylist.add(map);

                    total_product_show = total_product_show +1 ;
                } while (c.moveToNext());

            }
        }
        c.close();

        // The key array and the view-id array are paired by position, and each key must match a
        // key put into the row maps.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_product,
                new String[] {"id", "code","name", "price", "uom", "barcode"},
                new int[] {R.id.list_pdt_id, R.id.list_pdt_code,R.id.list_pdt_name, R.id.list_pdt_price,R.id.list_pdt_uom, R.id.list_pdt_barcode});
        productList.setAdapter(productListAdapter);

    }

    /**
     * Only turns off the swipe indicator if it is showing; it does not query the database.
     */
    private void refresh_product() {
        if (ProductSwipeRefreshLayout.isRefreshing()) {
            ProductSwipeRefreshLayout.setRefreshing(false);
        }
    }


}
