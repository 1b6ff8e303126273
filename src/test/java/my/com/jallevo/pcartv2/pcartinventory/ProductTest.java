/*
 * Tests the product list, its search and the product form with its photo. The list is seeded with
 * three products and searched by name, code and barcode. Opening the only match starts the form. A
 * gallery pick, then two camera captures, are each saved to pdt_3.jpg under external storage, and
 * the saved file's decoded width shows which picture was written. MediaStoreProvider answers the
 * media store call the camera path makes with the Uri of the file it names. Native graphics mode
 * lets the JPEGs be really encoded and decoded.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Products: the list, its search, the product form and its photo. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductTest extends AppTest {

    static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Lists each row's product code in adapter order, joined by single spaces.
     */
    static String codes(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            out.append(text(list.getAdapter().getView(i, null, list), R.id.list_pdt_code)).append(' ');
        }
        return out.toString().trim();
    }

    /** A picture of the given size written as a JPEG file, as a gallery or the camera leaves it. */
    static File photo(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** The device's media store: the camera intent has it scan the output file; it answers with the file's own Uri. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        public boolean onCreate() { return true; }
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void productListSearchFormAndPhotos() throws Exception {
        MainActivity main = signedIn();
        myDB.execSQL("insert into t_product (pdt_code, pdt_barcode, pdt_name, pdt_price) values "
                + "('P1', '9555001', 'Paper', 1), ('P2', '9555002', 'Pens', 2), ('P3', '7000003', 'Paper Clips', 3)");
        android.view.View screen = menu(main, R.id.nav_product).getView();
        ListView list = (ListView) screen.findViewById(R.id.productList);
        assertEquals("P1 P2 P3", codes(list));
        SearchView search = (SearchView) screen.findViewById(R.id.productSearch);
        // Each pair is a query and the codes it must leave: "Paper" matches two names, "P2" a code
        // and "7000003" a barcode.
        String[][] searches = {{"Paper", "P1 P3"}, {"P2", "P2"}, {"7000003", "P3"}};
        for (String[] s : searches) {
            search.setQuery(s[0], true);
            assertEquals(s[0], s[1], codes(list));
        }

        // The last search left only P3, so position 0 opens P3.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity form = next(main);
        assertEquals("P3", text(form.findViewById(android.R.id.content), R.id.pdt_code));
        assertEquals("7000003", text(form.findViewById(android.R.id.content), R.id.pdt_barcode));
        assertEquals("Paper Clips", text(form.findViewById(android.R.id.content), R.id.pdt_name));
        ImageView shown = (ImageView) form.findViewById(R.id.imageView);
        assertNull(shown.getDrawable());

        // The saved file name carries the product's id, 3, the same id the form is reopened with
        // at the end.
        File saved = new File(Environment.getExternalStorageDirectory(), "pcart_inventory_photo/product/pdt_3.jpg");
        form.findViewById(R.id.btn_product_gallery).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = photo(new File(form.getCacheDir(), "picked.jpg"), 40, 30);
        // The gallery result carries the picked file's Uri, and the preview shows it before Save.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertNotNull(shown.getDrawable());
        form.findViewById(R.id.btn_product_save).performClick();
        // Save writes the picked 40-pixel-wide picture to pdt_3.jpg.
        assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        // The provider must be registered under the media store authority before the camera button
        // is clicked.
        org.robolectric.Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        form.findViewById(R.id.btn_product_photo).performClick();
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The test writes the capture itself, at the path the form asked for in EXTRA_OUTPUT; the
        // result Intent is null.
        photo(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 60, 80);
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
        form.findViewById(R.id.btn_product_save).performClick();
        assertEquals(60, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        // a retake on the same form overwrites preview.jpg, and the retake is what Save writes
        form.findViewById(R.id.btn_product_photo).performClick();
        capture = shadowOf(form).getNextStartedActivityForResult().intent;
        photo(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 70, 50);
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
        form.findViewById(R.id.btn_product_save).performClick();
        // A width of 70 rather than 60 shows that Save wrote the retake.
        assertEquals(70, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        // the saved photo shows when the product is opened again
        form = open(form_product.class, new Intent().putExtra("ProductID", "3"));
        // The intrinsic height of 50 matches the 70x50 retake.
        assertEquals(50, ((ImageView) form.findViewById(R.id.imageView)).getDrawable().getIntrinsicHeight());
    }
}
