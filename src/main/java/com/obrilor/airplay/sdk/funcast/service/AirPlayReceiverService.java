/*
 * Runs an AirPlay receiver by pairing a native service, reached through AirPlayJni, with mDNS
 * announcements of _airplay._tcp and _raop._tcp made through DNSSD. startAirPlayService checks the
 * network, starts a browse and derives a device id. It then searches for a free port pair on a
 * background thread, and finally starts the native side and the mDNS registrations on two more
 * threads. A Handler polls native health every 5 seconds and debounces restarts after network
 * changes. restartAirPlayService stops everything and starts again 4 seconds later. The running
 * and enabled flags and the static port fields tie these threads and the handler together.
 */
package com.obrilor.airplay.sdk.funcast.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrilor.airplay.sdk.callback.MirrorListener;
import com.obrilor.airplay.sdk.callback.MirrorReverseListener;
import com.obrilor.airplay.sdk.callback.MusicListener;
import com.obrilor.airplay.sdk.callback.MusicReverseListener;
import com.obrilor.airplay.sdk.callback.VideoListener;
import com.obrilor.airplay.sdk.callback.VideoReverseListener;
import com.obrilor.airplay.sdk.funcast.jni.AirPlayJni;
import com.obrilor.airplay.sdk.util.DeviceUtils;
import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDEmbedded;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDRegistration;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.RegisterListener;
import com.github.druk.dnssd.TXTRecord;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Random;

public class AirPlayReceiverService
{
    private final String tag = "FunCast";

    private AirPlayJni airPlayJni = null;

    private Context context;
    private DNSSD dnssd;
    private DNSSDService airplayService;
    private DNSSDService raopService;
    private DNSSDService browseService;

    private String deviceId;

    private String deviceName;
    private String compactMac;
    private String localIp;
    private InetAddress localAddress;

    /**
     * Set only after the native start returns 0, and cleared by stopAirPlayService. It blocks a
     * second native start and lets the health check act.
     */
    private boolean running = false;
    /**
     * False from stopAirPlayService until the next startAirPlayService. While it is false,
     * connectivity changes and queued network restarts are ignored.
     */
    private boolean enabled = true;
    private boolean mdnsRunning = false;
    /**
     * Set from the active network at construction and on each connectivity broadcast. While it is
     * false, startAirPlayService only stores the name and returns.
     */
    private boolean networkConnected = false;

    /**
     * The last network seen. A connectivity broadcast schedules a restart only when the new
     * network differs from this one.
     */
    private NetworkInfo activeNetwork = null;
    private String imageCachePath;

    /**
     * Base ports for the randomized search. A successful search overwrites them, so the next
     * search is offset from the ports last used; being static, they are shared by every instance.
     */
    public static int raopPort = 53100;
    public static int funcastPort = 57100;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created the service. Message 1 is the native health check; message 2 is a network-change
     * restart.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 1:
                //检查native是否运行正常
                handler.removeMessages(1);
                // If the native side reports it is down while running is set, a full restart
                // follows, and that restart cancels this message. Otherwise the check is queued
                // again, so polling continues every 5 seconds even while running is false.
                if (running && !isNativeRunning())
                {
                    Log.d(tag, "native funcast error,restart");
                    restartAirPlayService();
                }
                else
                {
                    handler.sendEmptyMessageDelayed(1, 5000);
                }
                break;

                case 2:
                // Arrives 1 second after a network change. If the service was stopped in the
                // meantime, nothing restarts.
                if (enabled)
                {
                    restartAirPlayService();
                }
                break;

