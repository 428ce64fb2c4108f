/*
 * Turns Wi-Fi Direct and chipset display broadcasts into queued requests on the attached
 * WidiServiceImpl. onReceive matches each action, logs or filters some of them, and hands the rest
 * with an event code to dispatchEvent, which reads the intent's extras and calls the matching post
 * method. The service reference is set by attach and cleared by detach under one lock, so a
 * broadcast that arrives while detached is logged and dropped. register must run before any
 * broadcast arrives, and unregister undoes it.
 */
package com.obrilor.cast.miracast.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import com.obrilor.cast.util.CastLog;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
  /**
   * Private event codes that only route an action from onReceive to its branch in dispatchEvent;
   * each value must stay distinct.
   */
  private static int eventConnectionChanged = 1;
  private static int eventThisDeviceChanged = 2;
  private static int eventDiscoveryChanged = 3;
  private static int eventConnectChanged = 4;
  private static int eventGroupStarted = 5;
  private static int eventGroupTimedOut = 6;
  private static int eventInvitationReceived = 7;
  private static int eventFrequencyConflict = 8;
  private static int eventAssociationRejected = 9;
  private static int eventLeaveDisplayMode = 10;
  private static int eventEnterDisplayMode = 11;
  private static int eventDispose = 12;
  /**
   * Context used both to register and to unregister this receiver.
   */
  private final Context context;
  private WidiServiceImpl widiService = null;
  /**
   * Guards widiService so attach, detach and dispatchEvent never interleave.
   */
  private Object lock = new Object();

  public WiFiDirectBroadcastReceiver(Context context) { this.context = context; }

  /**
   * Only one service may be attached at a time: a second attach without a detach throws, and the
   * cast fails with ClassCastException for any WidiService that is not a WidiServiceImpl.
   */
  public void attach(WidiService service) {
    synchronized (this.lock) {
      if (this.widiService != null) {
        throw new IllegalArgumentException("already attached");
      }
      this.widiService = ((WidiServiceImpl)service);
    }
  }

  /**
   * Detaching twice is harmless; the second call returns early.
   */
  public void detach() {
    synchronized (this.lock) {
      if (this.widiService == null) {
        return;
      }
      this.widiService = null;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("android.net.wifi.p2p.STATE_CHANGED".equals(action)) {
      // A missing state extra reads as -1 and so counts as not enabled; this branch only logs and
      // dispatches nothing.
      if (intent.getIntExtra("wifi_p2p_state", -1) != WifiP2pManager.WIFI_P2P_STATE_ENABLED)
        CastLog.error("WifiP2pReceiver", "can't use Wifi-Direct");
    } else if ("android.net.wifi.p2p.PEERS_CHANGED".equals(action)) {
      // peer list changes are ignored
    } else if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)) {
      dispatchEvent(intent, eventConnectionChanged);
    } else if ("android.net.wifi.p2p.THIS_DEVICE_CHANGED".equals(action)) {
      WifiP2pDevice device = intent.getParcelableExtra("wifiP2pDevice");
      CastLog.info("WifiP2pReceiver", "update WifiP2pDevice:" + device.toString());
      String deviceText = device.toString();
      // The WFD flag is read from the device's text form by taking everything after the marker
      // "wfdInfo: WFD enabled: ", so this branch depends on WifiP2pDevice.toString keeping that
      // wording.
      String wfdEnabled = deviceText.substring(
          deviceText.indexOf("wfdInfo: WFD enabled: ") + "wfdInfo: WFD enabled: ".length());
      // Only a cleared flag dispatches, asking the service to enable Wi-Fi display; a true flag
      // leads to nothing beyond the log.
      if (wfdEnabled.startsWith("false")) {
        CastLog.warn("WifiP2pReceiver", "wfd flag is false");
        dispatchEvent(intent, eventThisDeviceChanged);
      }
    } else if ("android.net.wifi.p2p.DISCOVERY_STATE_CHANGE".equals(action)) {
      dispatchEvent(intent, eventDiscoveryChanged);
    } else if ("com.mstar.android.mcast.P2P_CONNECT_CHANGED".equals(action)) {
      dispatchEvent(intent, eventConnectChanged);
    } else if ("com.mstar.android.mcast.P2P_GROUP_STARTED_EVENT".equals(action)) {
      dispatchEvent(intent, eventGroupStarted);
    } else if ("com.mstar.android.mcast.GROUP_CREATING_TIMED_OUT".equals(action)) {
      dispatchEvent(intent, eventGroupTimedOut);
    } else if ("com.mstar.android.mcast.P2P_INVITATION_RECEIVED_EVENT".equals(action)) {
      dispatchEvent(intent, eventInvitationReceived);
    } else if ("com.mstar.android.mcast.FREQUENCY_CONFLICT".equals(action)) {
      dispatchEvent(intent, eventFrequencyConflict);
    } else if ("com.mstar.android.mcast.ASSOCIATION_REJECTION_EVENT".equals(action)) {
      dispatchEvent(intent, eventAssociationRejected);
    } else if ("android.intent.action.LEAVEDISPLAYMODE".equals(action)) {
      CastLog.info("WifiP2pReceiver", "received LeaveDisplayModeAction");
      dispatchEvent(intent, eventLeaveDisplayMode);
    } else if ("android.intent.action.ENTERDISPLAYMODE".equals(action)) {
      CastLog.info("WifiP2pReceiver", "received EnterDisplayModeAction");
      dispatchEvent(intent, eventEnterDisplayMode);
    } else if ("android.intent.action.DISPOSE".equals(action)) {
      CastLog.info("WifiP2pReceiver", "received DisposeAction");
      dispatchEvent(intent, eventDispose);
    }
  }

  private void dispatchEvent(Intent intent, int event) {
    // The post runs inside the lock so detach cannot clear widiService between the null check and
    // the call; each post only queues a message, so the lock is held briefly.
    synchronized (this.lock) {
      if (this.widiService == null) {
        CastLog.warn("WifiP2pReceiver",
            "widi service is detached from broadcast receiver. do nothing");
        return;
      }
      if (eventConnectionChanged == event) {
        // Only the connected flag of the networkInfo extra is passed on.
        NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
        this.widiService.postSignalConnectionChanged(networkInfo.isConnected());
      } else if (eventThisDeviceChanged == event) {
        this.widiService.postEnableWifiDisplay();
      } else if (eventDiscoveryChanged == event) {
        // The discovery state defaults to stopped when the extra is absent.
        int discoveryState = intent.getIntExtra("discoveryState", WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
        this.widiService.postSignalP2PDiscoveryChanged(discoveryState);
      } else if (eventConnectChanged == event) {
        String host = intent.getStringExtra("host");
        // A missing port extra yields 0, which is passed on unchanged together with the host.
        int port = intent.getIntExtra("port", 0);
        CastLog.info("WifiP2pReceiver", "host: " + host + " port: " + port);
        this.widiService.postStartWifiDisplay(host, port);
      } else if (eventGroupStarted == event) {
        this.widiService.postSignalP2PGroupStarted();
      } else if (eventGroupTimedOut == event) {
        this.widiService.postSignalGroupCreatingTimedOut();
      } else if (eventInvitationReceived == event) {
        this.widiService.postSignalInvitationReceived();
      } else if (eventFrequencyConflict == event) {
        this.widiService.postSignalFrequencyConflict();
      } else if (eventAssociationRejected == event) {
        this.widiService.postSignalAssociationRejection();
      } else if (eventLeaveDisplayMode == event) {
        this.widiService.postLeaveDisplayStateAction();
      } else if (eventEnterDisplayMode == event) {
        this.widiService.postEnterDisplayStateAction();
      } else if (eventDispose == event) {
        this.widiService.postDispose();
      }
    }
  }

  public void register() {
    CastLog.info("WifiP2pReceiver", "register receiver " + this);
    // The filter must list every action onReceive handles; an action added to onReceive but not
    // here is never delivered.
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.net.wifi.p2p.STATE_CHANGED");
    filter.addAction("android.net.wifi.p2p.PEERS_CHANGED");
    filter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
    filter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
    filter.addAction("android.net.wifi.p2p.DISCOVERY_STATE_CHANGE");
    filter.addAction("com.mstar.android.mcast.P2P_CONNECT_CHANGED");
    filter.addAction("com.mstar.android.mcast.P2P_GROUP_STARTED_EVENT");
    filter.addAction("com.mstar.android.mcast.GROUP_CREATING_TIMED_OUT");
    filter.addAction("com.mstar.android.mcast.P2P_INVITATION_RECEIVED_EVENT");
    filter.addAction("com.mstar.android.mcast.FREQUENCY_CONFLICT");
    filter.addAction("com.mstar.android.mcast.ASSOCIATION_REJECTION_EVENT");
    filter.addAction("android.intent.action.LEAVEDISPLAYMODE");
    filter.addAction("android.intent.action.ENTERDISPLAYMODE");
    filter.addAction("android.intent.action.DISPOSE");
    // Not exported: only the app itself and the system (Wi-Fi P2P, the chipset's sink, the display
    // mode) may send these.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The overload with RECEIVER_NOT_EXPORTED is used from Android 13 (API 33) on; older
      // versions take the plain overload.
      this.context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      this.context.registerReceiver(this, filter);
    }
    CastLog.info("WifiP2pReceiver", "receiver registered " + this);
  }

  public void unregister() {
    CastLog.info("WifiP2pReceiver", "unregister receiver " + this);
    // The platform throws IllegalArgumentException if this receiver is not currently registered,
    // so each call must pair with an earlier register.
    this.context.unregisterReceiver(this);
    CastLog.info("WifiP2pReceiver", "receiver unregistered " + this);
  }
}
