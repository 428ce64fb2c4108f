/*
 * Publishes a DLNA media renderer over UPnP by binding an Android UPnP service and registering a
 * local device with AV transport, connection manager and rendering control services whose
 * instances drive the MediaRender. connect() starts the bind; onServiceConnected stores the
 * service, hooks a state listener to the renderer and registers the device. The castEnabled flag
 * decides whether the UPnP router runs: when it is off, the router is disabled after registration,
 * and checkRouterState keeps disabling it over a countdown of calls made through the service
 * connection. A rename rebuilds and re-registers the whole device, and disconnect detaches the
 * listener, removes the devices and unbinds.
 */
package com.obrilor.cast.dlna;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.obrilor.cast.render.MediaRender;
import com.obrilor.cast.util.CastLog;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.binding.LocalServiceBinder;
import org.jupnp.binding.LocalServiceBindingException;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.transport.Router;
import org.jupnp.transport.RouterException;
import org.jupnp.util.MimeType;

/**
 * DlnaUpnpManager supports dlna cast service by upnp protocol.
 */
public class DlnaUpnpManager {
	private static final String TAG = "UPNPService";
	/**
	 * Used both as the Android ServiceConnection for bind and unbind and as the target for
	 * checkRouter calls.
	 */
	private UPNPService serviceConnection = null;
	private Context context = null;
	/**
	 * Stays null until onServiceConnected; the public entry points that touch the registry or
	 * router return early while it is null.
	 */
	private AndroidUpnpService upnpService = null;
	/**
	 * Turns the annotated service classes into LocalService metadata in createServices.
	 */
	private LocalServiceBinder serviceBinder = null;
	private LocalService<AvTransportServiceImpl> avTransportService = null;
	private LocalService<ConnectionManagerService> connectionManagerService = null;
	private LocalService<AudioRenderingControlService> renderingControlService = null;
	private LastChangeAwareServiceManager<AvTransportServiceImpl> avTransportServiceManager = null;
	private LastChangeAwareServiceManager<AudioRenderingControlService> renderingControlServiceManager = null;
    private LastChangeAwareServiceManager<?> lastChangeServiceManager = null;
	/**
	 * Shared between the AV transport instance and the state listener; createServices replaces it
	 * each time it runs.
	 */
	private LastChange lastChange = null;
	/**
	 * Created per connection and cleared on disconnect; the service instances and attachServices
	 * receive it.
	 */
	private MediaRenderStateListener stateListener = null;
	private String deviceName;
	private boolean castEnabled;
	private final MediaRender mediaRender;
	/**
	 * Passed to the connection manager as its second (sink) protocol list, with null for the
	 * source list, so these MIME types are what the renderer advertises it can play.
	 */
	private final ProtocolInfos protocolInfos = new ProtocolInfos(
			//image
			new ProtocolInfo(MimeType.valueOf("image/jpg")),
			new ProtocolInfo(MimeType.valueOf("image/jpeg")),
			new ProtocolInfo(MimeType.valueOf("image/png")),
			new ProtocolInfo(MimeType.valueOf("image/bmp")),
			//video
			new ProtocolInfo(MimeType.valueOf("video/mp4")),
			new ProtocolInfo(MimeType.valueOf("video/ts")),
			new ProtocolInfo(MimeType.valueOf("video/m3u8")),
			new ProtocolInfo(MimeType.valueOf("video/3gp")),
			new ProtocolInfo(MimeType.valueOf("video/avi")),
			new ProtocolInfo(MimeType.valueOf("video/wmv")),
			new ProtocolInfo(MimeType.valueOf("video/mkv")),
			new ProtocolInfo(MimeType.valueOf("video/rm")),
			new ProtocolInfo(MimeType.valueOf("video/rmvb")),
			new ProtocolInfo(MimeType.valueOf("video/mpeg")),
			new ProtocolInfo(MimeType.valueOf("video/mpeg2")),
			new ProtocolInfo(MimeType.valueOf("video/mov")),
			//audio
			new ProtocolInfo(MimeType.valueOf("audio/mp3")),
			new ProtocolInfo(MimeType.valueOf("audio/aac")),
			new ProtocolInfo(MimeType.valueOf("audio/wma")),
			new ProtocolInfo(MimeType.valueOf("audio/ogg")),
			new ProtocolInfo(MimeType.valueOf("audio/m4a")),
			new ProtocolInfo(MimeType.valueOf("audio/ac3")),
			new ProtocolInfo(MimeType.valueOf("audio/mpeg")),
			new ProtocolInfo(MimeType.valueOf("audio/mpeg3")),
			new ProtocolInfo(MimeType.valueOf("audio/3gpp")),
			new ProtocolInfo(MimeType.valueOf("audio/mp4")),
			new ProtocolInfo(MimeType.valueOf("audio/wav")));
    
