/*
 * Builds a new downloader for the chosen Type. The single-thread and multi-thread variants get
 * both the URL and the cache file name, while the simple variant gets only the URL. Any other
 * value returns null.
 */
package com.obrilor.mediarender.utils.http;

public class HttpDownloaderFactory {
    public static enum Type {
        HttpDownloaderSingleThreadImpl,
        HttpDownloaderMultiThreadImpl,
        HttpDownloaderSimpleImpl,
    }

    public static HttpDownloader createDownloader(Type type, String url,
                                                  String cacheMediaFileName) {
        switch (type) {
            case HttpDownloaderSingleThreadImpl:
                return new HttpDownloaderSingleThreadImpl(url, cacheMediaFileName);

            case HttpDownloaderMultiThreadImpl:
                return new HttpDownloaderMultiThreadImpl(url, cacheMediaFileName);

            case HttpDownloaderSimpleImpl:
                return new HttpDownloaderSimpleImpl(url);

            default:
                return null;
        }
    }
}
