/*
 * On every widget update this only asks the system to start WidgetNormalService, whatever ids are
 * named; it draws nothing itself.
 */
package net.caldezo.sdvxbattery;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class BatteryNormalWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.startService(new Intent(context, WidgetNormalService.class));
    }
}
