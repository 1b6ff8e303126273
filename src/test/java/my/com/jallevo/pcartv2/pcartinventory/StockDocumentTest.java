/*
 * Drives the Stock In, Stock Out and Stock Transfer pages through their header fields, the item
 * picker and its quantity dialog, the draft list and posting. It then checks the rows stored in
 * t_transaction_header, t_transaction_item and t_draft_item. Tests flip t_setting columns to
 * switch unit cost entry, storage locations and document counters. Posting numbers documents per
 * module with the prefixes SI, SO and ST, from 10000 upward. Helpers from StockTest open pages,
 * pick header values, add items and read stored rows.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

/** Stock In, Stock Out and Stock Transfer documents, from the menu to the posted rows. */
public class StockDocumentTest extends StockTest {

    @Test
    public void stockInPostsNumberedDocuments() {
        Fragment f = doc(R.id.nav_stock_in);
        // Keeps the first eight characters of today's date and sets the day to 01, so the chosen
        // date differs from today unless today is the first.
        String first = day(0).substring(0, 8) + "01";
        date(f.getView().findViewById(R.id.btn_choose_date), first);
        assertEquals(first, ((EditText) f.getView().findViewById(R.id.sth_date)).getText().toString());
        pick(f, R.id.sth_vendor_code, "V1");
        type(f.getView(), R.id.sth_reference_no, "DO-7");
        type(f.getView(), R.id.sth_remark, "first delivery");

        // Adds Cola from tab 0 by searching 111, with quantity 2 and unit cost 12.5; the picker's
        // tabs are All plus its categories.
        Dialog d = add(f, 0, "111", "2", "12.5");
        TabLayout tabs = picker.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("All", tabs.getTabAt(0).getText());
        assertEquals("Drinks", tabs.getTabAt(1).getText());
        // With the default settings the dialog asks for unit cost and hides storage location.
        assertEquals(View.VISIBLE, d.findViewById(R.id.input_unit_cost).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.input_storage_location).getVisibility());
        // A successful add finishes the picker and returns to the document page.
        assertTrue(picker.isFinishing());
        add(f, 2, "Bread", "1", "3");

        ListView items = f.getView().findViewById(R.id.itemList);
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Cola", cell(items, 0, "name"));
        assertEquals("2 CAN", cell(items, 0, "quantity"));
        assertEquals("25.00", cell(items, 0, "amount"));
        // A long press on the second row offers removal; confirming with the positive button
        // deletes it, leaving only Cola.
        items.getOnItemLongClickListener().onItemLongClick(items, items.getAdapter().getView(1, null, items), 1, 1);
        click(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        assertEquals(1, items.getAdapter().getCount());

        // Worked example: 2 × 12.5 = 25.0 before GST, 6% under code SR adds 1.5, and the total is
        // 26.5 on both header and item; header id 1 links the item to the first header.
        assertEquals("SI10000", post(f));
        assertEquals("SI|10000|STOCK_IN|" + first + "|W1|V1|Vendor One|DO-7|first delivery|POSTED|25.0|1.5|26.5",
                row(tranDB, "sth_doc_prefix,sth_doc_no,sth_module,sth_date,sth_warehouse1_code,sth_vendor_code,sth_vendor_name,sth_reference_no,sth_remark,sth_status,sth_before_gst_amount,sth_gst_amount,sth_total_amount", "t_transaction_header"));
        assertEquals("1|SI10000|P1|111|Cola|CAN|2.0|12.5|25.0|EXCLUSIVE|SR|6.0|25.0|1.5|26.5",
                row(tranDB, "sti_header_id,sti_doc_prefix||sti_doc_no,sti_stock_code,sti_barcode,sti_stock_name,sti_uom,sti_quantity,sti_unit_cost,sti_total_cost,sti_gst_mode,sti_gst_code,sti_gst_percentage,sti_before_gst_amount,sti_gst_amount,sti_total_amount", "t_transaction_item"));
        assertEquals("1", row(tranDB, "count(*)", "t_transaction_item"));
        // Posting moves the drafts into the posted tables, empties the draft table and the list,
        // and clears header fields such as the reference number.
        assertEquals("0", row(tranDB, "count(*)", "t_draft_item"));
        assertEquals(0, items.getAdapter().getCount());
        assertEquals("", ((EditText) f.getView().findViewById(R.id.sth_reference_no)).getText().toString());

        // The counter advances with each post, so the next Stock In gets SI10001.
        add(f, 1, "P1", "1", "10");
        assertEquals("SI10001", post(f));
    }

