/*
 * Starts and stops RemoteRenderService in response to broadcasts. A start request launches the
 * service, or, if an instance is already live, only has its proxy announce servicestarted again. A
 * stop request calls stopService, and the service's onDestroy then kills the process.
 */
package com.obrilor.mediarender.remotemediarender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceEntryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("start_castapp_remote_render_service")) {
            // A live instance is not started a second time, but the sender still gets a
            // servicestarted broadcast.
            if (RemoteRenderService.getInstance() != null) {
                RemoteRenderService.getInstance().notifyProxyStarted();
            } else {
                Log.i("RemoteRender", "start service");
                context.startService(new Intent(context, RemoteRenderService.class));
            }
        } else if (action.equals("stop_castapp_remote_render_service")) {
            Log.i("RemoteRender", "stop service");
            context.stopService(new Intent(context, RemoteRenderService.class));
        }
    }
}
