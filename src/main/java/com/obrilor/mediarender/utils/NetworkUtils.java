/*
 * Finds this device's first IPv4 interface address, turns its prefix length into a dotted netmask,
 * and compares two addresses under a mask. getLocalIp and getNetmask each rescan the interfaces
 * through getLocalAddress, so a change between the two calls can make them describe different
 * interfaces. isSameSubnet takes strings, so the results of getHost, getLocalIp and getNetmask can
 * be passed straight in.
 */
package com.obrilor.mediarender.utils;

import android.net.Uri;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Address helpers for telling whether a media URL is served from this device's own subnet.
 */
public class NetworkUtils {

    public static String getHost(String url) {
        // Surrounding whitespace is trimmed before parsing. A null url gives null, as does a url
        // without a host part.
        return url == null ? null : Uri.parse(url.trim()).getHost();
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or null.
     */
    public static String getLocalIp() {
        InterfaceAddress address = getLocalAddress();
        return address == null ? null : address.getAddress().getHostAddress();
    }

    public static String getNetmask() {
        InterfaceAddress address = getLocalAddress();
        if (address == null) {
            return null;
        }
        // Prefix 24 gives -1 << 8, which is 0xFFFFFF00 and prints as 255.255.255.0. Prefix 0 is
        // handled separately because Java uses only the low five bits of an int shift count, so -1
        // << 32 stays -1 instead of becoming 0.
        int mask = address.getNetworkPrefixLength() == 0 ? 0 : -1 << (32 - address.getNetworkPrefixLength());
        // The unsigned shift and the & 0xff keep each octet in 0..255.
        return ((mask >>> 24) & 0xff) + "." + ((mask >>> 16) & 0xff) + "." + ((mask >>> 8) & 0xff) + "." + (mask & 0xff);
    }

    public static boolean isSameSubnet(String host, String ip, String netmask) {
        if (host == null || ip == null || netmask == null) {
            return false;
        }
        try {
            // A dotted literal is parsed without a lookup, but a host name goes through name
            // resolution. An IPv6 address fails the cast in toInt and ends up as false below.
            int mask = toInt(InetAddress.getByName(netmask));
            return (toInt(InetAddress.getByName(host)) & mask) == (toInt(InetAddress.getByName(ip)) & mask);
        } catch (Exception e) {
            Log.w("NetworkUtils", "isSameSubnet: " + e);
            return false;
        }
    }

    private static int toInt(InetAddress address) {
        // Throws ClassCastException for an IPv6 address.
        byte[] b = ((Inet4Address) address).getAddress();
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    /**
     * Interfaces are scanned in enumeration order, and the first IPv4 address on the first up,
     * non-loopback interface wins. Returns null if there is none or if the scan throws.
     */
    private static InterfaceAddress getLocalAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress address : nif.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            Log.w("NetworkUtils", "getLocalAddress: " + e);
        }
        return null;
    }
}
