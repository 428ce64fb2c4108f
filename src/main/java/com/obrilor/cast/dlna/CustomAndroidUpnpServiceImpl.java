package com.obrilor.cast.dlna;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.Namespace;

public class CustomAndroidUpnpServiceImpl extends AndroidUpnpServiceImpl {
    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        return createAndroidConfiguration();
    }

    /**
     * Registry maintenance runs every 7000 ms. Alive notifications repeat every 1800000 ms, which
     * is every 30 minutes.
     */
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
        // Local devices are removed while the service still runs, before shutdown stops it.
        upnpService.getRegistry().removeAllLocalDevices();
        upnpService.shutdown();
    }
}
