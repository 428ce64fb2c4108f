/*
 * Hosts the RemoteRenderProxy and exposes the live service through a static field, which is set at
 * the end of onCreate and cleared first in onDestroy. Creation may refresh the ad configuration
 * before building the proxy. Destruction stops any fetch in progress and then kills the whole
 * process.
 */
package com.obrilor.mediarender.remotemediarender;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.obrilor.mediarender.remotemediarender.ad.AdFeatureSwitch;
import com.obrilor.mediarender.remotemediarender.player.ad.AdConfigFetcher;
import com.obrilor.mediarender.remotemediarender.player.ad.AdProperty;

public class RemoteRenderService extends Service {

    private RemoteRenderProxy proxy;
    private AdConfigFetcher adConfigFetcher = null;
    /**
     * Null until onCreate completes and again once onDestroy begins; ServiceEntryReceiver uses it
     * to tell whether the service is already running.
     */
    private static RemoteRenderService instance;
    public static RemoteRenderService getInstance() {
        return instance;
    }

    private void killProcess() {
        Log.i("RemoteRender", "kill myself pid: " + Process.myPid());
        Process.killProcess(Process.myPid());
    }

    public void notifyProxyStarted() {
        proxy.notifyServiceStarted();
    }

    /**
     * Returning null means clients cannot bind; the service is only started and stopped.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        if (AdFeatureSwitch.isAdSupported()) {
            final long lastUpdateTime = AdProperty.getConfigTime(this);
            final long currentTime = System.currentTimeMillis() / 1000;
            final long interval = currentTime - lastUpdateTime;
            // Fetches when the stored time is at least 5 hours (18 000 s) away in either
            // direction, so a stored time in the future also triggers a fetch. Example: last 1 000
            // and now 20 000 give 19 000, so a fetch starts; now 10 000 gives 9 000, so none
            // starts.
            if (interval >= 5 * 60 * 60 || interval <= - 5 * 60 * 60) {
                Log.v("RemoteRender", "fetch ad config");
                adConfigFetcher = new AdConfigFetcher(this);
                adConfigFetcher.startFetch();
            } else {
                Log.v("RemoteRender", "ad config updated " + interval + " seconds ago. Won't fetch");
            }
        } else {
            Log.v("RemoteRender", "Do not support Ad");
        }
        // Building the proxy starts its idle kill timer and broadcasts servicestarted.
        proxy = new RemoteRenderProxy(this);
        Log.i("RemoteRender", "onCreate. my pid:" + Process.myPid());
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        Log.i("RemoteRender", "onDestroy. my pid:" + Process.myPid());
        instance = null;
        if (AdFeatureSwitch.isAdSupported() && adConfigFetcher != null) {
            adConfigFetcher.stopFetch();
        }
        // Ends the whole process, taking the proxy, its receiver and its queued timer messages
        // with it.
        killProcess();

        super.onDestroy();
    }
}
