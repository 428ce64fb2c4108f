/*
 * Static helpers for a minimal HTTP/1.1 client. They split an http URL into host, port and path,
 * format the GET request, and pull apart the upper-cased response header.
 */
package com.obrilor.mediarender.utils.http;

import android.annotation.SuppressLint;
import android.util.Log;

public class HttpUtils {

	private static final String CRLF = "\r\n";

	private static final String HTTP = "http://";

	public static String empty = "";

	@SuppressLint("DefaultLocale")
	public static String extractHeader(byte[] buffer, int length) {
		String data = new String(buffer);

		int headerEnd = data.indexOf(CRLF + CRLF);

		if (headerEnd <= 0 || headerEnd > length) {
			return null;
		}
		headerEnd += CRLF.length() * 2;

		data = new String(buffer, 0, headerEnd);

		return data.toUpperCase();
	}

	public static String firstLine(String data) {
		if (data == null) {
			return null;
		}
		int lineEnd = data.indexOf(CRLF);

		if (lineEnd < 0) {
			return null;
		}

		String firstLine = data.substring(0, lineEnd);
		return firstLine != null ? firstLine.trim() : null;
	}

	/**
	 * Returns the trimmed text after the first case-sensitive match of target, up to the next CRLF
	 * or the end; e.g. CONTENT-LENGTH: 1300 gives 1300.
	 */
	public static String getHeaderValue(String data, String target) {
		int start = data.indexOf(target);
		if (start < 0) {
			return null;
		}
		start += target.length();

		int end = data.indexOf(CRLF, start);

		if (start < 0) {
			return null;
		}

		String result;
		if (end >= 0 && end < data.length()) {
			result = data.substring(start, end);
		} else {
			result = data.substring(start);
		}

		return result != null ? result.trim() : null;
	}

	/**
	 * target comes without its leading slash, as parseUrl returns it, and the request line adds
	 * the slash back.
	 */
	public static String buildGetRequest(String url, String target) {
		String header = "GET /" + target + " HTTP/1.1" + CRLF;

		header += "User-Agent: FunTVGet/1.0" + CRLF;
		header += "Accept: */*" + CRLF;
		header += "Host: " + url + CRLF;
		header += "Connection: Keep-Alive" + CRLF;
		header += CRLF;

		return header;
	}

	public static UrlInfo parseUrl(String url) {
		if (!url.startsWith(HTTP)) {
			return null;
		}

		url = url.substring(HTTP.length());

		int relativeUrlPos = url.indexOf("/");
		if (relativeUrlPos < 0) {
			return null;
		}
		String base = url.substring(0, relativeUrlPos);
		String target = url.substring(relativeUrlPos + 1);

		Log.i("HttpDownloader", "base:" + base + ", tagrget:" + target);

		String ip;
		String port;

		String[] addrSegs = base.split(":");
		if (addrSegs == null || (! (addrSegs.length == 2 || addrSegs.length == 1))) {
			return null;
		} else {
			ip = addrSegs[0];
			port = addrSegs.length == 2 ? addrSegs[1] : "80";
		}


		return new UrlInfo(ip, port, target);
	}
}
