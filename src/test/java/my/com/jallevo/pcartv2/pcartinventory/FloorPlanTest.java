/*
 * Tests the floor plan, the location action menu, the per-location scan screen and the Scan
 * Transactions lists. plan() seeds floors, locations, a product and a clerk whose check-out flag
 * is chosen per test, then signs in. drawn() and tap() read the plan's FrameLayout, where each
 * location's label follows the shape drawn for it. Actions write rows to
 * t_internal_inventory_transaction, which rows() flattens into one string. listed() reads each
 * Scan Transactions tab page to check filtering by type, date range and search.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;

/** Floor plan, location tagging and the Scan Transactions screen. */
public class FloorPlanTest extends AppTest {

    /** Two floors with their locations, a product, and a signed-in user with the given check-out flag. */
    MainActivity plan(String check_out) {
        // F2 is inserted before F1, so the spinner's F1, F2 order checked later shows the floors
        // are ordered rather than listed as stored.
        myDB.execSQL("insert into t_floor (flr_code, flr_sort_key) values ('F2', '2'), ('F1', '1')");
        // L1 and L2 lie on F1 and L3 on F2; loc_x and loc_y come back as the label margins that
        // drawn() reports.
        myDB.execSQL("insert into t_location (loc_code, loc_name, loc_floor_code, loc_x, loc_y, loc_width, loc_height) values "
                + "('L1', 'Rack One', 'F1', 10, 20, 100, 50), ('L2', 'Rack Two', 'F1', 200, 20, 80, 40), ('L3', 'Rack Three', 'F2', 30, 60, 90, 45)");
        myDB.execSQL("insert into t_product (pdt_code, pdt_barcode, pdt_name) values ('P1', '9555001', 'Paper')");
        myDB.execSQL("insert into t_setting (set_client_key) values ('KEY')");
        addUser("clerk", "pw", "Clerk One", "YES");
        // The check-out flag is set after addUser so each test picks it; "NO" must hide the menu's
        // check-out button.
        myDB.execSQL("update t_user set usr_check_out = ? where usr_name = 'clerk'", new Object[]{check_out});
        return (MainActivity) signIn("clerk", "pw");
    }

