/*
 * Hosts the jupnp UPnP stack as an Android service with a tuned configuration. The registry runs
 * maintenance every 7000 ms, and alive announcements go out every 1,800,000 ms, which is 30
 * minutes. On destroy it removes the local devices from the registry and then shuts the stack
 * down.
 */
package com.obrilor.cast.dlna;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.Namespace;

public class CustomAndroidUpnpServiceImpl extends AndroidUpnpServiceImpl {
    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        return createAndroidConfiguration();
    }

    protected AndroidUpnpServiceConfiguration createAndroidConfiguration() {
        return new AndroidUpnpServiceConfiguration() {
            @Override
            public int getRegistryMaintenanceIntervalMillis() {
                return 7000;
            }

            @Override
            protected Namespace createNamespace() {
                return new Namespace();
            }

            @Override
            public int getAliveIntervalMillis() {
                return 1800000;
            }
        };
    }

    @Override
    public void onDestroy() {
        // Removing the local devices first takes the renderer out of the registry before the stack
        // stops.
        upnpService.getRegistry().removeAllLocalDevices();
        upnpService.shutdown();
    }
}
