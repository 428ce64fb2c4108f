/*
 * Serializes every request and platform signal of the Miracast sink onto one dedicated looper
 * thread. Each public method, and each post method used by the receiver, keep-alive and P2P
 * listener, wraps its work in a Message whose what is a TaskId ordinal; handleMessage maps it back
 * and calls the matching WidiServiceHandler method, so the controller is driven from that thread.
 * Construction queues the reporter's registration and then Init; Release tears the controller
 * down, quits the thread and finally runs the base release.
 */
package com.obrilor.cast.miracast.service;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Message;

import com.obrilor.cast.util.LooperThread;

public class WidiServiceImpl extends WidiService implements LooperThread.MessageHandler {
  /**
   * Fixed listener that turns session events into statistics; during release it is also told of a
   * disconnect directly.
   */
  private final WidiScreenCastReporter reporter;
  /**
   * Created before the controller and handed to it; it posts formed-group connection info back to
   * this service.
   */
  private WifiP2PListener p2pListener = new WifiP2PListener(this);

  /**
   * Volatile because isDisplaying reads it from caller threads while the task thread sets it to
   * null on release.
   */
  private volatile WidiServiceHandler controller;

  private final LooperThread taskThread = new LooperThread("WidiServiceHandlerThread");

  WidiServiceImpl(Context context) {
    this.controller = new WidiServiceHandler(context, this, this.p2pListener);
    this.reporter = new WidiScreenCastReporter(context);
    // addListener posts, so the reporter's registration is queued ahead of the Init message below.
    addListener(this.reporter);

    postInit();
  }

  @Override
  public void release() { postRelease(); }

  @Override
  public void startDisplay() {
    // Both posts go to the same queue, so the device name check runs before display mode is
    // entered.
    postCheckDeviceName();
    postEnterDisplayState();
  }

  @Override
  public void setDeviceName(String name) { postSetDeviceName(name); }

  @Override
  public void dispose() { postDispose(); }

  @Override
  public void discoverPeers() { postDiscoverPeers(); }

  @Override
  public boolean isDisplaying() {
    // Reads the field once so the null check and getState use the same controller even if release
    // clears it meanwhile; after release this returns false.
    WidiServiceHandler handler = this.controller;
    return (handler != null) && (handler.getState() == WidiService.State.Displaying);
  }

  @Override
  public void addListener(CastListener listener) { postAddListener(listener); }

  @Override
  public void removeListener(CastListener listener) {
    postRemoveListener(listener);
  }

  private void postInit() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.Init.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  private void postRelease() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.Release.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  private void postCheckDeviceName() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.CheckWifiP2PDeviceName.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  void postEnableWifiDisplay() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.EnableWifiDisplay.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  void postSetDeviceName(String name) {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.SetWifiP2PDeviceName.ordinal();
    msg.obj = name;
    this.taskThread.sendMessage(msg, this);
  }

  void postDiscoverPeers() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.DiscoverPeers.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  void postStopDiscoverPeers() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.StopDiscoverPeers.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  void postStartWifiDisplay(String host, int port) {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.StartWifiDisplay.ordinal();
    msg.obj = host;
    // The host rides in obj and the port in arg1, read back the same way by StartWifiDisplay.
    msg.arg1 = port;
    this.taskThread.sendMessage(msg, this);
  }

  void postEnterDisplayState() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.EnterDisplayState.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  void postDispose() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.Dispose.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  void postEnterDisplayStateAction() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.EnterDisplayStateAction.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  void postLeaveDisplayStateAction() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.LeaveDisplayStateAction.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  void postAddListener(CastListener listener) {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.AddListener.ordinal();
    msg.obj = listener;
    this.taskThread.sendMessage(msg, this);
  }

  void postRemoveListener(CastListener listener) {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.RemoveListener.ordinal();
    msg.obj = listener;
    this.taskThread.sendMessage(msg, this);
  }

  void postEnableWifi(boolean enable) {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.EnableWifi.ordinal();
    // A boolean travels as arg1 1 or 0 and is decoded by comparing with 1.
    msg.arg1 = (enable ? 1 : 0);
    this.taskThread.sendMessage(msg, this);
  }

