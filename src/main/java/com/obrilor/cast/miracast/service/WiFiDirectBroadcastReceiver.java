package com.obrilor.cast.miracast.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;

import com.obrilor.cast.util.CastLog;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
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
  private final Context context;
  private WidiServiceImpl widiService = null;
  private Object lock = new Object();

  public WiFiDirectBroadcastReceiver(Context paramContext) { this.context = paramContext; }

  public void attach(WidiService paramWiDiMiracastService) {
    synchronized (this.lock) {
      if (this.widiService != null) {
        throw new IllegalArgumentException("already attached");
      }
      this.widiService = ((WidiServiceImpl)paramWiDiMiracastService);
    }
  }

  public void detach() {
    synchronized (this.lock) {
      if (this.widiService == null) {
        return;
      }
      this.widiService = null;
    }
  }

  @Override
  public void onReceive(Context paramContext, Intent paramIntent) {
    String str = paramIntent.getAction();
    if ("android.net.wifi.p2p.STATE_CHANGED".equals(str)) {
      if (paramIntent.getIntExtra("wifi_p2p_state", -1) != 2)
        CastLog.error("WifiP2pReceiver", "can't use Wifi-Direct");
    } else if ("android.net.wifi.p2p.PEERS_CHANGED".equals(str)) {
      // peer list changes are ignored
    } else if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(str)) {
      dispatchEvent(paramIntent, eventConnectionChanged);
    } else if ("android.net.wifi.p2p.THIS_DEVICE_CHANGED".equals(str)) {
      WifiP2pDevice localWifiP2pDevice = (WifiP2pDevice)paramIntent.getParcelableExtra("wifiP2pDevice");
      CastLog.info("WifiP2pReceiver", "update WifiP2pDevice:" + localWifiP2pDevice.toString());
      String str2 = localWifiP2pDevice.toString();
      String str3 = str2.substring(
          str2.indexOf("wfdInfo: WFD enabled: ") + "wfdInfo: WFD enabled: ".length());
      if (str3.startsWith("false")) {
        CastLog.warn("WifiP2pReceiver", "wfd flag is false");
        dispatchEvent(paramIntent, eventThisDeviceChanged);
      }
    } else if ("android.net.wifi.p2p.DISCOVERY_STATE_CHANGE".equals(str)) {
      dispatchEvent(paramIntent, eventDiscoveryChanged);
    } else if ("com.mstar.android.mcast.P2P_CONNECT_CHANGED".equals(str)) {
      dispatchEvent(paramIntent, eventConnectChanged);
    } else if ("com.mstar.android.mcast.P2P_GROUP_STARTED_EVENT".equals(str)) {
      dispatchEvent(paramIntent, eventGroupStarted);
    } else if ("com.mstar.android.mcast.GROUP_CREATING_TIMED_OUT".equals(str)) {
      dispatchEvent(paramIntent, eventGroupTimedOut);
    } else if ("com.mstar.android.mcast.P2P_INVITATION_RECEIVED_EVENT".equals(str)) {
      dispatchEvent(paramIntent, eventInvitationReceived);
    } else if ("com.mstar.android.mcast.FREQUENCY_CONFLICT".equals(str)) {
      dispatchEvent(paramIntent, eventFrequencyConflict);
    } else if ("com.mstar.android.mcast.ASSOCIATION_REJECTION_EVENT".equals(str)) {
      dispatchEvent(paramIntent, eventAssociationRejected);
    } else if ("android.intent.action.LEAVEDISPLAYMODE".equals(str)) {
      CastLog.info("WifiP2pReceiver", "received LeaveDisplayModeAction");
      dispatchEvent(paramIntent, eventLeaveDisplayMode);
    } else if ("android.intent.action.ENTERDISPLAYMODE".equals(str)) {
      CastLog.info("WifiP2pReceiver", "received EnterDisplayModeAction");
      dispatchEvent(paramIntent, eventEnterDisplayMode);
    } else if ("android.intent.action.DISPOSE".equals(str)) {
      CastLog.info("WifiP2pReceiver", "received DisposeAction");
      dispatchEvent(paramIntent, eventDispose);
    }
  }

  private void dispatchEvent(Intent paramIntent, int paramInt) {
    synchronized (this.lock) {
      if (this.widiService == null) {
        CastLog.warn("WifiP2pReceiver",
            "widi service is detached from broadcast receiver. do nothing");
        return;
      }
      if (eventConnectionChanged == paramInt) {
        NetworkInfo localNetworkInfo = (NetworkInfo)paramIntent.getParcelableExtra("networkInfo");
        this.widiService.postSignalConnectionChanged(localNetworkInfo.isConnected());
      } else if (eventThisDeviceChanged == paramInt) {
        this.widiService.postEnableWifiDisplay();
      } else if (eventDiscoveryChanged == paramInt) {
        int i = paramIntent.getIntExtra("discoveryState", 1);
        this.widiService.postSignalP2PDiscoveryChanged(i);
      } else if (eventConnectChanged == paramInt) {
        String str = paramIntent.getStringExtra("host");
        int j = paramIntent.getIntExtra("port", 0);
        CastLog.info("WifiP2pReceiver", "host: " + str + " port: " + j);
        this.widiService.postStartWifiDisplay(str, j);
      } else if (eventGroupStarted == paramInt) {
        this.widiService.postSignalP2PGroupStarted();
      } else if (eventGroupTimedOut == paramInt) {
        this.widiService.postSignalGroupCreatingTimedOut();
      } else if (eventInvitationReceived == paramInt) {
        this.widiService.postSignalInvitationReceived();
      } else if (eventFrequencyConflict == paramInt) {
        this.widiService.postSignalFrequencyConflict();
      } else if (eventAssociationRejected == paramInt) {
        this.widiService.postSignalAssociationRejection();
      } else if (eventLeaveDisplayMode == paramInt) {
        this.widiService.postLeaveDisplayStateAction();
      } else if (eventEnterDisplayMode == paramInt) {
        this.widiService.postEnterDisplayStateAction();
      } else if (eventDispose == paramInt) {
        this.widiService.postDispose();
      }
    }
  }

  public void register() {
    CastLog.info("WifiP2pReceiver", "register receiver " + this);
    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter.addAction("android.net.wifi.p2p.STATE_CHANGED");
    localIntentFilter.addAction("android.net.wifi.p2p.PEERS_CHANGED");
    localIntentFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
    localIntentFilter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
    localIntentFilter.addAction("android.net.wifi.p2p.DISCOVERY_STATE_CHANGE");
    localIntentFilter.addAction("com.mstar.android.mcast.P2P_CONNECT_CHANGED");
    localIntentFilter.addAction("com.mstar.android.mcast.P2P_GROUP_STARTED_EVENT");
    localIntentFilter.addAction("com.mstar.android.mcast.GROUP_CREATING_TIMED_OUT");
    localIntentFilter.addAction("com.mstar.android.mcast.P2P_INVITATION_RECEIVED_EVENT");
    localIntentFilter.addAction("com.mstar.android.mcast.FREQUENCY_CONFLICT");
    localIntentFilter.addAction("com.mstar.android.mcast.ASSOCIATION_REJECTION_EVENT");
    localIntentFilter.addAction("android.intent.action.LEAVEDISPLAYMODE");
    localIntentFilter.addAction("android.intent.action.ENTERDISPLAYMODE");
    localIntentFilter.addAction("android.intent.action.DISPOSE");
    // Not exported: only the app itself and the system (Wi-Fi P2P, the chipset's sink, the display
    // mode) may send these.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      this.context.registerReceiver(this, localIntentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      this.context.registerReceiver(this, localIntentFilter);
    }
    CastLog.info("WifiP2pReceiver", "receiver registered " + this);
  }

  public void unregister() {
    CastLog.info("WifiP2pReceiver", "unregister receiver " + this);
    this.context.unregisterReceiver(this);
    CastLog.info("WifiP2pReceiver", "receiver unregistered " + this);
  }
}
