/*
 * Receives Wi-Fi P2P callbacks for the service. onSuccess and onFailure store an action result and
 * notify a lock so a caller blocked in awaitResult can take it, with Timeout after one second.
 * Connection info with a formed group is forwarded to the service's queue, while peer lists and
 * channel loss are only logged.
 */
package com.obrilor.cast.miracast.service;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.obrilor.cast.util.CastLog;

import java.util.Iterator;

public class WifiP2PListener implements WifiP2pManager.ActionListener, WifiP2pManager.ChannelListener, WifiP2pManager.ConnectionInfoListener, WifiP2pManager.PeerListListener
{
  private final WidiServiceImpl service;
  private ActionResult actionResult = null;
  private Object lock = new Object();

  WifiP2PListener(WidiServiceImpl service) { this.service = service; }

  @Override
  public void onChannelDisconnected() { CastLog.info("WifiP2PListener", "onChannelDisconnected"); }

  @Override
  public void onFailure(int reason) {
    CastLog.warn("WifiP2PListener", "action failed with " + reason);
    // Stored before notify so a waiter woken by notify, or a caller that arrives later, finds the
    // result.
    this.actionResult = ActionResult.Failure;
    synchronized (this.lock) {
      this.lock.notify();
    }
  }

  @Override
  public void onSuccess() {
    CastLog.info("WifiP2PListener", "action successful");
    this.actionResult = ActionResult.Success;
    synchronized (this.lock) {
      this.lock.notify();
    }
  }

  // Each result is taken once: a callback that came before the wait is returned at once, and no
  // callback within one second gives Timeout.
  ActionResult awaitResult() {
    try {
      synchronized (this.lock) {
        if (this.actionResult == null) {
          this.lock.wait(1000);
        }
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
      // An interrupted wait counts as Timeout.
      this.actionResult = ActionResult.Timeout;
      CastLog.warn("WifiP2PListener", "action timeout with " + e.toString());
    }
    // A null here means the one-second wait ended without any callback.
    ActionResult result = (this.actionResult != null) ? this.actionResult : ActionResult.Timeout;
    this.actionResult = null;
    return result;
  }

  @Override
  public void onPeersAvailable(WifiP2pDeviceList peers) {
    for (Iterator<WifiP2pDevice> iterator = peers.getDeviceList().iterator(); iterator.hasNext(); ) { WifiP2pDevice device = iterator.next();
      CastLog.info("WifiP2PListener", "Peer " + device.deviceName); }
  }

  @Override
  public void onConnectionInfoAvailable(WifiP2pInfo info) {
    // Info without a formed group is dropped.
    if (info.groupFormed)
      this.service.postSignalConnectionInfo(info);
  }

  enum ActionResult {
    Success, Failure, Timeout;
  }
}
