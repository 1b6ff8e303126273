/*
 * Tests the Backup screen's effects on disk and in the tables. One test saves a temporary folder
 * in Settings and backs up each of the three databases into it. It checks each toast and that each
 * copy matches the database file's length, then that each reset empties only its own header and
 * item tables. The other test plants transaction rows with different upload statuses and ages,
 * confirms Clear Data, and expects only rows that are both synced and older than 30 days to be
 * removed.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.*;

/** Backup: the three database copies, the two resets and Clear Data. */
public class BackupTest extends AppTest {

    /**
     * A fresh folder is created for each test and deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Answers the question the button asks with its first answer; returns the dialog. */
    static AlertDialog confirm(View screen, int button) {
        screen.findViewById(button).performClick();
        // This is the latest dialog shown, so the click must have opened one.
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work before the caller checks the results.
        ShadowLooper.idleMainLooper();
        return question;
    }

    @Test
    public void backupsGoToTheFolderFromSettingsAndResetsEmptyTheirTables() {
        MainActivity main = signedIn();
        View settings = menu(main, R.id.nav_setting).getView();
        type(settings, R.id.input_folder_path, folder.getRoot().getPath());
        // Saved before Backup opens, so the backup screen finds this folder in the settings.
        settings.findViewById(R.id.btn_save_setting).performClick();

        View backup = menu(main, R.id.nav_backup).getView();
        int[] buttons = {R.id.btn_backup_system, R.id.btn_backup_transaction, R.id.btn_backup_archive};
        String[] files = {"pcart_inventory_db", "pcart_inventory_transaction_db", "pcart_inventory_archive_db"};
        for (int i = 0; i < 3; i++) {
            backup.findViewById(buttons[i]).performClick();
            File copy = new File(folder.getRoot(), files[i]);
            assertEquals("Backup saved to " + copy.getPath(), ShadowToast.getTextOfLatestToast());
            // A matching length is taken as proof that the whole database file was copied.
            assertEquals(RuntimeEnvironment.getApplication().getDatabasePath(files[i]).length(), copy.length());
        }

        // One row goes into each of the four tables, so every reset can be seen to empty only its
        // own pair.
        tranDB.execSQL("insert into t_picking_header (pkh_doc_no) values ('PK1')");
        tranDB.execSQL("insert into t_picking_item (pki_product_code) values ('P1')");
        tranDB.execSQL("insert into t_delivery_confirmation_header (dch_doc_no) values ('DC1')");
        tranDB.execSQL("insert into t_delivery_confirmation_item (dci_product_code) values ('P1')");
        confirm(backup, R.id.btn_reset_picking);
        assertEquals("Picking Document Data Cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DatabaseUtils.queryNumEntries(tranDB, "t_picking_header") + DatabaseUtils.queryNumEntries(tranDB, "t_picking_item"));
        // After the picking reset, the delivery header and item rows remain, so their sum is 2.
        assertEquals(2, DatabaseUtils.queryNumEntries(tranDB, "t_delivery_confirmation_header") + DatabaseUtils.queryNumEntries(tranDB, "t_delivery_confirmation_item"));
        confirm(backup, R.id.btn_reset_delivery_confirmation);
        assertEquals("Delivery Confirmation Data Cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DatabaseUtils.queryNumEntries(tranDB, "t_delivery_confirmation_header") + DatabaseUtils.queryNumEntries(tranDB, "t_delivery_confirmation_item"));
    }

    @Test
    public void clearDataRemovesOnlySyncedTransactionsOlderThan30Days() {
        MainActivity main = signedIn();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar day = Calendar.getInstance();
        // 29 days back is inside the 30-day window; two more days back makes old 31 days, outside
        // it.
        day.add(Calendar.DAY_OF_MONTH, -29);
        String recent = f.format(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, -2);
        String old = f.format(day.getTime());
        // Each row holds a doc no, an upload status and a created date; the same three rows go
        // into both header and item.
        Object[][] rows = {{"OLD-SYNCED", "YES", old}, {"OLD-NOT-SYNCED", "", old}, {"RECENT-SYNCED", "YES", recent}};
        for (Object[] row : rows) {
            tranDB.execSQL("insert into t_transaction_header (sth_doc_no, sth_upload_status, created_date) values (?,?,?)", row);
            tranDB.execSQL("insert into t_transaction_item (sti_doc_no, sti_upload_status, created_date) values (?,?,?)", row);
        }
        AlertDialog question = confirm(menu(main, R.id.nav_backup).getView(), R.id.btn_clear_data);
        // The question must be closed once it is answered.
        assertFalse(question.isShowing());
        assertEquals("Data Cleared", ShadowToast.getTextOfLatestToast());
        // Only OLD-SYNCED is gone. The expected text assumes group_concat joins the rows in
        // insertion order.
        assertEquals("OLD-NOT-SYNCED,RECENT-SYNCED", DatabaseUtils.stringForQuery(tranDB, "select group_concat(sth_doc_no) from t_transaction_header", null));
        assertEquals("OLD-NOT-SYNCED,RECENT-SYNCED", DatabaseUtils.stringForQuery(tranDB, "select group_concat(sti_doc_no) from t_transaction_item", null));
    }
}