                default:
                break;
            }
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                onConnectivityChanged(context, intent);
            }
        }
    };

    public AirPlayReceiverService(Context context)
    {
        this.context = context;
        
        this.airPlayJni = new AirPlayJni(this.context);

        // DNSSDBindable is used on API 16 and up, DNSSDEmbedded below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            this.dnssd = new DNSSDBindable(this.context);
        }
        else
        {
        	this.dnssd = new DNSSDEmbedded(this.context);
        }

        // The receiver reports later changes; the starting state comes from the direct check that
        // follows.
        registerConnectivityReceiver();
        networkConnected = isNetworkAvailable();

        Log.d(tag, "network connected:" + networkConnected);

        Log.d(tag, "sdk version:" + android.os.Build.VERSION.SDK_INT);
        Log.d(tag, "manufacturer:" + android.os.Build.MANUFACTURER);
        Log.d(tag, "product:" + Build.PRODUCT);
        Log.d(tag, "board:" + Build.BOARD);

        String decodeInfo = DeviceUtils.getH264DecoderName();
        Log.d(tag, "decode info:" + decodeInfo);

        int width = DeviceUtils.getScreenWidth(context);
        int height = DeviceUtils.getScreenHeight(context);
        Log.d(tag, "screen width:" + width + " ,height:" + height);
        
        // Getting the path also clears earlier files: if the image folder already exists, files
        // under the whole cache directory are deleted.
        imageCachePath = DeviceUtils.getImageCacheDir(this.context.getCacheDir().getAbsolutePath());
    }

    public String getDeviceId()
    {
        return deviceId;
    }
    
    public int getRaopPort()
    {
    	return raopPort;
    }
    
    public int getFuncastPort()
	{
		return funcastPort;
	}

    /**
     * The name takes effect at the next start, when it is passed to the native side and used in
     * both mDNS registrations.
     */
    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getDeviceName()
    {
        return this.deviceName;
    }

    public VideoListener getVideoListener()
    {
       return airPlayJni.getVideoListener();
    }

    public void setVideoReverseListener(VideoReverseListener listener)
    {
        this.airPlayJni.setVideoReverseListener(listener);
    }

    public void setMirrorResolution(int res)
    {
        airPlayJni.setMirrorResolution(res);
    }

    public int getMirrorWidth()
    {
        return airPlayJni.getMirrorWidth();
    }

    public int getMirrorHeight()
    {
        return airPlayJni.getMirrorHeight();
    }

    /**
     * Browses _airplay._tcp on its own thread. A service with this device's own name is only
     * logged, and other results are not acted on; browseService is assigned on that thread.
     */
    private void startBrowsing()
    {
        Log.i(tag,"start browse");

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    browseService = dnssd.browse("_airplay._tcp", new BrowseListener() {
                        @Override
                        public void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {
                            if (serviceName.equals(getDeviceName())) {
                                //ignore local device
                                Log.d(tag, "****local serviceFound **** " + serviceName);
                            }
                        }

                        @Override
                        public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {
                            Log.d(tag, "serviceLost " + serviceName);
                        }

                        @Override
                        public void operationFailed(DNSSDService service, int errorCode) {
                            Log.e(tag, "error: " + errorCode);
                        }
                    });
                } catch (DNSSDException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void stopBrowsing()
    {
        Log.d("TAG", "Stop browsing");
        // The null check turns a repeated stop, or a stop before the browse thread assigned its
        // handle, into a no-op.
        if (browseService != null)
        {
            this.browseService.stop();
            this.browseService = null;
        }
    }

    public void setMirrorReverseListener(MirrorReverseListener listener)
    {
        airPlayJni.setMirrorReverseListener(listener);
    }

    public void setMusicReverseListener(MusicReverseListener listener)
    {
        airPlayJni.setMusicReverseListener(listener);
    }

    public MirrorListener getMirrorListener()
    {
        return airPlayJni.getMirrorListener();
    }

    public MusicListener getMusicListener()
    {
        return airPlayJni.getMusicListener();
    }

    /**
     * deviceId and compactMac must be set before findAvailablePorts runs. The start it triggers
     * passes deviceId to the native side and builds the RAOP name from compactMac. Any exception
     * here ends the start with nothing launched.
     */
    private void initIdentity()
    {
        try
        {
            /******配置并生成deviceId******************************/
            deviceId = DeviceUtils.getMacAddress().toLowerCase();
            // For example, "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
            compactMac = deviceId.replace(":", "");

            localAddress = DeviceUtils.getLocalInetAddress();
            localIp = DeviceUtils.getActiveIpAddress(this.context);

            findAvailablePorts();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loops on a background thread, with no limit on attempts, until a port pair sharing one
     * random offset is free. It then starts AirPlay from that same thread.
     */
    private void findAvailablePorts()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean searching = true;
                while (searching)
                {
                    Random rand = new Random();
                    // Java's remainder keeps the sign of nextInt, so the offset runs from -99 to
                    // 99. An offset of -7 turns 53100 and 57100 into 53093 and 57093.
                    int offset = rand.nextInt()%100 ;
                    int tmpRaopPort = raopPort + offset;
                    int tmpFuncastPort= funcastPort + offset;

                    try
                    {
                        // A pair is accepted only when neither port answers on the loopback
                        // address. Exceptions leave searching set, so another offset is tried.
                        if (!isPortInUse("127.0.0.1",tmpRaopPort)
                            && !isPortInUse("127.0.0.1",tmpFuncastPort))
                        {
                            raopPort = tmpRaopPort;
                            funcastPort = tmpFuncastPort;
                            searching = false;

                            Log.d(tag, "raop port:" + raopPort + " ,funcast port:" + funcastPort);

                            startAirPlay();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }).start();
    }

    /**
     * Counts a port as in use when a TCP connection to it succeeds, meaning something is
     * listening. A refused connection or any other IOException reads as free.
     */
    private boolean isPortInUse(String host, int port)
    {
        boolean result = false;
        try
        {
            InetAddress addr = InetAddress.getByName(host);
            Socket s = new Socket(addr, port);
            result = true;
            s.close();
        }
        catch (IOException e)
        {
        }

        return result;
    }

    /**
     * Starts the native service and the mDNS registrations on separate threads, so neither waits
     * on the other and the method returns at once.
     */
    public void startAirPlay()
    {
        try
        {
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    if (!running)
                    {
                        int ret = airPlayJni.startAirPlay(deviceName, getDeviceId(),imageCachePath,getRaopPort(), getFuncastPort());
                        // A return of 0 marks the service running and starts the 5-second health
                        // check. -1 triggers a full restart. Any other value leaves running false
                        // and schedules nothing.
                        if (0 == ret)
                        {
                            running = true;

                            handler.removeMessages(1);
                            handler.sendEmptyMessageDelayed(1, 5000);
                        }
                        else if (-1 == ret)
                        {
                            restartAirPlayService();
                        }
                    }
                }
            }).start();

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // RAOP is registered before AirPlay, both with the ports chosen by the search.
                    // Registration failures arrive later through the listeners.
                    registerRaopService(deviceName);
                    registerAirPlayService(deviceName);

                    mdnsRunning = true;

                    Log.d(tag, "mdns start");
                    Log.i("TVOrangeCast", "mdns start succ");
                }
            }).start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the name and re-enables the service before the network check, so a later connectivity
     * change can still start it. When online, it browses and then derives the identity, which
     * leads to the port search and the actual start.
     */
    public void startAirPlayService(final String deviceName)
    {
        this.deviceName = deviceName;
        enabled = true;
        Log.d(tag, "startAirPlayService name:" + deviceName);
        Log.i("TVOrangeCast", "startAirPlayService");

        // While offline nothing starts. The next broadcast for a new network queues message 2,
        // which restarts the service.
        if (!networkConnected)
        {
            Log.d(tag, "network no connected");
            return;
        }

        startBrowsing();
        initIdentity();
    }

    /**
     * Stops the native side and mDNS on separate threads and returns at once. Clearing running and
     * the pending health check keeps the check from restarting during shutdown, and lets a later
     * startAirPlay proceed. Until the next start, network changes and pending restarts start
     * nothing.
     */
    public void stopAirPlayService()
    {
        Log.d(tag, "stopAirPlayService");
        enabled = false;
        // Clears every pending message and runnable on the handler: the health check, a queued
        // network restart and any delayed start posted by an earlier restart.
        handler.removeCallbacksAndMessages(null);
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                running = false;

                if (handler != null)
                {
                    handler.removeMessages(1);
                }
                airPlayJni.stopAirPlayService();
            }
        }).start();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                unregisterRaopService();
                unregisterAirPlayService();

                stopBrowsing();

                mdnsRunning = false;
                Log.d(tag, "mdns stop");
            }
        }).start();
    }

    public void restartAirPlayService()
    {
        Log.d(tag, "restartAirPlayService");

        // The stop runs first because it clears all pending handler work; posting the start
        // afterwards keeps it from being removed.
        stopAirPlayService();

        // Runs on the handler thread 4 seconds later and reads the device name at that time.
        // Several restarts within 4 seconds leave only the last delayed start, because each stop
        // removes the one before.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                startAirPlayService(getDeviceName());
            }
        }, 4000);
    }

    /**
     * Announces _airplay._tcp on funcastPort under the plain device name. The TXT record carries
     * deviceId; its other values are fixed.
     */
    private void registerAirPlayService(String deviceName)
    {
        try
        {
            TXTRecord txtRecord = new TXTRecord();
            txtRecord.set("deviceid", deviceId);
            txtRecord.set("features", "0x5A7FFFF7,0x1E");
            txtRecord.set("srcvers", "220.68");
            txtRecord.set("flags", "0x4");
            txtRecord.set("vv", "2");
            txtRecord.set("model", "AppleTV3,2");
            txtRecord.set("pw", "false");
            txtRecord.set("pi", "2e388006-13ba-4041-9a67-25dd4a43d536");
            txtRecord.set("pk", "a04d37ece5c7c5bac0efea783015c9260a5d57f51919075b56627ceebcbdd21e");

            // Flags 0 and interface index 0 register on all interfaces. A null domain and host let
            // DNS-SD use the default domain and this host.
            this.airplayService = dnssd.register(0, 0, deviceName, "_airplay._tcp",null, null, this.funcastPort, txtRecord, new RegisterListener()
            {
                @Override
                public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain)
                {
                    Log.d(tag, "DNS Register successfully " + serviceName);
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode)
                {
                    Log.e(tag, "DNS Register fail:" + errorCode);
                    // A failure reported later by DNS-SD clears mdnsRunning, just as an exception
                    // thrown here does.
                    mdnsRunning = false;
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.mdnsRunning = false;
        }
    }

    /**
     * Announces _raop._tcp on raopPort with a TXT record of fixed values.
     */
    private void registerRaopService(String deviceName)
    {
        try
        {
            TXTRecord txtRecord = new TXTRecord();
            txtRecord.set("txtvers", "1");
            txtRecord.set("ch", "2");
            txtRecord.set("cn", "0,1,2,3");
            txtRecord.set("et","0,3,5");
            txtRecord.set("sv", "false");
            txtRecord.set("da", "true");
            txtRecord.set("sr", "44100");
            txtRecord.set("ss", "16");
            txtRecord.set("pw", "false");
            txtRecord.set("vn", "65537");
            txtRecord.set("tp", "UDP");
            txtRecord.set("md","0,1,2");
            txtRecord.set("vs", "220.68");
            txtRecord.set("sm", "false");
            txtRecord.set("ek", "1");
            txtRecord.set("sf", "0x4");
            txtRecord.set("am", "AppleTV3,1");
            txtRecord.set("pk", "a04d37ece5c7c5bac0efea783015c9260a5d57f51919075b56627ceebcbdd21e");

            // The name is the compact id, then "@", then the device name, for example
            // "aabbccddeeff@Living Room".
            String raopServiceName = compactMac + "@" + deviceName;
            this.raopService = dnssd.register(0, 0,raopServiceName,"_raop._tcp", null, null, this.raopPort, txtRecord, new RegisterListener()
            {
                @Override
                public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain)
                {
                    Log.d(tag, "DNSSDBindable DNS  Register successfully " + serviceName);
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode)
                {
                    Log.e(tag, "DNS Raop error " + errorCode);
                    mdnsRunning = false;
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.mdnsRunning = false;
        }
    }

    private void unregisterAirPlayService()
    {
        if (airplayService != null)
        {
            airplayService.stop();
            airplayService = null;
        }
    }

    private void unregisterRaopService()
    {
        if (raopService != null)
        {
            raopService.stop();
            raopService = null;
        }
    }

    /**
     * Any exception from the native check counts as not running, and the health check turns that
     * into a restart.
     */
    private boolean isNativeRunning()
    {
        try
        {
            if (this.airPlayJni != null)
            {
                return this.airPlayJni.nativeAirplayServiceisRunning();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Treats any non-null active network as available, without checking its connected state, and
     * records it as the current network.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null)
            {
                activeNetwork = info;
                return true;
            }

        }

        return false;
    }

    /**
     * Two networks match when their type codes are equal and their type names and extra info match
     * ignoring case; a missing name or extra info reads as empty. A null on either side never
     * matches.
     */
    private static boolean isSameNetwork(NetworkInfo info1, NetworkInfo info2)
    {
        if (info1 == null || info2 == null)
        {
            return false;
        }

        String type1 = "";
        String type2 = "";
        String extraName1 = "";
        String extraName2 = "";
        if (info1.getTypeName() != null)
        {
            type1 = info1.getTypeName();
        }

        if (info2.getTypeName() != null)
        {
            type2 = info2.getTypeName();
        }

        if (info1.getExtraInfo() != null)
        {
            extraName1 = info1.getExtraInfo();
        }

        if (info2.getExtraInfo() != null)
        {
            extraName2 = info2.getExtraInfo();
        }

        return info1.getType() == info2.getType()
                && type1.equalsIgnoreCase(type2)
                && extraName1.equalsIgnoreCase(extraName2);
    }

    /**
     * Ignored while disabled. A disconnect clears the recorded network; a connection to a
     * different network queues a restart 1 second later.
     */
    private void onConnectivityChanged(Context context, Intent intent)
    {
        if (!enabled)
        {
            Log.d(tag, "AirplayEnable:" + enabled);
            return;
        }

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo info = connectivity.getActiveNetworkInfo();

            // Clearing activeNetwork here makes the next connection compare against null, so it
            // always counts as a change.
            if (null == info || !info.isAvailable() || !info.isConnected())
            {
                Log.d(tag, "network disconnected");
                activeNetwork = null;
                networkConnected = false;
                return;
            }

            if (info != null)
            {
                networkConnected = true;
                Log.i(tag, "net name:" + info.getTypeName()
                        + " type:" + info.getType() + " extra info:" + info.getExtraInfo());

                // A repeated broadcast for the network already recorded changes nothing.
                if (isSameNetwork(info, this.activeNetwork))
                {
                    return;
                }

                if (handler != null)
                {
                    // Removing the pending message first means a burst of broadcasts leads to one
                    // restart, 1 second after the last of them.
                    handler.removeMessages(2);
                    handler.sendEmptyMessageDelayed(2, 1000);
                }

                activeNetwork = info;
            }
        }
    }

    private void registerConnectivityReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);
    }
}
