package org.jupnp.android;

import org.jupnp.UpnpService;
import org.jupnp.registry.Registry;

/**
 * Stand-in for the Android part of the UPnP library (jupnp has none): what the binder of
 * AndroidUpnpServiceImpl hands to a bound client.
 */
public interface AndroidUpnpService {

    UpnpService get();

    Registry getRegistry();
}
