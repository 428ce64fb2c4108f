package com.obrilor.mediarender.remote;

import android.os.Bundle;

/**
 * The remote render's control names for {@link PlaybackListener}'s commands: setUrl and
 * setDataSource prepare.
 */
public interface RemoteRenderControl extends PlaybackListener {

    void setListener(RenderListener listener);

    default void setUrl(String url, Bundle meta) {
        prepare(url, meta);
    }

    default void setDataSource(String url, Bundle meta) {
        prepare(url, meta);
    }
}
