/*
 * Exercises the Stock Count screens: the warehouse list with per-warehouse pending counts, codes
 * entered as a keyboard scanner would or decoded from a synthetic camera frame, and the quantity
 * dialog that adds, updates and removes counted rows. Small static helpers read texts, build list
 * rows off-screen, type a code and press Enter, and render a QR code into an NV21 preview buffer.
 * counted() serialises the pending t_stock_count_item rows of warehouse W1 so that each step can
 * be checked against one string.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Stock Count: the warehouse list, codes typed or scanned through the camera, the quantity dialog. */
public class StockCountTest extends AppTest {

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int position) {
        // Asks the adapter for the row view directly, so a row can be read without relying on the
        // ListView having laid out its children.
        return list.getAdapter().getView(position, null, list);
    }

    /** Types a code and presses Enter as a keyboard scanner does; returns the dialog it opens. */
    static AlertDialog enter(stock_count screen, String code) {
        type(screen.getWindow().getDecorView(), R.id.input_scan, code);
        // The Enter key-up goes to the activity as a hardware scanner's would; the returned dialog
        // is simply the latest alert, so after an invalid code it need not be a new one.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** An NV21 camera frame showing the given text as a QR code. */
    static byte[] frame(String text, int size) throws Exception {
        // For size 240 the buffer is 240 × 240 × 3 / 2 = 86400 bytes: 57600 luma bytes, one per
        // pixel, followed by the interleaved chroma half of NV21.
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] data = new byte[size * size * 3 / 2];
        // 128 is neutral chroma, so the frame is pure grey-scale; the loop below then overwrites
        // the first size × size luma bytes.
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < size; y++) {
            // Dark QR modules become luma 0 and light ones 255, giving the decoder full contrast;
            // BitMatrix is indexed (x, y), while the buffer runs row by row.
            for (int x = 0; x < size; x++) data[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        }
        return data;
    }

    String counted() {
        // Only W1 rows with a null or empty upload status are read, so the seeded uploaded row
        // with code OLD never appears; ordering by sct_id keeps the rows in insertion order.
        android.database.Cursor c = tranDB.rawQuery("select sct_warehouse_code, sct_product_code, sct_product_barcode, sct_product_name, sct_uom, sct_quantity, sct_count_user from t_stock_count_item where sct_warehouse_code = 'W1' and ifnull(sct_upload_status,'') = '' order by sct_id", null);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            // Columns are joined with | and each row ends with ;, so no rows give an empty string
            // and the order of the select list fixes the field order in every expected string.
            for (int i = 0; i < c.getColumnCount(); i++) out.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : ";");
        }
        c.close();
        return out.toString();
    }

    @Test
    public void countByTypedAndCameraScannedCodes() throws Exception {
        MainActivity main = signedIn();
        myDB.execSQL("insert into t_warehouse (whs_code, whs_name) values ('W1', 'Main Store'), ('W2', 'Annex')");
        myDB.execSQL("insert into t_product (pdt_code, pdt_barcode, pdt_name, pdt_uom) values ('P1', '9555001', 'Paper', 'BOX'), ('P2', '9555002', 'Pens', 'PCS')");
        // Seeds earlier counts: W1's only row is already uploaded, while W2 has two pending rows,
        // which is why the list shows a blank total for W1 and two items for W2.
        tranDB.execSQL("insert into t_stock_count_item (sct_warehouse_code, sct_product_code, sct_upload_status) values ('W1', 'OLD', 'YES'), ('W2', 'P1', ''), ('W2', 'P2', '')");

        ListView warehouses = (ListView) menu(main, R.id.nav_stock_count).getView().findViewById(R.id.warehouseList);
        assertEquals(2, warehouses.getCount());
        assertEquals("", text(row(warehouses, 0), R.id.list_total_item));
        assertEquals("2 item counted", text(row(warehouses, 1), R.id.list_total_item));

        warehouses.performItemClick(row(warehouses, 0), 0, 0);
        stock_count screen = (stock_count) next(main);
        assertEquals("Main Store", text(screen.findViewById(android.R.id.content), R.id.warehouse_title));

        // A barcode is accepted as well as a product code (the next test enters P1); a match plays
        // the success beep and opens the quantity dialog titled with the product code.
        AlertDialog quantity = enter(screen, "9555001");
        assertTrue(screen.mp_beep_success.isPlaying());
        assertEquals("P1", text(quantity.getWindow().getDecorView(), R.id.textView_title));
        assertEquals("Paper", text(quantity.getWindow().getDecorView(), R.id.textView_product_info));
        type(quantity.getWindow().getDecorView(), R.id.input_qty, "5");
        quantity.findViewById(R.id.button_ok).performClick();
        assertEquals("P1 added", ShadowToast.getTextOfLatestToast());
        assertEquals("W1|P1|9555001|Paper|BOX|5|Admin User;", counted());

        screen.findViewById(R.id.btn_scan).performClick();
        // Closing the scan dialog must leave mCamera null; pressing scan again sets a fresh camera
        // for the frame below.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_close).performClick();
        assertNull(screen.mCamera);
        screen.findViewById(R.id.btn_scan).performClick();
        Camera camera = screen.mCamera;
        Camera.Parameters parameters = camera.getParameters();
        // The preview size matches the 240-pixel frame, so the buffer's layout agrees with the
        // camera's preview dimensions.
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        // Feeding the frame through the shadow camera's preview callback makes the screen decode
        // P2 and open the quantity dialog, just as a scan does.
        shadowOf(camera).invokePreviewCallback(frame("P2", 240));
        quantity = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("P2", text(quantity.getWindow().getDecorView(), R.id.textView_title));
        type(quantity.getWindow().getDecorView(), R.id.input_qty, "7");
        quantity.findViewById(R.id.button_ok).performClick();
        assertEquals("W1|P1|9555001|Paper|BOX|5|Admin User;W1|P2|9555002|Pens|PCS|7|Admin User;", counted());

        // The screen's own list shows both counted items in entry order, the second with quantity
        // 7.
        ListView items = (ListView) screen.findViewById(R.id.scanList);
        assertEquals(2, items.getCount());
        assertEquals("7", text(row(items, 1), R.id.list_quantity));
    }

    @Test
    public void quantityDialogUpdatesRemovesAndRefuses() {
        signedIn();
        myDB.execSQL("insert into t_warehouse (whs_code, whs_name) values ('W1', 'Main Store')");
        myDB.execSQL("insert into t_product (pdt_code, pdt_barcode, pdt_name, pdt_uom) values ('P1', '9555001', 'Paper', 'BOX')");
        // The screen is opened directly with a WarehouseCode extra instead of through the
        // warehouse list.
        stock_count screen = open(stock_count.class, new android.content.Intent().putExtra("WarehouseCode", "W1"));
        AlertDialog quantity = enter(screen, "P1");
        // OK with an empty quantity is refused with a toast, and the dialog stays usable, so the
        // next OK on the same dialog still saves.
        quantity.findViewById(R.id.button_ok).performClick();
        assertEquals("Quantity not specify", ShadowToast.getTextOfLatestToast());
        type(quantity.getWindow().getDecorView(), R.id.input_qty, "5");
        quantity.findViewById(R.id.button_ok).performClick();

        // Entering a code that is already counted prefills its quantity, and OK then overwrites
        // it: 5 becomes 9, and there is still one row.
        quantity = enter(screen, "P1");
        assertEquals("5", text(quantity.getWindow().getDecorView(), R.id.input_qty));
        type(quantity.getWindow().getDecorView(), R.id.input_qty, "9");
        quantity.findViewById(R.id.button_ok).performClick();
        assertEquals("P1 updated", ShadowToast.getTextOfLatestToast());
        assertEquals("W1|P1|9555001|Paper|BOX|9|Admin User;", counted());

        enter(screen, "P1").findViewById(R.id.button_remove).performClick();
        assertEquals("P1 removed", ShadowToast.getTextOfLatestToast());
        assertEquals("", counted());

        // An unknown code plays the fail beep and shows a toast, and no quantity dialog is left
        // showing.
        quantity = enter(screen, "NOPE");
        assertTrue(screen.mp_beep_fail.isPlaying());
        assertEquals("Invalid Scanned Code", ShadowToast.getTextOfLatestToast());
        assertFalse(quantity.isShowing());
        // Runs the tasks still queued on the main looper so they finish inside this test.
        ShadowLooper.idleMainLooper();
    }
}