  void postCheckWifiStateAndEnable() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.CheckWifiStateAndEnable.ordinal();
    // Sent with a one-second delay; the CheckWifiStateAndEnable case collapses repeated posts.
    this.taskThread.sendMessageDelayed(msg, this, 1000L);
  }

  void postSignalConnectionChanged(boolean enable) {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.SignalConnectionChanged.ordinal();
    msg.arg1 = (enable ? 1 : 0);
    this.taskThread.sendMessage(msg, this);
  }

  void postSignalConnectionInfo(WifiP2pInfo info) {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.SignalConnectionInfoAvailable.ordinal();
    msg.obj = info;
    this.taskThread.sendMessage(msg, this);
  }

  void postSignalP2PDiscoveryChanged(int discoveryState) {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.SignalP2PDiscoveryChanged.ordinal();
    // arg1 carries the platform discovery state value unchanged.
    msg.arg1 = discoveryState;
    this.taskThread.sendMessage(msg, this);
  }

  void postSignalP2PGroupStarted() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.SignalP2PGroupStarted.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  void postSignalGroupCreatingTimedOut() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.SignalGroupCreatingTimedOut.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  void postSignalInvitationReceived() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.SignalInvitationReceived.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  void postSignalFrequencyConflict() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.SignalFrequencyConflict.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  void postSignalAssociationRejection() {
    Message msg = Message.obtain();
    msg.what = WidiServiceImpl.TaskId.SignalAssociationRejection.ordinal();
    this.taskThread.sendMessage(msg, this);
  }

  @Override
  public void handleMessage(Message msg) {
    // Every post method here sets what to a TaskId ordinal, so values() maps it back to the same
    // constant.
    WidiServiceImpl.TaskId taskId = WidiServiceImpl.TaskId.values()[msg.what];
    switch (taskId) {
      case Init:
        this.controller.init();
        break;
      case Release:
        releaseResources();
        break;
      case CheckWifiP2PDeviceName:
        this.controller.checkWifiP2pDeviceName();
        break;
      case CheckWifiStateAndEnable:
        // Drops further checks still queued for this handler: posts at 0 and 0.5 seconds fire the
        // first check at 1 second, which removes the one due at 1.5 seconds, so only one check
        // runs.
        this.taskThread.removeMessages(WidiServiceImpl.TaskId.CheckWifiStateAndEnable.ordinal(), this);
        this.controller.checkWifiEnabled();
        break;
      case DiscoverPeers:
        this.controller.discoverPeers();
        break;
      case StopDiscoverPeers:
        this.controller.stopDiscoverPeers();
        break;
      case EnableWifiDisplay:
        this.controller.enableWifiDisplay();
        break;
      case EnterDisplayState:
        this.controller.enterDisplayMode();
        break;
      case LeaveDisplayState:
        this.controller.leaveDisplayMode();
        break;
      case Dispose:
        this.controller.disposeDisplay();
        break;
      case EnterDisplayStateAction:
        this.controller.resumeDisplay();
        break;
      case LeaveDisplayStateAction:
        this.controller.tearDown();
        break;
      case EnableWifi:
        // An arg1 of 1 enables Wi-Fi; any other value disables it.
        this.controller.setWifiEnabled(msg.arg1 == 1);
        break;
      case AddListener:
        this.controller.addListener((CastListener)msg.obj);
        break;
      case RemoveListener:
        this.controller.removeListener((CastListener)msg.obj);
        break;
      case SetWifiP2PDeviceName:
        this.controller.setP2pDeviceName((String)msg.obj);
        break;
      case StartWifiDisplay:
        this.controller.startDisplay((String)msg.obj, msg.arg1);
        break;
      case SignalConnectionChanged:
        this.controller.handleSignalConnection(msg.arg1 == 1);
        break;
      case SignalConnectionInfoAvailable:
        this.controller.onConnectionInfoAvailable((WifiP2pInfo)msg.obj);
        break;
      case SignalP2PDiscoveryChanged:
        this.controller.onDiscoveryChanged(msg.arg1);
        break;
      case SignalP2PGroupStarted:
        this.controller.onP2PGroupStarted();
        break;
      case SignalGroupCreatingTimedOut:
        this.controller.onGroupCreatingTimedOut();
        break;
      case SignalInvitationReceived:
        this.controller.onInvitationReceived();
        break;
      case SignalFrequencyConflict:
        this.controller.onFrequencyConflict();
        break;
      case SignalAssociationRejection:
        this.controller.onAssociationRejection();
    }
  }

  private void releaseResources() {
    // State is read first because the controller is dropped two lines later; if a cast was
    // displaying, the reporter gets the disconnect directly so the session is still reported.
    WidiService.State state = this.controller.getState();
    this.controller.release();
    // From here on isDisplaying returns false.
    this.controller = null;
    this.taskThread.quit();
    this.p2pListener = null;
    if (state == WidiService.State.Displaying) {
      this.reporter.onPeerDisconnected();
    }
    // Clears the base listener list last, on the task thread.
    super.release();
  }

  /**
   * The order of these constants defines the message codes; the codes only have meaning between
   * the post methods and handleMessage of this class.
   */
  private enum TaskId {
    Init,
    Release,

    SetWifiP2PDeviceName,
    DiscoverPeers,
    StopDiscoverPeers,
    StartWifiDisplay,
    EnterDisplayState,
    LeaveDisplayState,
    Dispose,
    EnterDisplayStateAction,
    LeaveDisplayStateAction,

    AddListener,
    RemoveListener,

    EnableWifi,
    CheckWifiStateAndEnable,
    EnableWifiDisplay,
    CheckWifiP2PDeviceName,

    SignalConnectionChanged,
    SignalConnectionInfoAvailable,
    SignalP2PDiscoveryChanged,
    SignalP2PGroupStarted,
    SignalGroupCreatingTimedOut,
    SignalInvitationReceived,
    SignalFrequencyConflict,
    SignalAssociationRejection;
  }
}
