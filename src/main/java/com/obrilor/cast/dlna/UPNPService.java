/*
 * Puts all control of a DlnaUpnpManager onto a private LooperThread. Public methods and
 * ServiceConnection callbacks only post TaskId messages, and handleMessage hands them to the
 * manager one at a time, in the order they were queued. The constructor builds the thread and the
 * manager and then queues Connect. A static block sets the SAX driver when the class is loaded.
 */
package com.obrilor.cast.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import com.obrilor.cast.render.MediaRender;
import com.obrilor.cast.util.CastLog;
import com.obrilor.cast.util.LooperThread;

/**
 * UPNP 协议的实现, 控制 UpnpService.
 *
 */
public class UPNPService implements ServiceConnection, LooperThread.MessageHandler {
    private final String TAG="UPNPService";
    private final Context context;
    private final DlnaUpnpManager upnpController;
    private final LooperThread messageThread;

    public UPNPService(Context context, String deviceName, boolean autoStartFlag, MediaRender render) {
        this.context = context;
        // The thread is created before the manager and the Connect message, so the messages have a
        // queue to go into.
        messageThread = new LooperThread("UPNPServiceThread");
        upnpController = new DlnaUpnpManager(this, context, deviceName, autoStartFlag, render);
        connect();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Android delivers this callback on the main thread, and the binder is passed on to
        // messageThread rather than used here.
        handleServiceConnected(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logged; the manager is not told about the disconnect.
        CastLog.info(TAG, "service disconnected");
    }

    private void handleServiceConnected(IBinder service) {
        Message msg = Message.obtain();
        msg.what = TaskId.SignalServiceConnected.ordinal();
        msg.obj = service;
        messageThread.sendMessage(msg, this);
    }

    public void setDeviceName(String deviceName) {
        Message msg = Message.obtain();
        msg.what = TaskId.SignalDeviceNameChanged.ordinal();
        msg.obj = deviceName;
        messageThread.sendMessage(msg, this);
    }

    public void onNetworkChanged() {
        Message msg = Message.obtain();
        msg.what = TaskId.SignalNetworkChanged.ordinal();
        messageThread.sendMessage(msg, this);
    }

    /**
     * The ordinals serve as message codes, both for the values() lookup in handleMessage and for
     * removeMessages in checkRouter, so reordering the constants changes what queued messages
     * mean.
     */
    private enum TaskId {
        SignalServiceConnected,
        SignalDeviceNameChanged,
        SignalCastEnableFlagChanged,
        SignalNetworkChanged,
        Connect,
        Disconnect,
        EnableRouter,
        DisableRouter,
        CheckRouterAndForceDisable
    }
    static{
        // This sets a JVM-wide property, once at class load, so that SAX parser lookups use the
        // XmlPull SAX2 driver.
        System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
    }
    private void connect() {
        Message msg = Message.obtain();
        msg.what = TaskId.Connect.ordinal();
        messageThread.sendMessage(msg, this);
    }

    public void disconnect() {
        Message msg = Message.obtain();
        msg.what = TaskId.Disconnect.ordinal();
        messageThread.sendMessage(msg, this);
    }

    void checkRouter(int times,boolean disable) {
        // With disable set, pending checks are dropped so only this one runs. Otherwise checks
        // pile up and each one runs. Every check runs 1000 ms after the call, with the checks left in
        // arg1.
        if (disable) {
            messageThread.removeMessages(TaskId.CheckRouterAndForceDisable.ordinal(), this);
        }
        Message msg = Message.obtain();
        msg.what = TaskId.CheckRouterAndForceDisable.ordinal();
        // The remaining count travels in arg1 and reaches checkRouterState when the message is
        // handled.
        msg.arg1 = times;
        messageThread.sendMessageDelayed(msg, this,1000L);
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what indexes the constants by ordinal, so only codes posted by this class map to
        // valid tasks.
        TaskId handleTask = TaskId.values()[msg.what];
        switch (handleTask) {
            case SignalServiceConnected:
                upnpController.onServiceConnected((IBinder) msg.obj);
                break;
            case SignalDeviceNameChanged:
                upnpController.setDeviceName((String) msg.obj);
                break;
            case SignalCastEnableFlagChanged:
                // arg1 equal to 1 means enabled; any other value disables casting.
                upnpController.setCastEnabled(msg.arg1 == 1);
                break;
            case SignalNetworkChanged:
                upnpController.refreshRouter();
                break;
            case Connect:
                upnpController.connect();
                break;
            case Disconnect:
                upnpController.disconnect();
                break;
            case EnableRouter:
                upnpController.enableRouterOnStart();
                break;
            case DisableRouter:
                upnpController.disableRouter();
                break;
            case CheckRouterAndForceDisable:
                upnpController.checkRouterState(msg.arg1);
                break;
            default:
                break;
        }
    }
}
