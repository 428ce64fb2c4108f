/*
 * Drives a Wi-Fi Display sink through three states: Idle, Display (reachable over Wi-Fi Direct and
 * waiting for a source) and Displaying (a WidiPlayer connected to that source). The service object
 * holds the listener list and the post* methods that queue follow-up steps, so one step usually
 * ends by posting the next. Each Wi-Fi Direct action goes through the single channel and then
 * blocks on the shared WifiP2PListener's awaitResult, so every action must take its own result
 * before the next one is issued. init must run before any P2P action because it creates the
 * channel and keep-alive thread, and release takes down the receiver and that thread.
 */
package com.obrilor.cast.miracast.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.provider.Settings;

import com.obrilor.cast.miracast.display.WidiListener;
import com.obrilor.cast.miracast.display.WidiPlayer;
import com.obrilor.cast.miracast.service.DeviceKeepAliveThread.DelayMode;
import com.obrilor.cast.miracast.service.WidiService.State;
import com.obrilor.cast.miracast.service.WifiP2PListener.ActionResult;
import com.obrilor.cast.util.CastLog;

public class WidiServiceHandler implements WidiListener {

    private final Context context;
    private final WifiP2pManager p2pManager;
    private final WifiP2PListener p2pListener;

    private final WiFiDirectBroadcastReceiver receiver;
    /**
     * Stays null until init creates it, so P2P calls made earlier pass a null channel.
     */
    private WifiP2pManager.Channel channel = null;
    private final WidiServiceImpl service;
    /**
     * Moves Idle to Display in enterDisplayMode and Display to Displaying in startDisplay. It goes
     * back to Display on a lost connection and to Idle in leaveDisplayMode.
     */
    private State state;

    /**
     * Set by startDisplay and nulled only by handleSignalConnection(false), which is why
     * startDisplay refuses to run while it is still set.
     */
    private WidiPlayer player = null;
    private DeviceKeepAliveThread keepAliveThread = null;
    /**
     * Counts rejections since the last restart or the last onPlay.
     */
    private int associationRejectCount = 0;
    /**
     * Taken at construction so that onGroupCreatingTimedOut can ignore timeouts that arrive right
     * after startup.
     */
    private final long createTime;

    WidiServiceHandler(Context context, WidiServiceImpl service, WifiP2PListener p2pListener) {
        this.context = context;
        this.service = service;
        this.p2pListener = p2pListener;
        this.state = State.Idle;
        this.p2pManager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        this.createTime = System.currentTimeMillis();
        this.receiver = new WiFiDirectBroadcastReceiver(this.context);
        CastLog.info("WidiService", "WidiServiceHandler constructed");
    }

    private static void setWifiDisplaySetting(Context ctx, boolean enable) {
        putGlobalInt(ctx.getContentResolver(), "wifi_display_on", enable ? 1 : 0);
    }

