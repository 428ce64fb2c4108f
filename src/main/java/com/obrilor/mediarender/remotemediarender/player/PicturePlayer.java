/*
 * Shows a remote picture through the player interface by downloading it into a uniquely named file
 * under the "tvdlna" directory, decoding the partial file repeatedly to push previews, and passing
 * the final bitmap to the prepared listener. Public calls and downloader callbacks only post
 * messages to the shared MessageThread, and handleMessage runs the matching on* step, which keeps
 * the Created/Downloading state. Once at least 1024 bytes have arrived, the first kilobyte is
 * compared with a static ImageCache shared by all instances, so a matching earlier file can be
 * shown at once instead. setUrl must precede prepareAsync, and release detaches this handler from
 * the dispatcher.
 */
package com.obrilor.mediarender.remotemediarender.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.obrilor.mediarender.utils.BitmapDecoder;
import com.obrilor.mediarender.utils.FileUtils;
import com.obrilor.mediarender.utils.MessageThread;
import com.obrilor.mediarender.utils.http.HttpDownloader;
import com.obrilor.mediarender.utils.http.HttpDownloaderFactory;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class PicturePlayer implements PlayerInterface,
        MessageThread.MessageHandler, HttpDownloader.DownloadListener {
    /**
     * onStartDownload moves Created to Downloading and onReset moves back to Created; the handlers
     * test only these two values.
     */
    private enum State {
        Created,
        Downloading,
        Prepared
    }
    // Task's Id
    private enum TaskId {
        /**
         * Ordinals travel in Message.what and handleMessage maps them back with values()[what], so
         * senders and receiver must use this same enum.
         */
        Release,
        StartDownload,
        SignalDownloadProgress,
        Reset,
        NotifyPrepared,
        NotifyUpdate
    }

    private PreparedListener preparedListener = null;
    private ErrorListener errorListener = null;
    /**
     * Held from setUrl until prepareAsync posts it, then cleared, so a second prepareAsync without
     * setUrl posts nothing.
     */
    private String pendingUrl = null;
    private MessageThread messageDispatcher = null;
    private MediaPlayer.OnInfoListener infoListener = null;
    private HttpDownloader downloader = null;
    /**
     * Last percentage sent through onInfo 704; a new value is reported only when it differs.
     */
    private int bufferPercent = 0;
    private State state = null;
    /**
     * The file being downloaded or, after a cache hit, the earlier file that matched; both decode
     * steps read from here.
     */
    private String cachePath = null;
    /**
     * Set by the first progress of at least 1024 bytes, so the cache comparison runs once per
     * download.
     */
    private boolean sizeReached = false;
    /**
     * Latest progress count; onNotifyUpdate compares it with shownBytes, the count at the last
     * preview that decoded, and skips decoding when they are equal.
     */
    private int downloadedBytes = 0;
    private int shownBytes = 0;

    /**
     * Static and created by the first constructor, so all instances share one cache of downloaded
     * files.
     */
    private static ImageCache imageCache = null;

    public PicturePlayer() {
        Log.i("PicturePlayer", "constructed");

        String tempDir = FileUtils.getDirPath("tvdlna");
        FileUtils.makeDir(tempDir, true);

        if ( imageCache == null ) {
            imageCache = new ImageCache();
        }
        messageDispatcher = MessageThread.getInstance();
        state = State.Created;
    }

    @Override
    public void start() {
        Log.i("PicturePlayer", "start");
    }

    @Override
    public void reset() {
        Log.i("PicturePlayer", "reset");
        // Listeners are cleared now on the caller's side, before the queued Reset runs, so
        // messages still waiting deliver no prepared or info callbacks.
        sendReset();
        infoListener = null;
        preparedListener = null;
    }

    @Override
    public void setDownloadSize(int nSize) {
        // Posted as progress with zero bytes, so it has an effect only while Downloading, through
        // updateDownloadPercent.
        sendDownloadProgress(0, nSize);
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void prepareAsync() {
        // Only a URL set since the last prepareAsync starts a download; onStartDownload still
        // ignores it unless the state is Created.
        if ( pendingUrl!=null ) {
            Log.i("PicturePlayer", "prepareAsync url:" + pendingUrl);
            sendStartDownload(pendingUrl);
        }
        pendingUrl = null;
    }

    @Override
    public void stop() {
        Log.i("PicturePlayer", "stop");
    }

    @Override
    public void pause() {
        Log.i("PicturePlayer", "pause");
    }

    @Override
    public void release() {
        Log.i("PicturePlayer", "release");
        sendRelease();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public void setSeekPosition(int seektime) {
    }

    @Override
    public void reportProgress(int nDownloaded, int nTotal) {
        // Downloader progress is queued like every other step instead of changing fields directly.
        sendDownloadProgress(nDownloaded, nTotal);
    }

    @Override
    public void writeFrame(int nDataSize, int nWSize, ByteArrayOutputStream bs) {

    }

    @Override
    public void reportError(int error, String msg) {
        // Unlisted codes, -1000 and -998 all report ERROR_DOWNLOAD; the listener gets a null
        // player and what=1, e.g. -997 arrives as extra -1004.
        int tvError = PlayerErrorCodes.ERROR_DOWNLOAD;
        switch ( error ) {
        case -1000:
            tvError = PlayerErrorCodes.ERROR_DOWNLOAD;
            break;
        case -998:
            tvError = PlayerErrorCodes.ERROR_DOWNLOAD;
            break;
        case -997:
            tvError = -1004;
            break;
        case -996:
            tvError = -4097;
            break;
        case -995:
            tvError = -1002;
            break;
        case -999:
            tvError = -1008;
            break;
        default:
            break;
        }
        if ( errorListener != null ) {
            errorListener.onError(null, 1, tvError, msg);
        }
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
    }

    @Override
    public void handleMessage(Message msg) {
        // Every queued step runs here, each case unpacking the arguments the matching send* helper
        // stored.
        TaskId id = TaskId.values()[msg.what];
        switch ( id ) {
        case Release:
            onRelease();
            break;
        case StartDownload:
            onStartDownload((String)msg.obj);
            break;
        case SignalDownloadProgress:
            onDownloadProgress(msg.arg1, msg.arg2);
            break;
        case Reset:
            onReset();
            break;
        case NotifyPrepared:
            onNotifyPrepared();
            break;
        case NotifyUpdate:
            onNotifyUpdate();
            break;
        default:
            break;
        }
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void setAdPlayer(AdPlayer player) {
    }

    @Override
    public void setErrorListener(ErrorListener l) {
        errorListener = l;
    }

    @Override
    public void setPreparedListener(PreparedListener l) {
        preparedListener = l;
    }

    @Override
    public void setUrl(String url) {
        pendingUrl = url;
    }

    private void releaseDownloader(boolean clear) {
        // close(clear) runs before the listener is removed; clear is true on release, reset and a
        // cache hit, and false when the download finished normally. Nulling the field makes
        // repeated calls do nothing.
        if ( downloader != null ) {
            downloader.close(clear);
            downloader.removeListener(this);
            downloader = null;
        }
    }

    /* state transition */
    private void onStartDownload(String url) {
        Log.i("PicturePlayer", "onStartDownload");
        // A second start while downloading is dropped, so a reset must come between two downloads.
        if ( state != State.Created ) {
            Log.w("PicturePlayer",
                    "should be in Created state before start download. But now state is " +
                            state.toString() + ". ignore.");
            return;
        }
        state = State.Downloading;
        // A random UUID name per download keeps files apart, and the cache can then point at an
        // older file.
        cachePath = FileUtils.getDirPath("tvdlna") + "/" + UUID.randomUUID().toString();
        downloader = HttpDownloaderFactory.createDownloader(HttpDownloaderFactory.Type.HttpDownloaderSingleThreadImpl,
                url, cachePath);
        downloader.addListener(this);
    }

    private void onRelease() {
        releaseDownloader(true);
        messageDispatcher.removeHandler(this);
    }

    /**
     * Resets the per-download fields, so the next onStartDownload passes its Created check.
     */
    private void onReset() {
        Log.i("PicturePlayer", "onReset");
        releaseDownloader(true);
        sendNotifyUpdate();
        pendingUrl = null;
        sizeReached = false;
        downloadedBytes = 0;
        bufferPercent = 0;
        state = State.Created;
    }

    private void onDownloadProgress(int nDownloaded, int nTotal) {
        if ( state != State.Downloading ) {
            Log.w("PicturePlayer",
                    "should be in Downloading state before cache compaire content. But now state is " +
                            state.toString() + ". ignore.");
            return;
        }
        Log.i("PicturePlayer", "downloaded " + nDownloaded + " bytes of " + nTotal + " bytes");
        boolean bIsSizeChanged = false;
        // The first nonzero count decodes a preview at once, e.g. progress 0 then 512 calls
        // onNotifyUpdate immediately; later counts wait for the update loop.
        if ( ( downloadedBytes == 0 ) && ( nDownloaded > 0 ) ) {
            bIsSizeChanged = true;
        }
        downloadedBytes = nDownloaded;
        if ( bIsSizeChanged ) {
            onNotifyUpdate();
        }

        // Only the first count of 1024 or more goes to the cache check, e.g. 512 gives a
        // percentage, 2048 runs the check and 4096 gives a percentage again.
        if ( ( nDownloaded >= 1024 ) && ( !sizeReached ) ) {
            tryShowDownloadedImage(nDownloaded, nTotal);
        } else {
            updateDownloadPercent(nDownloaded, nTotal);
        }
    }

    /**
     * Asks imageCache.findMatch about the first kilobyte and the expected size; on a match the
     * earlier file is used and this download is dropped.
     */
    private void tryShowDownloadedImage(int downloadedSize, int fileSize) {
        if ( downloadedSize < 1024 ) {
            return;
        }

        boolean bHit = false;
        boolean bIsFullDownloaded = false;
        // no need compare if download done.
        if ( downloadedSize >= fileSize ) {
            bIsFullDownloaded = true;
        }
        // A download already complete at this point, e.g. 1500 of 1500 bytes, skips the comparison
        // and is treated as finished.
        if ( !bIsFullDownloaded ) {
            byte[] buffer = FileUtils.readBytes(cachePath, 1024);
            String fileName = null;
            if ( ( buffer != null ) && ( buffer.length > 0 ) ) {
                fileName = imageCache.findMatch(buffer, fileSize);
            }
            if ( fileName != null ) {
                bHit = true;
                bIsFullDownloaded = true;
                // The match returns a bare name, so the path is rebuilt in the same directory.
                cachePath = FileUtils.getDirPath("tvdlna") + "/" + fileName;
                Log.i("PicturePlayer", "same buffer");
            }
        }

        if ( bIsFullDownloaded ) {
            // clear cache if hit.
            releaseDownloader(bHit);
            sendNotifyPrepared();
        } else {
            if ( infoListener != null ) {
                Log.i("PicturePlayer", "different buffer");
                // No match yet: the client is told buffering started, and percentages follow.
                infoListener.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
            }
        }
        // Set whatever the outcome, so this check runs at most once per download.
        sizeReached = true;
    }

    private void updateDownloadPercent(int nDownloaded, int nTotal) {
        // Integer division, e.g. 3000 of 8000 gives 37; equal counts finish the download,
        // releasing without clearing and posting NotifyPrepared.
        int nPercent = nDownloaded * 100 / nTotal;
        if ( nPercent != bufferPercent ) {
            bufferPercent = nPercent;
            if ( infoListener != null ) {
                // buffering progress in percent
                infoListener.onInfo(null, 704, bufferPercent);
            }
        }
        if ( nDownloaded == nTotal ) {
            releaseDownloader(false);
            if ( infoListener != null ) {
                infoListener.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
            }
            sendNotifyPrepared();
        }
    }

    /**
     * Returns b when content reaches the bottom row. If only the top nContentHeight rows hold
     * content, copies them into a new full-size ARGB_8888 bitmap whose remaining rows stay zero,
     * i.e. transparent. Returns null when the height is 0 or -1.
     */
    private static Bitmap completeBitmap(Bitmap b) {
        if ( b == null ) {
            return null;
        }
        Bitmap complete = null;
        int nWidth = b.getWidth();
        int nHeight = b.getHeight();
        int nContentHeight = findContentHeight(b);
        if ( nContentHeight >= nHeight ) {
            complete = b;
        } else if ( nContentHeight > 0 ) {
            Log.i("PicturePlayer", "incomplete bitmap");
            int[] bitmapData = new int[nWidth * nHeight];
            b.getPixels(bitmapData, 0, nWidth, 0, 0, nWidth, nContentHeight);
            complete = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
            complete.setPixels(bitmapData, 0, nWidth, 0, 0, nWidth, nHeight);
        }
        return complete;
    }

    /**
     * Samples up to 10 evenly spaced start columns, e.g. x = 0, 20, ..., 180 for width 200, and
     * returns their common bottom row only if all agree, otherwise -1; a zero-width bitmap also
     * gives -1.
     */
    private static int findContentHeight(Bitmap b) {
        if ( b == null ) {
            return 0;
        }

        int nOffset = -1;
        int nWidth = b.getWidth();
        int nSamples = 10;
        if ( nSamples > nWidth ) {
            nSamples = nWidth;
        }
        for ( int i = 0; i < nSamples; i++ ) {
            int nTestHeight = findBottomRow(b, nWidth * i / nSamples);
            if ( nOffset == -1 ) {
                nOffset = nTestHeight;
            } else if ( nOffset != nTestHeight ) {
                nOffset = -1;
                break;
            }
        }

        return nOffset;
    }

    /**
     * Returns one past the first non-white row met, so content on the last row gives nHeight and
     * an all-white path gives 0; x wraps to 0 at the right edge.
     */
    private static int findBottomRow(Bitmap b, int xOffset) {
        int nRow = 0;
        int nWidth = b.getWidth();
        int nHeight = b.getHeight();
        int x = xOffset;
        // walk diagonally up from the bottom row until a non-white pixel is found
        for ( int y = nHeight - 1; y >= 0; y--, x++ ) {
            if ( x >= nWidth ) {
                x = 0;
            }
            if ( !isWhitePixel(b.getPixel(x, y)) ) {
                nRow = y;
                nRow++;
                break;
            }
        }
        return nRow;
    }

    /**
     * Only fully opaque pure white counts; near-white or translucent pixels are content.
     */
    private static boolean isWhitePixel(int nPixel) {
        boolean bRet = false;
        int g = Color.green(nPixel);
        int r = Color.red(nPixel);
        int b = Color.blue(nPixel);
        int a = Color.alpha(nPixel);
        if ( ( g == 255 ) && ( r == 255 ) && ( b == 255 ) && ( a == 255 ) ) {
            bRet = true;
        }

        return bRet;
    }

    private void onNotifyPrepared() {
        Log.i("PicturePlayer", "onNotifyPrepared");
        sendNotifyUpdate();
        Bitmap upload = null;
        // Added before decoding, so the file becomes a match candidate even if it fails to decode.
        imageCache.add(cachePath);
        String errString = "";
        int nError = 0;
        try{
            upload = BitmapDecoder.decodeFile(cachePath);
            if ( upload != null ) {
                Log.i("PicturePlayer", "decoded bitmap " + upload.getWidth() + "x"
                        + upload.getHeight());
            } else {
                Log.w("PicturePlayer", "decoded null bitmap");
            }
        } catch (OutOfMemoryError e) {
            Log.e("PicturePlayer", "decode encounter :" + e.toString());
            nError = PlayerErrorCodes.ERROR_OUT_OF_MEMORY;
            errString = "decode encounter out of memory";
        }
        // A null result without an OutOfMemoryError is reported as -9000.
        if(upload==null && nError == 0){
            if(errString.length()<=0){
                errString = "picture decode failed";
            }
            nError = -9000;
        }
        if(nError != 0 && errorListener!=null){
            errorListener.onError(null, 1, nError, errString);
        }
        // onPrepared runs even after an error report, possibly with a null bitmap.
        if ( preparedListener != null ) {
            Log.i("PicturePlayer", "mOnPreparedListener.onPrepared");
            preparedListener.onPrepared(upload);
        }
    }

    /**
     * Each run posts one immediate and one 500 ms delayed NotifyUpdate and decodes only when new
     * bytes arrived since the last shown preview.
     */
    private void onNotifyUpdate() {
        Log.i("PicturePlayer", "onNotifyUpdate");
        sendNotifyUpdate();
        Bitmap upload = null;
        try{
            if ( shownBytes != downloadedBytes ) {
                upload = BitmapDecoder.decodeFile(cachePath);
                if ( upload != null ) {
                    Log.i("PicturePlayer", "decoded bitmap " + upload.getWidth() + "x"
                            + upload.getHeight());
                } else {
                    Log.w("PicturePlayer", "decoded null bitmap");
                }
            }
        } catch (OutOfMemoryError error) {
            Log.e("PicturePlayer", "decode encounter :" + error.toString());
        }
        if ( upload != null ) {
            upload = completeBitmap(upload);
        }
        // shownBytes moves only on a usable preview, so a failed decode is retried on a later run.
        if ( upload != null ) {
            shownBytes = downloadedBytes;
        }
        if ( ( preparedListener != null ) && ( upload != null ) ) {
            Log.i("PicturePlayer", "update image");
            preparedListener.onUpdate(upload);
        }

        sendNotifyUpdateDelayed();
    }

    /* client */

    private void sendDownloadProgress(int downloaded, int size) {
        // Byte counts ride in arg1 and arg2, which onDownloadProgress reads back in that order.
        Message msg = Message.obtain();
        msg.what = TaskId.SignalDownloadProgress.ordinal();
        msg.arg1 = downloaded;
        msg.arg2 = size;
        messageDispatcher.sendMessage(msg, this);
    }

    private void sendStartDownload(String url) {
        Message msg = Message.obtain();
        msg.what = TaskId.StartDownload.ordinal();
        msg.obj = url;
        messageDispatcher.sendMessage(msg, this);
    }

    private void sendNotifyUpdate() {
        // Same what value as the delayed form below, so both reach onNotifyUpdate.
        messageDispatcher.sendEmptyMessage(TaskId.NotifyUpdate.ordinal(), this);
    }

    private void sendRelease() {
        Message msg = Message.obtain();
        msg.what = TaskId.Release.ordinal();
        messageDispatcher.sendMessage(msg, this);
    }

    private void sendReset() {
        Message msg = Message.obtain();
        msg.what = TaskId.Reset.ordinal();
        messageDispatcher.sendMessage(msg, this);
    }

    private void sendNotifyPrepared() {
        Message msg = Message.obtain();
        msg.what = TaskId.NotifyPrepared.ordinal();
        messageDispatcher.sendMessage(msg, this);
    }

    private void sendNotifyUpdateDelayed() {
        Message msg = Message.obtain();
        msg.what = TaskId.NotifyUpdate.ordinal();
        messageDispatcher.sendMessageDelayed(msg, this, 500L);// delay 0.5 seconds
    }

}
