/*
 * Static helpers for the ad flow. They cover the policy checks on a media url, checks on a loaded
 * AdProperty (date window, play time, local file), and error-code strings for AdSdk.reportError.
 * They also keep the last play time in MediaEnvironment, which drives a 300-second cooldown.
 * canPlayAd combines the cooldown, scheme and local-subnet checks, with getLocalIp supplying the
 * device address.
 */
package com.obrilor.mediarender.remotemediarender.player.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obrilor.mediarender.utils.FileUtils;
import com.obrilor.mediarender.utils.MediaEnvironment;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import tv.fun.ad.AdSdk;

public class AdHelper {
	enum DeliverError {DeliverDownloadFailed, HostUnreachable, ConnectionFailed, Null, JsonFailure, Others};
	
	static String getDeliverType() {
		return "2";
	}
	
	/**
	 * Low byte first: 0x0100A8C0 gives 192.168.0.1.
	 */
	private static String formatIpv4(int ip) {
		return (ip & 0xFF) + "."
				+ ((ip >> 8) & 0xFF) + "."
				+ ((ip >> 16) & 0xFF) + "."
				+ ((ip >> 24) & 0xFF);
	}
	
	/**
	 * Returns null with no active network or a type other than Wi-Fi or Ethernet. For Ethernet it
	 * returns the first non-loopback IPv4 address of any interface, or null if there is none or on
	 * SocketException.
	 */
	static String getLocalIp(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if(info == null){
                return null;
        }
        int netType = info.getType();
        if(netType == ConnectivityManager.TYPE_WIFI){
                WifiManager m = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiinfo = m.getConnectionInfo();
                int ip = wifiinfo.getIpAddress();
                return formatIpv4(ip);
        } else if (netType == ConnectivityManager.TYPE_ETHERNET) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                        NetworkInterface intf = interfaces.nextElement();
                        Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                        while (enumIpAddr.hasMoreElements()) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                                        String addr = inetAddress.getHostAddress();
                                        return addr;
                                }
                        }
                }
            } catch (SocketException e) {
                    e.printStackTrace();
                    Log.e("DLNAAdService", e.toString());
            }
        }
        return null;
	}
	
	static String deliverErrorCode(DeliverError error) {
		// Ordinal plus 21, so DeliverDownloadFailed gives "21" and Others gives "26"; reordering
		// the enum changes the reported codes.
		return (error.ordinal() + 21) + "";
	}
	
	static String playErrorCode(PlayError error) {
		// Ordinal plus 31: AdFileDownloadFailed "31", OtherPlayingError "32", AdFileNonExist "33".
		return (error.ordinal() + 31) + "";
	}
	
	static void savePlayingTime(long currentTime) {
		MediaEnvironment util = MediaEnvironment.getInstance();
		// Stored as a decimal string of epoch milliseconds; getPlayingTime parses it back and
		// getCooldownLeft measures from it.
		util.setProperty("DLNAAdPlayingTime", currentTime+"");
	}
	
	static void sendAdReport(Context context, String url, String devId) {
		Log.v("DLNAAdService", "sendAdReport, provider:" + devId + ", url:" + url);
		AdSdk.sendReport(context, devId, url);
	}
	
	// true for a non-playlist ip url on the local subnet, or when the local ip is unknown
	public static boolean isAllowedUrl(Context context, String url) {
		String proto = null;
		if (url.startsWith("http://")) {
			proto = "http://";
		} else if (url.startsWith("https://")) {
			proto = "https://";
		}
		
		// Searches from just past the scheme. With no path, index is -1 and the whole rest becomes
		// the host part.
		int index = url.indexOf("/", proto.length());
		String hostAndPort = null;
		if (index > proto.length()) {
			//	host and port exist
			hostAndPort = url.substring(proto.length(), index);
		} else {
			hostAndPort = url.substring(proto.length());
		}
		
		if (!hostAndPort.contains(".")) {
			return false;
		}
		
		String host = null;
		if (hostAndPort.contains(":")) {
			host = hostAndPort.substring(0, hostAndPort.indexOf(":"));
		} else {
			host = hostAndPort;
		}
		
		String[] hostParts = host.split("\\.");
		if (hostParts != null) {
			if (hostParts.length != 4) {
				return false;
			}
			for (String part : hostParts) {
				if (!isDigits(part)) {
					return false;
				}
			}
		} else {
			return false;
		}
		
		String local = getLocalIp(context);
		if (local != null) {
			String[] localParts = local.split("\\.");
			if (localParts != null && localParts.length == 4) {
				if (hostParts[0].equals(localParts[0]) &&
						hostParts[1].equals(localParts[1]) &&
						hostParts[2].equals(localParts[2])) {
					String lowercaseUrl = url.toLowerCase();
					if (lowercaseUrl.endsWith(".m3u8") ||
							lowercaseUrl.endsWith(".m3u")) {
						return false;
					}
					return true;
				}
			}
			return false;
		}
		
		// With no known local ip, any dotted-quad url counts as allowed.
		return true;
	}
	
	/*
	 * 是否在广告的时间区间，只能在广告的起始日期之后和结束日期之前
	 * */
	static boolean isAdExpired(AdProperty property) {
		String startDate = property.getValue(AdProperty.Attr.StartDate);
		String endDate = property.getValue(AdProperty.Attr.EndDate);
		long adStartDate = 0;
		long adEndDate = 0;
		
		if (startDate == null) {
			return false;
		}
			
		if (endDate == null) {
			return false;
		}
		
		// Both values are epoch milliseconds: with start 1000 and end 2000 the ad is expired when
		// now is below 1000 or above 2000. Missing or unparseable values count as not expired.
		try {
			adStartDate = Long.parseLong(startDate);
			adEndDate = Long.parseLong(endDate);
		} catch (NumberFormatException nfe) {
			Log.w("DLNAAdService", "parse ad time span failed with " + nfe);
			return false;
		}
		long currentTime = System.currentTimeMillis();
		if (currentTime < adStartDate) {
			Log.w("DLNAAdService", "ad is too early to display");
			return true;
		} else if (currentTime > adEndDate) {
			Log.w("DLNAAdService", "ad is too late to display");
			return true;
		}
		return false;
	}
	
	/**
	 * Checks only that each char is 0 to 9; an empty string passes.
	 */
	private static boolean isDigits(String s) {
		for (int n=0; n<s.length(); ++n) {
			char c = s.charAt(n);
			if (c < '0') {
				return false;
			} else if (c > '9') {
				return false;
			}
		}
		
		return true;
	}
	
	static String getPlayType() {
		return "3";
	}
	
	/**
	 * Returns true only when the cooldown is over, the url is http or https, and isAllowedUrl is
	 * false; every refusal logs its reason.
	 */
	static boolean canPlayAd(Context context, String url) {
		String reason = null;
		int left = getCooldownLeft();
		if (left > 0) {
			reason = "won't play ad in " + left + " s"; 
		} else if (!isHttpUrl(url)) {
			reason = "won't play ad for non http/https url";
		} else if (!isAllowedUrl(context, url)) {
			return true;
		} else {
			reason = "won't play ad for local area url";
		}
		
		Log.v("DLNAAdService", reason);
		return false;
	}
	
	static boolean hasPlayTime(AdProperty property) {
		try {
			String playTime = property.getValue(AdProperty.Attr.Time);
			// Time must parse as a positive integer; "0", "-5" or "abc" give false.
			if (playTime == null || playTime.length() <= 0) {
				Log.w("DLNAAdService", "ad time doesn't exist");
				return false;
			}
			if (Integer.parseInt(playTime) <= 0) {
				return false;
			}
			return true;
		} catch (NumberFormatException nfe) {
			Log.w("DLNAAdService", "ad time parse error:" +nfe);
			return false;
		}
	}
	
	private static boolean isHttpUrl(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return true;
		} else {
			return false;
		}
	}
	
	static long getPlayingTime() {
		MediaEnvironment util = MediaEnvironment.getInstance();
		// Defaults to 0 when never saved, which makes getCooldownLeft strongly negative, so no
		// cooldown applies.
		return Long.parseLong(util.getProperty("DLNAAdPlayingTime", "0"));
	}
	
	static boolean hasLocalFile(AdProperty property) {
		String path = property.getValue(AdProperty.Attr.AdFilePath);
		if (path != null && path.length() > 0) {
			if (FileUtils.exists(path)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	static int getCooldownLeft() {
		long last = getPlayingTime();
		// Seconds left of a 300 s cooldown, with elapsed time truncated to whole seconds. 60500 ms
		// since the last play gives 300 - 60 = 240; zero or below means free to play.
		int left = (int)(300L - (System.currentTimeMillis() - last) / 1000);
		return left;
	}
	
	enum PlayError {
		AdFileDownloadFailed, OtherPlayingError, AdFileNonExist
	};
}