    /**
     * Settings.Global exists only from API 17, so older versions write nothing. Any exception is
     * printed and swallowed, so the caller cannot tell whether the write took effect.
     */
    private static void putGlobalInt(ContentResolver cr, String name, int value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Settings.Global.putInt(cr, name, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private static String getDeviceName(ContentResolver cr) {
        return Settings.System.getString(cr, "device_name");
    }

    private static String getP2pDeviceName(ContentResolver cr) {
        return Settings.System.getString(cr, "wifi_p2p_device_name");
    }

    void init() {
        CastLog.info("WidiService", "WidiServiceHandler init...");
        this.receiver.attach(this.service);
        this.receiver.register();
        this.keepAliveThread = new DeviceKeepAliveThread(this.service);
        this.channel = this.p2pManager.initialize(this.context, this.context.getMainLooper(), this.p2pListener);
        CastLog.info("WidiService", "WidiServiceHandler inited");
    }

    State getState() {
        return this.state;
    }

    void release() {
        CastLog.info("WidiService", "WidiServiceHandler releasing...");
        this.keepAliveThread.release();
        this.receiver.unregister();
        this.receiver.detach();
        CastLog.info("WidiService", "WidiServiceHandler released");
    }

    /**
     * Aligns the P2P name with the system device name. If the P2P name is null or differs, a
     * rename to the system name is posted. For example, "Living Room" against "Android_1234" posts
     * a rename to "Living Room".
     */
    void checkWifiP2pDeviceName() {
        CastLog.info("WidiService", "onCheckWifiP2PDeviceName");
        ContentResolver cr = this.context.getContentResolver();
        String deviceName = getDeviceName(cr);
        String p2pDeviceName = getP2pDeviceName(cr);
        if (p2pDeviceName == null || !p2pDeviceName.equals(deviceName)) {
            this.service.postSetDeviceName(deviceName);
        }
    }

    void enableWifiDisplay() {
        CastLog.info("WidiService", "onEnableWifiDisplay");
        setWifiDisplaySetting(this.context, true);
    }

    /**
     * setDeviceName is looked up by reflection, matching the channel's runtime class, a String and
     * an ActionListener. If the lookup or the invoke throws, the failure is printed and
     * awaitResult is skipped, because no result was queued.
     */
    void setP2pDeviceName(String deviceName) {
        CastLog.warn("WidiService", "onSetWifiP2PDeviceName:" + deviceName + " function is disabled in app");

        try {
            this.p2pManager.getClass().getMethod("setDeviceName",
                    this.channel.getClass(), String.class, WifiP2pManager.ActionListener.class).invoke(
                    this.p2pManager, this.channel, deviceName, this.p2pListener);
            // Taken here, so that the next action's awaitResult does not get this result.
            this.p2pListener.awaitResult();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only in Display state. Any result other than Success, such as a busy or failed
     * discovery, schedules a keep-alive in Delay10Sec mode so that discovery is tried again later.
     */
    void discoverPeers() {

        if (this.state == State.Display) {
            CastLog.info("WidiService", "onDiscoverPeers");
            this.p2pManager.discoverPeers(this.channel, this.p2pListener);
            WifiP2PListener.ActionResult ar = this.p2pListener.awaitResult();
            CastLog.info("WidiService", "onDiscoverPeers result:" + ar);

            if (ar != ActionResult.Success) {
                this.keepAliveThread.scheduleKeepAlive(DelayMode.Delay10Sec);
            }
        }
    }

    void stopDiscoverPeers() {
        // stopPeerDiscovery exists only from API 16, so older devices just log. The result is
        // still awaited so that it cannot be taken by the next action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            CastLog.info("WidiService", "oStopDiscoverPeers");
            this.p2pManager.stopPeerDiscovery(this.channel, this.p2pListener);
            WifiP2PListener.ActionResult ar = this.p2pListener.awaitResult();
            CastLog.info("WidiService", "oStopDiscoverPeers result:" + ar);
        } else {
            CastLog.warn("WidiService", "oStopDiscoverPeers function is not support before sdk16");
        }

    }

    /**
     * Accepts only the Display state. Listeners and the CONNECTED broadcast are told as soon as
     * connect is issued, before the player calls onConnected or onPlay. The state becomes
     * Displaying last.
     */
    void startDisplay(String ip, int port) {

        if (this.state == State.Displaying) {
            CastLog.warn("WidiService", "already in displaying");
        } else if (this.state != State.Display) {
            CastLog.warn("WidiService", "must be in Display state before start display, ignore start wifi display request");
        } else {
            CastLog.info("WidiService", "miracast connect to: " + ip + ":" + port);
            if (this.player != null) {
                throw new IllegalArgumentException("mWidiPlayer is not null");
            }

            this.player = new WidiPlayer(this);
            this.player.connect(ip, port);

            for ( CastListener listener : this.service.listeners) {
                CastLog.info("WidiService", "notify onPeerConnected to " + listener.getName());
                listener.onPeerConnected();
            }

            this.broadcastAction("android.intent.action.CONNECTED");
            this.state = State.Displaying;
        }
    }

    /**
     * Starts display mode only from Idle. It keeps the device reachable right away and posts the
     * Wi-Fi check, which leads to discoverPeers once Wi-Fi is on.
     */
    void enterDisplayMode() {
        if (this.state != State.Idle) {
            CastLog.warn("WidiService", "state is not Idle while entering display state, ignore enter display request");
        } else {
            this.state = State.Display;
            this.keepAliveThread.scheduleKeepAlive(DelayMode.NoDelay);
            this.service.postCheckWifiStateAndEnable();
            CastLog.info("WidiService", "entered display mode");
        }
    }

    /**
     * Works from either Display or Displaying. Disconnect notices go out only if a session was
     * Displaying. The player is not disposed here; tearDown disposes it first.
     */
    void leaveDisplayMode() {
        if (this.state == State.Idle) {
            CastLog.warn("WidiService", "state is idle while leaving display state, ignore leave display request");
        } else {
            if (this.state == State.Displaying) {
                for (CastListener listener : this.service.listeners) {
                    CastLog.info("WidiService", "notify onPeerDisconnected to " + listener.getName());
                    listener.onPeerDisconnected();
                }

                this.broadcastAction("android.intent.action.DISCONNECTED");
            }

            this.state = State.Idle;
            this.service.postStopDiscoverPeers();
            CastLog.info("WidiService", "left display mode");
        }
    }

    /**
     * Disposes the player and notifies listeners, but leaves both the state and the player field
     * unchanged.
     */
    void disposeDisplay() {
        if (this.state != State.Displaying) {
            CastLog.warn("WidiService", "ignore dispose because is not in displaying state");
        } else {
            this.player.dispose();
            CastLog.info("WidiService", "disposed");
            for (CastListener listener : this.service.listeners) {
                CastLog.info("WidiService", "notify onDisposed to " + listener.getName());
                listener.onDisposed();
            }
        }
    }

    void resumeDisplay() {
        this.enterDisplayMode();
    }

    /**
     * Pauses 1500 ms before disposing an active session, then always leaves display mode, so the
     * disconnect notices follow the dispose.
     */
    void tearDown() {
        if (this.state == State.Displaying) {
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.disposeDisplay();
        }

        this.leaveDisplayMode();
    }

    /**
     * The contains check keeps a listener from being added twice, so it is notified once per
     * event.
     */
    void addListener(CastListener listener) {
        CastLog.info("WidiService", "add listener:" + listener.getName());
        if (!this.service.listeners.contains(listener)) {
            this.service.listeners.add(listener);
        }
    }

    void removeListener(CastListener listener) {
        if (this.service.listeners.contains(listener)) {
            CastLog.info("WidiService", "remove listener:" + listener.getName());
            this.service.listeners.remove(listener);
        }
    }

    /**
     * After a disable, the posted check-and-enable step turns Wi-Fi back on. This is how the
     * handlers below that post postEnableWifi(false) restart Wi-Fi.
     */
    void setWifiEnabled(boolean enable) {
        ((WifiManager) this.context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enable);
        CastLog.info("WidiService", enable ? "enabling wifi..." : "disable wifi");
        if (!enable) {
            this.service.postCheckWifiStateAndEnable();
        }

    }

    /**
     * If Wi-Fi is off, this posts an enable and then posts itself again, so the check repeats
     * until Wi-Fi reports enabled and discovery is posted.
     */
    void checkWifiEnabled() {
        if (((WifiManager) this.context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
            CastLog.info("WidiService", "wifi is enabled");
            this.service.postDiscoverPeers();
        } else {
            CastLog.info("WidiService", "detect wifi is disabled");
            this.service.postEnableWifi(true);
            this.service.postCheckWifiStateAndEnable();
        }
    }

    /**
     * On connect in Display, discovery is stopped and keep-alives are cleared. On connect in Idle,
     * nothing happens. On disconnect, the player is released, Displaying falls back to Display
     * while Idle stays Idle, and a keep-alive is always scheduled at once.
     */
    void handleSignalConnection(boolean connected) {
        CastLog.info("WidiService", "onSignalConnectionChanged:" + connected);
        if (connected) {
            if (this.state == State.Display) {
                this.service.postStopDiscoverPeers();
                this.keepAliveThread.clearKeepAlive();

                for (  CastListener listener : this.service.listeners) {
                    CastLog.info("WidiService", "notify onPeerConnecting to " + listener.getName());
                    listener.onPeerConnecting();
                }

                this.broadcastAction("android.intent.action.CONNECTING");
            } else if (this.state == State.Displaying) {
                CastLog.warn("WidiService", "already in displaying. ignore connection changed");
            }
        } else {
            if (this.player != null) {
                CastLog.info("WidiService", "release widi player");
                this.player.dispose();
                this.player = null;
            }

            if (this.state == State.Displaying || this.state == State.Display) {
                for (CastListener listener : this.service.listeners) {
                    CastLog.info("WidiService", "notify onPeerDisconnected to " + listener.getName());
                    listener.onPeerDisconnected();
                }

                this.broadcastAction("android.intent.action.DISCONNECTED");
            }

            if (this.state == State.Displaying) {
                this.state = State.Display;
            }

            this.keepAliveThread.scheduleKeepAlive(DelayMode.NoDelay);
        }

    }

    /**
     * Only reports connecting; the state does not change.
     */
    void onConnectionInfoAvailable(WifiP2pInfo p2pInfo) {
        CastLog.info("WidiService", "onSignalConnectionInfoAvailable");
        for (CastListener listener : this.service.listeners) {
            CastLog.info("WidiService", "notify onPeerConnecting to " + listener.getName());
            listener.onPeerConnecting();
        }

        this.broadcastAction("android.intent.action.CONNECTING");
    }

    /**
     * Discovery that starts while Idle is stopped again, so it does not keep running outside
     * display mode. Discovery that stops while not Idle is restarted through a Delay10Sec
     * keep-alive. Any other value is ignored.
     */
    void onDiscoveryChanged(int state) {
        if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
            CastLog.info("WidiService", "detect discovery started");
            if (this.state == State.Idle) {
                this.stopDiscoverPeers();
            }
        } else {
            if (state != WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
                return;
            }

            CastLog.info("WidiService", "detect discovery stopped");
            if (this.state != State.Idle) {
                this.keepAliveThread.scheduleKeepAlive(DelayMode.Delay10Sec);
            }
        }

    }

    /**
     * No package or extras are set, so any receiver registered for the action gets it.
     */
    private void broadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        this.context.sendBroadcast(intent);
    }

    /**
     * Once a group is up, the next keep-alive is pushed out to the Delay1Min mode.
     */
    void onP2PGroupStarted() {
        CastLog.info("WidiService", "onSignalP2PGroupStarted");
        this.keepAliveThread.scheduleKeepAlive(DelayMode.Delay1Min);
    }

    /**
     * Timeouts within 5000 ms of construction are ignored. For example, a timeout 3000 ms after
     * creation is dropped, while one at 6000 ms restarts Wi-Fi unless a session is Displaying.
     */
    void onGroupCreatingTimedOut() {
        long now = System.currentTimeMillis();
        if(now - createTime < 5000) {
            CastLog.warn("WidiService", "ignore the too early GroupCreatingTimedOut");
            return;
        }

        CastLog.info("WidiService", "onSignalGroupCreatingTimedOut");
        if(State.Displaying == this.state) {
            return;
        }

        this.service.postEnableWifi(false);
    }

    /**
     * Restarts Wi-Fi unless a session is Displaying.
     */
    void onInvitationReceived() {
        CastLog.info("WidiService", "onSignalInvitationReceived");
        if(State.Displaying == this.state) {
            return;
        }

        this.service.postEnableWifi(false);
    }

    /**
     * Handled like a received invitation: Wi-Fi restarts unless a session is Displaying.
     */
    void onFrequencyConflict() {
        CastLog.info("WidiService", "onSignalFrequencyConflict");
        if(State.Displaying == this.state) {
            return;
        }

        this.service.postEnableWifi(false);
    }

    /**
     * Rejections one to three do nothing. The fourth makes the count 4 > 3, which resets it to 0
     * and restarts Wi-Fi.
     */
    void onAssociationRejection() {
        CastLog.info("WidiService", "onSignalAssociationRejection");
        ++this.associationRejectCount;
        int maxCount = 3;
        if (this.associationRejectCount > maxCount) {
            CastLog.warn("WidiService", "detect association rejection " + this.associationRejectCount + " times. renable wifi...");
            this.associationRejectCount = 0;
            this.service.postEnableWifi(false);
        }

    }

    /**
     * The player's callback is turned into a posted signal rather than changing state inline.
     */
    @Override
    public void onConnected() {
        this.service.postSignalConnectionChanged(true);
    }

    /**
     * The state is already Displaying from startDisplay, so this only resets the rejection count
     * and reports. The DISPLAYING broadcast is followed by CASTSTARTED with CASTTYPE set to
     * MIRACAST.
     */
    @Override
    public void onPlay() {
        this.associationRejectCount = 0;
        for ( CastListener listener : this.service.listeners) {
            CastLog.info("WidiService", "notify onPeerDisplaying to " + listener.getName());
            listener.onPeerDisplaying();
        }

        this.broadcastAction("android.intent.action.DISPLAYING");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.CASTSTARTED");
        intent.putExtra("CASTTYPE", "MIRACAST");
        this.context.sendBroadcast(intent);
    }

    /**
     * A stopped player takes the same disconnect path as a lost connection.
     */
    @Override
    public void onStop() {
        this.service.postSignalConnectionChanged(false);
    }
}
