/*
 * Downloads one URL by splitting the bytes not yet cached into blocks, each fetched by its own
 * HttpDownloaderSubThread. Block files are then copied, in order, into the file writer's output
 * stream. A _HttpMediaFileWriter does the prepare, request and retrieval steps, and owns the
 * listener, cached byte count and content length. This class owns the message thread and routes
 * each TaskId either to the writer or to its own handlers. When the length arrives, the
 * sub-threads are created and a 500 ms progress poll starts. Each finished block posts a
 * completion message, and once all blocks are finished the files are copied and a final progress
 * call is made.
 */
package com.obrilor.mediarender.utils.http;

import android.os.Message;
import android.util.Log;

import com.obrilor.mediarender.utils.FileUtils;
import com.obrilor.mediarender.utils.MessageThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Work runs as messages on one MessageThread, so m_subthreads and m_finished are touched from that
 * thread. Sub-thread progress only posts messages to it; a sub-thread's error goes to the listener
 * at once.
 */
public class HttpDownloaderMultiThreadImpl implements MessageThread.MessageHandler, HttpDownloaderSubThread.ProgressListener, HttpDownloader {
    /**
     * Each post method stores one of these ordinals in Message.what, and handleMessage maps it
     * back through values(), so both sides must use this same enum.
     */
    private enum TaskId {
        Prepare,
        StartGet,
        Close,
        RetrieveContentLength,
        RetrieveCacheContent,
        SignalContentLengthRetrieved,
        SignalDownloadComplete,
        UpdateDownloadPos,
    }

    /**
     * Holds the listener, cached byte count, content length and output stream that this class
     * reads.
     */
    private _HttpMediaFileWriter m_fileWriter = null;
    private MessageThread m_thread = null;
    /**
     * Counts consecutive delayed retries; both retry loops share it, and it resets to 0 whenever a
     * step is posted without delay.
     */
    private int m_retryCount = 0;
    private List<HttpDownloaderSubThread> m_subthreads = null;
    /**
     * Set once the block files have been copied, so later completion or progress messages do
     * nothing.
     */
    private boolean m_finished = false;

    /**
     * Queues the Prepare step right away, so the download starts without any further call.
     */
    HttpDownloaderMultiThreadImpl(String url, String cacheMediaFileName) {
        m_fileWriter = new _HttpMediaFileWriter(this, cacheMediaFileName);
        m_thread = new MessageThread("HttpDownloaderMultiThreadImplHandlerThread");
        m_subthreads = new ArrayList<HttpDownloaderSubThread>();
        postPrepare(url);
    }

    @Override
    public void setListener(HttpDownloader.DownloadListener l) {
        m_fileWriter.setListener(l);
    }

    @Override
    public void removeListener(HttpDownloader.DownloadListener l) {
        m_fileWriter.removeListener(l);
    }

    void postPrepare(String url) {
        Message msg = Message.obtain();
        msg.what = TaskId.Prepare.ordinal();
        msg.obj = url;
        m_thread.sendMessage(msg, this);
    }

    @Override
    public void close(boolean abort) {
        postClose();
    }

    void postClose() {
        Message msg = Message.obtain();
        msg.what = TaskId.Close.ordinal();
        m_thread.sendMessage(msg, this);
    }

    void postStartGet() {
        Message msg = Message.obtain();
        msg.what = TaskId.StartGet.ordinal();
        m_thread.sendMessage(msg, this);
    }

    /**
     * With initDelay true, the counter resets and the message runs at once. Otherwise retries 1 to
     * 5 wait 10 ms and later ones wait 100 ms, so the sixth consecutive retry waits 100 ms.
     */
    void postRetrieveContentLength(boolean initDelay) {
        Message msg = Message.obtain();
        msg.what = TaskId.RetrieveContentLength.ordinal();

        if (initDelay) {
            m_retryCount = 0;
            m_thread.sendMessage(msg, this);
            return;
        }

        m_retryCount++;
        int delay = 10;
        if (m_retryCount > 5) {
            delay = 100;
        }

        m_thread.sendMessageDelayed(msg, this, delay);
    }

