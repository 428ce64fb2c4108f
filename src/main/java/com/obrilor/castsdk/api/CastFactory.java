/*
 * Each call builds a separate CastApi, with its own render and its own registered network
 * receiver.
 */
package com.obrilor.castsdk.api;

import android.content.Context;

import com.obrilor.castsdk.CastApi;

public class CastFactory {
    public static CastControl create(Context context) {
        return new CastApi(context);
    }
}
