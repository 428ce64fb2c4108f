/*
 * Plays media in this process by passing each transport command to a MediaRenderAdapter that
 * arrives through handleEvent. The base class queues commands and calls the platform methods below
 * on its task thread. For DLNA playback, this class also keeps the last valid position.
 */
package com.obrilor.cast.render;

import android.content.Context;
import android.os.Bundle;

import com.obrilor.cast.dlna.DidlUtils;
import com.obrilor.cast.util.CastLog;

/**
 * 在本进程内通过 MediaRenderAdapter 播放的渲染器。
 */
public class DlnaMediaRender extends MediaRender {
    private MediaRenderAdapter adapter = null;
    private int lastPosition = 0;

    DlnaMediaRender(Context context) {
        super(context);
    }

    @Override
    public void handleEvent(MediaRender.RenderEvent event) {
        // Only event type 1 is handled, and it supplies the adapter. The adapter starts null and
        // every playback method dereferences it, so this event must arrive before any command.
        if (event.type == 1)
            adapter = (MediaRenderAdapter) event.payload;
    }

    @Override
    public int getDuration() {
        return adapter.getDuration();
    }

    // dlna 播放时位置为 0 则返回上一次的有效位置
    @Override
    public int getPosition() {
        int position = adapter.getPosition();
        if (isFromAirplay()) {
            return position;
        }
        // A zero or negative reading returns the last positive one instead: 12000 followed by 0
        // returns 12000.
        if(position > 0){
            lastPosition = position;
            return position;
        }else{
            return lastPosition;
        }

    }

    @Override
    protected void platformPlay() {
        adapter.play();
    }

    @Override
    protected void platformStop() {
        adapter.stop();
    }

    @Override
    protected void platformPause() {
        adapter.pause();
    }

    @Override
    protected void platformSeekTo(int offset) {
        adapter.seekTo(offset);
    }

    @Override
    protected boolean platformSetUrl(String url, String pinfo, boolean fromAirplay) {
        // Cleared so that a position from the previous media is never returned for the new one.
        lastPosition = 0;
        if (url != null && !url.trim().isEmpty()) {
            VersionLogger.logVersion();
            Bundle metaData = new Bundle();
            if (url != null) {
                metaData.putString("URL", url);
            }

            if (pinfo != null) {
                metaData.putString("META", pinfo);
                DidlUtils.parseDidlIntoBundle(pinfo, metaData);
            }

            metaData.putBoolean("FROMAIRPLAY", fromAirplay);
            this.adapter.loadMedia(url, metaData);
            // This already runs on the task thread, so the queued Play is handled only after this
            // SetUrl finishes.
            play();
            return true;
        } else {
            CastLog.error("MediaRender", "received empty url");
            return false;
        }
    }
}
