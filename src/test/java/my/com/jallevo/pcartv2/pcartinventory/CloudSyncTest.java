/*
 * Runs Cloud Sync end to end against a SyncServer and checks both sides. The first test syncs once
 * and counts the master rows that arrive. It then records a Stock In through the real screens and
 * a check-in through location_scan_item, syncs again, and checks the server's balance, posting
 * rows and location tag, and that every local row is marked uploaded. Further tests cover a seed
 * product with an empty field, a wrong password that leaves the tables empty, and the progress
 * message left after a sync.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import sync.SyncServer;

import static org.junit.Assert.*;

/** Cloud Sync against the sync stand-in. */
public class CloudSyncTest extends ServerTest {

    static String sync(MainActivity main) {
        // Opens Cloud Sync, taps sync and returns the message text the tests compare against toast
        // strings.
        return toastAfterClick(menu(main, R.id.nav_cloud_sync).getView().findViewById(R.id.button_sync));
    }

    static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        // Expects a single-column result such as count(*); the result of moveToFirst is not
        // checked.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** Stock In of a quantity of a product into the first warehouse, through the Stock In screen. */
    static void stockIn(MainActivity main, String code, String quantity) {
        View form = menu(main, R.id.nav_stock_in).getView();
        ((Spinner) form.findViewById(R.id.sth_warehouse_code)).setSelection(1);
        form.findViewById(R.id.add_new).performClick();
        select_item_in pick = (select_item_in) next(main);
        // Fragment 0 is the All tab, the first page, so any product can be found there.
        Fragment all = pick.getSupportFragmentManager().getFragments().get(0);
        clickRow((ListView) all.getView().findViewById(R.id.stockList), "code", code);
        ((TextView) dialogView(R.id.input_qty)).setText(quantity);
        ((TextView) dialogView(R.id.input_unit_cost)).setText("1.00");
        dialogView(R.id.button_add).performClick();
        // The picker finishing shows that Add accepted the item.
        assertTrue(pick.isFinishing());
        form.findViewById(R.id.btn_post).performClick();
        yesButton().performClick();
    }

    @Test
    public void syncDownloadsMasterDataThenUploadsAndPostsTheDocuments() {
        MainActivity main = connected("admin", "admin123");
        assertEquals("Cloud Sync Completed", sync(main));
        // Each pair is a table or filtered query and its expected row count after the first sync.
        String[][] tables = {{"t_product", "6"}, {"t_category", "3"}, {"t_customer", "2"}, {"t_vendor", "2"}, {"t_warehouse", "2"},
                {"t_gst", "2"}, {"t_floor", "2"}, {"t_location", "4"}, {"t_user where usr_name = 'picker' and usr_picking = 'YES'", "1"}};
        // The table text is the assertion message, so a failure names the count that differs.
        for (String[] t : tables) assertEquals(t[0], Integer.parseInt(t[1]), count(myDB, "select count(*) from " + t[0]));
        // The first sync also updates settings, such as the exact-quantity picking flag.
        assertEquals(1, count(myDB, "select count(*) from t_setting where set_stock_picking_exact_quantity = 'YES'"));

        stockIn(main, "P1001", "5");
        // Opened directly with the loc_code and action extras location_scan_item reads.
        Intent tag = new Intent(RuntimeEnvironment.getApplication(), location_scan_item.class)
                .putExtra("loc_code", "A-01").putExtra("action", "CHECK_IN");
        Activity scan = open(location_scan_item.class, tag);
        type(scan.getWindow().getDecorView(), R.id.input_scan, "P1003");
        type(scan.getWindow().getDecorView(), R.id.input_qty, "2");
        scan.findViewById(R.id.btn_save).performClick();

        assertEquals("Cloud Sync Completed", sync(main));
        assertEquals(245.0, server.balance("P1001"), 0.001);
        assertEquals(1, server.rows("stock_posting_header").size());
        Map<String, String> item = server.rows("stock_posting_item").get(0);
        // Each posted item carries the device id, here DEVICE-1.
        assertEquals("DEVICE-1", item.get("device_id"));
        assertEquals("P1001", item.get("sti_stock_code"));
        assertEquals("P1003", server.rows("location_tag").get(0).get("product"));
        // After the second sync, no header or item is left with a status other than YES.
        assertEquals(0, count(tranDB, "select count(*) from t_transaction_header where sth_upload_status <> 'YES'"));
        assertEquals(0, count(tranDB, "select count(*) from t_transaction_item where sti_upload_status <> 'YES'"));
        // The check-in row's empty upload status has become YES.
        assertEquals(1, count(tranDB, "select count(*) from t_internal_inventory_transaction where iit_upload_status = 'YES'"));
    }

    @Test
    public void aProductThatFailsToLoadKeepsTheProductsAfterIt() throws Exception {
        MainActivity main = connected("admin", "admin123");
        sync(main);
        server.stop();
        File seed = File.createTempFile("seed", ".txt");
        String text = new String(Files.readAllBytes(new File("stubs/sync/seed.txt").toPath()), "UTF-8");
        // The seed copy swaps the text "|60.0|V001|" for "||V001|", leaving one product with an
        // empty field.
        Files.write(seed.toPath(), text.replace("|60.0|V001|", "||V001|").getBytes("UTF-8"));
        server = SyncServer.start(0, seed);
        // The new server's port is saved into the settings so the next sync reaches it.
        myDB.execSQL("update t_setting set set_server_address = ?", new Object[]{"127.0.0.1:" + server.port()});
        Thread.sleep(1000); // a sync marks its rows with the time to the second
        sync(main);
        // All six products from the first sync are still there, including the ones after the bad
        // row.
        assertEquals(6, count(myDB, "select count(*) from t_product"));
    }

    @Test
    public void wrongPasswordShowsLoginFailAndChangesNothing() {
        MainActivity main = connected("admin", "wrong");
        assertEquals("Login Fail", sync(main));
        // A failed login downloads nothing, so both tables stay empty.
        assertEquals(0, count(myDB, "select count(*) from t_product"));
        assertEquals(0, count(myDB, "select count(*) from t_warehouse"));
    }

    @Test
    public void progressShowsTheUploadSteps() {
        MainActivity main = connected("admin", "admin123");
        sync(main);
        f_cloud_sync screen = (f_cloud_sync) main.getSupportFragmentManager().findFragmentById(R.id.flContent);
        // pDialog is read after the sync finishes, so its message is the last step it showed.
        TextView message = (TextView) screen.pDialog.findViewById(android.R.id.message);
        assertEquals("Uploading Location Tagging Transaction", message.getText().toString());
    }
}
