package my.com.jallevo.pcartv2.pcartinventory;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;

/** Master data as Cloud Sync leaves it, and the steps a user repeats on the stock screens. */
public abstract class StockTest extends AppTest {

    MainActivity main;
    FragmentActivity picker;

    @Before
    public void seed() {
        main = signedIn();
        myDB.execSQL("insert into t_warehouse (whs_code, whs_name) values ('W1','Main Store'), ('W2','Back Store')");
        myDB.execSQL("insert into t_vendor (vdr_code, vdr_name) values ('V1','Vendor One')");
        myDB.execSQL("insert into t_customer (cus_code, cus_name) values ('C1','Customer One')");
        myDB.execSQL("insert into t_category (cat_code, cat_name, cat_sorting) values ('FOOD','Food','2'), ('DRK','Drinks','1')");
        myDB.execSQL("insert into t_gst (gst_code, gst_percentage) values ('SR', 6)");
        myDB.execSQL("insert into t_location (loc_code, loc_name) values ('L1','Rack 1'), ('L2','Rack 2')");
        myDB.execSQL("insert into t_product (pdt_code, pdt_barcode, pdt_factory_code, pdt_category_code, pdt_name, pdt_uom, pdt_cost, pdt_gst_code, pdt_gst_mode, pdt_balance, pdt_status) values "
                + "('P1','111','F1','DRK','Cola','CAN',10,'SR','EXCLUSIVE',20,'ACTIVE'), ('P2','222','F2','FOOD','Bread','PCS',2,'SR','INCLUSIVE',8,'ACTIVE'), "
                + "('P3','333','F3','DRK','Old Juice','BTL',1,'SR','EXCLUSIVE',3,'INACTIVE')");
    }

    /** Opens a document screen from the menu with warehouse W1 (and W2 as "to" on a transfer). */
    Fragment doc(int nav) {
        Fragment f = menu(main, nav);
        pick(f, R.id.sth_warehouse_code, "W1");
        if (f.getView().findViewById(R.id.sth_warehouse_code2) != null) pick(f, R.id.sth_warehouse_code2, "W2");
        return f;
    }

    static void pick(Fragment f, int spinner, String code) {
        f_stock_in.SelectSpinnerItemByKey((Spinner) f.getView().findViewById(spinner), code);
    }

    /**
     * The + button, tab `tab` of the picker, a search, a tap on the one product found, then the
     * quantity dialog: fields = quantity, unit cost, location, location 2 (null leaves one empty),
     * Add, and back on the document screen. Returns the dialog.
     */
    Dialog add(Fragment doc, int tab, String search, String... fields) {
        doc.getView().findViewById(R.id.add_new).performClick();
        picker = (FragmentActivity) next(main);
        ShadowLooper.idleMainLooper();
        View page = page(picker.getSupportFragmentManager(), tab).getView();
        ((SearchView) page.findViewById(R.id.stockSearch)).setQuery(search, true);
        ListView list = page.findViewById(R.id.stockList);
        assertEquals("found by " + search, 1, list.getAdapter().getCount());
        tap(list, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.input_qty, R.id.input_unit_cost, R.id.input_storage_location, R.id.input_storage_location2};
        for (int i = 0; i < fields.length; i++) if (fields[i] != null) ((EditText) d.findViewById(ids[i])).setText(fields[i]);
        d.findViewById(R.id.button_add).performClick();
        doc.onResume();
        return d;
    }

    /** Post and confirm; returns the document number the screen shows. */
    String post(Fragment doc) {
        doc.getView().findViewById(R.id.btn_post).performClick();
        click(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        String shown = null;
        for (String t : texts(main.getWindow().getDecorView())) if (t.startsWith("Stock Transaction Posted with #")) shown = t;
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return shown == null ? null : shown.substring(shown.indexOf('#') + 1);
    }

    static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tap(ListView list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    /** Picks a date in the picker that the button opens. */
    static void date(View button, String ymd) {
        button.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] p = ymd.split("-");
        d.updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        click(d, BUTTON_POSITIVE);
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return String.format("%tF", c);
    }

    /** The page of a tab host (pages are tagged by the ViewPager's FragmentPagerAdapter). */
    static Fragment page(FragmentManager fm, int position) {
        return fm.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    static String cell(ListView list, int pos, String key) {
        return (String) ((Map) list.getAdapter().getItem(pos)).get(key);
    }

    /** Every text under a view, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The named columns of the first row, joined by "|". */
    static String row(SQLiteDatabase db, String cols, String from) {
        Cursor c = db.rawQuery("select " + cols.replace(",", "||'|'||") + " from " + from, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
