package org.jupnp.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.NetworkAddress;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.transport.RouterException;

/**
 * Stand-in for the Android part of the UPnP library (jupnp has none): a Service that runs a jupnp
 * UpnpServiceImpl from createConfiguration() while it lives and hands it out through its binder.
 * Each local device added is printed with its description URL, so a control point such as curl
 * can reach it.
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
                        String line = "UPnP device \"" + device.getDetails().getFriendlyName() + "\" description: http://"
                                + address.getAddress().getHostAddress() + ":" + address.getPort()
                                + upnpService.getConfiguration().getNamespace().getDescriptorPath(device);
                        Log.i("AndroidUpnpService", line);
                        System.out.println(line);
                    }
                } catch (RouterException e) {
                    Log.w("AndroidUpnpService", e.toString());
                }
            }
        });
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
