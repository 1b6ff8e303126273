/*
 * Posts documents through the Stock In, Stock Out and Stock Transfer pages and checks the reports
 * built from them. These are the transaction lists with search, date filter and detail screen, and
 * the stock balance, card and movement tables per category tab. It also checks how the tab pages
 * come back after a view is remade or the activity is recreated. posted() makes a one-line
 * document; tab() reaches a report's tab page through the fragment's child fragment manager; and
 * line() reads one report-table row as texts, with row 0 holding the headings.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Stock Transactions, Stock Balance, Stock Card and Stock Movement over documents posted on their screens. */
public class StockReportTest extends StockTest {

    /** Posts one document of the given screen with one product. */
    void posted(int nav, String search, String qty) {
        // Every item is added from tab 0 at unit cost 10, so a quantity of 5 posts an amount of 50
        // before GST.
        Fragment f = doc(nav);
        add(f, 0, search, qty, "10");
        post(f);
    }

    static View tab(Fragment host, int position) {
        // Report tabs are child fragments of the report page, so they are looked up in its child
        // fragment manager, not the activity's.
        return page(host.getChildFragmentManager(), position).getView();
    }

    static List<String> line(View table, int row) {
        return texts(((TableLayout) table.findViewById(R.id.report_table)).getChildAt(row));
    }

    @Test
    public void stockTransactionsListSearchAndOpenDetail() {
        // Two Stock In documents with references INV-1 and INV-2 get SI10000 and SI10001; one
        // Stock Out and one Transfer put a document on each of the other tabs.
        Fragment si = doc(R.id.nav_stock_in);
        pick(si, R.id.sth_vendor_code, "V1");
        type(si.getView(), R.id.sth_reference_no, "INV-1");
        add(si, 0, "Cola", "2", "10");
        post(si);
        pick(si, R.id.sth_vendor_code, "V1");
        type(si.getView(), R.id.sth_reference_no, "INV-2");
        add(si, 0, "Bread", "5", "3");
        assertEquals("SI10001", post(si));
        posted(R.id.nav_stock_out, "Cola", "1");
        posted(R.id.nav_stock_transfer, "Cola", "4");

        Fragment f = menu(main, R.id.nav_stock_transaction);
        TabLayout tabs = f.getView().findViewById(R.id.tabs);
        assertEquals(Arrays.asList("Stock In", "Stock Out", "Stock Transfer"),
                Arrays.asList(tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText()));
        ListView in = tab(f, 0).findViewById(R.id.transactionList);
        assertEquals(2, in.getAdapter().getCount());
        // The first row of the Stock In tab is the first document posted, dated today.
        assertEquals("SI10000", cell(in, 0, "doc_no"));
        assertEquals(day(0), cell(in, 0, "date"));
        assertEquals("SO10000", cell((ListView) tab(f, 1).findViewById(R.id.transactionList), 0, "doc_no"));
        assertEquals("ST10000", cell((ListView) tab(f, 2).findViewById(R.id.transactionList), 0, "doc_no"));

        ((SearchView) tab(f, 0).findViewById(R.id.transactionSearch)).setQuery("INV-2", true);
        assertEquals(1, in.getAdapter().getCount());
        // Tapping the row opens transaction_detail for SI10001, whose single Bread line shows 5 ×
        // 3 = 15.00.
        tap(in, 0);
        Activity detail = next(main);
        assertEquals(transaction_detail.class, detail.getClass());
        assertEquals("SI10001", ((TextView) detail.findViewById(R.id.txt_sth_doc_no)).getText().toString());
        assertEquals("W1", ((TextView) detail.findViewById(R.id.txt_sth_warehouse1_code)).getText().toString());
        assertEquals("Vendor One", ((TextView) detail.findViewById(R.id.txt_sth_vendor_name)).getText().toString());
        assertEquals("INV-2", ((TextView) detail.findViewById(R.id.txt_sth_reference_no)).getText().toString());
        ListView items = detail.findViewById(R.id.itemList);
        assertEquals(1, items.getAdapter().getCount());
        assertEquals("Bread", cell(items, 0, "name"));
        assertEquals("5 PCS", cell(items, 0, "quantity"));
        assertEquals("15.00", cell(items, 0, "amount"));

        // Moving the start date to tomorrow excludes every document posted today and empties the
        // list.
        date(tab(f, 0).findViewById(R.id.btn_choose_date_start), day(1));
        assertEquals(0, in.getAdapter().getCount());
    }

