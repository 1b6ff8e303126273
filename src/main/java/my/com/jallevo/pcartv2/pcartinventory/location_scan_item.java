/*
 * Saves one internal stock movement each time Save is tapped. The location code and the action
 * come from the intent extras; without extras they stay empty strings. save_item turns the scanned
 * text into a product code by matching either pdt_code or pdt_barcode in the app database. It
 * requires a quantity, takes the active user's full name, and inserts a row with an empty upload
 * status into the transaction database. The inputs are then cleared for the next scan.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a check-in, check-out or internal use of a product at the floor-plan location that
 * f_plan passes in ("loc_code", "action").
 */
public class location_scan_item extends AppCompatActivity {

    /**
     * Product and user data are read from the app database, while movements are written to the
     * separate transaction database.
     */
    SQLiteDatabase myDB, tranDB;
    String loc_code = "", action = "";
    EditText input_scan, input_qty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_scan_item);

        myDB = openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loc_code = extras.getString("loc_code");
            action = extras.getString("action");
        }
        ((TextView) findViewById(R.id.textView_title)).setText(loc_code + " - " + action);
        input_scan = (EditText) findViewById(R.id.input_scan);
        input_qty = (EditText) findViewById(R.id.input_qty);

        Button button_save = (Button) findViewById(R.id.btn_save);
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_item();
            }
        });
    }

    void save_item() {
        String scan_code = input_scan.getText().toString().trim();
        String quantity = input_qty.getText().toString().trim();

        String product_code = null;
        // The same scanned text is bound to both placeholders, and if several rows match, the
        // first one wins.
        Cursor c = myDB.rawQuery("SELECT  *  FROM t_product  where ( pdt_code  = ?  or pdt_barcode  = ? ) ",
                new String[]{scan_code, scan_code});
        if (c.moveToFirst()) {
            product_code = c.getString(c.getColumnIndex("pdt_code"));
        }
        c.close();
        // The product is checked before the quantity, so an unknown code is reported even when the
        // quantity is blank too.
        if (product_code == null) {
            Toast.makeText(getApplicationContext(), "Invalid Scanned Code", Toast.LENGTH_SHORT).show();
            return;
        }
        if (quantity.equals("")) {
            Toast.makeText(getApplicationContext(), "Quantity not specify", Toast.LENGTH_SHORT).show();
            return;
        }

        // With no active user row, the movement is saved under an empty user name.
        String user = "";
        Cursor c_active = myDB.rawQuery("select * from t_user_active ", null);
        if (c_active.moveToFirst()) {
            user = c_active.getString(c_active.getColumnIndex("aur_full_name"));
        }
        c_active.close();

        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The quantity is stored as a parsed number, so "2" becomes 2.0. created_date and
        // modified_date share the same local-time stamp. The empty status is what Cloud Sync later
        // changes to YES.
        tranDB.execSQL("insert into t_internal_inventory_transaction ( iit_location_code, iit_product_code, iit_type, iit_user, iit_quantity, iit_upload_status, created_date, modified_date ) "
                        + " values ( ?, ?, ?, ?, ?, '', ?, ? ) ",
                new Object[]{loc_code, product_code, action, user, Double.parseDouble(quantity), now, now});

        Toast.makeText(getApplicationContext(), "Saved " + product_code + " x " + quantity, Toast.LENGTH_SHORT).show();
        input_scan.setText("");
        input_qty.setText("");
        // Focus returns to the scan field so the next scan lands there.
        input_scan.requestFocus();
    }
}
