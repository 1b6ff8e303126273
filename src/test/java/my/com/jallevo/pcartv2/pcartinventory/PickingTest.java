/*
 * Exercises Picking end to end against the SyncServer from ServerTest. A document is opened from
 * the synced, searched list, and items are picked by scan field or camera QR frame with a
 * quantity. Tab counts follow items from pending to picked. Save then uploads, and the server rows
 * and the local header status are checked, along with the failure paths.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.*;

/** Picking against the sync stand-in. */
public class PickingTest extends ServerTest {

    @Test
    public void pickEveryItemThenSaveClosesTheDocumentOnTheServer() throws Exception {
        picking_document doc = (picking_document) document(connected("admin", "admin123"), R.id.nav_picking, "Ahmad", "PK-0001");
        assertEquals("PK-0001", ((android.widget.TextView) doc.findViewById(R.id.doc_no)).getText().toString());
        assertEquals(2, tab(doc, 0).getAdapter().getCount());

        enter(doc, "NOPE");
        assertEquals("Invalid Scanned Code", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        enter(doc, "9555012345676");
        // With the exact-quantity setting left as seeded, 3 is refused and the same dialog then
        // accepts 12.
        assertEquals("Quantity must be equal to required quantity", ok("3"));
        assertTrue(ok("12").endsWith("marked as Picked"));
        assertEquals(1, tab(doc, 0).getAdapter().getCount());
        assertEquals(1, tab(doc, 1).getAdapter().getCount());

        // Closing the scan dialog must release the camera; the second click reopens it for scan().
        doc.findViewById(R.id.btn_scan).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_close).performClick();
        assertNull(doc.mCamera);
        doc.findViewById(R.id.btn_scan).performClick();
        scan(doc.mCamera, "P1003");
        assertTrue(ok("5").endsWith("marked as Picked"));
        assertEquals(0, tab(doc, 0).getAdapter().getCount());

        doc.findViewById(R.id.btn_save).performClick();
        assertEquals("Update Successful", toastAfterClick(yesButton()));
        assertTrue(doc.isFinishing());
        assertEquals("PICKED", server.documentStatus("picking", "101"));
        // The first picking_item row is the one picked with 12 above.
        Map<String, String> item = server.rows("picking_item").get(0);
        assertEquals("12", item.get("done_quantity"));
        assertEquals("Admin User", item.get("user"));
        assertEquals(1, CloudSyncTest.count(tranDB, "select count(*) from t_picking_header where pkh_picking_status = 'PICKED'"));
        // A rotated document screen still lists the done items under their tab.
        assertEquals(2, tab(Robolectric.buildActivity(picking_document.class, doc.getIntent()).setup().recreate().get(), 1).getAdapter().getCount());
    }

    @Test
    public void saveWantsEveryItemPickedAndTheServerSaying() {
        MainActivity main = connected("admin", "admin123");
        // With exact quantity off, the partial quantity 3 is accepted here, where the first test
        // refused it.
        myDB.execSQL("update t_setting set set_stock_picking_exact_quantity = 'NO'");
        picking_document doc = (picking_document) document(main, R.id.nav_picking, "PK-0001", "PK-0001");
        enter(doc, "P1001");
        assertTrue(ok("3").endsWith("marked as Picked"));
        // Save refuses while an item is still unpicked, toasting without a confirmation dialog.
        assertEquals("Picking Incomplete.", toastAfterClick(doc.findViewById(R.id.btn_save)));

        enter(doc, "P1003");
        ok("5");
        // With the server stopped, the upload fails, the screen stays open and no local header is
        // marked PICKED.
        server.stop();
        doc.findViewById(R.id.btn_save).performClick();
        assertEquals("Upload Fail (0 success, 0 fail)", toastAfterClick(yesButton()));
        assertFalse(doc.isFinishing());
        assertEquals(0, CloudSyncTest.count(tranDB, "select count(*) from t_picking_header where pkh_picking_status = 'PICKED'"));
    }
}
