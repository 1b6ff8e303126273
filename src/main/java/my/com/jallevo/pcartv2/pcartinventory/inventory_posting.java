/*
 * Records inventory documents of five kinds (stock in, stock out, stock transfer, sales and
 * return) into a local SQLite transaction database, drawing each document number from a counter
 * kept in a separate settings database. A document is built by calling post_header once, then
 * post_item once per line, then post_sum_up to write the item totals onto the header. get_doc_no
 * reports the number that post_header assigned. The methods share state through instance fields:
 * post_header fills the module, date, warehouses, prefix, number, timestamp and header row id, and
 * the later calls read them. Calling post_item or post_sum_up before any post_header fails or
 * targets the wrong header.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;

/**
 * Holds one document at a time; a new post_header call overwrites every shared field, so items
 * posted afterwards attach to the newer header.
 */
public class inventory_posting {

    // Get Date and Time
    private int yr;
    /**
     * Current calendar parts captured by post_header and used only to build this_time_stamp.
     */
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    /**
     * Creation and modification time written on the header and on every item of the same document,
     * so all rows of one document carry the same time.
     */
    String this_time_stamp = "";
    /**
     * Two-letter prefix chosen by module in post_header; if the module matches none of the five,
     * it keeps its earlier value, which is empty on a fresh instance.
     */
    String doc_no_prefix = "";
    /**
     * Warehouse codes kept from post_header so post_item can copy them onto each item row without
     * taking them as parameters.
     */
    String warehouse1_code = "";
    String warehouse2_code = "";

    /**
     * posDB holds the t_setting counters, and tranDB holds the header and item tables; both are
     * opened in the constructor and used by every method.
     */
    Context this_context;
    SQLiteDatabase tranDB;
    SQLiteDatabase posDB;

    // variable declare
    Long lastId;
    /**
     * Value written back to the settings counter, always lastId + 1; lastId itself is the number
     * given to the current document.
     */
    Long nextId;
    /**
     * Row id of the header most recently inserted, starting at 0; post_item links items to it and
     * post_sum_up selects by it.
     */
    Long PostedHeaderId;
    /**
     * Module text such as "STOCK_IN" that selects both the counter in post_header and the sign
     * rule in post_item; it stays null until post_header runs.
     */
    String doc_post_module;
    String doc_post_date ;

