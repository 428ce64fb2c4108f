/*
 * Creates a SurfaceView that fills its FrameLayout and is centred in it. It relays the holder's
 * created, changed and destroyed callbacks to a PlayerViewListener, passing the view itself.
 */
package com.obrilor.mediarender.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.obrilor.mediarender.player.api.PlayerViewListener;

public class SurfaceViewCallback implements SurfaceHolder.Callback {
    /**
     * PlayerView sets this before registering the callback; each callback dereferences it.
     */
    PlayerViewListener listener;
    SurfaceView surfaceView;

    SurfaceViewCallback(Context context) {
        surfaceView = new SurfaceView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        surfaceView.setLayoutParams(layoutParams);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        listener.onPlayerViewCreated(surfaceView);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the new width and height are passed on; the pixel format is dropped.
        listener.onViewSizeChanged(surfaceView, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        listener.onPlayerViewDestroyed(surfaceView);
    }
}
