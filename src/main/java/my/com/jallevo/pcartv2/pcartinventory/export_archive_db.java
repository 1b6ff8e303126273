/*
 * Copies the archive SQLite database file byte for byte to up to two backup places and reports
 * each outcome with a toast. exportDB reads set_folder_path from the first t_setting row of the
 * main database and writes the first copy there. On KitKat and later it also writes a copy into
 * the app-specific files directory of a second storage volume, if one exists. Each copy has its
 * own try block, so a failed first copy does not stop the second.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class export_archive_db {

    Context this_context;
    SQLiteDatabase posDB;

    public export_archive_db(Context context) {
        this.this_context = context;
    }


    public void exportDB() {

        // Only the folder setting is read. With no settings row the folder stays '', so the first
        // copy targets /pcart_inventory_archive_db at the filesystem root.
        posDB = this_context.openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        String set_folder_path = "";
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                set_folder_path = cursor_setting.getString(cursor_setting.getColumnIndex("set_folder_path"));
            }
        }

        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        String currentDBPath = "/data/my.com.jallevo.pcartv2.pcartinventory/databases/pcart_inventory_archive_db";
        String backupDBPath = set_folder_path + "/pcart_inventory_archive_db";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(backupDBPath);

        try {
            // getDatabasePath gives the archive database's file. transferFrom copies from offset 0
            // up to the source size measured at that moment.
            FileChannel src = new FileInputStream(this_context.getDatabasePath("pcart_inventory_archive_db")).getChannel();
            FileChannel dst = new FileOutputStream(backupDB).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

            Toast toast = Toast.makeText(this_context, "Backup saved to " + backupDBPath, Toast.LENGTH_LONG);
            toast.show();

        } catch (IOException e) {
            // A failed first copy, for example because the folder is missing, only shows a toast;
            // execution continues with the second copy.
            e.printStackTrace();
            Toast toast = Toast.makeText(this_context, "Fail Backup to " + backupDBPath, Toast.LENGTH_LONG);
            toast.show();
        }


        ///////////Storage SD Card
        try {
            FileChannel src = new FileInputStream(this_context.getDatabasePath("pcart_inventory_archive_db")).getChannel();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] paths = this_context.getExternalFilesDirs(null); //app-specific directories on every mounted storage volume
                // Entry 0 is the primary storage, so a second entry means another volume. With a
                // single volume no second copy is made and no toast is shown.
                if (paths.length >= 2) {
                    sd = paths[1]; // this is external Memory position

                    String backupDBPath2 = "/pcart_inventory_archive_db";
                    backupDB = new File(sd.getAbsolutePath(), backupDBPath2);

                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                    Toast toast = Toast.makeText(this_context, "Backup saved to " + sd.getAbsolutePath() + backupDBPath2, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            src.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(this_context, "Fail Backup to External SD Card", Toast.LENGTH_LONG);
            toast.show();
        }

    }


}
