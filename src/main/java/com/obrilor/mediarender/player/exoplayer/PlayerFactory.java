/*
 * Builds a player for the caller. The cached flag chooses between an ExoPlayer-based wrapper,
 * whose cache mode is picked per device, and the plain MediaPlayer wrapper.
 */
package com.obrilor.mediarender.player.exoplayer;

import android.content.Context;
import android.util.Log;

import com.obrilor.mediarender.player.api.CacheMode;
import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.player.device.DeviceUtil;

/**
 * Create Player instances.
 */

public class PlayerFactory {

    private static ExoPlayerWrapper createCachedPlayer(Context context, boolean fullBuffer, boolean isLocal) {
        CacheMode cacheMode;
        // Devices matched by any of these DeviceUtil checks always get DEFAULT_STRATEGY, whatever
        // fullBuffer says; elsewhere, fullBuffer true selects MORE_BUFFER_STRATEGY. For example,
        // fullBuffer true on a device matching none of the checks gives MORE_BUFFER_STRATEGY,
        // while the same call where isAmlogic920 is true gives DEFAULT_STRATEGY.
        if (DeviceUtil.isDomybox() || DeviceUtil.isMstar338Chip() || DeviceUtil.isVideoScape() ||
                DeviceUtil.isBaofengTv() || DeviceUtil.isAmlogic920()) {
            Log.i("PlayerFactory", "use default buffer mode");
            cacheMode = CacheMode.DEFAULT_STRATEGY;
        } else {
            if (fullBuffer) {
                Log.i("PlayerFactory", "use more buffer mode");
                cacheMode = CacheMode.MORE_BUFFER_STRATEGY;
            } else {
                Log.i("PlayerFactory", "use default buffer mode");
                cacheMode = CacheMode.DEFAULT_STRATEGY;
            }
        }
        // isLocal is passed through unchanged next to the chosen cache mode.
        return new ExoPlayerWrapper(context, cacheMode, isLocal);
    }

    private static MediaPlayerWrapper createMediaPlayer() {
        return new MediaPlayerWrapper();
    }

    /**
     * When cached is false the MediaPlayer wrapper is returned and context, fullBuffer and
     * isLocal are not used.
     */
    public static Player createPlayer(final Context context, boolean cached, boolean fullBuffer, boolean isLocal) {
        if (cached)
            return createCachedPlayer(context, fullBuffer, isLocal);
        else
            return createMediaPlayer();
    }

}
