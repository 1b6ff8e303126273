/*
 * Opens each navigation menu entry in turn from one signed-in main screen. For each entry it
 * checks the fragment class that appears, and checks that a view id chosen from that screen's
 * layout is present.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.support.v4.app.Fragment;

import org.junit.Test;

import static org.junit.Assert.*;

/** Every menu entry opens its screen. */
public class ScreensTest extends AppTest {

    @Test
    public void everyMenuEntryShowsItsScreen() {
        MainActivity main = signedIn();
        // Each row holds the menu id, the fragment class expected and a view id that screen's
        // layout must contain.
        Object[][] screens = {
                {R.id.nav_plan, f_plan.class, R.id.floor_spinner},
                {R.id.nav_scan_transaction, f_scan_transaction.class, R.id.viewpager},
                {R.id.nav_stock_in, f_stock_in.class, R.id.itemList},
                {R.id.nav_stock_out, f_stock_out.class, R.id.itemList},
                {R.id.nav_stock_transfer, f_stock_transfer.class, R.id.sth_warehouse_code2},
                {R.id.nav_stock_transaction, f_stock_transaction.class, R.id.viewpager},
                {R.id.nav_stock_balance, f_stock_balance.class, R.id.viewpager},
                {R.id.nav_stock_card, f_stock_card.class, R.id.viewpager},
                {R.id.nav_stock_movement, f_stock_movement.class, R.id.viewpager},
                {R.id.nav_stock_count, f_stock_count.class, R.id.warehouseList},
                {R.id.nav_picking, f_picking.class, R.id.documentList},
                {R.id.nav_delivery_confirmation, f_delivery_confirmation.class, R.id.documentList},
                {R.id.nav_product, f_product.class, R.id.productList},
                {R.id.nav_cloud_sync, f_cloud_sync.class, R.id.button_sync},
                {R.id.nav_backup, f_backup.class, R.id.btn_backup_system},
                {R.id.nav_setting, f_setting.class, R.id.input_server_address},
        };
        for (Object[] screen : screens) {
            Fragment shown = menu(main, (Integer) screen[0]);
            assertEquals(screen[1], shown.getClass());
            // A null lookup fails with a message naming the fragment class.
            assertNotNull(screen[1] + " shows its main view", shown.getView().findViewById((Integer) screen[2]));
        }
    }
}
