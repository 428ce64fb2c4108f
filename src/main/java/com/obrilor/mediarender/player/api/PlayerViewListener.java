/*
 * Callbacks for a view's creation, destruction and size change, each receiving the view.
 */
package com.obrilor.mediarender.player.api;

import android.view.View;

public interface PlayerViewListener {

    void onPlayerViewCreated(View view);

    void onPlayerViewDestroyed(View view);

    void onViewSizeChanged(View view, int width, int height);
}
