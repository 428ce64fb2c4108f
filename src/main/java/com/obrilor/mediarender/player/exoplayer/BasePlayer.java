package com.obrilor.mediarender.player.exoplayer;

import android.view.View;

import com.obrilor.mediarender.player.api.Player;

import java.io.IOException;
import java.util.List;

/**
 * Defaults for optional Player features, so subclasses implement only what their engine supports.
 * These do nothing, and buffered position reads 0.
 */
public abstract class BasePlayer implements Player {
    /**
     * Kept for subclasses to fire callbacks; subclasses that route the listener elsewhere leave it
     * null.
     */
    protected Player.PlayerListener listener;

    @Override
    public void setListener(Player.PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDisplayView(View view) {

    }

    @Override
    public void setDataSource(String path, List<String> listSub) throws IOException {

    }

    @Override
    public int getBufferedPosition() {
        return 0;
    }

    @Override
    public void setSpeed(float speed) {

    }
}
