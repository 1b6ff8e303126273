package my.com.jallevo.pcartv2.pcartinventory;

import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.*;

/** Stock count upload and product photo upload against the sync stand-in. */
public class UploadTest extends ServerTest {

    @Before
    public void masterData() {
        myDB.execSQL("insert into t_warehouse (whs_code, whs_name) values ('WH01', 'Main Warehouse'), ('WH02', 'Shah Alam Store')");
        myDB.execSQL("insert into t_product (pdt_id, pdt_code, pdt_barcode, pdt_name, pdt_uom, pdt_price) values "
                + "(7, 'P1001', '9555012345676', 'Mineral Water 500ml', 'BTL', 1.2), (8, 'P1004', '4006381333931', 'Highlighter Pen Yellow', 'PCS', 3.5)");
    }

    /** The stock count screen of a warehouse, opened from the Stock Count list, with the codes counted. */
    static stock_count count(MainActivity main, String warehouse, String... codeAndQuantity) {
        clickRow((ListView) menu(main, R.id.nav_stock_count).getView().findViewById(R.id.warehouseList), "code", warehouse);
        stock_count screen = (stock_count) next(main);
        for (int i = 0; i < codeAndQuantity.length; i += 2) {
            enter(screen, codeAndQuantity[i]);
            ok(codeAndQuantity[i + 1]);
        }
        return screen;
    }

    static void upload(AppCompatActivity screen) {
        screen.findViewById(R.id.btn_save).performClick();
        yesButton().performClick();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void uploadSendsTheWarehouseCountsAndTheyLeaveTheList() {
        MainActivity main = connected("admin", "admin123");
        count(main, "WH02", "P1001", "1");
        stock_count screen = count(main, "WH01", "9555012345676", "7", "P1004", "3");
        ListView list = (ListView) screen.findViewById(R.id.scanList);
        assertEquals(2, list.getAdapter().getCount());

        upload(screen);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(2, server.rows("stock_count").size());
        Map<String, String> row = server.rows("stock_count").get(0);
        assertEquals("WH01", row.get("sct_warehouse_code"));
        assertEquals("P1001", row.get("sct_code"));
        assertEquals("7", row.get("sct_quantity"));
        assertEquals("Admin User", row.get("sct_user"));
        assertEquals("DEVICE-1", row.get("d"));
        assertEquals(1, CloudSyncTest.count(tranDB, "select count(*) from t_stock_count_item where ifnull(sct_upload_status, '') = ''"));
    }

    @Test
    public void refusedUploadKeepsTheCounts() {
        stock_count screen = count(connected("admin", "wrong"), "WH01", "P1001", "7");
        upload(screen);
        assertEquals(1, ((ListView) screen.findViewById(R.id.scanList)).getAdapter().getCount());
        assertTrue(server.rows("stock_count").isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveOnTheProductFormSendsThePhotoUnderTheProductCode() throws Exception {
        MainActivity main = connected("admin", "admin123");
        File folder = new File(Environment.getExternalStorageDirectory(), "pcart_inventory_photo/product");
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "pdt_7.jpg"));
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        clickRow((ListView) menu(main, R.id.nav_product).getView().findViewById(R.id.productList), "code", "P1001");
        form_product form = (form_product) next(main);
        form.findViewById(R.id.btn_product_save).performClick();
        File kept = new File(server.photoDir(), "P1001.jpg");
        await(kept::exists);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        byte[] sent = Files.readAllBytes(new File(folder, "pdt_7.jpg").toPath());
        assertArrayEquals(sent, Files.readAllBytes(kept.toPath()));
        assertEquals((byte) 0xFF, sent[0]);
        assertEquals((byte) 0xD8, sent[1]);
    }
}