    /** The page's own messages, and its rules for GST, cost and storage location. */
    @Test
    public void stockInMessagesAndRules() {
        Fragment f = menu(main, R.id.nav_stock_in);
        // Posting with no items and no warehouse is refused, returns null and shows both messages.
        assertNull(post(f));
        assertTrue(ShadowToast.showedToast("No Item found."));
        assertTrue(ShadowToast.showedToast("Warehouse not specify."));

        // A blank quantity is refused, and the picker stays open.
        add(f, 0, "Cola", "");
        assertTrue(ShadowToast.showedToast("Quantity is empty"));
        assertFalse(picker.isFinishing());

        // Hiding unit cost and turning on internal inventory posting makes a storage location
        // required.
        myDB.execSQL("update t_setting set set_stock_in_use_cost = 'NO', set_module_internal_inventory_management_with_stock_posting = 'YES'");
        // Quantity 53 with the cost taken from the product; the dialog refuses an empty location
        // and then ZZ, and stores no draft until L1 is given.
        Dialog d = add(f, 0, "Bread", "53");
        assertEquals(View.GONE, d.findViewById(R.id.input_unit_cost).getVisibility());
        assertTrue(ShadowToast.showedToast("Storage Location is empty"));
        ((EditText) d.findViewById(R.id.input_storage_location)).setText("ZZ");
        d.findViewById(R.id.button_add).performClick();
        assertTrue(ShadowToast.showedToast("Invalid Storage Location"));
        assertEquals("0", row(tranDB, "count(*)", "t_draft_item"));
        ((EditText) d.findViewById(R.id.input_storage_location)).setText("L1");
        d.findViewById(R.id.button_add).performClick();
        assertTrue(picker.isFinishing());

        pick(f, R.id.sth_warehouse_code, "W1");
        assertEquals("SI10000", post(f));
        // Worked example: 53 × 2.0 = 106.0, which the stored amounts split as 100.0 before GST
        // plus 6.0 GST, so here GST is taken out of the total rather than added on top as in the
        // first test.
        assertEquals("2.0|106.0|100.0|6.0|106.0|L1", row(tranDB,
                "sti_unit_cost,sti_total_cost,sti_before_gst_amount,sti_gst_amount,sti_total_amount,sti_storage_location", "t_transaction_item"));
    }

    @Test
    public void stockOutPostsNegativeDocument() {
        Fragment f = doc(R.id.nav_stock_out);
        pick(f, R.id.sth_customer_code, "C1");
        // Worked example: 3 × 10 = 30, and 6% gives 1.8 GST and a 31.8 total; these are stored
        // negated, along with quantity and base quantity, while unit cost stays positive.
        add(f, 1, "Cola", "3", "10");
        assertEquals("SO10000", post(f));
        assertEquals("SO|STOCK_OUT|W1|C1|Customer One|-30.0|-1.8|-31.8", row(tranDB,
                "sth_doc_prefix,sth_module,sth_warehouse1_code,sth_customer_code,sth_customer_name,sth_before_gst_amount,sth_gst_amount,sth_total_amount", "t_transaction_header"));
        assertEquals("-3.0|-3.0|10.0|-30.0|-30.0|-1.8|-31.8", row(tranDB,
                "sti_quantity,sti_base_quantity,sti_unit_cost,sti_total_cost,sti_before_gst_amount,sti_gst_amount,sti_total_amount", "t_transaction_item"));
        assertEquals("0", row(tranDB, "count(*)", "t_draft_item"));
    }

    @Test
    public void stockOutAsksUnitCostByItsOwnSetting() {
        // Stock Out follows set_stock_out_use_cost, not the Stock In setting: with it on, the
        // typed cost 7 gives 3 × 7 = 21.0 in the draft.
        myDB.execSQL("update t_setting set set_stock_in_use_cost = 'NO', set_stock_out_use_cost = 'YES'");
        Dialog d = add(doc(R.id.nav_stock_out), 0, "Cola", "3", "7");
        assertEquals(View.VISIBLE, d.findViewById(R.id.input_unit_cost).getVisibility());
        assertEquals("7.0|21.0", row(tranDB, "dfi_unit_cost,dfi_total_cost", "t_draft_item"));
    }

    @Test
    public void stockOutTakesProductCostWhenItsOwnSettingIsOff() {
        // With the Stock Out setting off, the cost field is hidden and the product's cost 10.0 is
        // used, giving 3 × 10.0 = 30.0.
        myDB.execSQL("update t_setting set set_stock_in_use_cost = 'YES', set_stock_out_use_cost = 'NO'");
        Dialog d = add(doc(R.id.nav_stock_out), 0, "Cola", "3");
        assertEquals(View.GONE, d.findViewById(R.id.input_unit_cost).getVisibility());
        assertEquals("10.0|30.0", row(tranDB, "dfi_unit_cost,dfi_total_cost", "t_draft_item"));
    }

