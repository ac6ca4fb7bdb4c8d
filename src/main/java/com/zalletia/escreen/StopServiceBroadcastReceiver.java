/*
 * Handles the stop action sent by the capture notification. If ScreenCapService is running, it is
 * stopped and GActivity is brought up in a new task with CLEAR_TOP; any other action is ignored.
 */
package com.zalletia.escreen;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalletia.belnenex.GActivity;

import java.util.List;

public class StopServiceBroadcastReceiver extends BroadcastReceiver {
    
    public boolean isServiceRunning(Context context,
            String serviceClassName) {
        ActivityManager am = (ActivityManager)context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Checks only the first 30 running services, matching the exact class name; a service
        // outside that list counts as not running and is not stopped.
        List<ActivityManager.RunningServiceInfo> serviceList = am
                .getRunningServices(30);
        if (serviceList == null || serviceList.size() <= 0) {
            return false;
        }
        int count = serviceList.size();
        for (int i = 0; i < count; i++) {
            ActivityManager.RunningServiceInfo ri = serviceList
                    .get(i);
            if (ri.service.getClassName().equals(
                    serviceClassName)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals("com.zalletia.escreen.STOP_SCREENCAPSERVICE")) {
            if (isServiceRunning(context, "com.zalletia.escreen.ScreenCapService")) {
                context.stopService(new Intent(context, ScreenCapService.class));
                // A failed launch is only printed; the service has already been asked to stop.
                try {
                    Intent closeIntent = new Intent(context, GActivity.class);
                    closeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    closeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(closeIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } 
    }
}