    /** Stock and Scan Transactions keep three tabs when their view is made again, and their lists when the activity is recreated. */
    @Test
    public void transactionTabsSurviveANewViewAndARecreatedActivity() {
        posted(R.id.nav_stock_in, "Cola", "2");
        // A CHECK_IN row timestamped today gives Scan Transactions one entry, just as the one
        // Stock In gives Stock Transactions one.
        tranDB.execSQL("insert into t_internal_inventory_transaction (iit_location_code, iit_product_code, iit_type, iit_user, iit_quantity, created_date) values ('L1','P1','CHECK_IN','Ann',1,?)", new Object[]{day(0) + " 09:00:00"});
        // A separate controller lets the test recreate its own activity without touching main.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        for (int nav : new int[]{R.id.nav_stock_transaction, R.id.nav_scan_transaction}) {
            Fragment f = menu(c.get(), nav);
            FragmentManager fm = c.get().getSupportFragmentManager();
            // Detaching and attaching with commitNow destroys and rebuilds the fragment's view on
            // the same instance, after which there must still be exactly three tabs.
            fm.beginTransaction().detach(f).commitNow();
            fm.beginTransaction().attach(f).commitNow();
            ShadowLooper.idleMainLooper();
            assertEquals(3, ((TabLayout) f.getView().findViewById(R.id.tabs)).getTabCount());
            c.recreate();
            ShadowLooper.idleMainLooper();
            // After recreation the fragment is looked up again, because the old reference belongs
            // to the destroyed activity.
            f = c.get().getSupportFragmentManager().findFragmentById(R.id.flContent);
            assertEquals(1, ((ListView) tab(f, 0).findViewById(R.id.transactionList)).getAdapter().getCount());
        }
    }

    @Test
    public void stockBalanceTablePerCategory() {
        Fragment f = menu(main, R.id.nav_stock_balance);
        TabLayout tabs = f.getView().findViewById(R.id.tabs);
        assertEquals("Drinks", tabs.getTabAt(1).getText());
        View drinks = tab(f, 1);
        assertEquals("Drinks", ((TextView) drinks.findViewById(R.id.textView_big_title)).getText().toString());
        // Row 0 holds the headings, and quantities are shown with two decimals.
        assertEquals(Arrays.asList("Code", "Name", "Quantity", "Base UOM"), line(drinks, 0));
        assertEquals(Arrays.asList("P1", "Cola", "20.00", "CAN"), line(drinks, 1));
        // Only the heading row and Cola appear on Drinks, while the All tab also lists Bread in
        // row 2.
        assertEquals(2, ((TableLayout) drinks.findViewById(R.id.report_table)).getChildCount());
        assertEquals(Arrays.asList("P2", "Bread", "8.00", "PCS"), line(tab(f, 0), 2));
    }

    /** A transfer moves stock between warehouses and leaves the product's balance as it is. */
    @Test
    public void stockCardOpeningRowsAndClosing() {
        posted(R.id.nav_stock_in, "Cola", "5");
        posted(R.id.nav_stock_out, "Cola", "2");
        posted(R.id.nav_stock_transfer, "Cola", "4");

        Fragment f = menu(main, R.id.nav_stock_card);
        ListView drinks = tab(f, 1).findViewById(R.id.stockList);
        assertEquals("Cola", cell(drinks, 0, "name"));
        tap(drinks, 0);
        View card = next(main).getWindow().getDecorView();
        assertEquals("Cola", ((TextView) card.findViewById(R.id.textView_big_title)).getText().toString());
        String d = day(0);
        // Running balance: the opening is 17.00, +5 gives 22.00, −2 gives 20.00, and the transfer
        // adds nothing in or out of the product's total, so closing is 20.00.
        assertEquals(Arrays.asList("Openning", "", "", "", "", "17.00"), line(card, 1));
        assertEquals(Arrays.asList(d, "SI10000", "STOCK_IN", "5.00", "", "22.00"), line(card, 2));
        assertEquals(Arrays.asList(d, "SO10000", "STOCK_OUT", "", "-2.00", "20.00"), line(card, 3));
        assertEquals(Arrays.asList(d, "ST10000", "STOCK_TRANSFER", "", "", "20.00"), line(card, 4));
        assertEquals(Arrays.asList("Closing", "", "", "", "", "20.00"), line(card, 5));
    }

    @Test
    public void stockMovementTotalsPerProduct() {
        posted(R.id.nav_stock_in, "Cola", "5");
        posted(R.id.nav_stock_in, "Cola", "1");
        posted(R.id.nav_stock_out, "Cola", "2");
        posted(R.id.nav_stock_in, "Bread", "3");

        Fragment f = menu(main, R.id.nav_stock_movement);
        View drinks = tab(f, 1);
        assertEquals(Arrays.asList("Code", "Name", "Stock In", "Stock Out", "Sales"), line(drinks, 0));
        // The two Stock Ins sum to 5 + 1 = 6.00 and the Stock Out shows −2.00; an empty cell means
        // no movement, as in the Sales column here.
        assertEquals(Arrays.asList("P1", "Cola", "6.00", "-2.00", ""), line(drinks, 1));
        // Bread belongs to the category on tab 2.
        assertEquals(Arrays.asList("P2", "Bread", "3.00", "", ""), line(tab(f, 2), 1));
        // With the start date at tomorrow every movement drops out, but the product row stays with
        // blank figures.
        date(drinks.findViewById(R.id.btn_choose_date_start), day(1));
        assertEquals(Arrays.asList("P1", "Cola", "", "", ""), line(drinks, 1));
    }

    /**
     * These are the reports that show one page per category tab, used by the two tests below.
     */
    static final int[] REPORTS = {R.id.nav_stock_balance, R.id.nav_stock_card, R.id.nav_stock_movement};

    /** A report whose view is made again on the same fragment shows All and its two categories once. */
    @Test
    public void stockReportsTabsOnceWhenViewRemade() {
        for (int nav : REPORTS) {
            Fragment f = menu(main, nav);
            main.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
            main.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
            // Three pages means All plus the two categories, added once; rebuilding the view must
            // not append the categories again.
            assertEquals(3, ((ViewPager) f.getView().findViewById(R.id.viewpager)).getAdapter().getCount());
        }
    }

    /** After the activity is recreated (e.g. rotation), the Drinks tab of each report still lists Cola. */
    @Test
    public void stockReportsKeepCategoryWhenRecreated() {
        for (int nav : REPORTS) {
            // Each report gets a fresh controller started with main's intent and is recreated on
            // its own, so every report starts from a clean activity.
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
            menu(c.get(), nav);
            c.recreate();
            ShadowLooper.idleMainLooper();
            View drinks = tab(c.get().getSupportFragmentManager().findFragmentById(R.id.flContent), 1);
            // Stock Card lists products, while the other reports draw a table whose row 1 holds
            // Cola.
            if (nav == R.id.nav_stock_card) assertEquals("Cola", cell((ListView) drinks.findViewById(R.id.stockList), 0, "name"));
            else assertTrue(line(drinks, 1).contains("Cola"));
        }
    }
}
