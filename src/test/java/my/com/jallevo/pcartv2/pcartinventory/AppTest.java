/*
 * Base class for the Robolectric tests. Before each test it runs the splash screen, idles the main
 * looper for three seconds so the splash's queued work runs, and takes the intent the splash
 * started. It then opens the app database and the transaction database. The helpers build
 * activities, follow an activity's started intent, fill inputs, sign in through the real login
 * screen, insert users and pick drawer entries.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app's databases made by its own start, sign-in and the menu. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    SQLiteDatabase myDB, tranDB;

    @Before
    public void startApp() {
        // Every media source is reported as 200 ms long with no preparation delay, so media the
        // splash may play can run under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Takes the splash's started intent off the queue, so later checks only see new starts.
        shadowOf(splash).getNextStartedActivity();
        // Opened after the splash has run, so the tables the app sets up already exist.
        myDB = db("pcart_inventory_db");
        tranDB = db("pcart_inventory_transaction_db");
    }

    static SQLiteDatabase db(String name) {
        return RuntimeEnvironment.getApplication().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the given one started last, brought up. */
    static Activity next(Activity from) {
        // If nothing was started, intent is null and the next line throws; signIn checks with peek
        // before calling this.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Signs in through the login screen and returns the screen it opens (null if none). */
    static Activity signIn(String name, String password) {
        login screen = open(login.class, null);
        type(screen.getWindow().getDecorView(), R.id.input_user_name, name);
        type(screen.getWindow().getDecorView(), R.id.input_password, password);
        screen.findViewById(R.id.btn_login).performClick();
        // peek leaves the intent queued for next to take; null means login stayed open, for
        // example after a wrong password.
        return shadowOf(screen).peekNextStartedActivity() == null ? null : next(screen);
    }

    void addUser(String name, String password, String full_name, String flag) {
        // The same flag value goes into all nine permission columns, and the group is always
        // ADMIN.
        myDB.execSQL("insert into t_user (usr_name, usr_password, usr_full_name, usr_group, usr_stock_in, usr_stock_out, usr_stock_transfer, usr_picking, usr_delivery_confirmation, usr_check_in, usr_check_out, usr_internal_use, usr_stock_count) values (?,?,?,'ADMIN',?,?,?,?,?,?,?,?,?)",
                new Object[]{name, password, full_name, flag, flag, flag, flag, flag, flag, flag, flag, flag});
    }

    /** Signed in as a user with every flag, on an activated device, at the main screen. */
    MainActivity signedIn() {
        // A t_setting row makes login open MainActivity instead of auth.
        myDB.execSQL("insert into t_setting (set_client_key) values ('KEY')");
        addUser("admin", "secret", "Admin User", "YES");
        return (MainActivity) signIn("admin", "secret");
    }

    /** Chooses a menu entry and returns the fragment it shows. */
    static Fragment menu(MainActivity main, int id) {
        // Calls the listener directly, the same way a tap on the menu item would.
        main.onNavigationItemSelected(((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
        // The fragment commit is posted, so the looper runs before flContent is read.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }
}
