package my.com.jallevo.pcartv2.pcartinventory;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import sync.SyncServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the server tests share: the sync stand-in, Settings pointed at it, waiting, lists, dialogs and the camera. */
public abstract class ServerTest extends AppTest {

    SyncServer server;

    @Before
    public void startServer() {
        // Port 0 takes any free port. server.port() reports it, and connected() writes it into
        // Settings.
        server = SyncServer.start(0, new File("stubs/sync/seed.txt"));
        // This gives the device a fixed ANDROID_ID for the app to read.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "DEVICE-1");
    }

    @After
    public void stopServer() {
        // This also runs after tests that already stopped the server themselves.
        server.stop();
    }

    /** Signed in at the main screen, with the Settings screen pointed at the stand-in as the given server user. */
    MainActivity connected(String user, String password) {
        MainActivity main = signedIn();
        View settings = menu(main, R.id.nav_setting).getView();
        // The address is host:port with no scheme.
        type(settings, R.id.input_server_address, "127.0.0.1:" + server.port());
        type(settings, R.id.input_server_username, user);
        type(settings, R.id.input_server_password, password);
        settings.findViewById(R.id.btn_save_setting).performClick();
        return main;
    }

    /** Idles the main looper until the condition holds; the screens' background tasks run on real threads. */
    static void await(BooleanSupplier done) {
        // 200 rounds of 100 ms allow about 20 seconds. A condition already true returns without
        // sleeping.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        // The check is made again after the last idle, so a condition met on the final round still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Clicks the view, then waits for the next toast and returns its text. */
    static String toastAfterClick(View button) {
        // The count is taken before the click, so an earlier toast with the same text is not
        // mistaken for the new one.
        final int shown = ShadowToast.shownToastCount();
        button.performClick();
        // This shows at once any toast posted directly by the click handler.
        ShadowLooper.idleMainLooper();
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    static View dialogView(int id) {
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
    }

    static View yesButton() {
        return ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Clicks the row of the list whose item has that value under that key. */
    static void clickRow(ListView list, String key, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are Maps. A row without the key or with another value is passed over.
            if (value.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get(key))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row with " + key + " " + value);
    }

    /** A document screen opened from the Picking or Delivery Confirmation list after its Sync and a search. */
    static AppCompatActivity document(MainActivity main, int menuId, String search, String docNo) {
        View screen = menu(main, menuId).getView();
        ListView list = (ListView) screen.findViewById(R.id.documentList);
        screen.findViewById(R.id.btn_sync).performClick();
        // The seeded server holds two documents of this kind, and the wait lasts until both are
        // listed.
        await(() -> list.getAdapter().getCount() == 2);
        ((SearchView) screen.findViewById(R.id.documentSearch)).setQuery(search, true);
        // The search must narrow the list to exactly one document.
        assertEquals(1, list.getAdapter().getCount());
        clickRow(list, "doc_no", docNo);
        return (AppCompatActivity) next(main);
    }

    /** Puts the quantity into the quantity dialog and clicks its OK; returns the toast. */
    static String ok(String quantity) {
        ((TextView) dialogView(R.id.input_qty)).setText(quantity);
        return toastAfterClick(dialogView(R.id.button_ok));
    }

    /** The list of a tab page of a document screen (position 0 is the first tab). */
    static ListView tab(AppCompatActivity screen, int position) {
        // Idling first lets the pager create its tab pages.
        ShadowLooper.idleMainLooper();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Page tags end in ":<position>". Pages whose view is not created yet are skipped.
            if (f.getTag() != null && f.getTag().endsWith(":" + position) && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.itemList);
            }
        }
        throw new AssertionError("no tab " + position);
    }

    /** Types the code into the scan field and presses Enter. */
    static void enter(AppCompatActivity screen, String code) {
        type(screen.getWindow().getDecorView(), R.id.input_scan, code);
        // Only the key-up Enter is sent, and it alone must trigger the scan.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    /** Shows the code to the camera: a QR symbol drawn by ZXing as a Y800 frame (plus its chroma). */
    static void scan(Camera camera, String code) throws Exception {
        int size = 240;
        BitMatrix m = new MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
        // The frame holds size*size luma bytes plus half that again for chroma: 240 gives 57600 +
        // 28800 = 86400.
        byte[] frame = new byte[size * size * 3 / 2];
        // 128 is neutral chroma. All the luma bytes are overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size; y++) {
            // Dark modules become 0 and light ones 255.
            for (int x = 0; x < size; x++) frame[y * size + x] = (byte) (m.get(x, y) ? 0 : 255);
        }
        Camera.Parameters p = camera.getParameters();
        // The preview size must match the frame, or the decoder reads the bytes at the wrong
        // width.
        p.setPreviewSize(size, size);
        camera.setParameters(p);
        shadowOf(camera).invokePreviewCallback(frame);
        ShadowLooper.idleMainLooper();
    }
}
