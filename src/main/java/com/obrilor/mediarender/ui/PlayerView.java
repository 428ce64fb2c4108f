/*
 * Hosts the video output in a FrameLayout, as either a SurfaceView or a TextureView, and sizes it
 * to the window. setDisplayType swaps the chosen view into the container and points its helper
 * callback back at this object. This object then relays surface creation and destruction to the
 * outer PlayerViewListener and records the surface size. Video size and rotation arrive through
 * onVideoSizeChanged, and resizePlayerView then fits the SurfaceView by changing its layout and
 * buffer size, or the TextureView by a transform matrix. resetDisplay clears the stored video size
 * and rotation and returns the view to window scale, and every sizing step measures against the
 * window size read once at construction.
 */
package com.obrilor.mediarender.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obrilor.mediarender.player.api.Player;
import com.obrilor.mediarender.player.api.PlayerViewListener;
import com.obrilor.mediarender.player.api.RatioMode;
import com.obrilor.mediarender.player.proxy.VideoPlayerProxy;

public class PlayerView implements PlayerViewListener {

    /**
     * Outer listener that receives the created and destroyed events forwarded from the helpers; it
     * must be set before a surface is created, because forwarding dereferences it.
     */
    private PlayerViewListener playerViewListener;
    private FrameLayout container;
    /**
     * Each helper is created on the first use of its display type and then kept, so switching back
     * reuses the same view.
     */
    private SurfaceViewCallback surfaceHelper;
    private TextureViewCallback textureHelper;
    private VideoPlayerProxy playerProxy;
    private Player.DisplayType displayType;
    /**
     * Default display size in pixels, read once in the constructor; it stays 0 when no
     * WindowManager is available.
     */
    private int windowWidth;
    private int windowHeight;
    /**
     * Set while the current surface is destroyed, so late size callbacks can't overwrite the last
     * known surface size.
     */
    private boolean viewDestroyed = false;

