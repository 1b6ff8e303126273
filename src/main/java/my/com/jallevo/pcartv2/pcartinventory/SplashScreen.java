/*
 * On launch, this activity opens three private SQLite databases, creates any tables that are
 * missing, and adds any columns missing from tables built by an older schema, using isFieldExist
 * before each ALTER TABLE. The transaction and archive databases are closed as soon as their
 * schema is in place. The main database stays open for a Runnable posted to a Handler. After
 * SPLASH_TIME_OUT milliseconds that Runnable blanks the name and group fields of t_user_active,
 * queries t_user, starts the login activity, finishes the splash and closes the main database.
 * getNode is a standalone helper that returns the text of the first descendant element with a
 * given tag.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SplashScreen extends Activity {

    /**
     * Delay in milliseconds before the posted Runnable runs, so 3000 gives a three-second splash.
     * The field is static but not final, so any assignment made before postDelayed is reached
     * changes the delay.
     */
    private static int SPLASH_TIME_OUT = 3000;

    /**
     * Opened together in onCreate. tranDB and archiveDB get the same t_transaction_header,
     * t_transaction_item and t_internal_inventory_transaction schema. tranDB alone also holds the
     * draft, picking, delivery confirmation and stock count tables. tranDB and archiveDB are
     * closed at the end of onCreate, and myDB is closed only by the delayed Runnable.
     */
    SQLiteDatabase myDB, tranDB, archiveDB;

    NodeList nodelist;
    String current_user_name;
    String current_full_name;
    String current_ic_no;
    String current_email;
    boolean is_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // openOrCreateDatabase with MODE_PRIVATE creates the file when it is absent. On a first
        // launch every CREATE TABLE IF NOT EXISTS below builds a fresh table. On later launches
        // those statements leave existing tables and their rows untouched.
        myDB            = openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB          = openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);
        archiveDB       = openOrCreateDatabase("pcart_inventory_archive_db", Context.MODE_PRIVATE, null);
        //Create Table t_setting
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_setting ( set_id INTEGER  PRIMARY KEY ASC, set_company_name VARCHAR default '',  set_company_address VARCHAR default '',  set_agency_code VARCHAR default '',  set_device_code VARCHAR default '',  set_server_address VARCHAR default '',  set_server_username VARCHAR default '',  set_server_password VARCHAR default '',  set_default_user VARCHAR default '',  set_printer_name VARCHAR default '',  set_auto_print_invoice VARCHAR default '',  set_folder_path VARCHAR default '',  set_special_password VARCHAR default '',  set_next_no_stock_in integer default '10000',  set_next_no_stock_out integer default '10000',  set_next_no_stock_transfer integer default '10000',  set_module_internal_inventory_management_with_stock_posting VARCHAR default '',  set_stock_picking_exact_quantity VARCHAR default 'YES',  set_stock_in_use_cost VARCHAR default 'YES',  set_stock_out_use_cost VARCHAR default 'YES',  set_stock_transfer_use_cost VARCHAR default 'YES',  set_client_username VARCHAR default '',  set_client_key VARCHAR default '');");

        // CREATE TABLE IF NOT EXISTS does nothing to a table that already exists, so a column
        // added to the CREATE statement later is absent from a table made by an older schema. Each
        // check here adds one such column, and on new installs it finds the column and skips. The
        // checks must come after the CREATE, because isFieldExist queries the table and fails if
        // the table does not exist. For example, an old t_setting without set_stock_in_use_cost
        // gains it with default 'YES', so its existing rows then read 'YES'.
        if(!isFieldExist(myDB,"t_setting","set_stock_picking_exact_quantity")){
            myDB.execSQL("ALTER TABLE t_setting   ADD set_stock_picking_exact_quantity varchar default 'YES'; ");
        }
        if(!isFieldExist(myDB,"t_setting","set_stock_in_use_cost")){
            myDB.execSQL("ALTER TABLE t_setting   ADD set_stock_in_use_cost varchar default 'YES'; ");
        }
        if(!isFieldExist(myDB,"t_setting","set_stock_out_use_cost")){
            myDB.execSQL("ALTER TABLE t_setting   ADD set_stock_out_use_cost varchar default 'YES'; ");
        }
        if(!isFieldExist(myDB,"t_setting","set_stock_transfer_use_cost")){
            myDB.execSQL("ALTER TABLE t_setting   ADD set_stock_transfer_use_cost varchar default 'YES'; ");
        }
        if(!isFieldExist(myDB,"t_setting","set_module_internal_inventory_management_with_stock_posting")){
            myDB.execSQL("ALTER TABLE t_setting   ADD set_module_internal_inventory_management_with_stock_posting varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_setting","set_server_username")){
            myDB.execSQL("ALTER TABLE t_setting   ADD set_server_username varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_setting","set_server_password")){
            myDB.execSQL("ALTER TABLE t_setting   ADD set_server_password varchar default ''; ");
        }

        //Create Table t_user_active
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_user_active ( aur_id INTEGER  PRIMARY KEY ASC, aur_full_name VARCHAR,  aur_name VARCHAR,  aur_group VARCHAR,  aur_stock_in VARCHAR default '',  aur_stock_out VARCHAR default '',  aur_stock_transfer VARCHAR default '',  aur_picking VARCHAR default '',  aur_delivery_confirmation VARCHAR default '',  aur_check_in VARCHAR default '',  aur_check_out VARCHAR default '',  aur_internal_use VARCHAR default '',  aur_stock_count VARCHAR default '',  created_date VARCHAR,  modified_date VARCHAR  );");

        // The same add-if-missing pattern for the t_user_active permission columns. Each check is
        // independent, so their order does not matter, and a database that already has every
        // column runs no ALTER at all.
        if(!isFieldExist(myDB,"t_user_active","aur_delivery_confirmation")){
            myDB.execSQL("ALTER TABLE t_user_active   ADD aur_delivery_confirmation varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user_active","aur_stock_count")){
            myDB.execSQL("ALTER TABLE t_user_active   ADD aur_stock_count varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user_active","aur_picking")){
            myDB.execSQL("ALTER TABLE t_user_active   ADD aur_picking varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user_active","aur_stock_in")){
            myDB.execSQL("ALTER TABLE t_user_active   ADD aur_stock_in varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user_active","aur_stock_out")){
            myDB.execSQL("ALTER TABLE t_user_active   ADD aur_stock_out varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user_active","aur_stock_transfer")){
            myDB.execSQL("ALTER TABLE t_user_active   ADD aur_stock_transfer varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user_active","aur_check_in")){
            myDB.execSQL("ALTER TABLE t_user_active   ADD aur_check_in varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user_active","aur_check_out")){
            myDB.execSQL("ALTER TABLE t_user_active   ADD aur_check_out varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user_active","aur_internal_use")){
            myDB.execSQL("ALTER TABLE t_user_active   ADD aur_internal_use varchar default ''; ");
        }


        //Create Table t_user
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_user ( usr_id INTEGER  PRIMARY KEY ASC, usr_code VARCHAR default '',  usr_full_name VARCHAR,  usr_name VARCHAR default '',  usr_password VARCHAR default '',  usr_status VARCHAR default '',  usr_group VARCHAR default '',  usr_stock_in VARCHAR default '',  usr_stock_out VARCHAR default '',  usr_stock_transfer VARCHAR default '',  usr_picking VARCHAR default '',  usr_delivery_confirmation VARCHAR default '',  usr_check_in VARCHAR default '',  usr_check_out VARCHAR default '',  usr_internal_use VARCHAR default '',  usr_stock_count VARCHAR default '',  sync_batch varchar default '' ,  created_date VARCHAR,  modified_date VARCHAR  );");

        // Brings an older t_user up to the permission columns listed in the CREATE statement
        // above, one ALTER per missing column, each defaulting to an empty string for existing
        // rows.
        if(!isFieldExist(myDB,"t_user","usr_delivery_confirmation")){
            myDB.execSQL("ALTER TABLE t_user   ADD usr_delivery_confirmation varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user","usr_stock_count")){
            myDB.execSQL("ALTER TABLE t_user   ADD usr_stock_count varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user","usr_picking")){
            myDB.execSQL("ALTER TABLE t_user   ADD usr_picking varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user","usr_stock_in")){
            myDB.execSQL("ALTER TABLE t_user   ADD usr_stock_in varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user","usr_stock_out")){
            myDB.execSQL("ALTER TABLE t_user   ADD usr_stock_out varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user","usr_stock_transfer")){
            myDB.execSQL("ALTER TABLE t_user   ADD usr_stock_transfer varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user","usr_check_in")){
            myDB.execSQL("ALTER TABLE t_user   ADD usr_check_in varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user","usr_check_out")){
            myDB.execSQL("ALTER TABLE t_user   ADD usr_check_out varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_user","usr_internal_use")){
            myDB.execSQL("ALTER TABLE t_user   ADD usr_internal_use varchar default ''; ");
        }

        //Create Table t_category
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_category ( cat_id INTEGER  PRIMARY KEY ASC, cat_code VARCHAR,  cat_name VARCHAR,  cat_sorting VARCHAR,  cat_status VARCHAR,  cat_sync_batch VARCHAR default  '',  created_date VARCHAR,  modified_date VARCHAR  );");

        //Create Table t_product
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_product ( pdt_id INTEGER  PRIMARY KEY ASC, pdt_code VARCHAR, pdt_barcode VARCHAR, pdt_factory_code VARCHAR, pdt_category_code VARCHAR, pdt_name VARCHAR, pdt_uom VARCHAR, pdt_price REAL,  pdt_price_2 REAL,  pdt_price_3 REAL,  pdt_price_4 REAL,  pdt_price_5 REAL,  pdt_discount_allow VARCHAR default '',  pdt_cost_method VARCHAR default 'MOVING',  pdt_cost REAL,  pdt_gst_code VARCHAR,  pdt_gst_mode VARCHAR,  pdt_balance REAL default 0,  pdt_supplier VARCHAR, pdt_brand VARCHAR,  pdt_category_1 VARCHAR,  pdt_category_2 VARCHAR,  pdt_category_3 VARCHAR,  pdt_price_group_1 varchar default '', pdt_price_group_2 varchar default '', pdt_price_group_3 varchar default '', pdt_price_group_4 varchar default '', pdt_price_group_5 varchar default '', pdt_scale_price_1 varchar default '', pdt_scale_price_2 varchar default '', pdt_scale_price_3 varchar default '', pdt_scale_price_4 varchar default '', pdt_scale_price_5 varchar default '', pdt_scale_price_1_min_qty varchar default '', pdt_scale_price_2_min_qty varchar default '', pdt_scale_price_3_min_qty varchar default '', pdt_scale_price_4_min_qty varchar default '', pdt_scale_price_5_min_qty varchar default '', pdt_select_color VARCHAR default 'NO' ,  pdt_select_size VARCHAR default 'NO',  pdt_select_pattern VARCHAR default 'NO',  pdt_decimal_quantity VARCHAR default '0' ,  pdt_featured VARCHAR default 'NO',  pdt_sync_batch VARCHAR default '',  pdt_inventory_tracking VARCHAR default 'NO',  pdt_alt_uom_1 VARCHAR default '', pdt_alt_uom_2 VARCHAR default '', pdt_alt_uom_3 VARCHAR default '', pdt_alt_uom_4 VARCHAR default '', pdt_alt_uom_5 VARCHAR default '', pdt_alt_uom_1_conversion REAL, pdt_alt_uom_2_conversion REAL, pdt_alt_uom_3_conversion REAL, pdt_alt_uom_4_conversion REAL, pdt_alt_uom_5_conversion REAL, pdt_status VARCHAR,  created_date VARCHAR,  modified_date VARCHAR  );");
        // The index is composite over (pdt_code, pdt_barcode, pdt_name). SQLite can seek with it
        // only for lookups that constrain pdt_code, its leftmost column; a filter on pdt_barcode
        // or pdt_name alone cannot use it as a seek. IF NOT EXISTS makes re-running it on every
        // launch a no-op.
        myDB.execSQL("CREATE INDEX IF NOT EXISTS index_pdt         ON t_product (pdt_code,pdt_barcode,pdt_name)  ;");


        //Create Table t_warehouse
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_warehouse ( whs_id INTEGER  PRIMARY KEY ASC, whs_code VARCHAR,  whs_name VARCHAR,  whs_sync_batch VARCHAR,  created_date VARCHAR,  modified_date VARCHAR  );");

        //Create Table t_balance
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_balance ( bal_id INTEGER  PRIMARY KEY ASC, bal_warehouse_code VARCHAR,  bal_product_code VARCHAR,  bal_color VARCHAR,  bal_size VARCHAR,  bal_pattern VARCHAR,  bal_balance REAL,  created_date VARCHAR,  modified_date VARCHAR  );");

        //Create Table t_gst
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_gst ( gst_id INTEGER  PRIMARY KEY ASC, gst_code VARCHAR,  gst_name VARCHAR,  gst_percentage REAL,   gst_sync_batch VARCHAR,  created_date VARCHAR,  modified_date VARCHAR  );");

        //Create Table t_floor
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_floor ( flr_id INTEGER  PRIMARY KEY ASC, flr_code VARCHAR,  flr_name VARCHAR,  flr_status VARCHAR,  flr_sort_key VARCHAR,  flr_warehouse_code VARCHAR,  sync_batch varchar default '' ,  created_date VARCHAR,  modified_date VARCHAR  );");
        // flr_code and flr_warehouse_code are added to a t_floor made without them. These ALTERs
        // follow the CREATE so the table is guaranteed to exist when isFieldExist queries it.
        if(!isFieldExist(myDB,"t_floor","flr_code")){
            myDB.execSQL("ALTER TABLE t_floor   ADD flr_code varchar default ''; ");
        }
        if(!isFieldExist(myDB,"t_floor","flr_warehouse_code")){
            myDB.execSQL("ALTER TABLE t_floor   ADD flr_warehouse_code varchar default ''; ");
        }

        //Drop Table t_rack
        myDB.execSQL("drop table  if exists  t_rack ;");

        //Create Table t_location
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_location ( loc_id INTEGER  PRIMARY KEY ASC, loc_code VARCHAR,  loc_name VARCHAR,  loc_floor_code VARCHAR,  loc_x REAL,   loc_y REAL,   loc_width REAL,   loc_height REAL,   sync_batch varchar default '' ,  created_date VARCHAR,  modified_date VARCHAR  );");

        //Create Table t_customer
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_customer ( cus_id INTEGER  PRIMARY KEY ASC, cus_code VARCHAR,  cus_name VARCHAR,  cus_gst_no VARCHAR,  cus_status VARCHAR,  cus_discount_percentage REAL,  cus_address_billing VARCHAR,  cus_address_delivery VARCHAR,  cus_sync_batch VARCHAR,  created_date VARCHAR,  modified_date VARCHAR  );");

        //Create Table t_vendor
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_vendor ( vdr_id INTEGER  PRIMARY KEY ASC, vdr_code VARCHAR,  vdr_name VARCHAR,  vdr_gst_no VARCHAR,  vdr_status VARCHAR,  vdr_discount_percentage REAL,  vdr_address_billing VARCHAR,  vdr_address_delivery VARCHAR,  vdr_sync_batch VARCHAR,  created_date VARCHAR,  modified_date VARCHAR  );");

        //Transaction Table


        //Create Table t_transaction_header
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_transaction_header ( sth_id INTEGER  PRIMARY KEY ASC, sth_doc_prefix VARCHAR,  sth_doc_no VARCHAR,  sth_module VARCHAR,  sth_warehouse1_code VARCHAR,  sth_warehouse2_code VARCHAR,  sth_date DATE,  sth_customer_code VARCHAR,  sth_customer_name VARCHAR,  sth_vendor_code VARCHAR,  sth_vendor_name VARCHAR,  sth_reference_no VARCHAR,  sth_remark VARCHAR,  sth_status VARCHAR,  sth_before_gst_amount REAL,  sth_gst_amount VARCHAR,  sth_total_amount VARCHAR,  sth_upload_status VARCHAR default '',  created_date VARCHAR,  modified_date VARCHAR  );");

        //Create Table t_transaction_item
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_transaction_item ( sti_id INTEGER  PRIMARY KEY ASC, sti_header_id INTEGER,  sti_doc_prefix VARCHAR,  sti_doc_no VARCHAR,  sti_module VARCHAR,  sti_warehouse1_code VARCHAR,  sti_warehouse2_code VARCHAR,  sti_date DATE,  sti_stock_code VARCHAR,  sti_barcode VARCHAR, sti_factory_code VARCHAR, sti_stock_name VARCHAR,  sti_uom VARCHAR, sti_base_uom VARCHAR, sti_quantity REAL, sti_base_quantity REAL, sti_conversion REAL, sti_unit_cost REAL, sti_base_unit_cost REAL, sti_total_cost REAL, sti_gst_mode VARCHAR, sti_gst_code VARCHAR, sti_gst_percentage REAL, sti_remark VARCHAR,  sti_status VARCHAR,  sti_before_gst_amount REAL,  sti_gst_amount REAL,  sti_total_amount REAL,  sti_upload_status VARCHAR default '',  sti_storage_location VARCHAR default '',  sti_storage_location2 VARCHAR default '',  created_date VARCHAR,  modified_date VARCHAR  );");
        // The storage location columns are added to a tranDB t_transaction_item made before they
        // existed. Existing item rows then read an empty string for both.
        if(!isFieldExist(tranDB,"t_transaction_item","sti_storage_location")){
            tranDB.execSQL("ALTER TABLE t_transaction_item   ADD sti_storage_location varchar default ''; ");
        }
        if(!isFieldExist(tranDB,"t_transaction_item","sti_storage_location2")){
            tranDB.execSQL("ALTER TABLE t_transaction_item   ADD sti_storage_location2 varchar default ''; ");
        }

        //Archive Table
        //Create Table t_transaction_header
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_transaction_header ( sth_id INTEGER  PRIMARY KEY ASC, sth_doc_prefix VARCHAR,  sth_doc_no VARCHAR,  sth_module VARCHAR,  sth_warehouse1_code VARCHAR,  sth_warehouse2_code VARCHAR,  sth_date DATE,  sth_customer_code VARCHAR,  sth_customer_name VARCHAR,  sth_vendor_code VARCHAR,  sth_vendor_name VARCHAR,  sth_reference_no VARCHAR,  sth_remark VARCHAR,  sth_status VARCHAR,  sth_before_gst_amount REAL,  sth_gst_amount VARCHAR,  sth_total_amount VARCHAR,  sth_upload_status VARCHAR default '',  created_date VARCHAR,  modified_date VARCHAR  );");

        //Create Table t_transaction_item
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_transaction_item ( sti_id INTEGER  PRIMARY KEY ASC, sti_header_id INTEGER,  sti_doc_prefix VARCHAR,  sti_doc_no VARCHAR,  sti_module VARCHAR,  sti_warehouse1_code VARCHAR,  sti_warehouse2_code VARCHAR,  sti_date DATE,  sti_stock_code VARCHAR,  sti_barcode VARCHAR, sti_factory_code VARCHAR, sti_stock_name VARCHAR,  sti_uom VARCHAR, sti_base_uom VARCHAR, sti_quantity REAL, sti_base_quantity REAL, sti_conversion REAL, sti_unit_cost REAL, sti_base_unit_cost REAL, sti_total_cost REAL, sti_gst_mode VARCHAR, sti_gst_code VARCHAR, sti_gst_percentage REAL, sti_remark VARCHAR,  sti_status VARCHAR,  sti_before_gst_amount REAL,  sti_gst_amount REAL,  sti_total_amount REAL,  sti_upload_status VARCHAR default '',  sti_storage_location VARCHAR default '',  sti_storage_location2 VARCHAR default '',  created_date VARCHAR,  modified_date VARCHAR  );");
        // Brings archiveDB's t_transaction_item up to the same storage location columns as
        // tranDB's copy, so both databases end with the same item columns.
        if(!isFieldExist(archiveDB,"t_transaction_item","sti_storage_location")){
            archiveDB.execSQL("ALTER TABLE t_transaction_item   ADD sti_storage_location varchar default ''; ");
        }
        if(!isFieldExist(archiveDB,"t_transaction_item","sti_storage_location2")){
            archiveDB.execSQL("ALTER TABLE t_transaction_item   ADD sti_storage_location2 varchar default ''; ");
        }


        //Transaction Table
        //Create Table t_draft_header
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_header ( dfh_id INTEGER  PRIMARY KEY ASC, dfh_module VARCHAR,  dfh_date DATE,  dfh_warehouse_code VARCHAR,  dfh_warehouse_move_to_code VARCHAR,  dfh_customer_code VARCHAR,  dfh_customer_name VARCHAR,  dfh_vendor_code VARCHAR,  dfh_vendor_name VARCHAR,  dfh_reference_no VARCHAR,  dfh_remark VARCHAR,  dfh_status VARCHAR,  dfh_before_gst_amount REAL,  dfh_gst_amount VARCHAR,  dfh_total_amount VARCHAR,  created_date VARCHAR,  modified_date VARCHAR  );");

        //Create Table t_draft_item
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_item ( dfi_id INTEGER  PRIMARY KEY ASC, dfi_module VARCHAR,  dfi_stock_code VARCHAR,  dfi_barcode VARCHAR, dfi_factory_code VARCHAR, dfi_stock_name VARCHAR,  dfi_uom VARCHAR, dfi_base_uom VARCHAR, dfi_quantity REAL, dfi_base_quantity REAL, dfi_conversion REAL, dfi_unit_cost REAL, dfi_base_unit_cost REAL, dfi_total_cost REAL, dfi_gst_mode VARCHAR, dfi_gst_code VARCHAR, dfi_gst_percentage REAL, dfi_remark VARCHAR,  dfi_status VARCHAR,  dfi_before_gst_amount REAL,  dfi_gst_amount REAL,  dfi_total_amount REAL,  dfi_storage_location VARCHAR default '',  dfi_storage_location2 VARCHAR default '',  created_date VARCHAR,  modified_date VARCHAR  );");
        // The same two storage location columns for draft items in tranDB, added only when absent.
        if(!isFieldExist(tranDB,"t_draft_item","dfi_storage_location")){
            tranDB.execSQL("ALTER TABLE t_draft_item   ADD dfi_storage_location varchar default ''; ");
        }
        if(!isFieldExist(tranDB,"t_draft_item","dfi_storage_location2")){
            tranDB.execSQL("ALTER TABLE t_draft_item   ADD dfi_storage_location2 varchar default ''; ");
        }


        //Create Table t_internal_inventory_transaction
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_internal_inventory_transaction ( iit_id INTEGER  PRIMARY KEY ASC, iit_location_code VARCHAR,  iit_product_code VARCHAR,  iit_type VARCHAR,  iit_user VARCHAR,  iit_quantity REAL,   iit_upload_status varchar default '',   created_date VARCHAR,  modified_date VARCHAR  );");


        //Create Table t_internal_inventory_transaction
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_internal_inventory_transaction ( iit_id INTEGER  PRIMARY KEY ASC, iit_location_code VARCHAR,  iit_product_code VARCHAR,  iit_type VARCHAR,  iit_user VARCHAR,  iit_quantity REAL,   iit_upload_status varchar default '',   created_date VARCHAR,  modified_date VARCHAR  );");

        // Diagnostic only. It is logged once the transaction, archive and internal inventory
        // tables have been created, and nothing reads it back.
        Log.d("PRackMain", "Start Checking Local DB");

        // Only the table is created here, with no column checks after it. An existing
        // t_picking_header keeps whatever columns it was first created with.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_picking_header ( pkh_id INTEGER  PRIMARY KEY ASC, pkh_doc_id VARCHAR default '',  pkh_doc_no VARCHAR default '',  pkh_customer_code VARCHAR,  pkh_customer_name VARCHAR,  pkh_date DATE,  pkh_picking_status varchar default '',   pkh_upload_status varchar default '',   created_date VARCHAR,  modified_date VARCHAR  );");

        // The quantity defaults are written as the text literal '0'. Because the column is REAL,
        // SQLite's type affinity stores 0.0 for rows inserted without a quantity.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_picking_item ( pki_id INTEGER  PRIMARY KEY ASC, pki_doc_id VARCHAR default '',  pki_doc_item_id VARCHAR default '',  pki_product_code VARCHAR default '',  pki_product_barcode VARCHAR default '',  pki_product_name VARCHAR default '',  pki_uom VARCHAR default '',  pki_storage_location VARCHAR default '',  pki_quantity real default '0',  pki_picked_quantity real default '0',  pki_picked_status VARCHAR default '',  pki_picked_datetime VARCHAR default '',  pki_picked_user VARCHAR default '',  created_date VARCHAR,  modified_date VARCHAR  );");

        // Created if absent, with no column checks after it, so an existing table keeps its
        // original columns.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_delivery_confirmation_header ( dch_id INTEGER  PRIMARY KEY ASC, dch_doc_id VARCHAR default '',  dch_doc_no VARCHAR default '',  dch_customer_code VARCHAR,  dch_customer_name VARCHAR,  dch_date DATE,  dch_confirmation_status varchar default '',   dch_upload_status varchar default '',   created_date VARCHAR,  modified_date VARCHAR  );");

        // As with picking items, the text default '0' becomes 0.0 in these REAL quantity columns
        // through SQLite type affinity.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_delivery_confirmation_item ( dci_id INTEGER  PRIMARY KEY ASC, dci_doc_id VARCHAR default '',  dci_doc_item_id VARCHAR default '',  dci_product_code VARCHAR default '',  dci_product_barcode VARCHAR default '',  dci_product_name VARCHAR default '',  dci_uom VARCHAR default '',  dci_storage_location VARCHAR default '',  dci_quantity real default '0',  dci_confirmed_quantity real default '0',  dci_confirmed_status VARCHAR default '',  dci_confirmed_datetime VARCHAR default '',  dci_confirmed_user VARCHAR default '',  created_date VARCHAR,  modified_date VARCHAR  );");

        // This table lives only in tranDB; no archive copy is created for it here.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_stock_count_item ( sct_id INTEGER  PRIMARY KEY ASC, sct_warehouse_code VARCHAR default '',  sct_product_code VARCHAR default '',  sct_product_barcode VARCHAR default '',  sct_product_name VARCHAR default '',  sct_uom VARCHAR default '',  sct_quantity real default '0',  sct_count_datetime VARCHAR default '',  sct_count_user VARCHAR default '',  sct_upload_status VARCHAR default '',  created_date VARCHAR,  modified_date VARCHAR  );");


        // Only myDB is used after this point, by the delayed step, which closes it.
        tranDB.close();
        // Both handles are released before the delayed step runs. The Runnable captures only myDB,
        // so these fields point at closed databases from here on.
        archiveDB.close();

        //Clear the active user and go to login after the splash delay
        new Handler().postDelayed(new Runnable() {
            // Handler() with no arguments binds to the looper of the thread running onCreate,
            // which is the main thread. This run therefore executes on the main thread after the
            // delay, and its database work runs there too.
            @Override
            public void run() {

                // With no WHERE clause, every row's name, full name and group are set to empty
                // strings, while the aur_* permission columns and dates keep their values. On an
                // empty t_user_active it changes nothing.
                myDB.execSQL("update t_user_active set " +
                        "   aur_full_name = '', " +
                        "   aur_name = '', " +
                        "   aur_group = ''  ;");

                // The whole of t_user is queried, but only whether the first row exists is used
                // below.
                final Cursor cursor_user = myDB.rawQuery("select * from t_user " +
                        "   ", null);

                // moveToFirst returns false when t_user has no rows. Both branches start the login
                // activity and finish this one, so navigation is the same whether or not users
                // exist.
                if (cursor_user == null || !cursor_user.moveToFirst()){
                    Intent act_login = new Intent(SplashScreen.this, login.class);
                    startActivity(act_login);
                    // finish removes the splash from the back stack, so pressing Back on the login
                    // screen does not return here and rerun the delay.
                    finish();
                }else{
                    Intent act_login = new Intent(SplashScreen.this, login.class);
                    startActivity(act_login);
                    finish();
                }
                // startActivity only queues the launch, so execution continues here and the cursor
                // is closed before myDB.
                if (cursor_user != null) cursor_user.close();
                // This is the only place myDB is closed; it stays open from onCreate until the
                // delay has elapsed.
                myDB.close();

            }
        }, SPLASH_TIME_OUT);

    }

    /**
     * Reports whether a table has a column by opening a SELECT * cursor and reading only its
     * column names; no row is moved to or read. The table name is concatenated into the SQL, so it
     * must be a real table identifier. A missing table makes rawQuery throw rather than return
     * false. For example, isFieldExist(myDB, "t_user", "usr_picking") returns false for a t_user
     * created without usr_picking.
     */
    public boolean isFieldExist(SQLiteDatabase dbName,String tableName,String fieldName){
        // Starts as true and flips only when the column lookup fails, so any other outcome reports
        // the column as present.
        boolean isExist = true;
        Cursor res = dbName.rawQuery( "select * from " + tableName + "; ", null );
        // getColumnIndex returns -1 when no result column has this name, which is the only case
        // treated as missing.
        if(res.getColumnIndex(fieldName)==-1)
        {
            isExist = false;
        }
        // The cursor is closed before returning on both paths, since the result is already held in
        // isExist.
        res.close();
        return isExist;
    }

    //For XML Tag Field
    private static String getNode(String sTag, Element eElement) {
        // getElementsByTagName searches all descendants of eElement in document order, and item(0)
        // picks the first match. If no element has the tag, item(0) is null and getChildNodes
        // throws NullPointerException, so the tag must be present.
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        // An empty element such as <name/> has no children, so it yields an empty string rather
        // than null.
        if (nlList.item(0) == null)
            return "";
        // Only the first child node is used. For <name>ABC</name> that is a text node, and any
        // later children are ignored.
        Node nValue = nlList.item(0);

        // For a text node, getNodeValue returns its text, so <name>ABC</name> gives "ABC". If the
        // first child is an element instead, the DOM returns null here.
        return nValue.getNodeValue();
    }


}
