/*
 * Holds the host, port string and slash-less path that parseUrl splits from an http URL, for
 * connect and startGet to read.
 */
package com.obrilor.mediarender.utils.http;

class UrlInfo {
	private final String host;
	private final String port;
	private final String target;

	UrlInfo(String host, String port, String target) {
		this.host = host;
		this.port = port;
		this.target = target;
	}

	String getHost() {
		return host;
	}

	String getPort() {
		return port;
	}

	String getTarget() {
		return target;
	}

}
