/*
 * Fetches one HTTP resource into memory over a plain socket, running every step as a message on
 * its own MessageThread. Prepare parses the URL and connects, then StartGet writes a GET request.
 * RetrieveContentLength polls until a whole response header is buffered and parses it, and
 * RetrieveContent polls for body bytes until the content length is reached, after which Close
 * shuts the socket and quits the thread. Reads never block: when nothing is available, the step is
 * reposted after a short delay, and a long idle stretch triggers a connectivity probe. The
 * listener gets the length, the growing ByteArrayOutputStream after each chunk, and negative error
 * codes with m_errorMsg as the text.
 */
package com.obrilor.mediarender.utils.http;

import android.annotation.SuppressLint;
import android.os.Message;
import android.util.Log;

import com.obrilor.mediarender.utils.MessageThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class HttpDownloaderSimpleImpl implements MessageThread.MessageHandler, HttpDownloader {
    private enum TaskId {
        Prepare,
        StartGet,
        Close,
        RetrieveContentLength,
        RetrieveContent,
        CheckConnectivity,
    }

    private MessageThread m_thread = null;
    /**
     * Set by onPrepare and nulled by closeSocket; the read paths check it to tell a closed
     * download from a failure.
     */
    private Socket m_client = null;
    private UrlInfo m_urlInfo = null;
    private int m_contentLength = 0;
    /**
     * Body bytes stored so far; it never exceeds m_contentLength.
     */
    private int m_downloadedBytes = 0;
    private HttpDownloader.DownloadListener m_listener = null;
    /**
     * Consecutive delayed retries, shared by both retrieval loops.
     */
    private int m_retryCount = 0;
    private int m_idleCount = 0;
    /**
     * Time of the first read in the current idle run, or -1 once a read gets data.
     */
    private long m_idleSince = -1;
    /**
     * Set by helpers on failure and passed on as the error text by their callers, which clear it
     * at the start of each step.
     */
    private String m_errorMsg = "";
    /**
     * Receives only body bytes, capped at the content length, and is handed to the listener on
     * every update.
     */
    private ByteArrayOutputStream m_outputStream = null;
    private final static int READ_BUFFER_SIZE = 1024 * 1024; //1MB
    private final byte[] m_readBuffer; //1MB
    /** Bytes of a response header not yet complete, kept at the start of m_readBuffer. */
    private int m_headerBytes = 0;

    public HttpDownloaderSimpleImpl(String url) {
        m_thread = new MessageThread("HttpDownloaderSimpleThread");
        m_readBuffer = new byte[READ_BUFFER_SIZE];
        postPrepare(url);
    }

    @SuppressLint("DefaultLocale")
    private int parseResponseHeader(int szHeaderPlusContent) {
        int contentLength = -1;
        String result = HttpUtils.getHeader(m_readBuffer,
                szHeaderPlusContent);
        if (result == null) {
            m_errorMsg = "content header is null";
            return -995;
        }

        Log.i("HttpDownloader", "receive header:" + result);
        // The untrimmed header length is taken as the offset in the buffer where the body begins.
        int indexOfContent = result.length();

        result = result.trim();

        // Both HTTP/1.1 and 200 must appear, so other versions or statuses such as 206 fail with
        // -995.
        String line = HttpUtils.getFirstLine(result);
        if (!(line.contains("HTTP/1.1")) ||
                ! (line.contains("200"))) {
            m_errorMsg = "first line of content header doesn't contain HTTP/1.1 and 200";
            return -995;
        }

        String CONTENT_LENGTH = "CONTENT-LENGTH:";
        line = HttpUtils.getHeaderValue(result, CONTENT_LENGTH);
        if (line == null) {
            String msg = "failed to find content length";
            Log.e("HttpDownloader", msg);
            m_errorMsg = msg;
            return -1000;
        }

        // A non-numeric value makes Long.parseLong throw NumberFormatException, which is not
        // caught here.
        long cl = Long.parseLong(line);
        if (cl > (float) Integer.MAX_VALUE) {
            m_errorMsg = "content length too large";
            Log.w("HttpDownloader", "content length too large. cancel downloading");
            return -999;
        }
        contentLength = (int)cl;
        Log.i("HttpDownloader", "content length:" + contentLength);

        if (contentLength == 0) {
            m_errorMsg = "content length is 0";
            return -995;
        }

        if (contentLength < 0) {
            m_errorMsg = "content length is negative";
            return -995;
        }

        m_contentLength = contentLength;

        // Starts with at most 1 MB of capacity and grows as body bytes are written.
        m_outputStream = new ByteArrayOutputStream(
                Math.min(contentLength, READ_BUFFER_SIZE));

        if (szHeaderPlusContent == indexOfContent) {
            // only got Content Header so far.
            m_downloadedBytes = 0;
            return 0;
        }

        // Example: a 200-byte header within 1224 bytes read, with a length of 5000, saves all 1024
        // body bytes. With a length of 500, it saves 500 and drops the rest.
        if (szHeaderPlusContent >= indexOfContent) {
            int savingByteSz = contentLength > (szHeaderPlusContent - indexOfContent) ?
                    (szHeaderPlusContent - indexOfContent) : contentLength;
            Log.i("HttpDownloader", "downloaded " + savingByteSz +
                    " bytes of " + contentLength + " bytes");

            m_downloadedBytes = savingByteSz;

            m_outputStream.write(m_readBuffer, indexOfContent, savingByteSz);
            return savingByteSz;
        }

        String msg = "exceed buffer boundary";
        Log.e("HttpDownloader", msg);
        m_errorMsg = "header data is incomplete";
        return -1000;
    }

    @Override
    public void setListener(HttpDownloader.DownloadListener l) {
        m_listener = l;
    }

    /**
     * Clears whatever listener is set, whichever one is passed.
     */
    @Override
    public void removeListener(HttpDownloader.DownloadListener l) {
        m_listener = null;
    }

    /**
     * Only queues Close, so the socket is shut later on the message thread; arg1 carries the abort
     * flag.
     */
    @Override
    public void close(boolean abort) {
        Message msg = Message.obtain();
        msg.what = TaskId.Close.ordinal();
        msg.arg1 = abort ? 1 : 0;
        m_thread.sendMessage(msg, this);
    }

    private void postStartGet() {
        Message msg = Message.obtain();
        msg.what = TaskId.StartGet.ordinal();
        m_thread.sendMessage(msg, this);
    }

    private void postPrepare(String url) {
        Message msg = Message.obtain();
        msg.what = TaskId.Prepare.ordinal();
        msg.obj = url;
        m_thread.sendMessage(msg, this);
    }

    /**
     * Returns false when there is no socket or the write throws; either failure is only logged.
     */
    private boolean writeToSocket(byte[] data) {
        if (m_client == null) {
            String msg = "socket is null";
            Log.e("HttpDownloader", msg);
            return false;
        }

        boolean success = false;
        try {
            m_client.getOutputStream().write(data);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "write exception:" + e.toString();
            Log.e("HttpDownloader", msg);
        }

        return success;
    }

    /**
     * Returns the bytes read, 0 when nothing is available yet, or -1 with m_errorMsg set when
     * there is no socket or the read throws. New bytes land after any kept header bytes.
     */
    private int readFromSocket() {
        if (m_client == null) {
            m_errorMsg = "onHandleRead: client is null";
            return -1;
        }

        // The check is posted before this read, so it follows 31 idle reads in a row. With the
        // retry delays below, that comes to about 2.65 s of idle polling (5 × 10 ms + 26 × 100
        // ms).
        if (m_idleCount > 30) {
            m_idleCount = 0;
            postCheckConnectivity();
        }

        InputStream is;
        int bytesRead = -1;
        try {
            is = m_client.getInputStream();
            // available() keeps the read from blocking; zero available counts as idle rather than
            // as end of stream.
            int availSize = is.available();
            if (availSize <= 0) {
                m_idleCount++;
                if (m_idleSince == -1) {
                    m_idleSince = System.currentTimeMillis();
                }
                return 0;
            }
            m_idleCount = 0;
            m_idleSince = -1;

            // Reads at most the rest of the buffer after a kept header part, and read may still
            // return fewer bytes.
            int toRead = availSize > READ_BUFFER_SIZE - m_headerBytes ?
                    READ_BUFFER_SIZE - m_headerBytes : availSize;
            bytesRead = is.read(m_readBuffer, m_headerBytes, (toRead));
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "read exception:" + e.toString();
            Log.e("HttpDownloader", msg);
            m_errorMsg = "onHandleRead: " + e;
            return -1;
        }
        return bytesRead;
    }

    private void onRetrieveContentLength() {
        m_errorMsg = "";

        int bytesRead = readFromSocket();

        //notify socket error
        if (bytesRead < 0 ) {
            // A null socket means the download is already closed, so no error is reported. In
            // either case the loop is not reposted and stops here.
            if (m_listener != null && m_client != null) {
                m_listener.onError(-998, m_errorMsg);
            }
            m_errorMsg = "";
            return;
        } else if (bytesRead == 0) {
            Log.i("HttpDownloader", "post retrieve content length with delay");
            postRetrieveContentLength(false);
            return;
        }

        // A header split over several reads is gathered in m_readBuffer until its blank line
        // arrives.
        bytesRead += m_headerBytes;
        // While a partial header builds up, the step reposts at once. If the buffer fills without
        // a complete header, parsing goes ahead and fails with -995.
        if (HttpUtils.getHeader(m_readBuffer, bytesRead) == null && bytesRead < READ_BUFFER_SIZE) {
            m_headerBytes = bytesRead;
            postRetrieveContentLength(true);
            return;
        }
        // Reset before parsing so that body reads start at offset 0.
        m_headerBytes = 0;

        int ret = parseResponseHeader(bytesRead);
        if ( ret < 0 ) {
            // close only queues a message, so the socket is still open when the listener hears of
            // the failure.
            close(true);
            if (m_listener != null) {
                m_listener.onError(ret, m_errorMsg);
            }
            return;
        }

        if (m_listener != null) {
            m_listener.onContentLength(m_contentLength);
            m_listener.onDataReceived(m_downloadedBytes, m_contentLength,
                    m_outputStream);
        }

        // ret equals the length only when the whole body arrived together with the header.
        if (ret == m_contentLength) {
            Log.i("HttpDownloader", "close socket");
            close(false);
            return;
        }
        postRetrieveContent(true);
    }

    /**
     * Each read is appended and reported, then the step reposts itself, at once after data and
     * with a delay after an idle read.
     */
    private void onRetrieveContent() {
        m_errorMsg = "";

        int bytesRead = readFromSocket();

        //notify socket error
        if (bytesRead < 0 ) {
            if (m_listener != null && m_client != null) {
                m_listener.onError(-998, m_errorMsg);
            }
            m_errorMsg = "";
            return;
        } else if (bytesRead == 0) {
            postRetrieveContent(false);
            return;
        }

        int savingByteSz = bytesRead;
        // Example: with a length of 5000, 4800 stored and 300 read, it saves 200 and records 5000
        // stored, which then closes the socket.
        if (m_downloadedBytes + bytesRead > m_contentLength) {
            // do not store bytes beyond the content length
            savingByteSz = m_contentLength - m_downloadedBytes;
            m_downloadedBytes = m_contentLength;
        } else {
            m_downloadedBytes += bytesRead;
        }

        m_outputStream.write(m_readBuffer, 0, savingByteSz);
        Log.i("HttpDownloader", "downloaded " + m_downloadedBytes +
                " bytes of " + m_contentLength + " bytes");

        if (m_listener != null) {
            m_listener.onDataReceived(m_downloadedBytes,m_contentLength,
                    m_outputStream);
        }

        if (m_downloadedBytes == m_contentLength) {
            Log.i("HttpDownloader", "close socket");
            close(false);
            return;
        }
        postRetrieveContent(true);
    }

    /**
     * With initDelay true, the counter resets and the read runs at once. Otherwise retries 1 to 5
     * wait 10 ms, and the sixth and later wait 100 ms.
     */
    private void postRetrieveContentLength(boolean initDelay) {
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

    private void postRetrieveContent(boolean initDelay) {
        Message msg = Message.obtain();
        msg.what = TaskId.RetrieveContent.ordinal();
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
     * Reading starts at once; onRetrieveContentLength gathers the response header.
     */
    private void onStartGet() {
        Log.i("HttpDownloader", "onStartGet");
        byte[] buf = HttpUtils.buildGetRequest(m_urlInfo.getHost(), m_urlInfo.getPath()).getBytes();
        writeToSocket(buf);
        postRetrieveContentLength(true);
    }

    /**
     * The socket is nulled even when close throws, so the read paths then treat the download as
     * closed; a close failure reaches the listener as -997.
     */
    private void closeSocket() {
        if (m_client == null) {
            Log.w("HttpDownloader", "already closed");
            return;
        }
        try {
            m_client.close();
            Log.i("HttpDownloader", "socket closed");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("HttpDownloader", "close exception:" + e.toString());
            m_errorMsg = "onCloseSocket encounter:" + e;
            if (m_listener != null) {
                m_listener.onError(-997, m_errorMsg);
            }
        }
        m_client = null;
    }

    private void onClose(boolean abort) {
        closeSocket();
        m_thread.quit();
    }

    /**
     * A URL that fails to parse, or a failed connect, is reported as -996 and ends the chain; a
     * connected socket moves on to StartGet.
     */
    private void onPrepare(String url) {
        m_urlInfo = HttpUtils.parseUrl(url);
        if (m_urlInfo == null) {
            Log.w("HttpDownloader", "failed to parse url");
            if (m_listener != null) {
                m_listener.onError(-996, url);
            }
            return;
        }

        boolean NetworkError = false;
        String msg = "";
        try {
            Log.i("HttpDownloader", "IP:" + m_urlInfo.getHost() +
                    " Port:" + m_urlInfo.getPort());
            // The Socket constructor connects, blocking the message thread until it succeeds or
            // fails. The port is parsed from text, and a non-numeric port throws
            // NumberFormatException, which neither catch handles.
            m_client = new Socket(m_urlInfo.getHost(),
                    Integer.parseInt(m_urlInfo.getPort()));
        } catch (UnknownHostException e) {
            e.printStackTrace();
            NetworkError = true;
            msg = "onPrepare encounter: UnknownHostException exception " + e;
            Log.i("HttpDownloader", msg);
        } catch (IOException e) {
            e.printStackTrace();
            NetworkError = true;
            msg = "onPrepare encounter: i/o exception " + e ;
            Log.i("HttpDownloader", msg);
        }

        if(NetworkError) {
            if (m_listener != null) {
                m_listener.onError(-996, msg);
            }
        } else {
            postStartGet();
        }
    }

    private void postCheckConnectivity() {
        Message msg = Message.obtain();
        msg.what = TaskId.CheckConnectivity.ordinal();
        m_thread.sendMessage(msg, this);
    }

    /**
     * Probes the socket with one urgent byte, which throws if the connection is broken, and
     * separately fails once the current idle run passes 60 s. Either failure reports -998 without
     * closing.
     */
    private void onCheckConnectivity() {
        Log.i("HttpDownloader", "onCheckConnectivity");
        boolean NetworkError = false;
        m_errorMsg = "";
        try {
            m_client.sendUrgentData(0xFF);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("HttpDownloader", "check connectivity meet error:" +
                    e.toString());
            m_errorMsg = "onCheckConnectivity encounter:" + e;
            NetworkError = true;
        }
        if(m_idleSince > 0) {
            long currTime = System.currentTimeMillis();
            if (currTime - m_idleSince > 60*1000) {
                Log.w("HttpDownloader", "buffering time out. Notify error download fail");
                // Restarting the idle clock spaces repeated timeout reports at least 60 s apart.
                m_idleSince = currTime;
                m_errorMsg = "onCheckConnectivity encounter: buffering time out";
                NetworkError = true;
            }
        }
        if (NetworkError) {
            if (m_listener != null) {
                m_listener.onError(-998, m_errorMsg);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Every post method in this class stores an ordinal of this enum in msg.what.
        TaskId id = TaskId.values()[msg.what];
        switch (id) {
            case Prepare:
                onPrepare((String)msg.obj);
                break;

            case StartGet:
                onStartGet();
                break;

            case RetrieveContentLength:
                onRetrieveContentLength();
                break;

            case RetrieveContent:
                onRetrieveContent();
                break;

            case Close:
                onClose(msg.arg1 == 1);
                break;

            case CheckConnectivity:
                onCheckConnectivity();
                break;

            default:
                break;
        }
    }
}
