/*
 * A restart here only destroys the services and broadcasts BOOT_COMPLETED. The last sticky
 * BATTERY_CHANGED stays stored, unlike a real reboot, where sticky broadcasts are lost and the
 * system sends a fresh battery state.
 */
package net.caldezo.sdvxbattery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the launcher and the system, not part of the app: under Robolectric it sends the
 * battery broadcasts, places one widget of each kind, starts the services the app asks for (Robolectric
 * only records startService), restarts the phone and writes what each widget shows to target/widgets/.
 * Start: mvn -q test -Dtest=HomeScreen -Dlevels=45,100,7 [-Dscale=100]
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    private static final String[] KINDS = {"normal", "excessive", "infinite"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final Map<String, ServiceController<?>> running = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        String[] levels = System.getProperty("levels", "45,100,7").trim().split("\\s*,\\s*");
        int scale = Integer.getInteger("scale", 100);
        battery(Integer.parseInt(levels[0]), scale);
        int[] ids = {place(BatteryNormalWidget.class), place(BatteryExcessiveWidget.class), place(BatteryInfiniteWidget.class)};
        startServices();
        write(ids, levels[0]);
        for (int i = 1; i < levels.length; i++) {
            battery(Integer.parseInt(levels[i]), scale);
            write(ids, levels[i]);
        }
        for (ServiceController<?> service : running.values()) {
            service.destroy();
        }
        running.clear();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        System.out.println("After the restart the app asked to start " + startServices());
        write(ids, levels[levels.length - 1] + "-restart");
    }

    Intent battery(int level, int scale) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale);
        app.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    int place(Class<? extends AppWidgetProvider> provider) {
        return widgets.createWidget(provider, R.layout.battery_widget);
    }

    List<String> startServices() throws ClassNotFoundException {
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, service);
            }
            // The startId counts up from 1 within each call, across all services together. This is
            // unlike Android, where each service gets its own increasing ids that keep rising
            // between calls.
            service.startCommand(0, started.size() + 1);
            started.add(intent.getComponent().getShortClassName());
        }
        return started;
    }

    Bitmap shown(int widgetId) {
        ImageView view = widgets.getViewFor(widgetId).findViewById(R.id.imageView);
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private void write(int[] ids, String level) throws IOException {
        File dir = new File("target/widgets");
        dir.mkdirs();
        for (int i = 0; i < ids.length; i++) {
            File file = new File(dir, KINDS[i] + "-" + level + ".png");
            Bitmap bitmap = shown(ids[i]);
            if (bitmap == null) {
                System.out.println(KINDS[i] + " widget shows nothing yet at " + level);
                continue;
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(file);
        }
    }
}
