/*
 * Runs the app from its splash screen inside Robolectric as a plain program: it waits out the
 * splash delay, follows the activity that the splash starts, prints every visible text of that
 * screen, then renders the screen into a 480 by 800 picture saved as a PNG. The test method drives
 * these steps, and printTexts walks the view tree recursively.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches SplashScreen, lets its delay pass, prints the screen it
 * reaches and writes a picture of it to target/start-screen.png. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Advances the main looper's clock by three seconds so the splash screen's delayed start
        // runs; without it no started intent is recorded and next would be null.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The started intent only names a class, so that class is loaded by name and built with
        // the same intent, letting the screen read any extras it was sent.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(root);

        // No real display is attached, so the decor view is measured and laid out by hand at
        // exactly 480 by 800 pixels before drawing; an unmeasured view has no size to draw into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        // PNG is lossless, so the quality argument 100 has no effect; the target directory must
        // already exist, or FileOutputStream throws before anything is written.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    static void printTexts(View v) {
        // A hidden or gone view is skipped together with all of its children, so texts inside a
        // hidden layout are not printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Buttons and edit fields are TextViews too; an empty text falls back to the hint, and
            // String.valueOf prints "null" when there is no hint either.
            String text = t.getText().length() > 0 ? t.getText().toString() : String.valueOf(t.getHint());
            System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
