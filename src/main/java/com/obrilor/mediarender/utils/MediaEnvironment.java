package com.obrilor.mediarender.utils;

import android.content.Context;

/** The process's media environment: the application context and the name of the render in it. */
public class MediaEnvironment {

    private static MediaEnvironment instance;
    private final Context context;
    private final String name;

    private MediaEnvironment(Context context, String name) {
        this.context = context.getApplicationContext();
        this.name = name;
    }

    public static void setupEnvironment(Context context, String name) {
        instance = new MediaEnvironment(context, name);
    }

    public static MediaEnvironment getInstance() {
        return instance;
    }
}
