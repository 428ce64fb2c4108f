/*
 * Immutable pairing of a cache key with the file path ImageCache recorded for it.
 */
package com.obrilor.mediarender.remote;

class CacheEntry {

    private final String key;
    private final String path;

    CacheEntry(String key, String path) {
        this.key = key;
        this.path = path;
    }

    String getKey() {
        return key;
    }

    String getPath() {
        return path;
    }
}