    public inventory_posting(Context context) {
        this_context = context;
        PostedHeaderId = 0L;
        // Settings database that holds the running document counters in t_setting.
        posDB = this_context.openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        // Transaction database that receives header and item rows.
        tranDB = this_context.openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);
    }

    /**
     * Assigns the next document number for the module, then inserts a header row with status
     * POSTED, upload status NO and zero amounts, and reads back its row id. Each module uses its
     * own t_setting column, so every document type numbers independently.
     */
    public void post_header(
      String post_module,
      String post_date,
      String post_warehouse1_code,
      String post_warehouse2_code,
      String post_customer_code,
      String post_customer_name,
      String post_vendor_code,
      String post_vendor_name,
      String post_reference_no,
      String post_remark
    ){

        //getting current date and time
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);
        // Calendar.MONTH is zero-based, so 1 is added, and "%02d" pads single digits (5 becomes
        // "05"). The result follows the form year-MM-dd HH:mm:ss, with a trailing space after each
        // part.
        this_time_stamp = yr + "-" + String.format("%02d",(mon+1)) + "-" + String.format("%02d",dy) + " ";
        this_time_stamp = this_time_stamp + String.format("%02d", hr+0) + ":" + String.format("%02d",min+0) + ":" + String.format("%02d", sec) + " ";


        //variable initilization
        lastId = 10000L;
        doc_post_module = post_module ;
        doc_post_date = post_date;
        warehouse1_code = post_warehouse1_code ;
        warehouse2_code = post_warehouse2_code ;

        //============================== Stock In ===========================================
        if (doc_post_module.equals("STOCK_IN")) {

            // Stock in: reads set_next_no_stock_in, uses its value as this document's number and
            // stores one more for the next call.
            doc_no_prefix = "SI";
            //get the current running number from the setting table
            String query_last_id = "SELECT set_next_no_stock_in from t_setting ; ";
            // moveToFirst reads only the first row of t_setting, while the updates below have no
            // WHERE clause and so set the column on every row.
            Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
             if (cursor_last_id != null && cursor_last_id.moveToFirst()) {

                 // The counter is read as text because it is written back below as a quoted
                 // string.
                 String slastId = cursor_last_id.getString(0) ;
                 // getString returns null for a SQL NULL column, which takes the empty-value path.
                 if (slastId == null || slastId.equals("")) {

                    // An empty counter starts numbering at 10000 for this document and stores
                    // 10001, so the next stock in becomes 10001.
                    lastId = 10000L;
                    nextId = lastId + 1;
                    this.posDB.execSQL("update   t_setting  set  set_next_no_stock_in = '" + nextId + "'   ;" );

                 }else{

                    // Long.valueOf throws NumberFormatException on non-numeric text, leaving
                    // post_header before any header row is inserted.
                    lastId = Long.valueOf(slastId) ;

                    if (lastId.equals(0L)) {
                        // A stored zero is handled the same way as an empty value: this document
                        // gets 10000 and the counter becomes 10001.
                        lastId = 10000L;
                        nextId = lastId + 1;
                        this.posDB.execSQL("update   t_setting  set  set_next_no_stock_in = '" + nextId + "'   ;" );

                    }else{
                        // Normal case: a stored 10005 makes this document SI10005 and leaves 10006
                        // in the counter.
                        nextId = lastId + 1;
                        this.posDB.execSQL("update   t_setting  set  set_next_no_stock_in = '" + nextId + "'   ;" );
                    }
                 }
             }
            cursor_last_id.close();
        }

        //============================== Stock Out ===========================================
        if (doc_post_module.equals("STOCK_OUT")) {

            // Stock out follows the same counter rules, using prefix SO and column
            // set_next_no_stock_out.
            doc_no_prefix = "SO";
            //get the current running number from the setting table
            String query_last_id = "SELECT set_next_no_stock_out from t_setting ; ";
            Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
            if (cursor_last_id != null && cursor_last_id.moveToFirst()) {

                String slastId = cursor_last_id.getString(0) ;
                if (slastId == null || slastId.equals("")) {

                    lastId = 10000L;
                    nextId = lastId + 1;
                    this.posDB.execSQL("update   t_setting  set  set_next_no_stock_out = '" + nextId + "'   ;" );

                }else{

                    lastId = Long.valueOf(slastId) ;

                    if (lastId.equals(0L)) {
                        lastId = 10000L;
                        nextId = lastId + 1;
                        this.posDB.execSQL("update   t_setting  set  set_next_no_stock_out = '" + nextId + "'   ;" );

                    }else{
                        nextId = lastId + 1;
                        this.posDB.execSQL("update   t_setting  set  set_next_no_stock_out = '" + nextId + "'   ;" );
                    }
                }
            }
            cursor_last_id.close();
        }

        //============================== Stock Transfer ====================================
        if (doc_post_module.equals("STOCK_TRANSFER")) {

            // Stock transfer follows the same counter rules, using prefix ST and column
            // set_next_no_stock_transfer.
            doc_no_prefix = "ST";
            //get the current running number from the setting table
            String query_last_id = "SELECT set_next_no_stock_transfer from t_setting ; ";
            Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
            if (cursor_last_id != null && cursor_last_id.moveToFirst()) {

                String slastId = cursor_last_id.getString(0) ;
                if (slastId == null || slastId.equals("")) {

                    lastId = 10000L;
                    nextId = lastId + 1;
                    this.posDB.execSQL("update   t_setting  set  set_next_no_stock_transfer = '" + nextId + "'   ;" );

                }else{

                    lastId = Long.valueOf(slastId) ;
                    if (lastId.equals(0L)) {
                        lastId = 10000L;
                        nextId = lastId + 1;
                        this.posDB.execSQL("update   t_setting  set  set_next_no_stock_transfer = '" + nextId + "'   ;" );

                    }else{
                        nextId = lastId + 1;
                        this.posDB.execSQL("update   t_setting  set  set_next_no_stock_transfer = '" + nextId + "'   ;" );
                    }
                }
            }
            cursor_last_id.close();
        }

        //============================== Sales ===============================================
        if (doc_post_module.equals("SALES")) {

            // Sales follows the same counter rules, using prefix SL and column set_next_no_sales.
            doc_no_prefix = "SL";
            //get the current running number from the setting table
            String query_last_id = "SELECT set_next_no_sales from t_setting ; ";
            Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
            if (cursor_last_id != null && cursor_last_id.moveToFirst()) {

                String slastId = cursor_last_id.getString(0) ;
                if (slastId.equals("")) {

                    lastId = 10000L;
                    nextId = lastId + 1;
                    this.posDB.execSQL("update   t_setting  set  set_next_no_sales = '" + nextId + "'   ;" );

                }else{

                    lastId = Long.valueOf(slastId) ;
                    if (lastId.equals(0L)) {
                        lastId = 10000L;
                        nextId = lastId + 1;
                        this.posDB.execSQL("update   t_setting  set  set_next_no_sales = '" + nextId + "'   ;" );

                    }else{
                        nextId = lastId + 1;
                        this.posDB.execSQL("update   t_setting  set  set_next_no_sales = '" + nextId + "'   ;" );
                    }
                }
            }
            cursor_last_id.close();
        }

        //============================== Sales Return ===============================================
        if (doc_post_module.equals("RETURN")) {

            // Return follows the same counter rules, using prefix RT and column
            // set_next_no_return.
            doc_no_prefix = "RT";
            //get the current running number from the setting table
            String query_last_id = "SELECT set_next_no_return from t_setting ; ";
            Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
            if (cursor_last_id != null && cursor_last_id.moveToFirst()) {

                String slastId = cursor_last_id.getString(0) ;
                if (slastId.equals("")) {

                    lastId = 10000L;
                    nextId = lastId + 1;
                    this.posDB.execSQL("update   t_setting  set  set_next_no_return = '" + nextId + "'   ;" );

                }else{

                    lastId = Long.valueOf(slastId) ;
                    if (lastId.equals(0L)) {
                        lastId = 10000L;
                        nextId = lastId + 1;
                        this.posDB.execSQL("update   t_setting  set  set_next_no_return = '" + nextId + "'   ;" );

                    }else{
                        nextId = lastId + 1;
                        this.posDB.execSQL("update   t_setting  set  set_next_no_return = '" + nextId + "'   ;" );
                    }
                }
            }
            cursor_last_id.close();
        }

        // create a new header record and get the created id
        this.tranDB.execSQL("insert into t_transaction_header  ( "
                                + " sth_doc_prefix, "
                                + " sth_doc_no, "
                                + " sth_module, "
                                + " sth_date, "
                                + " sth_warehouse1_code, "
                                + " sth_warehouse2_code, "
                                + " sth_customer_code, "
                                + " sth_customer_name, "
                                + " sth_vendor_code, "
                                + " sth_vendor_name, "
                                + " sth_reference_no, "
                                + " sth_remark, "
                                + " sth_status, "
                                + " sth_before_gst_amount, "
                                + " sth_gst_amount , "
                                + " sth_total_amount, "
                                + " sth_upload_status, "
                                + " created_date , "
                                + " modified_date  "
                            + " ) values ( "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " 'POSTED', "
                                + " '0.00', "
                                + " '0.00', "
                                + " '0.00', "
                                + " 'NO', "
                                + " ? , "
                                + " ? "
                + " );", new Object[] {
                                doc_no_prefix,
                                String.valueOf(lastId),
                                doc_post_module,
                                doc_post_date,
                                post_warehouse1_code,
                                post_warehouse2_code,
                                post_customer_code,
                                post_customer_name,
                                post_vendor_code,
                                post_vendor_name,
                                post_reference_no,
                                post_remark,
                                this_time_stamp,
                                this_time_stamp
                });

          // Takes the highest ROWID as the id of the header just inserted. post_item stamps this
          // id on each item, and post_sum_up uses it to find them.
          String query_last_header_id = "SELECT ROWID from t_transaction_header order by ROWID DESC limit 1; ";
          Cursor cursor_last_header_id = tranDB.rawQuery(query_last_header_id, null);
          if (cursor_last_header_id != null && cursor_last_header_id.moveToFirst()) {
               // If the query yields no row, PostedHeaderId keeps its earlier value: 0 from the
               // constructor, or the previous document's id.
               PostedHeaderId = cursor_last_header_id.getLong(0);
          }
          cursor_last_header_id.close();

    }



    /**
     * Inserts one item row under the current header, copying its prefix, number, module,
     * warehouses and date, and forcing the sign of quantities and amounts by module. Unit costs,
     * conversion and GST fields are stored exactly as passed.
     */
    public void post_item(
            String item_stock_code,
            String item_barcode,
            String item_factory_code,
            String item_stock_name,
            String item_uom,
            String item_base_uom,
            float item_quantity,
            float item_base_quantity,
            float item_conversion,
            float item_unit_cost,
            float item_base_unit_cost,
            float item_total_cost,
            String item_gst_mode,
            String item_gst_code,
            String item_gst_percentage,
            String item_remark,
            float item_before_gst_amount,
            float item_gst_amount,
            float item_total_amount,
            String item_storage_location,
            String item_storage_location2
    ){

        // The copies default to the caller's values, so a module outside the five keeps whatever
        // sign was passed in.
        float temp_quantity = item_quantity ;
        float temp_base_quantity = item_base_quantity ;
        float temp_total_cost = item_total_cost ;
        float temp_before_gst_amount = item_before_gst_amount  ;
        float temp_gst_amount = item_gst_amount  ;
        float temp_total_amount = item_total_amount ;

        //============================== Stock In ===========================================
        if (doc_post_module.equals("STOCK_IN")) {

            // Stock in always adds stock: with Math.abs, both -3 and 3 are stored as 3, whatever
            // sign the caller used.
            temp_quantity = 0 + Math.abs(item_quantity) ;
            temp_base_quantity = 0 + Math.abs(item_base_quantity) ;

            temp_total_cost = 0 + Math.abs(item_total_cost) ;
            temp_before_gst_amount = 0 + Math.abs(item_before_gst_amount) ;
            temp_gst_amount = 0 + Math.abs(item_gst_amount) ;
            temp_total_amount = 0 + Math.abs(item_total_amount) ;

        }

        //============================== Stock Transfer ====================================
        if (doc_post_module.equals("STOCK_TRANSFER")) {

            // A transfer is stored positive on a single row, with both warehouse codes copied from
            // the header.
            temp_quantity = 0 + Math.abs(item_quantity) ;
            temp_base_quantity = 0 + Math.abs(item_base_quantity) ;

            temp_total_cost = 0 + Math.abs(item_total_cost) ;
            temp_before_gst_amount = 0 + Math.abs(item_before_gst_amount) ;
            temp_gst_amount = 0 + Math.abs(item_gst_amount) ;
            temp_total_amount = 0 + Math.abs(item_total_amount) ;

        }

        //============================== Stock Out ===========================================
        if (doc_post_module.equals("STOCK_OUT")) {

            // Stock out always removes stock: both 3 and -3 are stored as -3, and the cost and
            // amounts are made negative the same way.
            temp_quantity = 0 - Math.abs(item_quantity) ;
            temp_base_quantity = 0 - Math.abs(item_base_quantity) ;

            temp_total_cost = 0 - Math.abs(item_total_cost) ;
            temp_before_gst_amount = 0 - Math.abs(item_before_gst_amount) ;
            temp_gst_amount = 0 - Math.abs(item_gst_amount) ;
            temp_total_amount = 0 - Math.abs(item_total_amount) ;

        }

        //============================== Sales ===============================================
        if (doc_post_module.equals("SALES")) {

            // Sales reduce stock and carry negative amounts, so the header total that post_sum_up
            // computes for a sales document is negative.
            temp_quantity = 0 - Math.abs(item_quantity) ;
            temp_base_quantity = 0 - Math.abs(item_base_quantity) ;

            temp_total_cost = 0 - Math.abs(item_total_cost) ;
            temp_before_gst_amount = 0 - Math.abs(item_before_gst_amount) ;
            temp_gst_amount = 0 - Math.abs(item_gst_amount) ;
            temp_total_amount = 0 - Math.abs(item_total_amount) ;

        }

        //============================== Return ===============================================
        if (doc_post_module.equals("RETURN")) {

            // Returns bring stock back, so quantities and amounts are forced positive like stock
            // in.
            temp_quantity = 0 + Math.abs(item_quantity) ;
            temp_base_quantity = 0 + Math.abs(item_base_quantity) ;

            temp_total_cost = 0 + Math.abs(item_total_cost) ;
            temp_before_gst_amount = 0 + Math.abs(item_before_gst_amount) ;
            temp_gst_amount = 0 + Math.abs(item_gst_amount) ;
            temp_total_amount = 0 + Math.abs(item_total_amount) ;

        }

        // add into the detail table
        Log.d("Deduction", item_stock_code + " = " + String.valueOf(temp_quantity));

        // Values are bound through placeholders, and the floats are passed as text (2.5f becomes
        // "2.5"). Status POSTED and upload status NO are fixed literals, matching the header row.
        this.tranDB.execSQL("insert into t_transaction_item  ( "
                                + " sti_header_id , "
                                + " sti_doc_prefix, "
                                + " sti_doc_no, "
                                + " sti_module, "
                                + " sti_warehouse1_code, "
                                + " sti_warehouse2_code, "
                                + " sti_date, "
                                + " sti_stock_code, "
                                + " sti_barcode, "
                                + " sti_factory_code, "
                                + " sti_stock_name, "
                                + " sti_uom, "
                                + " sti_base_uom, "
                                + " sti_quantity, "
                                + " sti_base_quantity, "
                                + " sti_conversion, "
                                + " sti_unit_cost, "
                                + " sti_base_unit_cost, "
                                + " sti_total_cost, "
                                + " sti_gst_mode, "
                                + " sti_gst_code, "
                                + " sti_gst_percentage, "
                                + " sti_remark, "
                                + " sti_status, "
                                + " sti_before_gst_amount, "
                                + " sti_gst_amount, "
                                + " sti_total_amount, "
                                + " sti_storage_location, "
                                + " sti_storage_location2, "
                                + " sti_upload_status, "
                                + " created_date, "
                                + " modified_date  "
                             + " ) values ( "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " 'POSTED',  "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " ?, "
                                + " 'NO', "
                                + " ?, "
                                + " ? "
        + " );", new Object[] {
                                String.valueOf(PostedHeaderId),
                                doc_no_prefix,
                                String.valueOf(lastId),
                                doc_post_module,
                                warehouse1_code,
                                warehouse2_code,
                                doc_post_date,
                                item_stock_code,
                                item_barcode,
                                item_factory_code,
                                item_stock_name,
                                item_uom,
                                item_base_uom,
                                String.valueOf(temp_quantity),
                                String.valueOf(temp_base_quantity),
                                String.valueOf(item_conversion),
                                String.valueOf(item_unit_cost),
                                String.valueOf(item_base_unit_cost),
                                String.valueOf(temp_total_cost),
                                item_gst_mode,
                                item_gst_code,
                                item_gst_percentage,
                                item_remark,
                                String.valueOf(temp_before_gst_amount),
                                String.valueOf(temp_gst_amount),
                                String.valueOf(temp_total_amount),
                                item_storage_location,
                                item_storage_location2,
                                this_time_stamp,
                                this_time_stamp
        });

    }



    /**
     * Sums the signed amounts of the current header's POSTED items and writes them over the
     * header's '0.00' placeholders. It must run after the last post_item so that every item is
     * counted.
     */
    public void post_sum_up(){

         // For example, two sales items stored with totals -10.0 and -5.5 give a total_amount of
         // -15.5.
         String query = " Select "
                        + " sum(sti_before_gst_amount) as before_gst_amount, "
                        + "   sum(sti_gst_amount) as gst_amount, "
                        + "   sum(sti_total_amount) as total_amount "
                        + "   from t_transaction_item "
                        + "  where sti_header_id  = '" + PostedHeaderId + "' "
                        + "  and sti_status = 'POSTED' "
                        + " ; " ;

         Cursor cursor = tranDB.rawQuery( query, null) ;
         if (cursor != null && cursor.moveToFirst() ) {

             // Columns are located by the aliases given in the SELECT rather than by position.
             double total_before_gst_amount = cursor.getDouble(cursor.getColumnIndex("before_gst_amount"));
             double total_gst_amount = cursor.getDouble( cursor.getColumnIndex("gst_amount") );
             double total_amount = cursor.getDouble( cursor.getColumnIndex("total_amount") );

             // The sums are written as quoted text, like the '0.00' defaults set at insert, and
             // the row is chosen by matching sth_id to PostedHeaderId.
             tranDB.execSQL("update  t_transaction_header "
                             + " set   "
                                 + " sth_before_gst_amount = '" + String.valueOf(total_before_gst_amount) + "' "
                                 + " ,   sth_gst_amount = '" + String.valueOf(total_gst_amount) + "' "
                                 + " ,   sth_total_amount = '" + String.valueOf(total_amount) + "' "
                                 + "    "
                             + " where sth_id  = '" + PostedHeaderId + "' "
                             + "    "
                             + "   ;");
         }
         cursor.close();
     }

    /**
     * Joins the prefix and number that post_header chose; for example, SI with 10005 gives
     * "SI10005", the same values stored on the header and its items.
     */
    public String get_doc_no() {
        return doc_no_prefix + lastId;
    }

}