    /** The location names drawn on the plan, with each label's left and top margins. */
    static List<String> drawn(Fragment plan) {
        // Only TextView children are collected, each as "name@left,top"; for example L1 with loc_x
        // 10 and loc_y 20 gives "Rack One@10,20".
        FrameLayout parent = (FrameLayout) plan.getView().findViewById(R.id.frameLayoutParent);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                names.add(((TextView) child).getText() + "@" + lp.leftMargin + "," + lp.topMargin);
            }
        }
        // Sorting makes the result independent of the order in which the plan adds its views.
        java.util.Collections.sort(names);
        return names;
    }

    /** Taps the shape drawn under the label of the given location; returns the menu it opens. */
    static AlertDialog tap(Fragment plan, String name) {
        FrameLayout parent = (FrameLayout) plan.getView().findViewById(R.id.frameLayoutParent);
        // Starts at 1 because the click goes to child i - 1, the shape that precedes the matching
        // label.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(name)) {
                parent.getChildAt(i - 1).performClick();
            }
        }
        // Returns the most recent alert dialog, which is the menu the click just opened.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static boolean shown(AlertDialog dialog, int id) {
        // Only VISIBLE counts as shown, so both INVISIBLE and GONE read as hidden.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void floorPlanDrawsTheChosenFloorAndOffersTheUsersActions() {
        MainActivity main = plan("NO");
        Fragment plan = menu(main, R.id.nav_plan);
        Spinner floors = (Spinner) plan.getView().findViewById(R.id.floor_spinner);
        assertEquals(2, floors.getCount());
        assertEquals("F1", floors.getItemAtPosition(0));
        assertEquals("F2", floors.getItemAtPosition(1));
        assertEquals("[Rack One@10,20, Rack Two@200,20]", drawn(plan).toString());

        // Selecting without animation and then idling the looper lets the selection listener run
        // and redraw the plan before drawn() reads it.
        floors.setSelection(1, false);
        ShadowLooper.idleMainLooper();
        assertEquals("[Rack Three@30,60]", drawn(plan).toString());

        AlertDialog menu = tap(plan, "Rack Three");
        assertEquals("L3: Rack Three", ((TextView) menu.findViewById(R.id.textView_title)).getText().toString());
        assertTrue(shown(menu, R.id.button_check_in));
        assertFalse("check-out is not allowed for this user", shown(menu, R.id.button_check_out));
        assertTrue(shown(menu, R.id.button_internal_use));
    }

    @Test
    public void eachLocationActionRecordsOneTransaction() {
        MainActivity main = plan("YES");
        Fragment plan = menu(main, R.id.nav_plan);
        int[] buttons = {R.id.button_check_in, R.id.button_check_out, R.id.button_internal_use};
        String[] actions = {"CHECK_IN", "CHECK_OUT", "INTERNAL_USE"};
        // Each pass reopens the menu on the same location and opens a new scan screen, one action
        // per pass.
        for (int i = 0; i < 3; i++) {
            AlertDialog menu = tap(plan, "Rack Two");
            menu.findViewById(buttons[i]).performClick();
            assertFalse(menu.isShowing());
            Activity scan = next(main);
            assertEquals("L2 - " + actions[i], ((TextView) scan.findViewById(R.id.textView_title)).getText().toString());
            // The first pass scans the barcode and the others the product code; the final rows
            // show both resolve to P1.
            type(scan.getWindow().getDecorView(), R.id.input_scan, i == 0 ? "9555001" : "P1");
            // Quantities 2, 3 and 4 tell the three rows apart.
            type(scan.getWindow().getDecorView(), R.id.input_qty, String.valueOf(i + 2));
            scan.findViewById(R.id.btn_save).performClick();
            // A successful save empties the scan field for the next item.
            assertEquals("", ((TextView) scan.findViewById(R.id.input_scan)).getText().toString());
        }
        // rows() joins columns with "|" and ends each row with ";", so the trailing "|;" is an
        // empty upload status; a null would print as "null".
        assertEquals("L2|P1|CHECK_IN|Clerk One|2|;L2|P1|CHECK_OUT|Clerk One|3|;L2|P1|INTERNAL_USE|Clerk One|4|;",
                rows("select iit_location_code, iit_product_code, iit_type, iit_user, iit_quantity, iit_upload_status from t_internal_inventory_transaction order by iit_id"));
        assertTrue(DatabaseUtils.stringForQuery(tranDB, "select created_date from t_internal_inventory_transaction", null)
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void locationScanRefusesUnknownCodeAndEmptyQuantity() {
        MainActivity main = plan("YES");
        tap(menu(main, R.id.nav_plan), "Rack One").findViewById(R.id.button_check_in).performClick();
        Activity scan = next(main);
        type(scan.getWindow().getDecorView(), R.id.input_scan, "NOPE");
        type(scan.getWindow().getDecorView(), R.id.input_qty, "1");
        // An unknown code is refused with a toast before anything is stored.
        scan.findViewById(R.id.btn_save).performClick();
        assertEquals("Invalid Scanned Code", ShadowToast.getTextOfLatestToast());
        type(scan.getWindow().getDecorView(), R.id.input_scan, "P1");
        type(scan.getWindow().getDecorView(), R.id.input_qty, "");
        // A known code with an empty quantity is refused too, so the table is still empty at the
        // end.
        scan.findViewById(R.id.btn_save).performClick();
        assertEquals("Quantity not specify", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DatabaseUtils.queryNumEntries(tranDB, "t_internal_inventory_transaction"));
    }

    /**
     * Flattens every row of the query into one string for a single equality check.
     */
    String rows(String sql) {
        android.database.Cursor c = tranDB.rawQuery(sql, null);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) out.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : ";");
        }
        c.close();
        return out.toString();
    }

    /** The location codes listed on one Scan Transactions tab. */
    static String listed(Fragment screen, int tab) {
        // Pager pages carry the "android:switcher:<pager id>:<position>" tag, so only pages the
        // pager has already created are found.
        Fragment page = screen.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab);
        ListView list = (ListView) page.getView().findViewById(R.id.transactionList);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row view is built from the adapter, so the text read is what the list would
            // draw.
            View row = list.getAdapter().getView(i, null, list);
            out.append(((TextView) row.findViewById(R.id.list_location_code)).getText()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void scanTransactionsListEachTypeByDateAndSearch() {
        MainActivity main = signedIn();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar earlier = Calendar.getInstance();
        // Setting the first of this month and then going back three days puts this date in the
        // previous month, for example the first of March becomes late February.
        earlier.set(Calendar.DAY_OF_MONTH, 1);
        earlier.add(Calendar.DAY_OF_MONTH, -3);
        String today = f.format(new java.util.Date()), before = f.format(earlier.getTime());
        // Three check-ins (two today, C1 earlier), one check-out and one internal use, so each tab
        // has known rows.
        Object[][] data = {{"A1", "P1", "CHECK_IN", "Ann", today}, {"B1", "P2", "CHECK_IN", "Bob", today},
                {"C1", "P1", "CHECK_IN", "Ann", before}, {"D1", "P1", "CHECK_OUT", "Ann", today}, {"E1", "P3", "INTERNAL_USE", "Bob", today}};
        for (Object[] row : data) {
            tranDB.execSQL("insert into t_internal_inventory_transaction (iit_location_code, iit_product_code, iit_type, iit_user, iit_quantity, created_date) values (?,?,?,?,1,?)", row);
        }
        Fragment screen = menu(main, R.id.nav_scan_transaction);
        ShadowLooper.idleMainLooper();
        TabLayout tabs = (TabLayout) screen.getView().findViewById(R.id.tabs);
        assertEquals("Check In", tabs.getTabAt(0).getText());
        assertEquals("Check Out", tabs.getTabAt(1).getText());
        assertEquals("Internal Usage", tabs.getTabAt(2).getText());
        // C1 is missing because its date falls before the default start date.
        assertEquals("A1 B1", listed(screen, 0));
        assertEquals("D1", listed(screen, 1));
        assertEquals("E1", listed(screen, 2));

        View checkIn = screen.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView();
        checkIn.findViewById(R.id.btn_choose_date_start).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Moving the start date back to C1's day widens the Check In range, and C1 joins the list.
        picker.updateDate(earlier.get(Calendar.YEAR), earlier.get(Calendar.MONTH), earlier.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The start-date label shows only the yyyy-MM-dd part, the first 10 characters of the
        // stored timestamp.
        assertEquals(before.substring(0, 10), ((TextView) checkIn.findViewById(R.id.txt_selected_date_start)).getText().toString());
        assertEquals("A1 B1 C1", listed(screen, 0));

        for (String word : new String[]{"C1", "P2", "Bob"}) {
            ((SearchView) checkIn.findViewById(R.id.transactionSearch)).setQuery(word, true);
            // The search matches location code, product code and user. "Bob" also owns E1, but E1
            // is an internal use and never appears on the Check In tab.
            assertEquals(word.equals("C1") ? "C1" : "B1", listed(screen, 0));
        }
    }
}
