package com.obrilor.cast.dlna;

import android.content.Context;

import java.util.UUID;

import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;

public class MediaRendererDevices {
    /**
     * The UUID is generated once per class load. Renaming the device keeps its UDN, while a new
     * process gets a new one and controllers see a different device.
     */
    private static UUID deviceUuid = UUID.randomUUID();

    /**
     * Throws ValidationException if Cling rejects the device model. No icons are attached.
     */
    static LocalDevice createLocalDevice(Context context, String deviceName, LocalService[] localServices) throws ValidationException {
        // The device is advertised as urn:schemas-upnp-org:device:MediaRenderer:1.
        UDADeviceType deviceType = new UDADeviceType("MediaRenderer", 1);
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
