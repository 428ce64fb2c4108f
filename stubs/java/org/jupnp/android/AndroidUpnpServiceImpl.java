package org.jupnp.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.Namespace;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.NetworkAddress;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.transport.RouterException;

import java.net.InetAddress;

/**
 * Stand-in for the Android part of the UPnP library (jupnp has none): a Service that runs a jupnp
 * UpnpServiceImpl from createConfiguration() while it lives and hands it out through its binder.
 * Each local device added is printed with its description URL, so a control point such as curl
 * can reach it (and again by the HTTP server when the router is enabled anew, e.g. on a network change).
 */
public class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;

    protected final IBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new UpnpServiceImpl(createConfiguration());
        upnpService.startup();
        upnpService.getRegistry().addListener(new DefaultRegistryListener() {
            @Override
            public void localDeviceAdded(Registry registry, LocalDevice device) {
                try {
                    for (NetworkAddress address : upnpService.getRouter().getActiveStreamServers(null)) {
                        printDescription(device, address.getAddress(), address.getPort(), upnpService.getConfiguration().getNamespace());
                    }
                } catch (RouterException e) {
                    Log.w("AndroidUpnpService", e.toString());
                }
            }
        });
    }

    /** Prints the URL a control point reads the device's description from. */
    static void printDescription(LocalDevice device, InetAddress address, int port, Namespace namespace) {
        String line = "UPnP device \"" + device.getDetails().getFriendlyName() + "\" description: http://"
                + address.getHostAddress() + ":" + port + namespace.getDescriptorPath(device);
        Log.i("AndroidUpnpService", line);
        System.out.println(line);
    }

    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    protected class LocalBinder extends Binder implements AndroidUpnpService {

        @Override
        public UpnpService get() {
            return upnpService;
        }

        @Override
        public Registry getRegistry() {
            return upnpService.getRegistry();
        }
    }
}
