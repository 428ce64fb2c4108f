/*
 * Shows a single image through the player interface, downloading it first unless a cached copy
 * exists. setDataSource only stores the URL; prepare, start and reset each post a message to a
 * main-looper handler, so their work runs on the UI thread in call order. Preparing looks the URL
 * up in ImageCache and either reports prepared at once or streams the download into a cache output
 * stream while a background thread reports speed once a second. The downloader calls back through
 * onLength, onProgress and onError. Starting decodes the cached file or the written stream into
 * the ImageView, which must be set before start or a clearing reset.
 */
package com.obrilor.mediarender.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.obrilor.mediarender.player.exoplayer.BasePlayer;
import com.obrilor.mediarender.utils.BitmapDecoder;
import com.obrilor.mediarender.utils.http.Downloader;
import com.obrilor.mediarender.utils.http.HttpDownloaderNIOImpl;

import java.io.IOException;
import java.io.OutputStream;

public class ImagePlayer extends BasePlayer implements Downloader.Listener {

    private static final String TAG = "ImagePlayer";

    private final Context context;

    /**
     * Set by setDataSource; used as both the cache key and the download address.
     */
    private String url;

    private ImageView imageView;

    /**
     * Latest partial byte count from onProgress, read by the speed thread without locking.
     */
    private int downloadedBytes = 0;

    /**
     * Minus one means no progress has arrived yet; onProgress replaces it with the first partial
     * count.
     */
    private int lastReportedBytes = -1;

    /**
     * Byte length from onLength, returned as both duration and current position.
     */
    private int contentLength;

    /**
     * The speed-reporting thread loops while this is true. A completed or failed download and a
     * reset clear it, which ends that loop.
     */
    private volatile boolean downloading = false;

    private boolean clearOnReset = true; // by default, clear imageView on reset

    /**
     * Null when no download is open; closeDownloader closes it and sets it back to null.
     */
    private Downloader downloader;
    /**
     * Kept after the download so showImage can decode the received bytes when there is no cached
     * path.
     */
    private OutputStream outputStream = null;
    private final Handler handler;
    /**
     * Path of the cached copy, or null when startDownload found no cache entry.
     */
    private String imagePath = null;

    /**
     * Message codes for the handler below; they only need to differ from each other.
     */
    private static final int START_DOWNLOAD = 10000;
    private static final int START_SHOW = 10001;
    private static final int ON_BITMAP = 10002;
    private static final int RESET = 10003;

    public ImagePlayer(Context context) {
        this.context = context;
        // Bound to the main looper so every step that touches imageView or the downloader runs on
        // one thread, in the order posted.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case START_DOWNLOAD:
                        startDownload();
                        break;
                    case START_SHOW:
                        showImage();
                        break;
                    case ON_BITMAP:
                        showBitmap((Bitmap) msg.obj);
                        break;
                    case RESET:
                        resetPlayer();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void setDataSource(String url) throws IOException {
        Log.i(TAG, "setDataSource: url is " + url);
        this.url = url;
    }

    @Override
    public void prepare() {
        Log.i(TAG, "prepareAsync: ");
        sendStartDownload();
    }

    @Override
    public void start() {
        Log.i(TAG, "start: ");
        sendStartShow();
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
        // Posts a reset, which may clear the view and closes any running download.
        sendReset();
    }

    @Override
    public void seekTo(int position) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void release() {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public int getCurrentPosition() {
        // Same value as getDuration, so the image always appears fully played.
        return contentLength;
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public int getDuration() {
        return contentLength;
    }

    @Override
    public void onProgress(int downloaded, int total) {
        Log.i(TAG, "downloaded " + downloaded + " bytes of " + total + " bytes");
        if (downloaded == total) {
            Log.i(TAG, "onDownloaded: close httpDownloader due to download finished");
            downloadedBytes = total;
            closeDownloader();
            listener.onPrepared(this);
            downloading = false;
        }
        // Zero or a count past the total changes nothing here.
        if (downloaded > 0 && downloaded < total) {
            downloadedBytes = downloaded;
            if (lastReportedBytes == -1) {
                lastReportedBytes = downloadedBytes;
            }
        }
    }

    @Override
    public void onLength(int length) {
        contentLength = length;
    }

    @Override
    public void onError(int errorCode, String reason) {
        // map downloader error codes to player error codes
        int type;
        switch (errorCode) {
            case -1003:
                type = -1004;
                break;
            case -1005:
                type = -1002;
                break;
            case -1001:
                type = -1008;
                break;
            case -1004:
                type = -4097;
                break;
            default:
                type = -5009;
        }

        downloading = false;
        listener.onError(this, 1, type);
    }

    /**
     * Must be called before start, and before reset while clearOnReset is true, because both use
     * the view without a null check.
     */
    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setClearOnReset(boolean clearOnReset) {
        this.clearOnReset = clearOnReset;
    }

    private void sendStartDownload() {
        Message msg = Message.obtain();
        msg.what = START_DOWNLOAD;
        handler.sendMessage(msg);
    }

    private void sendStartShow() {
        Message msg = Message.obtain();
        msg.what = START_SHOW;
        handler.sendMessage(msg);
    }

    private void sendReset() {
        Message msg = Message.obtain();
        msg.what = RESET;
        handler.sendMessage(msg);
    }

    private void startDownload() {
        Log.i(TAG, "onStartDownload:" + url);
        // A cache hit skips the download and the speed thread entirely.
        imagePath = ImageCache.getCachedPath(url);
        if (imagePath != null) {
            listener.onPrepared(this);
        } else {
            downloading = true;
            outputStream = ImageCache.createOutputStream(url);
            downloader = new HttpDownloaderNIOImpl(url, outputStream);
            downloader.setListener(this);

            // Sleeps first, so the first sample comes one second after the start; an interrupt is
            // only printed and the loop goes on. Speed is in KB per second by integer division:
            // 300000 minus 100000 bytes is 200000, divided by 1024 gives 195.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (downloading) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        int speed = (downloadedBytes - lastReportedBytes) / 1024;
                        listener.onInfo(ImagePlayer.this, 704, speed);
                        lastReportedBytes = downloadedBytes;
                    }
                }
            }).start();
        }
    }

    private void showBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Prefers the cached file and otherwise decodes the downloaded stream. A null bitmap leaves
     * the view as it was, and an OutOfMemoryError is reported through onError instead of being
     * thrown.
     */
    private void showImage() {
        Log.i(TAG, "onStartShow: ");
        Bitmap bitmap = null;
        try {
            if (imagePath != null) {
                bitmap = BitmapDecoder.decodeFile(imagePath);
            } else if (outputStream != null) {
                bitmap = ImageCache.toBitmap(outputStream);
            }
        } catch (OutOfMemoryError e) {
            listener.onError(this, 1, 9011);
            Log.e(TAG, "onStartShow: error due to low memory");
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Resetting the counters makes the next speed sample start fresh.
     */
    private void resetPlayer() {
        Log.i(TAG, "onResetPlayer: close httpDownloader due to player closed");

        if (clearOnReset) {
            // Runs before the counters are cleared; with clearOnReset false the last image stays
            // on screen.
            imageView.setImageBitmap(null);
        }

        downloadedBytes = 0;
        lastReportedBytes = -1;
        // Cleared before the downloader closes so the speed thread stops at its next check.
        downloading = false;
        closeDownloader();
    }

    private void closeDownloader() {
        // The null check lets completion, reset or repeated calls close it safely more than once;
        // removing the listener stops further callbacks into this player.
        if (downloader != null) {
            downloader.close();
            downloader.removeListener(this);
            downloader = null;
        }
    }
}
