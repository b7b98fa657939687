/*
 * Starts the three battery widget services whenever this receiver gets a broadcast. The action is
 * not checked, so any intent delivered here triggers all three starts.
 */
package net.caldezo.sdvxbattery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootCompletedReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, WidgetNormalService.class));
        context.startService(new Intent(context, WidgetExcessiveService.class));
        context.startService(new Intent(context, WidgetInfiniteService.class));
    }
}
