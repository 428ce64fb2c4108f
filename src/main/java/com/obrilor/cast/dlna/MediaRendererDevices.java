/*
 * Builds the jupnp LocalDevice that control points see as a version 1 UPnP MediaRenderer. It uses
 * the given friendly name, fixed manufacturer and model details, and the services it is passed.
 */
package com.obrilor.cast.dlna;

import android.content.Context;

import java.util.UUID;

import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;

public class MediaRendererDevices {
    /**
     * Because the field is static, every device built in one process shares this UDN, and a new
     * process gets a different one.
     */
    private static UUID deviceUuid = UUID.randomUUID();

    /**
     * Throws ValidationException if jupnp rejects the device model. No icons are attached.
     */
    static LocalDevice createLocalDevice(Context context, String deviceName, LocalService[] localServices) throws ValidationException {
        // This gives the device type urn:schemas-upnp-org:device:MediaRenderer:1.
        UDADeviceType deviceType = new UDADeviceType("MediaRenderer", 1);
        // deviceName becomes the friendly name that control points show.
        DeviceDetails deviceDetails = new DeviceDetails(
                deviceName,
                new ManufacturerDetails(
                        "ExampleCo",
                        "http://www.vendor.example"),
                new ModelDetails(
                        "ExampleCo MediaRenderer",
                        "MediaRenderer on Android",
                        "1",
                        "http://www.vendor.example")
        );

        // The UDN is a random UUID generated once per process.
        return new LocalDevice(
                new DeviceIdentity(
                        new UDN(deviceUuid)
                ),
                deviceType,
                deviceDetails,
                (Icon[]) null,
                localServices
        );
    }
}
