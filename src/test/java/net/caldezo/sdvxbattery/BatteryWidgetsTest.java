/*
 * Robolectric tests that drive the widgets through HomeScreen: they broadcast a battery level,
 * place a widget, run the services its provider asked for, and then read single pixels of the
 * bitmap the widget shows. The level is always sent before placing, and nothing is drawn until
 * startServices runs the requested service. Expected colours are compared against drawables, and
 * expected positions against the gauge and label geometry.
 */
package net.caldezo.sdvxbattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryWidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final HomeScreen home = new HomeScreen();

    /**
     * The colour of a drawable is its top-left pixel, so these checks rely on each gauge and glyph
     * image being solid at (0,0).
     */
    private int colour(int drawable) {
        return BitmapFactory.decodeResource(app.getResources(), drawable).getPixel(0, 0);
    }

    /**
     * The level is stored before onUpdate fires, so the service that startServices then runs
     * already has a battery state to draw.
     */
    private int placed(Class<? extends AppWidgetProvider> provider, int level) throws Exception {
        home.battery(level, 100);
        int id = home.place(provider);
        home.startServices();
        return id;
    }

    /** The base, cropped to cropTop + 7.52 rows per missing percent, ends at the level line; the fill starts there. */
    private void assertFilled(int id, int gaugeTop, int cropTop, int level, int base, int fill) {
        Bitmap shown = home.shown(id);
        // Every kind of widget is expected to render at 375 by 924.
        assertEquals(375, shown.getWidth());
        assertEquals(924, shown.getHeight());
        // Example: gaugeTop 20, cropTop 63, level 69 gives 20 + (int)(63 + 31 * 7.52) = 20 +
        // (int)296.12 = 316, so row 315 must be base and row 316 must be fill.
        int line = gaugeTop + (int) (cropTop + (100 - level) * 7.52);
        assertEquals(base, shown.getPixel(300, line - 1));
        assertEquals(fill, shown.getPixel(300, line));
    }

    /** Glyphs of the normal widget's label, in the slots at x 29, 58 and 87 (the last ones given). */
    private void assertLabel(int id, int level, int... glyphs) {
        // Example: level 7 gives 20 + (int)(-4 + 93 * 7.52) + 80 = 20 + 695 + 80 = 795.
        int y = 20 + (int) (-4 + (100 - level) * 7.52) + 50 + 30;
        for (int i = 0; i < glyphs.length; i++) {
            // Glyphs are right-aligned. With two glyphs they land at x 63 and 92, and with three
            // glyphs the first moves to x 34.
            assertEquals(colour(glyphs[i]), home.shown(id).getPixel(29 * (4 - glyphs.length + i) + 5, y));
        }
    }

    @Test
    public void normalWidgetFillsWithGauge1Below70AndGauge2From70() throws Exception {
        int id = placed(BatteryNormalWidget.class, 69);
        assertFilled(id, 20, 63, 69, colour(R.drawable.gauge_base), colour(R.drawable.gauge_1));
        // 70 is the first level that uses gauge_2, and the already placed widget must redraw
        // without being placed again.
        home.battery(70, 100);
        assertFilled(id, 20, 63, 70, colour(R.drawable.gauge_base), colour(R.drawable.gauge_2));
    }

    @Test
    public void excessiveWidgetFillsWithGaugeExcessive() throws Exception {
        int id = placed(BatteryExcessiveWidget.class, 45);
        // The excessive and infinite kinds share gaugeTop 0, cropTop 83 and gauge_excessive_base,
        // and differ only in the fill.
        assertFilled(id, 0, 83, 45, colour(R.drawable.gauge_excessive_base), colour(R.drawable.gauge_excessive));
    }

    @Test
    public void infiniteWidgetFillsWithGaugeInfinite() throws Exception {
        int id = placed(BatteryInfiniteWidget.class, 45);
        assertFilled(id, 0, 83, 45, colour(R.drawable.gauge_excessive_base), colour(R.drawable.gauge_infinite));
    }

    @Test
    public void bootStartsAllThreeServicesWhichDrawAgain() throws Exception {
        home.battery(45, 100);
        int id = home.place(BatteryNormalWidget.class);
        int infinite = home.place(BatteryInfiniteWidget.class);
        // This drops the requests left by the two placements, so only the ones caused by the boot
        // broadcast are returned, in order.
        shadowOf(app).clearStartedServices();
        home.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // All three services are requested even though no excessive widget is placed.
        assertEquals(List.of(".WidgetNormalService", ".WidgetExcessiveService", ".WidgetInfiniteService"), home.startServices());
        assertFilled(id, 20, 63, 45, colour(R.drawable.gauge_base), colour(R.drawable.gauge_1));
        assertFilled(infinite, 0, 83, 45, colour(R.drawable.gauge_excessive_base), colour(R.drawable.gauge_infinite));
    }

    @Test
    public void redrawsOnlyWhenTheWholePercentChanges() throws Exception {
        int id = placed(BatteryNormalWidget.class, 45);
        Bitmap shown = home.shown(id);
        // 90 of 200 is still 45 percent, so the very same bitmap object must stay shown.
        Intent sticky = home.battery(90, 200);
        assertSame(shown, home.shown(id));
        // The stored battery state moves without a BATTERY_CHANGED: LOW and OKAY alone must not redraw.
        sticky.putExtra(BatteryManager.EXTRA_LEVEL, 120);
        home.broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        home.broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        assertSame(shown, home.shown(id));
        // 46 of 100 is a new whole percent, so a new bitmap must replace the old one.
        home.battery(46, 100);
        assertNotSame(shown, home.shown(id));
    }

    @Test
    public void labelShowsTruncatedPercentWithLeadingZeroAndNa1At100() throws Exception {
        int id = placed(BatteryNormalWidget.class, 7);
        assertLabel(id, 7, R.drawable.n0, R.drawable.n7);
        // 199 of 200 is 99.5 percent, which is truncated to 99, not rounded to 100.
        home.battery(199, 200);
        assertLabel(id, 99, R.drawable.n9, R.drawable.n9);
        home.battery(100, 100);
        // Only 100 needs three glyphs, and the leading one is na1.
        assertLabel(id, 100, R.drawable.na1, R.drawable.n0, R.drawable.n0);
    }
}