    /**
     * Reported by onVideoSizeChanged and read only by the TextureView path; a zero size means not
     * yet reported, and the proxy's size is used instead.
     */
    private int rotation = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Last surface size from onViewSizeChanged; resetDisplay scales the TextureView by it relative
     * to the window.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    public PlayerView(FrameLayout playerContainer) {
        container = playerContainer;
        WindowManager wm = (WindowManager)container.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            windowWidth = metrics.widthPixels;
            windowHeight = metrics.heightPixels;
        }
    }

    public void setDisplayType(Player.DisplayType type) {
        // The first call only records the type; later calls with the same type return early, so
        // the view isn't removed and re-added.
        if (displayType == null) {
            Log.w("PlayerView", "lastDisplayType is undefined");
            displayType = type;
        } else {
            if (type == displayType) {
                Log.w("PlayerView", "don't init because it's already done");
                return;
            }
        }
        // Only one output view is in the container at a time.
        container.removeAllViews();
        if (type == Player.DisplayType.SURFACE_VIEW) {
            if (surfaceHelper == null) {
                surfaceHelper = new SurfaceViewCallback(container.getContext());
            }
            // The listener and callback are attached on every switch, so a reused helper reports
            // to this object again.
            surfaceHelper.listener = this;
            container.addView(surfaceHelper.surfaceView);
            surfaceHelper.surfaceView.getHolder().addCallback(surfaceHelper);
        } else {
            if (textureHelper == null) {
                textureHelper = new TextureViewCallback(container.getContext());
            }
            textureHelper.listener = this;
            container.addView(textureHelper.textureView);
            textureHelper.textureView.setSurfaceTextureListener(textureHelper);
        }
        displayType = type;
    }

    public void setPlayerViewListener(PlayerViewListener playerViewListener) {
        this.playerViewListener = playerViewListener;
    }

    public void setVideoPlayerProxy(VideoPlayerProxy videoPlayerProxy) {
        this.playerProxy = videoPlayerProxy;
    }

    /**
     * Returns null when that display type has never been set up.
     */
    public View getView(Player.DisplayType type) {
        if (type == Player.DisplayType.SURFACE_VIEW) {
            Log.i("PlayerView", "return surfaceView");
            return surfaceHelper != null ? surfaceHelper.surfaceView : null;
        } else {
            Log.i("PlayerView", "return textureView");
            return textureHelper != null ? textureHelper.textureView : null;
        }
    }

    @Override
    public void onPlayerViewCreated(View playerView) {
        Log.i("PlayerView", "onPlayerViewCreated");
        viewDestroyed = false;
        playerViewListener.onPlayerViewCreated(playerView);
    }

    @Override
    public void onPlayerViewDestroyed(View playerView) {
        Log.i("PlayerView", "onPlayerViewDestroyed");
        viewDestroyed = true;
        playerViewListener.onPlayerViewDestroyed(playerView);
    }

    @Override
    public void onViewSizeChanged(View view, int w, int h) {
        // Sizes reported after destruction are ignored until onPlayerViewCreated clears the flag.
        if (!viewDestroyed) {
            surfaceWidth = w;
            surfaceHeight = h;
        }
    }

    public void resizePlayerView(Player.DisplayType type, RatioMode curRatioMode) {
        if (type == Player.DisplayType.SURFACE_VIEW) {
            resizeSurfaceView(curRatioMode);
        } else {
            resizeTextureView(curRatioMode);
        }
    }

    private void resizeSurfaceView(RatioMode curRatioMode) {
        if (playerProxy == null) {
            Log.w("PlayerView", "videoPlayerProxy is null, ignore resize playerView");
            return;
        }

        // The size comes from the proxy here, not from onVideoSizeChanged.
        int w = playerProxy.getVideoWidth();
        int h = playerProxy.getVideoHeight();
        int videoFinalWidth = 0;
        int videoFinalHeight = 0;
        if (curRatioMode == RatioMode.AUTO_SCALE) {
            int scaleFactor = 1;
            float finalScaleFactor = 1;
            float scaleWidthFactor = (float) w / windowWidth;
            float scaleHeightFactor = (float) h / windowHeight;
            // Ratios of video size to window size per side; the larger one tells how far the video
            // exceeds the window on its tighter side.
            float scaleFactorMax = Math.max(scaleWidthFactor, scaleHeightFactor);
            // snap the downscale to 1, 2, 4 or 8 and keep the remainder in finalScaleFactor
            if (scaleFactorMax == 1 || scaleFactorMax == 2 || scaleFactorMax == 4
                    || scaleFactorMax == 8) {
                scaleFactor = (int) scaleFactorMax;
            } else if (!(scaleFactorMax < 1)) {
                if (!(scaleFactorMax < 2)) {
                    if (scaleFactorMax < 4) {
                        scaleFactor = 2;
                    } else if (scaleFactorMax < 8) {
                        scaleFactor = 4;
                    } else {
                        scaleFactor = 8;
                    }
                }
                // Only values between the steps reach here. With a 1920x1080 window, a 2560x1440
                // video gives a max of 1.333, so scaleFactor stays 1 and finalScaleFactor is 0.75.
                // A 3840x2160 video gives exactly 2 and is taken above, leaving finalScaleFactor
                // at 1. Below 1, both factors stay 1.
                finalScaleFactor = scaleFactor / scaleFactorMax;
            }

            // w / scaleFactor is an integer division done before the float multiply. Both sides
            // get the same factors, so these values only feed the aspect ratio below; the final
            // size comes from the window.
            int videoOriginalWidth = (int) (w / scaleFactor * finalScaleFactor);
            int videoOriginalHeight = (int) (h / scaleFactor * finalScaleFactor);
            float videoScaleFactor = (float) videoOriginalWidth
                    / (float) videoOriginalHeight;

            // A video wider in aspect than the window takes the window width, any other takes the
            // window height, keeping the aspect ratio, so both sides fit inside the window.
            if (videoScaleFactor >= (float) windowWidth / windowHeight) {
                videoFinalWidth = windowWidth;
                videoFinalHeight = (int) (videoFinalWidth / videoScaleFactor);
            } else {
                // For example, with a 1920x1080 window, a 1440x1080 video has a ratio of 1.333,
                // below 1.778, so it gets height 1080 and width 1440.
                videoFinalHeight = windowHeight;
                videoFinalWidth = (int) (videoFinalHeight * videoScaleFactor);
            }

            Log.i("PlayerView", "videoOriginalWidth is "
                    + w + ", videoOriginalHeight is "
                    + h + ", finalScaleFactor is "
                    + videoScaleFactor + " resize: "
                    + "videoFinalWidth is "
                    + videoFinalWidth + ", videoFinalHeight is "
                    + videoFinalHeight);
        } else if (curRatioMode == RatioMode.FULL_SCREEN) {
            // This mode stretches to the window whatever the video aspect.
            videoFinalWidth = windowWidth;
            videoFinalHeight = windowHeight;
        }

        // Any other RatioMode leaves both sides at zero and so fills the window; a computed zero
        // side falls back the same way.
        if (videoFinalWidth == 0) {
            videoFinalWidth = windowWidth;
        }
        if (videoFinalHeight == 0) {
            videoFinalHeight = windowHeight;
        }

        // Neither side may exceed the window.
        if (videoFinalWidth > windowWidth) {
            videoFinalWidth = windowWidth;
        }

        if (videoFinalHeight > windowHeight) {
            videoFinalHeight = windowHeight;
        }

        // The SurfaceView must already be set up; setFixedSize makes the surface buffer match the
        // new layout size.
        FrameLayout.LayoutParams layoutParams
                = (FrameLayout.LayoutParams) surfaceHelper.surfaceView.getLayoutParams();
        layoutParams.width = videoFinalWidth;
        layoutParams.height = videoFinalHeight;
        surfaceHelper.surfaceView.getHolder().setFixedSize(videoFinalWidth, videoFinalHeight);
        surfaceHelper.surfaceView.setLayoutParams(layoutParams);
    }

    private void resizeTextureView(RatioMode curRatioMode) {
        // Prefers the size from onVideoSizeChanged and falls back to the proxy while that is still
        // zero.
        int w = videoWidth != 0 ? videoWidth : playerProxy.getVideoWidth();
        int h = videoHeight != 0 ? videoHeight : playerProxy.getVideoHeight();

        // FULL_SCREEN makes sx and sy both 1, so in the unrotated path the transform is the
        // identity.
        if (curRatioMode == RatioMode.FULL_SCREEN) {
            w = windowWidth;
            h = windowHeight;
        }

        float sx = (float) windowWidth / (float) w;
        float sy = (float) windowHeight / (float) h;
        Log.i("PlayerView", "videoOriginalWidth is " + w
                + ", videoOriginalHeight is " + h
                + ", windowWidth is " + windowWidth
                + ", windowHeight is " + windowHeight
                + ", sx is " + sx + ", sy is " + sy);
        // Pre operations act on points before post ones. Content is first scaled from window size
        // to w by h, then centred in the window, then rotated and fitted about the window centre.
        Matrix matrix = new Matrix();
        if (rotation == 90 || rotation == 270) {
            float vw = textureHelper.textureView.getWidth();
            float vh = textureHelper.textureView.getHeight();
            // Rotating the view bounds a quarter turn about the window centre swaps their sides;
            // for example, a 1920x1080 view maps to a rect 1080 wide and 1920 high.
            matrix.postRotate(rotation, windowWidth / 2, windowHeight / 2);
            RectF originalRect = new RectF(0, 0, vw, vh);
            RectF rotatedRect = new RectF();
            matrix.mapRect(rotatedRect, originalRect);
            // The rotated sides swap, so the width is measured against the window height and the
            // height against the window width; the smaller factor fits both.
            if (curRatioMode == RatioMode.AUTO_SCALE) {
                float scaleWidthFactor = (float) windowHeight / (float) w;
                float scaleHeightFactor = (float) windowWidth / (float) h;
                matrix.preTranslate((windowWidth - w) / 2,
                        (windowHeight - h) / 2);
                matrix.preScale((float) w / (float) windowWidth,
                        (float) h / (float) windowHeight);
                if (scaleWidthFactor >= scaleHeightFactor) {
                    matrix.postScale(
                            scaleHeightFactor,
                            scaleHeightFactor,
                            windowWidth / 2,
                            windowHeight / 2);
                } else {
                    matrix.postScale(
                            scaleWidthFactor,
                            scaleWidthFactor,
                            windowWidth / 2,
                            windowHeight / 2);
                }
            } else {
                // Other modes stretch the rotated rect to cover the window, for example by
                // 1920/1080 across and 1080/1920 down for the rect above.
                matrix.postScale(
                        windowWidth / rotatedRect.width(),
                        windowHeight / rotatedRect.height(),
                        windowWidth / 2,
                        windowHeight / 2);
            }
        } else {
            // For example, with a 1920x1080 window and a 960x720 video, the frame is scaled to
            // 960x720 and offset by 480,180 to centre it. Then sx of 2 and sy of 1.5 pick 1.5,
            // giving 1440x1080, centred with side bars.
            matrix.preTranslate((windowWidth - w) / 2, (windowHeight - h) / 2);
            matrix.preScale((float) w / (float) windowWidth,
                    (float) h / (float) windowHeight);
            if (sx >= sy) {
                matrix.postScale(sy, sy, windowWidth / 2, windowHeight / 2);
            } else {
                matrix.postScale(sx, sx, windowWidth / 2, windowHeight / 2);
            }
        }
        textureHelper.textureView.setTransform(matrix);
        // postInvalidate requests a redraw and may be called from any thread.
        textureHelper.textureView.postInvalidate();
    }

    /**
     * Clearing the reported size and rotation makes the next TextureView resize use the proxy's
     * size again.
     */
    public void resetDisplay(Player.DisplayType type) {
        rotation = 0;
        videoWidth = 0;
        videoHeight = 0;
        if (type == Player.DisplayType.SURFACE_VIEW) {
            // The SurfaceView returns to the window size in both its layout and its buffer.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceHelper.surfaceView.getLayoutParams();
            layoutParams.width = windowWidth;
            layoutParams.height = windowHeight;
            surfaceHelper.surfaceView.getHolder().setFixedSize(windowWidth, windowHeight);
            surfaceHelper.surfaceView.setLayoutParams(layoutParams);
        } else {
            // Scales the TextureView about the window centre by the last surface size over the
            // window size; equal sizes give the identity.
            float sx = (float) surfaceWidth / (float) windowWidth;
            float sy = (float) surfaceHeight / (float) windowHeight;
            Log.i("PlayerView", "currentWidth is " + surfaceWidth
                    + ", currentHeight is " + surfaceHeight
                    + ", windowWidth is " + windowWidth
                    + ", windowHeight is " + windowHeight
                    + ", sx is " + sx + ", sy is " + sy);
            Matrix matrix = new Matrix();
            matrix.postScale(
                    sx,
                    sy,
                    windowWidth / 2,
                    windowHeight / 2);
            textureHelper.textureView.setTransform(matrix);
            textureHelper.textureView.postInvalidate();
        }
    }

    /**
     * Only stores the values; nothing is resized until resizePlayerView is called.
     */
    public void onVideoSizeChanged(int video_width, int video_height, int rotation) {
        Log.i("PlayerView", "onVideoSizeChanged: videoWidth is " + video_width
                + ", videoHeight is " + video_height + ", rotation is " + rotation);
        this.videoWidth = video_width;
        this.videoHeight = video_height;
        this.rotation = rotation;
    }
}
