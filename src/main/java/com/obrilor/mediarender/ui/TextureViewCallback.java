/*
 * Creates a TextureView that fills its FrameLayout and is centred in it. It relays its
 * SurfaceTexture becoming available, resized or destroyed to a PlayerViewListener, passing the
 * view itself.
 */
package com.obrilor.mediarender.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.obrilor.mediarender.player.api.PlayerViewListener;

public class TextureViewCallback implements TextureView.SurfaceTextureListener {
    /**
     * PlayerView sets this before attaching the listener; each callback dereferences it.
     */
    PlayerViewListener listener;
    TextureView textureView;

    TextureViewCallback(Context context) {
        textureView = new TextureView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        textureView.setLayoutParams(layoutParams);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The initial width and height are not passed on here; only later size changes are.
        listener.onPlayerViewCreated(textureView);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        listener.onViewSizeChanged(textureView, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        listener.onPlayerViewDestroyed(textureView);
        // Returning true lets the TextureView release the SurfaceTexture itself after this call.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
