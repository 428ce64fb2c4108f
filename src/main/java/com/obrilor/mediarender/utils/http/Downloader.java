/*
 * Declares a download handle that reports content length, byte progress and error codes to a
 * listener, and can be closed.
 */
package com.obrilor.mediarender.utils.http;

public interface Downloader {

	public interface Listener {

		public void onProgress(int downloaded, int total);

		public void onError(int errorCode, String reason);

		public void onLength(int contentLength);
	}

	public void setListener(Listener listener);

	public void removeListener(Listener listener);

	public void close();
}