    /**
     * Only stores its arguments; no UPnP work happens until connect() and the later
     * onServiceConnected call.
     */
    DlnaUpnpManager(UPNPService conn, Context ctx, 
    		String name, boolean enabled, MediaRender render) {
    	serviceConnection = conn;
    	context = ctx;
		deviceName = name;
		serviceBinder = new AnnotationLocalServiceBinder();
		castEnabled = enabled;
		mediaRender = render;
    }
    
    /**
     * The binder must be an AndroidUpnpService, otherwise the cast throws ClassCastException.
     */
    void onServiceConnected(IBinder service) {
    	upnpService = (AndroidUpnpService)service;
    	// Clears any local device left in the registry so the renderer is not registered twice.
    	upnpService.getRegistry().removeAllLocalDevices();
    	CastLog.info(TAG, "upnpservice connected");
		// The listener must exist before registerDevice, because the service instances and
		// attachServices take it.
		stateListener = new MediaRenderStateListener(mediaRender);
		mediaRender.addListener(stateListener);
		registerDevice();
    }
    
    void connect() {
    	CastLog.info(TAG, "onConnect");
		Intent upnpIntent = new Intent(context, CustomAndroidUpnpServiceImpl.class);
		// BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
		// onServiceConnected, not from this call.
		context.bindService(upnpIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		CastLog.info(TAG, "connect to upnpservice");
    }
    
    /**
     * Undoes onServiceConnected in reverse: stop renderer events to the listener, detach it from
     * the services, then drop the device and unbind.
     */
    void disconnect() {
    	if (upnpService == null) {
    		CastLog.warn(TAG, "upnp service is not ready when disconnect");
    		return;
    	}
    	CastLog.info(TAG, "onDisconnect");
    	mediaRender.removeListener(stateListener);
		stateListener.detachServices();
    	upnpService.getRegistry().removeAllLocalDevices();
    	context.unbindService(serviceConnection);
		CastLog.info(TAG, "disconnect from upnpservice");
		stateListener = null;
    }
    
    /**
     * Only turns the router on; with cast disabled it leaves the router as it is.
     */
    void enableRouterOnStart() {
    	if (castEnabled) {
    		setRouterEnabled(true);
    	}
    }
    
    void disableRouter() {
    	setRouterEnabled(false);
    }
    
    /**
     * A missing service or router is logged and ignored, and a RouterException is logged, so
     * callers get no failure signal and castEnabled is not changed.
     */
    private void setRouterEnabled(boolean enable) {
    	if (upnpService == null) {
    		CastLog.warn(TAG, "upnp service is not ready when " + (enable?"enable":"disable") + " router");
    		return;
    	}
    	Router router = upnpService.get().getRouter();
    	if (router == null) {
    		CastLog.warn(TAG, "router is null");
    		return;
    	}
    	
    	CastLog.info(TAG, (enable?"Enable":"Disable") + " upnpService router");
    	try {
    		if (enable) {
    			router.enable();
    		}
    		else {
    			router.disable();
    		}
    	} catch (RouterException e) {
    		e.printStackTrace();
    		CastLog.error(TAG, e.toString());
    	}
    }
    
    /**
     * One step of a countdown: for times = 5 it checks the router, decrements to 4 and asks
     * serviceConnection to call back with 4, ending after the fifth check; with times = 1 there is
     * no further call. When cast is enabled the chain stops at once without touching the router.
     */
    void checkRouterState(int times) {
    	if (upnpService == null) {
    		CastLog.warn(TAG, "upnp service is not ready when check router");
    		return;
    	}
    	
    	CastLog.info(TAG, "check router state left " + times + " times");
    	if (castEnabled) {
    		CastLog.info(TAG, "cast function is enabled. Do nothing.");
    		return;
    	}
    	Router router = upnpService.get().getRouter();
    	if (router == null) {
    		CastLog.warn(TAG, "router is null");
    		return;
    	}
    	
    	try {
    		if (router.isEnabled()) {
    			CastLog.info(TAG, "detect router is enabled. disable it.");
    			router.disable();
    		}
    	} catch (RouterException e) {
    		e.printStackTrace();
    		CastLog.error(TAG, e.toString());
    	}

    	// The decrement happens after the check, so times is the number of checks left including
    	// this one.
    	times --;
    	if (times > 0) {
    		serviceConnection.checkRouter(times, false);
    	}
    }
    
    /**
     * The friendly name is fixed when the LocalDevice is built, so the device is removed and
     * rebuilt with fresh services; if the service is not ready the new name is dropped, not
     * stored.
     */
    void setDeviceName(String name) {
		if (upnpService == null) {
    		CastLog.warn(TAG, "upnp service is not ready when set new device name");
    		return;
    	}
    	upnpService.getRegistry().removeAllLocalDevices();
		deviceName = name;
		registerDevice();
    }
    
    /**
     * The flag is stored even when the service is not ready, so a later registerDevice or
     * enableRouterOnStart uses it.
     */
    void setCastEnabled(boolean enabled) {
    	castEnabled = enabled;
    	setRouterEnabled(castEnabled);
    }
    
    /**
     * With cast enabled the router is restarted by disabling then enabling it; otherwise a
     * five-step checkRouterState countdown is started through the service connection.
     */
    void refreshRouter() {
    	if (castEnabled) {
    	    disableRouter();
    	    enableRouterOnStart();
    	}
    	else {
    		serviceConnection.checkRouter(5, true);
    	}
    }
    
    /**
     * Builds fresh LastChange objects and service metadata on each call; the managers create the
     * actual service instances later through createServiceInstance.
     */
    private void createServices() {
    	lastChange = new LastChange(new AVTransportLastChangeParser());
    	final LastChange renderingControlLastChange = new LastChange(new RenderingControlLastChangeParser());
    	avTransportService = serviceBinder.read(AvTransportServiceImpl.class);

    	avTransportServiceManager = new LastChangeAwareServiceManager<AvTransportServiceImpl>(avTransportService, new AVTransportLastChangeParser()) {
    		@Override
    		protected AvTransportServiceImpl createServiceInstance() {
    			// Reads the lastChange field when the instance is created, so it sees whatever
    			// createServices stored last.
    			return new AvTransportServiceImpl(lastChange, mediaRender, stateListener);
    		}
    		@Override
    		protected int getLockTimeoutMillis() {
    			// Lock timeout of 2000 ms used by the manager when locking the AV transport
    			// service.
    			return 2000;
    		}
    	};
    	avTransportService.setManager(avTransportServiceManager);
    	
    	connectionManagerService = serviceBinder.read(ConnectionManagerService.class);
		// No service class is given because createServiceInstance builds the instance directly.
		connectionManagerService.setManager(new DefaultServiceManager<ConnectionManagerService>(connectionManagerService, null) {

    		@Override
    		protected ConnectionManagerService createServiceInstance() throws Exception {
    			return new ConnectionManagerService(null, protocolInfos);
    		}

    	});
		
		renderingControlService = serviceBinder.read(AudioRenderingControlService.class);
		renderingControlServiceManager = new LastChangeAwareServiceManager<AudioRenderingControlService>(renderingControlService, new RenderingControlLastChangeParser()) {
    		@Override
    		protected AudioRenderingControlService createServiceInstance() {
				// Uses its own local LastChange with the rendering control parser, separate from
				// the AV transport one.
				return new AudioRenderingControlService(renderingControlLastChange, mediaRender, stateListener);
    		}
    	};
    	renderingControlService.setManager(renderingControlServiceManager);
    	CastLog.info(TAG, "UPNPService setup");
    }
    
	/**
	 * create a local device presented in the network
	 */
	private LocalDevice createLocalDevice() {
		// Returns null after logging when binding or validation fails.
		LocalDevice localDevice = null;
		boolean success = false;
		String error = "";

		try {
			localDevice = MediaRendererDevices.createLocalDevice(context, deviceName,
					new LocalService[] {avTransportService, connectionManagerService, renderingControlService});
			success = true;
		} catch (LocalServiceBindingException e) {
			e.printStackTrace();
			error = e.toString();
		} catch (ValidationException e) {
			e.printStackTrace();
			error = e.toString();
		}
		if (!success) {
			CastLog.error(TAG, error);
		}
		return localDevice;
	}

    /**
     * Services must exist before the device that lists them, and the device is added before the
     * listener is attached to the new managers and lastChange.
     */
    private void registerDevice() {
		createServices();
		LocalDevice localDevice = createLocalDevice();
		this.upnpService.getRegistry().addDevice(localDevice);
		CastLog.info(TAG, "local device:" + localDevice.getDetails().getFriendlyName() + " is added to service");
		stateListener.attachServices(avTransportServiceManager, renderingControlServiceManager, lastChange);
		// Registration can start the router, so it is switched off again when cast is disabled.
		if (!castEnabled) {
			setRouterEnabled(false);
		}
    }
}