    @Test
    public void stockTransferPostsBetweenTwoWarehouses() {
        myDB.execSQL("update t_setting set set_module_internal_inventory_management_with_stock_posting = 'YES'");
        Fragment f = menu(main, R.id.nav_stock_transfer);
        pick(f, R.id.sth_warehouse_code, "W1");
        // With internal posting on, a transfer needs both a from and a to storage location; L1
        // alone is refused, then L2 is filled in and the item is stored.
        Dialog d = add(f, 0, "333", "4", "10", "L1");
        assertTrue(ShadowToast.showedToast("Storage Location (Transfer To) is empty"));
        ((EditText) d.findViewById(R.id.input_storage_location2)).setText("L2");
        d.findViewById(R.id.button_add).performClick();
        f.onResume();
        // The destination warehouse is required, and without it posting returns null.
        assertNull(post(f));
        assertTrue(ShadowToast.showedToast("To Warehouse not specify."));

        pick(f, R.id.sth_warehouse_code2, "W2");
        assertEquals("ST10000", post(f));
        assertEquals("ST|STOCK_TRANSFER|W1|W2", row(tranDB, "sth_doc_prefix,sth_module,sth_warehouse1_code,sth_warehouse2_code", "t_transaction_header"));
        // Worked example: 4 × 10 = 40.0, with both warehouses and both locations copied onto the
        // item row.
        assertEquals("P3|4.0|40.0|W1|W2|L1|L2", row(tranDB,
                "sti_stock_code,sti_quantity,sti_total_cost,sti_warehouse1_code,sti_warehouse2_code,sti_storage_location,sti_storage_location2", "t_transaction_item"));
    }

    /** Header edits not yet saved survive leaving the app and coming back. */
    @Test
    public void documentsKeepUnsavedEditsOverAPause() {
        for (int nav : new int[]{R.id.nav_stock_in, R.id.nav_stock_out, R.id.nav_stock_transfer}) {
            Fragment f = menu(main, nav);
            type(f.getView(), R.id.sth_remark, "kept");
            f.onPause();
            f.onResume();
            assertEquals("kept", ((EditText) f.getView().findViewById(R.id.sth_remark)).getText().toString());
        }
    }

    @Test
    public void postingStartsAtTenThousandWhenTheCounterIsNull() {
        // Each module has its own counter column, so clearing all three checks each prefix
        // separately.
        myDB.execSQL("update t_setting set set_next_no_stock_in = null, set_next_no_stock_out = null, set_next_no_stock_transfer = null");
        String[] first = {"SI10000", "SO10000", "ST10000"};
        int[] navs = {R.id.nav_stock_in, R.id.nav_stock_out, R.id.nav_stock_transfer};
        for (int i = 0; i < 3; i++) {
            Fragment f = doc(navs[i]);
            add(f, 0, "Cola", "1", "5");
            assertEquals(first[i], post(f));
        }
    }

    /** The quantity dialog refuses a lone decimal point, and works out tax in a comma-decimal locale. */
    @Test
    public void itemDialogRefusesNonNumbersAndRoundsTaxInAnyLocale() {
        // The default locale is saved first, and the finally block restores it even if the click
        // throws, keeping later tests in the default locale.
        Locale before = Locale.getDefault();
        for (int nav : new int[]{R.id.nav_stock_in, R.id.nav_stock_out, R.id.nav_stock_transfer}) {
            // A lone decimal point as the quantity is refused with a toast; the same dialog is
            // then corrected and reused.
            Dialog d = add(doc(nav), 0, "Cola", ".", "5");
            assertEquals("Invalid Quantity", ShadowToast.getTextOfLatestToast());
            ((EditText) d.findViewById(R.id.input_qty)).setText("2");
            ((EditText) d.findViewById(R.id.input_unit_cost)).setText(".");
            d.findViewById(R.id.button_add).performClick();
            assertEquals("Invalid Unit Cost", ShadowToast.getTextOfLatestToast());
            ((EditText) d.findViewById(R.id.input_unit_cost)).setText("12.5");
            // Germany's locale uses a comma as the decimal separator, which is the case the tax
            // rounding has to handle.
            Locale.setDefault(Locale.GERMANY);
            try {
                d.findViewById(R.id.button_add).performClick();
            } finally {
                Locale.setDefault(before);
            }
            assertTrue(picker.isFinishing());
        }
        // Each of the three pages leaves one draft whose GST is 2 × 12.5 × 6% = 1.5.
        assertEquals("3", row(tranDB, "count(*)", "t_draft_item where dfi_gst_amount = 1.5"));
    }

    /** Each picker tab lists its own category again after the system recreates the picker. */
    @Test
    public void itemPickerTabsKeepTheirCategoryWhenRecreated() {
        for (Class<? extends select_item_in> type : Arrays.asList(select_item_in.class, select_item_out.class, select_item_transfer.class)) {
            // Each picker subclass is built, then recreated as on rotation, and the main looper is
            // run so the restored tab pages are set up.
            ActivityController<? extends select_item_in> c = Robolectric.buildActivity(type).setup();
            c.recreate();
            ShadowLooper.idleMainLooper();
            // Page 1 is the Drinks category, which must again list exactly its two products.
            ListView drinks = page(c.get().getSupportFragmentManager(), 1).getView().findViewById(R.id.stockList);
            assertEquals(type.getSimpleName(), 2, drinks.getAdapter().getCount());
        }
    }
}
