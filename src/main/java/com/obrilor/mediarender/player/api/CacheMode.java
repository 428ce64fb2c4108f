/*
 * Names two caching strategies: a default one and one with more buffer.
 */
package com.obrilor.mediarender.player.api;

public enum CacheMode {
    DEFAULT_STRATEGY,
    MORE_BUFFER_STRATEGY
}
