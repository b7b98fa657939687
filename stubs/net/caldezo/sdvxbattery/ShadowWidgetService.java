package net.caldezo.sdvxbattery;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for Android's widget service, not part of the app: Robolectric's ShadowAppWidgetManager
 * lacks updateAppWidget(ComponentName, RemoteViews), so this shadow hands the views to every widget
 * bound to that provider. robolectric.properties installs it.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetService extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
