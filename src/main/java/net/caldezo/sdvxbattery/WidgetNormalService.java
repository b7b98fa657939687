/*
 * Redraws the BatteryNormalWidget picture whenever the whole-percent battery level changes. A
 * receiver registered in onCreate reacts to battery broadcasts, reads the percentage and, if it
 * differs from the last drawn value, calls updateViews. That call renders a gauge and a numeric
 * label, each 884 pixels tall, and places both 20 pixels down in a 375 by 924 bitmap sent to every
 * instance of the widget. The gauge shows one of two fill images chosen by the level. The fills
 * are picked through gaugeType from the two type numbers passed in by updateViews.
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

public class WidgetNormalService extends Service {
    public static final String TAG = "Service";
    /**
     * Newest percentage, set by the receiver and drawn by updateViews.
     */
    private int batteryLevel = 0;
    /**
     * Percentage currently shown. Since it starts at 0, a first reading of 0 triggers no drawing.
     */
    private int oldBatteryLevel = 0;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: " + action);
            // Only ACTION_BATTERY_CHANGED leads to work; low and okay broadcasts are just logged.
            if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                batteryLevel = calculateBatteryLevel(context);
                // Avoids redrawing for broadcasts that leave the whole percent unchanged, such as
                // voltage or temperature updates.
                if (batteryLevel != oldBatteryLevel) {
                    updateViews(context);
                    // Stored after drawing so it matches what is on screen.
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
        // ACTION_BATTERY_CHANGED is sticky, so the receiver runs right away with the current state
        // and draws the first image.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the onCreate registration so the receiver is not leaked.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service does not support binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after killing it, so battery tracking
        // resumes.
        return START_STICKY;
    }

    private int calculateBatteryLevel(Context context) {
        Log.d(TAG, "calculateBatteryLevel");

        // A null receiver makes registerReceiver simply return the latest sticky battery intent.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Truncating integer percent, e.g. level 57 of scale 100 gives 57, and level 3 of scale 5
        // gives 60.
        return level * 100 / scale;
    }

    private void updateViews(Context context) {
        Log.d(TAG, "updateViews");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.battery_widget);

        // Underlay 1 and overlay 2 map through gaugeType to gauge_1, shown below 70 percent, and
        // gauge_2, shown from 70 up.
        views.setImageViewBitmap(R.id.imageView, makeContents(batteryLevel, 1, 2, context));

        ComponentName componentName = new ComponentName(context, BatteryNormalWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Refreshes all instances of this widget provider in one call.
        appWidgetManager.updateAppWidget(componentName, views);
    }

    public Bitmap makeContents(int level, int underlayType, int overlayType, Context context) {
        Bitmap indicator = makeIndicatorBitmap(level, context);
        Bitmap draw = makeDrawBitmap(level, underlayType, overlayType, context);

        Bitmap result = Bitmap.createBitmap(375, 924, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The 20-pixel drop, combined with the -4 and 63 bases in the layer methods, puts the
        // label at y 16 and the cover edge at 83 for a full battery. The 884-tall layers end at
        // 904.
        canvas.drawBitmap(draw, 240F / 2, 20, null);
        canvas.drawBitmap(indicator, 240F - 275F, 20, null);

        // Layers are freed after copying; the result stays alive for the widget.
        indicator.recycle();
        draw.recycle();

        return result;
    }

    public Bitmap makeIndicatorBitmap(int level, Context context) {
        Bitmap indicator = BitmapFactory.decodeResource(context.getResources(), R.drawable.indicator);

        // 100 yields tens 10, which number has no case for, so it gets a separate three-sprite
        // layout.
        int tens = level / 10;
        int units = level % 10;

        Bitmap indicator_text = Bitmap.createBitmap(231, 134, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(indicator_text);
        canvas2.drawBitmap(indicator, 0, 0, null);
        // For 100, sprites go at x 64, 93 and 122, one 29-pixel slot apart.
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

        Bitmap result = Bitmap.createBitmap(231, 884, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // 7.52 pixels per missing percent. At level 100 the label starts at y -4, losing its top 4
        // rows; at level 0 it starts at 748 and its 134 rows end at 882, inside the 884 height.
        canvas.drawBitmap(indicator_text, 0, (int) (-4 + (100 - level) * 7.52), null);

        indicator.recycle();
        indicator_text.recycle();

        return result;
    }

    public Bitmap makeDrawBitmap(int level, int underlayType, int overlayType, Context context) {
        Bitmap base = BitmapFactory.decodeResource(context.getResources(), R.drawable.gauge_base);
        Bitmap under = BitmapFactory.decodeResource(context.getResources(), gaugeType(underlayType));
        Bitmap over = BitmapFactory.decodeResource(context.getResources(), gaugeType(overlayType));

        // Keeps 63 + (100 - level) * 7.52 rows of the cover: 63 at 100 percent, 439 at 50, 815 at
        // 0. createBitmap throws if gauge_base is shorter than that or narrower than 255.
        Bitmap base_cropped = Bitmap.createBitmap(base, 0, 0, 255, (int) (63 + (100 - level) * 7.52));

        Bitmap result = Bitmap.createBitmap(255, 884, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Below 70 the underlay fill shows, and at 70 and above the overlay. Both are decoded
        // either way and both are freed below.
        if(level < 70) {
            canvas.drawBitmap(under, 0, 0, null);
        } else {
            canvas.drawBitmap(over, 0, 0, null);
        }
        // Drawn after the fill so the cropped cover hides its upper part.
        canvas.drawBitmap(base_cropped, 0, 0, null);

        base.recycle();
        under.recycle();
        over.recycle();
        base_cropped.recycle();

        return result;
    }

    /**
     * Digit to sprite resource id. 11 gives na1, and other values outside 0 to 9 give 0.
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

    /**
     * Gauge image by number: 0 is the cover itself, 1 and 2 are the two fills, and anything else
     * gives 0.
     */
    public int gaugeType(int gauge) {
        switch (gauge) {
            case 0:
                return R.drawable.gauge_base;
            case 1:
                return R.drawable.gauge_1;
            case 2:
                return R.drawable.gauge_2;
        }
        return 0;
    }
}