    /**
     * Same timing as postRetrieveContentLength, on the same shared counter.
     */
    void postRetrieveCacheContent(boolean initDelay) {
        Message msg = Message.obtain();
        msg.what = TaskId.RetrieveCacheContent.ordinal();
        if (initDelay) {
            m_retryCount = 0;
            m_thread.sendMessage(msg, this);
            return;
        }

        m_retryCount++;
        int delay = 10;
        if (m_retryCount > 5) {
            delay = 100;
        }
        m_thread.sendMessageDelayed(msg, this, delay);
    }

    /**
     * Puts the length in arg1 and the URL info in obj, so that the sub-threads are built on the
     * message thread, where m_subthreads is used.
     */
    void postContentLengthRetrieved(int contentLength, UrlInfo urlInfo) {
        Message msg = Message.obtain();
        msg.what = TaskId.SignalContentLengthRetrieved.ordinal();
        msg.arg1 = contentLength;
        msg.obj = urlInfo;
        m_thread.sendMessage(msg, this);
    }

    /**
     * Ranges start at the writer's cached byte count, so bytes already cached are not fetched
     * again; the progress poll starts afterwards.
     */
    private void onContentLengthRetrieved(int contentLength, UrlInfo urlInfo) {
        Log.i("HttpDownloader", "onSignalContentLengthRetrieved");
        // Every sub-thread gets this same cache directory; closeOutputs later reads each block
        // back through the sub-thread's own file name.
        String path = FileUtils.getCachePath("tvdlna");
            int currentSubThreadStartPos = this.m_fileWriter.getCachedBytes();
            int currentSubThreadRemains =  contentLength - currentSubThreadStartPos;
            // Below 50 MB left after the cached bytes, one sub-thread covers everything from the
            // cached byte count to the end.
            if (currentSubThreadRemains < 50 * 1024 * 1024) {
                HttpDownloaderSubThread subThread = new HttpDownloaderSubThread(0, urlInfo, path, currentSubThreadStartPos, currentSubThreadRemains);
                subThread.setProgressListener(this);
                m_subthreads.add(subThread);
            } else {
                // split into 50MB blocks; a remainder under 25MB joins the last block
                int numOf50MBlock = (contentLength - currentSubThreadStartPos) / (50*1024*1024);
                int left50Mbytes = (contentLength - currentSubThreadStartPos) % (50*1024*1024);
                int i = 0;
                // Example with nothing cached: 130 MB gives two whole blocks and 30 MB left over.
                // The loop adds block 0 at 0; since 30 MB is at least 25 MB, the else branch then
                // adds block 1 at 50 MB and block 2 at 100 MB, 30 MB long. For 120 MB, the 20 MB
                // remainder makes block 1 at 50 MB 70 MB long instead.
                for (i = 0; i < numOf50MBlock - 1; i ++) {
                    HttpDownloaderSubThread subThread = new HttpDownloaderSubThread(i, urlInfo, path, currentSubThreadStartPos, 50*1024*1024);
                    subThread.setProgressListener(this);
                    m_subthreads.add(subThread);
                    currentSubThreadStartPos += 50*1024*1024;
                }
                // The loop stops one block short, so i is already the index of the last whole
                // block, which this branch sizes.
                if (left50Mbytes < 25 * 1024 * 1024) {
                    HttpDownloaderSubThread subThread = new HttpDownloaderSubThread(i, urlInfo, path, currentSubThreadStartPos, 50*1024*1024 + left50Mbytes);
                    subThread.setProgressListener(this);
                    m_subthreads.add(subThread);
                } else {
                    HttpDownloaderSubThread subThread = new HttpDownloaderSubThread(i, urlInfo, path, currentSubThreadStartPos, 50*1024*1024);
                    subThread.setProgressListener(this);
                    m_subthreads.add(subThread);
                    currentSubThreadStartPos += 50*1024*1024;
                    currentSubThreadRemains =  left50Mbytes;
                    // Pre-increment gives the tail block the index after the last whole block.
                    subThread = new HttpDownloaderSubThread(++i, urlInfo, path, currentSubThreadStartPos, currentSubThreadRemains);
                    subThread.setProgressListener(this);
                    m_subthreads.add(subThread);
                }
            }
        postUpdateDownloadPos();
    }

