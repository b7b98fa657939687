package net.caldezo.sdvxbattery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootCompletedReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts the normal and excessive services only; the infinite service is not started here.
        context.startService(new Intent(context, WidgetNormalService.class));
        context.startService(new Intent(context, WidgetExcessiveService.class));
    }
}
