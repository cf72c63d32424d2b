/*
 * Starts the app against a local RatesServer and records what the first tab shows; nothing is
 * asserted. The server address goes through a system property set before the activity is built.
 * The main looper is then idled until the list has rows. The decor view is measured, laid out and
 * drawn at a fixed pixel size, so both the printed rows and the PNG reflect a real layout. The
 * server is always stopped in the finally block.
 */
package com.zalrolia.hkrate;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ratesserver.RatesServer;

/**
 * The start: the host's part only. Runs the rates stand-in, points the app at it, starts HKRate
 * under Robolectric, prints the first tab's rows and writes target/hkrate-start.png.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server choose a free port. The resulting url() must be in the property
        // before setup() creates the activity.
        RatesServer server = RatesServer.start(0);
        System.setProperty("hkrate.server", server.url());
        try {
            HKRate activity = Robolectric.buildActivity(HKRate.class).setup().get();
            ListView list = activity.findViewById(android.R.id.list);
            // Polls up to 200 rounds of 50 ms, about 10 s, idling the main looper each round so
            // loaded rows are delivered. If no rows arrive in time it goes on and prints nothing.
            for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = activity.getWindow().getDecorView();
            // 720 × 1280 px is the configured 360 × 640 dp at xhdpi's scale of 2. Measuring
            // exactly gives the views that size before they are drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            // Only the child views created by the layout are printed, that is, the rows that fit
            // in 1280 px.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println(((TextView) row.findViewById(R.id.nameField)).getText().toString().trim()
                        + "  buy " + ((TextView) row.findViewById(R.id.buyField)).getText()
                        + "  sell " + ((TextView) row.findViewById(R.id.sellField)).getText()
                        + "  at " + ((TextView) row.findViewById(R.id.updateField)).getText());
            }
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // FileOutputStream throws FileNotFoundException if the target directory does not
            // exist.
            try (FileOutputStream out = new FileOutputStream("target/hkrate-start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/hkrate-start.png");
        } finally {
            server.stop();
        }
    }
}
