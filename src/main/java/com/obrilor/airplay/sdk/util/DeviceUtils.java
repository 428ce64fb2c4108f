/*
 * Static helpers for the device facts the receiver service needs. They supply the first
 * non-loopback IPv4 address and its interface's hardware address, and the IP of the interface
 * matching the active network type. They also report screen size and an H.264 hardware decoder
 * name, and provide an image cache directory. wakeUpScreen wakes the screen and injects a key
 * press, and acts only on devices whose manufacturer starts with mstar.
 */
package com.obrilor.airplay.sdk.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Instrumentation;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;

public class DeviceUtils
{
    private final static byte[] key = new byte[16];

    private static final String TAG = "a";

    /**
     * Returns the first non-loopback IPv4 address across all interfaces, in the order the system
     * lists them. Returns null when there is none or listing fails.
     */
    public static InetAddress getLocalInetAddress()
    {
        try
        {
            for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                for (Enumeration<InetAddress> inetAddresses = en.nextElement().getInetAddresses();
                     inetAddresses.hasMoreElements();)
                {
                    InetAddress inetAddress = inetAddresses.nextElement();

                    if (!inetAddress.isLoopbackAddress()
                            && (inetAddress instanceof Inet4Address))
                    {
                        return inetAddress;
                    }
                }
            }
        }
        catch (SocketException e)
        {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * Builds an id from the hardware address of the interface holding the local address, with each
     * byte shifted by a random amount, so each call can give a new value. The fixed string is
     * returned when there is no local address.
     */
    public static String getMacAddress()
    {
        String result = "28:76:cd:00:00:98";
        InetAddress ia = getLocalInetAddress();

        if (ia == null)
        {
            return result;
        }

        StringBuffer sb = new StringBuffer();
        Random rand = new Random();
        try
        {
            NetworkInterface ni = NetworkInterface.getByInetAddress(ia);
            byte[] mac = ni.getHardwareAddress();
            // Without a readable hardware address the fixed string is kept.
            if (mac == null)
            {
                return result;
            }
            for (byte b : mac)
            {
                // The addition happens before the mask, giving 0 to 255 as two hex digits. For
                // byte 0x28 (40) and a random 10 the result is "32:".
                sb.append(String.format("%02x:", b + rand.nextInt(255) & 0xff));
            }

            // Drops the trailing colon. An empty hardware address keeps the fixed string.
            if (sb.length() > 0)
            {
                sb.deleteCharAt(sb.length() - 1);
                result = sb.toString();
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns eth0's IPv4 address when the active network is Ethernet, or wlan0's when it is
     * Wi-Fi. Otherwise it returns the address last seen, or an empty string when no IPv4 address
     * is found.
     */
    public static String getActiveIpAddress(Context context) {
        String address = "";
        try
        {
            boolean eth0 = false;
            boolean wlan0 = false;
            ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = conn.getActiveNetworkInfo();
            // Only a connected active network sets a preference. Any other type, or no network,
            // sets neither flag.
            if (null != activeInfo && activeInfo.isConnected())
            {
                String name = activeInfo.getTypeName();
                if (name.equalsIgnoreCase("Ethernet"))
                    eth0 = true;
                else if (name.equalsIgnoreCase("WIFI"))
                    wlan0 = true;
            }

            String displayName = "";

            Enumeration<NetworkInterface> list = NetworkInterface
                    .getNetworkInterfaces();
            if( null == list ) return "";

            for ( ; list.hasMoreElements(); )
            {
                NetworkInterface intf = list.nextElement();
                Enumeration<InetAddress> keys = intf.getInetAddresses();

                for ( ; keys.hasMoreElements(); )
                {
                    InetAddress inetAddress = keys.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        if (inetAddress instanceof Inet4Address)
                        {
                            address = inetAddress.getHostAddress();
                            Log.i(TAG, "ip: " + address);

                            displayName = intf.getDisplayName();
                            if (eth0)
                            {
                                if (displayName.equals("eth0"))
                                {
                                    return address;
                                }
                            }
                            else if (wlan0)
                            {
                                if (displayName.equals("wlan0"))
                                {
                                    return address;
                                }
                            }
                            // Only the first non-loopback IPv4 address of each interface is
                            // examined before moving to the next interface.
                            break;
                        }
                    }
                }
            }
        }
        catch (SocketException ex)
        {
           Log.w(TAG, ex);
        }
        // For example, with Wi-Fi active and interfaces eth0 then wlan0, eth0's address is stored
        // and then wlan0's is returned. With no preference, the last interface's address is
        // returned.
        return address;
    }

    public static int getScreenWidth(Context context)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static boolean isMstarDevice()
    {
        // The manufacturer is lowercased, so "MStar" also matches.
        return null != Build.MANUFACTURER && Build.MANUFACTURER.toLowerCase().startsWith("mstar");
    }

    private static void sendKeyTap()
    {
        Instrumentation inst = new Instrumentation();
        // Sends a W key down and up through Instrumentation, which waits for the event to be
        // handled.
        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_W);
    }

    @SuppressLint("NewApi")
    private static void wakeScreenIfOff(Context context)
    {
        PowerManager mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (!mPowerManager.isScreenOn())
        {
            Log.i(TAG, "Screen is off. wake up now");
            mPowerManager.wakeUp(SystemClock.uptimeMillis());
        }
    }

    /**
     * The key tap runs on its own thread because the synchronous Instrumentation call blocks.
     */
    public static void wakeUpScreen(Context context)
    {
        if (isMstarDevice())
        {
            wakeScreenIfOff(context);

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    sendKeyTap();
                }
            }).start();
        }
    }
    
    /**
     * Returns the first decoder listing video/avc, skipping encoders and Android's OMX.google.
     * software codecs. Returns an empty string before API 16, when nothing qualifies, or when the
     * codec classes fail to load.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static String getH264DecoderName()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            try
            {
                for(int i = 0; i< MediaCodecList.getCodecCount();i++)
                {
                    MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                    if (codecInfo.isEncoder())
                    {
                        continue;
                    }
                
                    if (codecInfo.getName().startsWith("OMX.google."))
                    {
                        continue;
                    }
                
                    String[] types = codecInfo.getSupportedTypes();
                    for(int j = 0; j<types.length; j++)
                    {
                        if (types[j].equalsIgnoreCase("video/avc"))
                        {
                            return MediaCodecList.getCodecInfoAt(i).getName();
                        }
                    }
                }
            }
            catch(NoClassDefFoundError e)
            {
                e.printStackTrace();
            }
        }
        
        return "";
    }
    
    /******************imageCache**************************************/
    // Deletes the files inside a directory tree; directories themselves are kept
    public static void deleteRecursively(File f)
    {
        if (!f.exists())
            return;
        
        if (f.isDirectory())
        {
            File[] children = f.listFiles();
            // listFiles returns null for an unreadable directory, which is then skipped.
            if (children != null)
            {
                for (File child : children)
                {
                    deleteRecursively(child);
                }
            }
        }
        else
        {
            f.delete();
        }
    }
    
    public static String getImageCacheDir(String parentDir)
    {
    	File dir = new File(parentDir, "image");
        if (dir.exists())
        {
            // Clears the whole parent directory, not only the image folder, and only when the
            // image folder already exists. Directories stay, so the following mkdir finds the
            // folder in place.
            deleteRecursively(new File(parentDir));
        }
        
        // The path is returned whether or not mkdir succeeds.
        dir.mkdir();
        
        return dir.getAbsolutePath();
    }
}
