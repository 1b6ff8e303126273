/*
 * Edits the settings row in t_setting of the app database. The columns and inputs arrays run in
 * parallel: columns[i] is loaded into and saved from the EditText inputs[i], so both arrays must
 * keep the same order and length. onCreateView fills the fields from the first row, if there is
 * one. Save trims each field, then updates the table if it has rows, or inserts a new row if it is
 * empty.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Settings: the sync server's address, user name and password, and the backup folder.
 */
public class f_setting extends Fragment {

    public static Fragment newInstance(Context context) {
        f_setting f = new f_setting();
        return f;
    }

    SQLiteDatabase myDB;
    static final String[] columns = {"set_server_address", "set_server_username", "set_server_password", "set_folder_path"};
    static final int[] inputs = {R.id.input_server_address, R.id.input_server_username, R.id.input_server_password, R.id.input_folder_path};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the root's layout parameters from the XML are not applied.
        final View view = inflater.inflate(R.layout.f_setting, null);
        myDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);

        // Only the first row is read; if the table is empty, the fields keep their layout
        // defaults.
        Cursor c = myDB.rawQuery("select * from t_setting ", null);
        if (c.moveToFirst()) {
            for (int i = 0; i < columns.length; i++) {
                ((EditText) view.findViewById(inputs[i])).setText(c.getString(c.getColumnIndex(columns[i])));
            }
        }
        c.close();

        Button button_save = (Button) view.findViewById(R.id.btn_save_setting);
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] values = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = ((EditText) view.findViewById(inputs[i])).getText().toString().trim();
                }
                Cursor c = myDB.rawQuery("select * from t_setting ", null);
                // The table is counted again at save time instead of reusing the load result, so a
                // row written in the meantime gets updated rather than duplicated.
                boolean has_row = c.getCount() > 0;
                c.close();
                if (has_row) {
                    // The statement has no where clause, so every row gets the same four values,
                    // bound in columns order.
                    myDB.execSQL("update t_setting set set_server_address = ?, set_server_username = ?, set_server_password = ?, set_folder_path = ? ", values);
                } else {
                    myDB.execSQL("insert into t_setting ( set_server_address, set_server_username, set_server_password, set_folder_path ) values ( ?, ?, ?, ? ) ", values);
                }
                Toast.makeText(getContext(), "Settings saved", Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }
}
