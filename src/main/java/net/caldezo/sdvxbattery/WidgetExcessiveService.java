/*
 * Keeps a home-screen widget's picture in step with the battery charge. A receiver registered in
 * onCreate hears battery broadcasts. On each change it reads the current percentage, and only when
 * that differs from the last drawn value does updateViews render a new image and push it to every
 * BatteryExcessiveWidget instance. Rendering builds two layers: a gauge whose cover is cropped by
 * the level, and a numeric label moved to a height set by the level. It then composes them into
 * one 375 by 924 bitmap. The two level fields are shared state between the receiver and the
 * drawing code.
 */
package net.caldezo.sdvxbattery;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

public class WidgetExcessiveService extends Service {
    public static final String TAG = "Service";
    /**
     * Latest percentage, set by the receiver just before updateViews reads it to draw.
     */
    private int batteryLevel = 0;
    /**
     * Percentage last drawn. Because it starts at 0, a first reading of 0 draws nothing until the
     * level moves.
     */
    private int oldBatteryLevel = 0;
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: " + action);
            // Low and okay broadcasts are only logged. Only ACTION_BATTERY_CHANGED can lead to a
            // redraw.
            if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                batteryLevel = calculateBatteryLevel(context);
                // Redraws only on a whole-percent change, since this broadcast also fires for
                // voltage or temperature changes and each redraw decodes several bitmaps.
                if (batteryLevel != oldBatteryLevel) {
                    updateViews(context);
                    // Set after drawing, so the next broadcast is compared against what is on
                    // screen.
                    oldBatteryLevel = batteryLevel;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once and
        // the widget gets its first image without waiting for a change.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the registration made in onCreate; leaving it registered would leak the
        // receiver.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which brings
        // the battery receiver back.
        return START_STICKY;
    }

    private int calculateBatteryLevel(Context context) {
        Log.d(TAG, "calculateBatteryLevel");

        // Passing a null receiver just returns the current sticky battery intent without
        // registering anything.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scales to 0 to 100 with truncating integer division, e.g. level 57 of scale 100 gives
        // 57, and level 3 of scale 5 gives 60.
        return level * 100 / scale;
    }

    private void updateViews(Context context) {
        Log.d(TAG, "updateViews");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.battery_widget);

        views.setImageViewBitmap(R.id.imageView, makeContents(batteryLevel, context));

        ComponentName componentName = new ComponentName(context, BatteryExcessiveWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Updates every instance of this widget provider at once, rather than individual widget
        // ids.
        appWidgetManager.updateAppWidget(componentName, views);
    }

    public Bitmap makeContents(int level, Context context) {
        Bitmap indicator = makeIndicatorBitmap(level, context);
        Bitmap draw = makeDrawBitmap(level, context);

        // Width 375 fits both layers. The 255-wide gauge drawn at x 120 ends at 375, and the
        // 231-wide label drawn at x -35 ends at 196 with its left 35 pixels cut off.
        Bitmap result = Bitmap.createBitmap(375, 924, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(draw, 240F / 2, 0, null);
        canvas.drawBitmap(indicator, 240F - 275F, 0, null);

        // The layers are freed once copied into the result. The result is kept because it is
        // handed to the widget.
        indicator.recycle();
        draw.recycle();

        return result;
    }

    public Bitmap makeIndicatorBitmap(int level, Context context) {
        Bitmap indicator = BitmapFactory.decodeResource(context.getResources(), R.drawable.indicator);

        // Splits the percent into digits. 100 gives tens 10, for which number has no case, so it
        // gets its own three-sprite layout.
        int tens = level / 10;
        int units = level % 10;

        Bitmap indicator_text = Bitmap.createBitmap(231, 134, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(indicator_text);
        canvas2.drawBitmap(indicator, 0, 0, null);
        // For 100, a third sprite goes at x 64, one 29-pixel slot left of the tens and units slots
        // at 93 and 122.
        if (tens == 10) {
            Bitmap na1 = BitmapFactory.decodeResource(context.getResources(), number(11));
            canvas2.drawBitmap(na1, 64, 50, null);
            Bitmap n0a = BitmapFactory.decodeResource(context.getResources(), number(0));
            canvas2.drawBitmap(n0a, 93, 50, null);
            Bitmap n0b = BitmapFactory.decodeResource(context.getResources(), number(0));
            canvas2.drawBitmap(n0b, 122, 50, null);
        } else {
            Bitmap tens_bitmap = BitmapFactory.decodeResource(context.getResources(), number(tens));
            canvas2.drawBitmap(tens_bitmap, 93, 50, null);
            Bitmap units_bitmap = BitmapFactory.decodeResource(context.getResources(), number(units));
            canvas2.drawBitmap(units_bitmap, 122, 50, null);
        }

        Bitmap result = Bitmap.createBitmap(231, 924, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The label moves down 7.52 pixels per missing percent. Level 100 puts it at y 16, level
        // 50 at 16 + 376 = 392, and level 0 at 768, where its 134 rows end at 902.
        canvas.drawBitmap(indicator_text, 0, (int) (16 + (100 - level) * 7.52), null);

        indicator.recycle();
        indicator_text.recycle();

        return result;
    }

    public Bitmap makeDrawBitmap(int level, Context context) {
        Bitmap base = BitmapFactory.decodeResource(context.getResources(), R.drawable.gauge_excessive_base);
        Bitmap under = BitmapFactory.decodeResource(context.getResources(), R.drawable.gauge_excessive);

        // The cover is cut to 83 + (100 - level) * 7.52 rows, so a lower level hides more of the
        // fill: 83 rows at 100, 459 at 50, 835 at 0. createBitmap throws if the cover resource is
        // narrower or shorter than this.
        Bitmap base_cropped = Bitmap.createBitmap(base, 0, 0, 255, (int) (83 + (100 - level) * 7.52));

        Bitmap result = Bitmap.createBitmap(255, 924, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The fill is drawn first so the cropped cover lies on top of it.
        canvas.drawBitmap(under, 0, 0, null);
        canvas.drawBitmap(base_cropped, 0, 0, null);

        base.recycle();
        under.recycle();
        base_cropped.recycle();

        return result;
    }

    /**
     * Maps a digit to its sprite resource id. 11 gives na1, and any other value outside 0 to 9
     * gives 0.
     */
    public int number(int n) {
        switch (n) {
            case 0:
                return R.drawable.n0;
            case 1:
                return R.drawable.n1;
            case 2:
                return R.drawable.n2;
            case 3:
                return R.drawable.n3;
            case 4:
                return R.drawable.n4;
            case 5:
                return R.drawable.n5;
            case 6:
                return R.drawable.n6;
            case 7:
                return R.drawable.n7;
            case 8:
                return R.drawable.n8;
            case 9:
                return R.drawable.n9;
            case 11:
                return R.drawable.na1;
        }
        return 0;
    }
}
