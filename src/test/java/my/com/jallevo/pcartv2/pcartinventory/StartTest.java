/*
 * Drives start-up and sign-in through Robolectric activities and the app's SQLite databases: the
 * splash screen's delayed hand-off and table creation, password checks against t_user, activation
 * of a device without a client key, the navigation menu and the settings page. Each test builds
 * its screens through helpers inherited from AppTest. It then reads the results straight from myDB
 * and tranDB, so the assertions cover both what a screen shows and what was stored.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Activity;
import android.database.Cursor;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign-in, activation, the main menu and settings. */
public class StartTest extends AppTest {

    @Test
    public void splashCreatesTheDatabasesThenOpensLogin() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Right after setup the splash has started nothing yet, because its hand-off waits on the
        // main looper's clock, which only the three-second idle below moves forward.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes itself, so it is not left behind the login screen.
        assertTrue(splash.isFinishing());
        // A select on a missing table throws, so querying each table and closing the cursor is
        // enough to prove the splash created it; the tables are spread over the main database, the
        // transaction database and an archive database opened by name.
        for (String table : new String[]{"t_setting", "t_user", "t_product"}) {
            myDB.rawQuery("select * from " + table, null).close();
        }
        tranDB.rawQuery("select * from t_transaction_header", null).close();
        db("pcart_inventory_archive_db").rawQuery("select * from t_transaction_item", null).close();
    }

    @Test
    public void signInChecksTheUserAndKeepsTheActiveUser() {
        // With a client key present, a good password leads to MainActivity; the new-device test,
        // which has no settings row, reaches the auth screen instead.
        myDB.execSQL("insert into t_setting (set_client_key) values ('KEY')");
        addUser("amy", "pw1", "Amy Tan", "YES");
        addUser("bob", "pw2", "Bob Lee", "NO");

        // A wrong password leaves no next screen, so signIn yields null, and the error appears as
        // a toast.
        assertNull(signIn("amy", "wrong"));
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());

        // The last argument of addUser differs between the two users, yet both sign in, so that
        // value does not decide whether sign-in succeeds.
        assertTrue(signIn("bob", "pw2") instanceof MainActivity);
        assertTrue(signIn("amy", "pw1") instanceof MainActivity);
        // Two successful sign-ins leave exactly one row in t_user_active, holding the last user:
        // each sign-in replaces the active user rather than adding one.
        Cursor c = myDB.rawQuery("select * from t_user_active", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("amy", c.getString(c.getColumnIndex("aur_name")));
        assertEquals("Amy Tan", c.getString(c.getColumnIndex("aur_full_name")));
        assertEquals("ADMIN", c.getString(c.getColumnIndex("aur_group")));
        assertEquals("YES", c.getString(c.getColumnIndex("aur_check_in")));
        assertEquals("YES", c.getString(c.getColumnIndex("aur_stock_count")));
        c.close();
    }

    @Test
    public void newDeviceLetsTheTypedNameInAndAsksForActivation() {
        // Robolectric's secure settings are writable, so the device id is fixed to a known value
        // that the activation screen must echo.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // An unknown name with an empty password is let through to activation because no client
        // key exists yet, and the typed name is still stored as the active user.
        Activity screen = signIn("newbie", "");
        assertTrue(screen instanceof auth);
        assertEquals("device-1", ((android.widget.TextView) screen.findViewById(R.id.txt_device_id)).getText().toString());
        Cursor active = myDB.rawQuery("select aur_name from t_user_active", null);
        active.moveToFirst();
        assertEquals("newbie", active.getString(0));
        active.close();

        type(screen.getWindow().getDecorView(), R.id.txt_license_key, "ABC-123");
        // Activation writes the typed key into both set_client_key and set_special_password of a
        // single settings row, then moves on to the main screen.
        screen.findViewById(R.id.btn_activate).performClick();
        assertTrue(next(screen) instanceof MainActivity);
        Cursor c = myDB.rawQuery("select set_client_key, set_special_password from t_setting", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("ABC-123", c.getString(0));
        assertEquals("ABC-123", c.getString(1));
        c.close();
        // Once activated, the same unknown name with a blank password reaches MainActivity
        // directly.
        assertTrue(signIn("newbie", "") instanceof MainActivity);
    }

    @Test
    public void menuListsEveryScreenAndShowsTheChosenOne() {
        MainActivity main = signedIn();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Titles are read in menu order, so the expected list fixes both which screens exist and
        // their order; adding or moving a menu item changes it.
        String[] titles = new String[menu.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = menu.getItem(i).getTitle().toString();
        assertEquals(Arrays.asList("Floor Plan", "Scan Transactions", "Stock In", "Stock Out", "Stock Transfer",
                "Stock Transactions", "Stock Balance", "Stock Card", "Stock Movement", "Stock Count", "Picking",
                "Delivery Confirmation", "Products", "Cloud Sync", "Backup", "Settings"), Arrays.asList(titles));
        // Before any item is chosen, the content frame already holds the floor plan page.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof f_plan);

        // Choosing an item swaps the fragment in flContent and sets the activity title to the
        // item's title.
        assertTrue(menu(main, R.id.nav_setting) instanceof f_setting);
        assertEquals("Settings", main.getTitle().toString());
    }

    @Test
    public void settingsShowAndSaveTheServerAndFolder() {
        MainActivity main = signedIn();
        View page = menu(main, R.id.nav_setting).getView();
        type(page, R.id.input_server_address, "127.0.0.1:8080");
        type(page, R.id.input_server_username, "sync");
        type(page, R.id.input_server_password, "pw");
        type(page, R.id.input_folder_path, "/sdcard/backup");
        page.findViewById(R.id.btn_save_setting).performClick();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());

        // Reopening Settings must show the saved server and folder, and the query below shows that
        // saving updates the one existing t_setting row in place, leaving its client key as it
        // was.
        Fragment again = menu(main, R.id.nav_setting);
        assertEquals("127.0.0.1:8080", ((android.widget.EditText) again.getView().findViewById(R.id.input_server_address)).getText().toString());
        assertEquals("/sdcard/backup", ((android.widget.EditText) again.getView().findViewById(R.id.input_folder_path)).getText().toString());
        Cursor c = myDB.rawQuery("select set_server_username, set_server_password, set_client_key from t_setting", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("sync", c.getString(0));
        assertEquals("pw", c.getString(1));
        assertEquals("KEY", c.getString(2));
        c.close();
    }
}
