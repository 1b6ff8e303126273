/*
 * Exercises Delivery Confirmation end to end against the SyncServer that ServerTest starts before
 * each test and stops after it. connected() saves the server address and login in Settings.
 * document() syncs the list, narrows it by search and opens one document. enter(), scan() and ok()
 * then confirm items through the scan field or a camera QR frame and the quantity dialog. Tab 0
 * lists pending items and tab 1 done ones, so the counts show each item moving; Save then uploads,
 * and both the server's rows and the local tables are checked.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.os.AsyncTask;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.*;

/** Delivery Confirmation against the sync stand-in. */
public class DeliveryTest extends ServerTest {

    @Test
    public void confirmEveryItemThenSaveClosesTheDocumentOnTheServer() throws Exception {
        delivery_confirmation_document doc = (delivery_confirmation_document)
                document(connected("admin", "admin123"), R.id.nav_delivery_confirmation, "Ahmad", "DO-0001");
        assertEquals(2, tab(doc, 0).getAdapter().getCount());

        enter(doc, "NOPE");
        assertEquals("Invalid Scanned Code", ShadowToast.getTextOfLatestToast());

        // This barcode's item is the second delivery_item row on the server, where done_quantity 6
        // is checked after Save.
        enter(doc, "9555012345683");
        assertTrue(ok("6").endsWith("marked as Confirmed"));
        assertEquals(1, tab(doc, 1).getAdapter().getCount());

        // Closing the scan dialog must release the camera, leaving mCamera null; the second click
        // opens it again so scan() has a Camera to feed.
        doc.findViewById(R.id.btn_scan).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_close).performClick();
        assertNull(doc.mCamera);
        doc.findViewById(R.id.btn_scan).performClick();
        scan(doc.mCamera, "P1001");
        assertTrue(ok("12").endsWith("marked as Confirmed"));
        assertEquals(0, tab(doc, 0).getAdapter().getCount());

        // Save asks for confirmation; Yes runs the upload, and on success the screen finishes.
        doc.findViewById(R.id.btn_save).performClick();
        assertEquals("Update Successful", toastAfterClick(yesButton()));
        assertTrue(doc.isFinishing());
        assertEquals("CONFIRMED", server.documentStatus("delivery", "201"));
        Map<String, String> item = server.rows("delivery_item").get(1);
        assertEquals("6", item.get("done_quantity"));
        assertEquals("Admin User", item.get("user"));
        assertEquals(1, CloudSyncTest.count(tranDB, "select count(*) from t_delivery_confirmation_header where dch_confirmation_status = 'CONFIRMED'"));
        // A rotated document screen still lists the done items under their tab.
        assertEquals(2, tab(Robolectric.buildActivity(delivery_confirmation_document.class, doc.getIntent()).setup().recreate().get(), 1).getAdapter().getCount());
    }

    @Test
    public void quantitiesAreAlwaysExactAndSaveWantsEveryItemAndTheServer() {
        MainActivity main = connected("admin", "admin123");
        // The exact-quantity setting is turned off, yet delivery still rejects 3 against the
        // document quantity.
        myDB.execSQL("update t_setting set set_stock_picking_exact_quantity = 'NO'");
        delivery_confirmation_document doc = (delivery_confirmation_document)
                document(main, R.id.nav_delivery_confirmation, "DO-0002", "DO-0002");
        enter(doc, "P1004");
        // The rejected dialog stays the latest alert dialog, so ok("10") answers the same one.
        assertEquals("Quantity must be equal to document quantity", ok("3"));
        ok("10");
        // With one item still pending, Save toasts at once and shows no confirmation dialog.
        assertEquals("Confirmation Incomplete.", toastAfterClick(doc.findViewById(R.id.btn_save)));

        enter(doc, "P1005");
        ok("2");
        // With the server stopped the upload fails, and the screen stays open.
        server.stop();
        doc.findViewById(R.id.btn_save).performClick();
        assertEquals("Upload Fail (0 success, 0 fail)", toastAfterClick(yesButton()));
        assertFalse(doc.isFinishing());
    }

    @Test
    public void aFailedSyncFinishingAfterTheScreenIsRotatedLeavesTheAppRunning() throws Exception {
        MainActivity main = connected("admin", "admin123");
        View screen = menu(main, R.id.nav_delivery_confirmation).getView();
        server.stop();
        screen.findViewById(R.id.btn_sync).performClick();
        // The case under test is recreating the main screen while the failed sync is still
        // pending; the test passes if nothing throws.
        main.recreate();
        // The sync runs on AsyncTask's serial executor: a task queued after it ends after it.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        // Runs whatever the finished task posted to the main thread, now against the recreated
        // screen.
        ShadowLooper.idleMainLooper();
    }
}
