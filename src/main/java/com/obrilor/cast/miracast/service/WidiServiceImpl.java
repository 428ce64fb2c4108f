package com.obrilor.cast.miracast.service;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Message;

import com.obrilor.cast.util.LooperThread;

public class WidiServiceImpl extends WidiService implements LooperThread.MessageHandler {
  private final WidiScreenCastReporter reporter;
  private WifiP2PListener p2pListener = new WifiP2PListener(this);

  private volatile WidiServiceHandler controller;

  private final LooperThread taskThread = new LooperThread("WidiServiceHandlerThread");

  WidiServiceImpl(Context paramContext) {
    this.controller = new WidiServiceHandler(paramContext, this, this.p2pListener);
    this.reporter = new WidiScreenCastReporter(paramContext);
    addListener(this.reporter);

    postInit();
  }

  @Override
  public void release() { postRelease(); }

  @Override
  public void startDisplay() {
    postCheckDeviceName();
    postEnterDisplayState();
  }

  @Override
  public void setDeviceName(String paramString) { postSetDeviceName(paramString); }

  @Override
  public void dispose() { postDispose(); }

  @Override
  public void discoverPeers() { postDiscoverPeers(); }

  @Override
  public boolean isDisplaying() {
    WidiServiceHandler handler = this.controller;
    return (handler != null) && (handler.getState() == WidiService.State.Displaying);
  }

  @Override
  public void addListener(CastListener paramCastListener) { postAddListener(paramCastListener); }

  @Override
  public void removeListener(CastListener paramCastListener) {
    postRemoveListener(paramCastListener);
  }

  private void postInit() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.Init.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  private void postRelease() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.Release.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  private void postCheckDeviceName() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.CheckWifiP2PDeviceName.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  void postEnableWifiDisplay() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.EnableWifiDisplay.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  void postSetDeviceName(String paramString) {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.SetWifiP2PDeviceName.ordinal();
    localMessage.obj = paramString;
    this.taskThread.sendMessage(localMessage, this);
  }

  void postDiscoverPeers() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.DiscoverPeers.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  void postStopDiscoverPeers() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.StopDiscoverPeers.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  void postStartWifiDisplay(String paramString, int paramInt) {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.StartWifiDisplay.ordinal();
    localMessage.obj = paramString;
    localMessage.arg1 = paramInt;
    this.taskThread.sendMessage(localMessage, this);
  }

  void postEnterDisplayState() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.EnterDisplayState.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  void postDispose() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.Dispose.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  void postEnterDisplayStateAction() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.EnterDisplayStateAction.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  void postLeaveDisplayStateAction() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.LeaveDisplayStateAction.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  void postAddListener(CastListener paramCastListener) {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.AddListener.ordinal();
    localMessage.obj = paramCastListener;
    this.taskThread.sendMessage(localMessage, this);
  }

  void postRemoveListener(CastListener paramCastListener) {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.RemoveListener.ordinal();
    localMessage.obj = paramCastListener;
    this.taskThread.sendMessage(localMessage, this);
  }

  void postEnableWifi(boolean paramBoolean) {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.EnableWifi.ordinal();
    localMessage.arg1 = (paramBoolean ? 1 : 0);
    this.taskThread.sendMessage(localMessage, this);
  }

  void postCheckWifiStateAndEnable() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.CheckWifiStateAndEnable.ordinal();
    this.taskThread.sendMessageDelayed(localMessage, this, 1000L);
  }

  void postSignalConnectionChanged(boolean paramBoolean) {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.SignalConnectionChanged.ordinal();
    localMessage.arg1 = (paramBoolean ? 1 : 0);
    this.taskThread.sendMessage(localMessage, this);
  }

  void postSignalConnectionInfo(WifiP2pInfo paramWifiP2pInfo) {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.SignalConnectionInfoAvailable.ordinal();
    localMessage.obj = paramWifiP2pInfo;
    this.taskThread.sendMessage(localMessage, this);
  }

  void postSignalP2PDiscoveryChanged(int paramInt) {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.SignalP2PDiscoveryChanged.ordinal();
    localMessage.arg1 = paramInt;
    this.taskThread.sendMessage(localMessage, this);
  }

  void postSignalP2PGroupStarted() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.SignalP2PGroupStarted.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  void postSignalGroupCreatingTimedOut() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.SignalGroupCreatingTimedOut.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  void postSignalInvitationReceived() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.SignalInvitationReceived.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  void postSignalFrequencyConflict() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.SignalFrequencyConflict.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  void postSignalAssociationRejection() {
    Message localMessage = Message.obtain();
    localMessage.what = WidiServiceImpl.TaskId.SignalAssociationRejection.ordinal();
    this.taskThread.sendMessage(localMessage, this);
  }

  @Override
  public void handleMessage(Message paramMessage) {
    WidiServiceImpl.TaskId localTaskId = WidiServiceImpl.TaskId.values()[paramMessage.what];
    switch (localTaskId) {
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
        this.controller.setWifiEnabled2(paramMessage.arg1 == 1);
        break;
      case AddListener:
        this.controller.addListener((CastListener)paramMessage.obj);
        break;
      case RemoveListener:
        this.controller.removeListener((CastListener)paramMessage.obj);
        break;
      case SetWifiP2PDeviceName:
        this.controller.setP2pDeviceName((String)paramMessage.obj);
        break;
      case StartWifiDisplay:
        this.controller.startDisplay((String)paramMessage.obj, paramMessage.arg1);
        break;
      case SignalConnectionChanged:
        this.controller.handleSignalConnection(paramMessage.arg1 == 1);
        break;
      case SignalConnectionInfoAvailable:
        this.controller.onConnectionInfoAvailable((WifiP2pInfo)paramMessage.obj);
        break;
      case SignalP2PDiscoveryChanged:
        this.controller.onDiscoveryChanged(paramMessage.arg1);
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
    WidiService.State localState = this.controller.getState();
    this.controller.release();
    this.controller = null;
    this.taskThread.quit();
    this.p2pListener = null;
    if (localState == WidiService.State.Displaying) {
      this.reporter.onPeerDisconnected();
    }
    super.release();
  }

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
