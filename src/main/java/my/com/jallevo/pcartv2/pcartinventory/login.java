/*
 * Signs a user in and records who is active. sign_in fills one values array in column order: name,
 * full name, group, nine permission flags, and a timestamp last. On a new device the typed name
 * fills both name slots, and group and flags stay empty. Otherwise the name and password must
 * match a t_user row, and that row supplies the rest. The array goes into t_user_active, and the
 * next screen depends on whether t_setting has a row.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sign-in screen. A name and password must match a t_user row; while t_user is empty (a new
 * device before its first Cloud Sync) the typed name is let in.
 */
public class login extends AppCompatActivity {

    SQLiteDatabase myDB;
    EditText input_user_name, input_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        myDB = openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        input_user_name = (EditText) findViewById(R.id.input_user_name);
        input_password = (EditText) findViewById(R.id.input_password);

        Button button_login = (Button) findViewById(R.id.btn_login);
        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign_in(input_user_name.getText().toString(), input_password.getText().toString());
            }
        });
    }

    void sign_in(String user_name, String password) {
        String[] flags = {"stock_in", "stock_out", "stock_transfer", "picking", "delivery_confirmation",
                "check_in", "check_out", "internal_use", "stock_count"};
        // The length is the flag count plus four: three identity slots and a final timestamp slot.
        // For example, 9 flags give 13 slots, with the time at index 12.
        Object[] values = new Object[flags.length + 4];
        values[0] = user_name;
        values[1] = user_name;
        values[2] = "";
        // These defaults stay only on a new device; for a known user they are overwritten from the
        // t_user row.
        for (int i = 0; i < flags.length; i++) values[3 + i] = "";

        Cursor c_any = myDB.rawQuery("select * from t_user ", null);
        boolean new_device = c_any.getCount() == 0;
        c_any.close();

        // The full table is counted first, so a non-empty t_user always requires a matching name
        // and password.
        if (!new_device) {
            Cursor c = myDB.rawQuery("select * from t_user where usr_name = ? and usr_password = ? ",
                    new String[]{user_name, password});
            if (!c.moveToFirst()) {
                c.close();
                Toast.makeText(getApplicationContext(), "Invalid user name or password", Toast.LENGTH_SHORT).show();
                return;
            }
            values[1] = c.getString(c.getColumnIndex("usr_full_name"));
            values[2] = c.getString(c.getColumnIndex("usr_group"));
            // Each flag is read from its usr_ column; for example, picking reads usr_picking.
            for (int i = 0; i < flags.length; i++) values[3 + i] = c.getString(c.getColumnIndex("usr_" + flags[i]));
            c.close();
        }
        // This one slot feeds modified_date on update and created_date on insert.
        values[values.length - 1] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        // set, columns and marks are built from flags in the same order as values, so each
        // placeholder binds the right value.
        StringBuilder set = new StringBuilder("aur_name = ?, aur_full_name = ?, aur_group = ?");
        StringBuilder columns = new StringBuilder("aur_name, aur_full_name, aur_group");
        StringBuilder marks = new StringBuilder("?, ?, ?");
        for (String flag : flags) {
            set.append(", aur_").append(flag).append(" = ?");
            columns.append(", aur_").append(flag);
            marks.append(", ?");
        }
        Cursor c_active = myDB.rawQuery("select * from t_user_active ", null);
        boolean has_active = c_active.getCount() > 0;
        c_active.close();
        if (has_active) {
            // The update has no where clause, so every active row is overwritten and no second one
            // is added.
            myDB.execSQL("update t_user_active set " + set + ", modified_date = ? ", values);
        } else {
            myDB.execSQL("insert into t_user_active ( " + columns + ", created_date ) values ( " + marks + ", ? ) ", values);
        }

        Cursor c_setting = myDB.rawQuery("select * from t_setting ", null);
        boolean activated = c_setting.getCount() > 0;
        c_setting.close();
        // A t_setting row means the device is already set up; without one, auth opens instead of
        // the main screen.
        startActivity(new Intent(this, activated ? MainActivity.class : auth.class));
        // Finishing here takes the login screen off the stack, so Back does not return to it.
        finish();
    }
}