    /**
     * Progress is polled every 500 ms, because a sub-thread's onProgress only signals completion.
     */
    private void postUpdateDownloadPos() {
        Message msg = Message.obtain();
        msg.what = TaskId.UpdateDownloadPos.ordinal();
        m_thread.sendMessageDelayed(msg, this, 500);
    }
    /**
     * Also true for an empty list.
     */
    private boolean allSubThreadsDone() {
        for (HttpDownloaderSubThread subThread : m_subthreads) {
            if (subThread.isFinished() == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the block files in list order, which is ascending start offset, and then closes the
     * writer's stream; a close failure is only printed.
     */
    private void closeOutputs() {
        for (HttpDownloaderSubThread subThread : m_subthreads) {
            String source = subThread.getFileName();
            Log.i("HttpDownloader", "file:" + source);
            HttpUtils.copy(FileUtils.openFile(source), this.m_fileWriter.getOutputStream());
        }
        try {
            this.m_fileWriter.getOutputStream().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The writer's cached bytes plus each sub-thread's count; this is the figure passed to
     * onProgress.
     */
    private int getDownloadedBytes() {
        int d = m_fileWriter.getCachedBytes();
        for (HttpDownloaderSubThread subThread : m_subthreads) {
            d += subThread.getDownloadedBytes();
        }
        return d;
    }

    /**
     * Reschedules itself only while work remains, so the poll stops on its own once every block is
     * done or the copy has run.
     */
    private void updateDownloadPos() {
        if (m_finished) {
            return;
        }
        if (allSubThreadsDone()) {
            return;
        }
        if (m_fileWriter.getListener() != null) {
            m_fileWriter.getListener().onProgress(getDownloadedBytes(), m_fileWriter.getContentLength());
        }
        postUpdateDownloadPos();
    }

    /**
     * Runs for every block completion but acts only once all sub-threads are finished. m_finished
     * is set before the copy, so a repeated message cannot copy twice.
     */
    private void onDownloadComplete(int arg1) {
        if (m_finished) {
            return;
        }
        if (allSubThreadsDone() == false) {
            return;
        }
        m_finished = true;
        closeOutputs();
        if (m_fileWriter.getListener() != null) {
            m_fileWriter.getListener().onProgress(getDownloadedBytes(), m_fileWriter.getContentLength());
        }
    }

    /**
     * Moves a sub-thread's completion onto the message thread.
     */
    private void postDownloadComplete(int threadid) {
        Message msg = Message.obtain();
        msg.what = TaskId.SignalDownloadComplete.ordinal();
        msg.arg1 = threadid;
        m_thread.sendMessage(msg, this);
    }

    @Override
    public void handleMessage(Message msg) {
        TaskId id = TaskId.values()[msg.what];
        switch (id) {
            case Prepare:
                m_fileWriter.onPrepare((String) msg.obj);
                break;

            case StartGet:
                m_fileWriter.onStartGet();
                break;

            case RetrieveContentLength:
                m_fileWriter.onRetrieveContentLength();
                break;

            case RetrieveCacheContent:
                m_fileWriter.onRetrieveCacheContent();
                break;

            case Close:
                // The sub-threads are told to close before the writer's onClose, which receives
                // the message thread itself.
                for (HttpDownloaderSubThread subThread : m_subthreads) {
                    subThread.postClose();
                }
                m_fileWriter.onClose(m_thread);
                break;

            case SignalContentLengthRetrieved:
                onContentLengthRetrieved(msg.arg1, (UrlInfo) msg.obj);
                break;

            case SignalDownloadComplete:
                onDownloadComplete(msg.arg1);
                break;

            case UpdateDownloadPos:
                updateDownloadPos();
                break;

            default:
                break;
        }
    }

    /**
     * Only a callback whose downloaded count equals its size, meaning a fully fetched block, posts
     * a completion message.
     */
    @Override
    public void onProgress(int threadid, int downloaded, int size) {
        if (downloaded == size) {
            Log.i("HttpDownloader", "thread["+ threadid + "] downloaded " + downloaded + " in " + size);
            postDownloadComplete(threadid);
        }
    }

    @Override
    public void onError(int threadid, int error) {
        if (m_fileWriter.getListener() != null) {
            m_fileWriter.getListener().onError(error, "thread[" + threadid + "] failed");
        }
    }
}
