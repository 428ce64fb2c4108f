/*
 * Downloads one HTTP resource over a SocketChannel and copies its body into the given
 * OutputStream, doing all network work as tasks posted to its own WorkerThread. The constructor
 * queues Prepare, and each task queues the next. The connect step queues StartGet, which sends the
 * request. RetrieveContentLength then reads until the header is complete and parses it, and
 * RetrieveContent repeats until contentLength body bytes are written. Empty reads are retried
 * after a short delay, and long runs of them queue CheckConnectivity. The read state (buffer,
 * headerBytes, downloadedBytes, retry and idle counters) is used only from these tasks, and
 * close() ends the run by queuing a Close task.
 */
package com.obrilor.mediarender.utils.http;

import android.annotation.SuppressLint;
import android.os.Message;
import android.util.Log;

import com.obrilor.mediarender.utils.WorkerThread;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;

public class HttpDownloaderNIOImpl implements WorkerThread.Callback, Downloader {
	/**
	 * Each constant's ordinal travels in Message.what and handleTask turns it back with values(),
	 * so this enum is the only mapping between posted messages and their handlers.
	 */
	private enum TaskId {
		Prepare, StartGet, Close, RetrieveContentLength, RetrieveContent, CheckConnectivity
	}

	// error codes reported to the listener
	private static final int ERROR_CODE_LENGTHMISSING = -1000;
	private static final int ERROR_CODE_LENGTHTOOLARGE = -1001;
	private static final int ERROR_CODE_NETWORKPROBLEM = -1002;
	private static final int ERROR_CODE_OUTPUTERROR = -1003;
	private static final int ERROR_CODE_URIERROR = -1004;
	private static final int ERROR_CODE_HEADERISNULL = -1005;

	// header names are matched against the upper-cased header
	private static final String HEADER_LENGTH = "CONTENT-LENGTH:";

	private UrlInfo urlInfo = null;
	/**
	 * Body size from the Content-Length header, set by parseHeader and compared with
	 * downloadedBytes to decide when to close.
	 */
	private int contentLength = 0;
	/**
	 * Body bytes written to output so far; the clamping in parseHeader and retrieveContent keeps
	 * it at or below contentLength.
	 */
	private int downloadedBytes = 0;
	private Listener listener = null;
	/**
	 * Delayed retries since the last immediate post; it picks a 10 ms or a 100 ms delay.
	 */
	private int retryCount = 0;
	/**
	 * Consecutive reads that returned no data; once it passes 30, readFromChannel queues a
	 * connectivity check.
	 */
	private int idleCount = 0;
	/**
	 * Time of the first empty read in the current stall, or -1 while data is arriving;
	 * checkConnectivity measures its 60 s timeout from it.
	 */
	private long bufferStartTime = -1;
	private String errorMessage = "";
	/** Bytes of a header not yet complete, kept at the start of buffer for the next read. */
	private int headerBytes = 0;
	/**
	 * Null until connect succeeds and again after closeSocket; the read and write helpers check
	 * it.
	 */
	private SocketChannel channel = null;
	private final OutputStream output;

	private final WorkerThread worker;

	/**
	 * Target of each channel read; its bytes are then copied into buffer.
	 */
	private ByteBuffer readBuffer = ByteBuffer.allocate(1024 * 1024);

	/**
	 * Holds the header while it is gathered and, later, each chunk of body data before it goes to
	 * output.
	 */
	private final byte[] buffer;

	public HttpDownloaderNIOImpl(String url, OutputStream out) {

		output = out;

		worker = new WorkerThread("HttpDownloaderSimpleThread");

		buffer = new byte[1024 * 1024];

		// The constructor only queues the first task; the URL parse and the connect run later on
		// the worker.
		sendPrepare(url);
	}

	@Override
	public void setListener(Listener newListener) {
		listener = newListener;
	}

	@Override
	public void removeListener(Listener oldListener) {
		// Clears the current listener whatever argument is given.
		listener = null;
	}

	// //////////////////////////////////////downloader
	// implementation///////////////////////////////////////////
	@Override
	public void close() {
		// Queued like every other step, so the socket is closed by handleClose on the worker.
		Message msg = Message.obtain();
		msg.what = TaskId.Close.ordinal();
		worker.post(msg, this);
	}

	private void sendPrepare(String url) {
		Message msg = Message.obtain();
		msg.what = TaskId.Prepare.ordinal();
		msg.obj = url;
		worker.post(msg, this);
	}

	private void sendStartGet() {
		Message msg = Message.obtain();
		msg.what = TaskId.StartGet.ordinal();
		worker.post(msg, this);
	}

	private void sendCheckConnectivity() {
		Message msg = Message.obtain();
		msg.what = TaskId.CheckConnectivity.ordinal();
		worker.post(msg, this);
	}

	private void sendRetrieveContentLength(boolean immediate) {
		Message msg = Message.obtain();
		msg.what = TaskId.RetrieveContentLength.ordinal();
		// An immediate post resets the count, so each new stall starts again with the short
		// delays.
		if (immediate) {
			retryCount = 0;
			worker.post(msg, this);
		} else {
			++retryCount;
			// Within a stall the first five delayed retries wait 10 ms and later ones 100 ms; e.g.
			// the third waits 10 ms and the sixth 100 ms.
			int delay = retryCount > 5 ? 100 : 10;
			worker.postDelayed(msg, this, delay);
		}
	}

	private void sendRetrieveContent(boolean immediate) {
		Message msg = Message.obtain();
		msg.what = TaskId.RetrieveContent.ordinal();
		if (immediate) {
			retryCount = 0;
			worker.post(msg, this);
		} else {
			++retryCount;
			int delay = retryCount > 5 ? 100 : 10;
			worker.postDelayed(msg, this, delay);
		}
	}

	// //////////////////////////////////////working thread
	// implementation////////////////////////////////////////

	@Override
	public void handleTask(Message msg) {
		// msg.what holds the TaskId ordinal set by one of the send methods.
		TaskId taskId = TaskId.values()[msg.what];
		switch (taskId) {
		case Prepare:
			String url = (String) msg.obj;
			connect(url);
			break;
		case StartGet:
			startGet();
			break;
		case RetrieveContentLength:
			retrieveContentLength();
			break;
		case RetrieveContent:
			retrieveContent();
			break;
		case Close:
			handleClose();
			break;
		case CheckConnectivity:
			checkConnectivity();
		default:
			break;
		}
	}

	/**
	 * Sends data with a single channel.write call and returns false only when there is no channel
	 * or the write throws.
	 */
	private boolean writeToChannel(byte[] data) {
		if (channel == null) {
			Log.e("HttpDownloader", "socket is null");
			return false;
		}

		try {
			// wrap already exposes data; the put and flip leave the same bytes between position 0
			// and limit data.length.
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.put(data);
			buffer.flip();

			int bytesWrite = channel.write(buffer);
			Log.i("HttpDownloader", "write done " + bytesWrite);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("HttpDownloader", "write exception:" + e.toString());
			return false;
		}
	}

	/**
	 * Only a successful connect queues StartGet; a URL that fails to parse or a failed connect is
	 * reported as ERROR_CODE_URIERROR, and no further task is queued.
	 */
	private void connect(String url) {
		boolean connectFail = false;

		String reason = "";

		urlInfo = HttpUtils.parseUrl(url);

		if (urlInfo == null) {
			Log.w("HttpDownloader", "failed to parse url");
			if (listener != null) {
				listener.onError(ERROR_CODE_URIERROR, url);
			}
			return;
		}

		// Counted as failed until every connect step below has completed.
		connectFail = true;

		try {
			Log.i("HttpDownloader", "IP:" + urlInfo.getHost() + " Port:"
					+ urlInfo.getPort());

			// The channel is opened in its default blocking mode, so this task holds the worker
			// until the connect succeeds or fails. Reads then poll without blocking, so queued
			// tasks and the stall timeout still run while the server sends nothing.
			channel = SocketChannel.open();
			channel.connect(new InetSocketAddress(urlInfo.getHost(), Integer
					.parseInt(urlInfo.getPort())));
			channel.configureBlocking(false);
			connectFail = false;
		} catch (UnknownHostException | UnresolvedAddressException e) {
			e.printStackTrace();
			reason = "onPrepare encounter: UnknownHostException exception " + e;
			Log.i("HttpDownloader", reason);
		} catch (IOException e) {
			e.printStackTrace();
			reason = "onPrepare encounter: i/o exception " + e;
			Log.i("HttpDownloader", reason);
		}

		if (connectFail) {
			if (listener != null) {
				listener.onError(ERROR_CODE_URIERROR, reason);
			}
		} else {
			sendStartGet();
		}
	}

	/**
	 * Sends the GET request built from urlInfo, then starts polling for the response header at
	 * once.
	 */
	private void startGet() {
		Log.i("HttpDownloader", "onStartGet");

		String request = HttpUtils.buildGetRequest(urlInfo.getHost(),
				urlInfo.getTarget());

		writeToChannel(request.getBytes());
		sendRetrieveContentLength(true);

	}

	/**
	 * Returns the number of bytes copied into buffer, 0 when nothing arrived, or -1 with
	 * errorMessage set. End of stream also gives -1: the server closed before the body was
	 * complete.
	 */
	private int readFromChannel() {
		int nread = 0;

		if (channel == null) {
			errorMessage = "onHandleRead: client is null";
			return -1;
		}

		// The check runs at the start of the read that follows 31 empty ones; with the retry
		// delays, that run of empty reads spans about 5×10 ms plus 26×100 ms, roughly 2.65 s.
		if (idleCount > 30) {
			sendCheckConnectivity();
			idleCount = 0;
		}

		try {
			readBuffer.clear();
			// Caps the read so it fits after the header bytes already kept in buffer; e.g. with
			// 700 kept, at most 1048576 − 700 bytes are read.
			readBuffer.limit(buffer.length - headerBytes);
			nread = channel.read(readBuffer);

			if (nread > 0) {
				idleCount = 0;
				bufferStartTime = -1;
			} else if (nread < 0) {
				errorMessage = "onHandleRead: connection closed by server";
				return -1;
			} else {
				++idleCount;
				// Only the first empty read of a stall records the time, so the timeout covers the
				// whole stall.
				if (bufferStartTime == -1) {
					bufferStartTime = System.currentTimeMillis();
				}

				return 0;
			}

			if (nread > 1024 * 1024) {
				Log.w("HttpDownloader", "available too much" + nread);
				nread = 1024 * 1024;
			}

			// Resets the position to 0 so the copy starts at the first byte just read. It lands
			// after the header part kept in buffer, if any.
			readBuffer.clear();
			readBuffer.get(buffer, headerBytes, nread);

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("HttpDownloader", "read exception:" + e.toString());
			errorMessage = "onHandleRead: " + e;
			return -1;
		}

		return nread;
	}

	/**
	 * Gathers the response header over one or more reads and hands it to parseHeader. It then
	 * reports the length and first progress, and either closes (the whole body came with the
	 * header) or queues RetrieveContent.
	 */
	private void retrieveContentLength() {
		errorMessage = "";

		int received = readFromChannel();

		if (received < 0) {
			// The channel check keeps a read that found no channel from being reported as an
			// error.
			if (listener != null && channel != null) {
				listener.onError(ERROR_CODE_NETWORKPROBLEM, errorMessage);
			}
			errorMessage = "";
			return;
		}

		if (received == 0) {
			Log.i("HttpDownloader", "post retrieve content length with delay");

			sendRetrieveContentLength(false);
			return;
		}

		// A header split over several reads is gathered in buffer until its blank line arrives.
		received += headerBytes;
		// E.g. a 700-byte read without a blank line sets headerBytes to 700; the next 300 bytes
		// land at buffer[700..999] and are checked as 1000 bytes.
		if (HttpUtils.extractHeader(buffer, received) == null && received < buffer.length) {
			headerBytes = received;
			sendRetrieveContentLength(true);
			return;
		}
		// Reset before parsing so that later body reads land at buffer[0].
		headerBytes = 0;

		int result = parseHeader(received);

		// A parse failure ends the download: the Close task is queued and the negative code itself
		// is passed to onError.
		if (result < 0) {
			close();
			if (listener != null) {
				listener.onError(result, errorMessage);
			}
			return;
		} else {
			if (listener != null) {
				// Listeners get onLength once, before the first onProgress.
				listener.onLength(contentLength);
				listener.onProgress(downloadedBytes, contentLength);
			}
		}

		// result counts the body bytes that came with the header; e.g. a 1500-byte read with a
		// 200-character header gives 1300, which ends the download when Content-Length is 1300.
		if (result == contentLength) {
			Log.i("HttpDownloader", "close socket");
			close();
		} else {
			sendRetrieveContent(true);
		}
	}

	/**
	 * Called once buffer holds the whole header, or is full. Returns a negative error code, or the
	 * number of body bytes written from this read (0 if the read held only the header).
	 */
	@SuppressLint("DefaultLocale")
	private int parseHeader(int receivedBytes) {

		String earliestHeader = HttpUtils.extractHeader(buffer, receivedBytes);

		if (earliestHeader == null) {
			errorMessage = "content header is null";
			return ERROR_CODE_HEADERISNULL;
		}

		Log.i("HttpDownloader", "receive header:" + earliestHeader);

		// Measured before trim, so it includes the closing blank line and gives the offset in
		// buffer where the body starts.
		int headerLength = earliestHeader.length();

		earliestHeader = earliestHeader.trim();

		String firstLine = HttpUtils.firstLine(earliestHeader);
		// Only a status line containing both HTTP/1.1 and 200 is accepted; e.g. HTTP/1.0 200 or
		// HTTP/1.1 206 fail with ERROR_CODE_HEADERISNULL.
		if (!(firstLine.contains("HTTP/1.1") && firstLine.contains("200"))) {
			errorMessage = "first line of content header doesn't contain HTTP/1.1 and 200";
			return ERROR_CODE_HEADERISNULL;
		}

		String lengthValue = HttpUtils.getHeaderValue(earliestHeader,
				HEADER_LENGTH);
		if (lengthValue == null) {
			Log.e("HttpDownloader", "failed to find content length");
			errorMessage = "failed to find content length";
			return ERROR_CODE_LENGTHMISSING;
		}

		long contentLengthValue;
		try {
			// Parsed as a long so that a value beyond int range is reported as
			// ERROR_CODE_LENGTHTOOLARGE instead of as a parse error.
			contentLengthValue = Long.parseLong(lengthValue);
		} catch (NumberFormatException e) {
			Log.e("HttpDownloader", "invalid content length:" + lengthValue);
			errorMessage = "invalid content length";
			return ERROR_CODE_LENGTHMISSING;
		}

		if (contentLengthValue < 0) {
			Log.e("HttpDownloader", "invalid content length:" + lengthValue);
			errorMessage = "invalid content length";
			return ERROR_CODE_LENGTHMISSING;
		}

		if (contentLengthValue > Integer.MAX_VALUE) {
			Log.w("HttpDownloader",
					"content length too large. cancel downloading");
			errorMessage = "content length too large";
			return ERROR_CODE_LENGTHTOOLARGE;
		}

		contentLength = (int) contentLengthValue;

		Log.i("HttpDownloader", "content length:" + contentLength);

		// A zero length is reported as an error, not treated as an empty download.
		if (contentLength == 0) {
			errorMessage = "content length is 0";
			return ERROR_CODE_HEADERISNULL;
		}

		if (receivedBytes == headerLength) {
			downloadedBytes = 0;
			return 0;
		} else if (receivedBytes < headerLength) {
			Log.e("HttpDownloader", "exceed buffer boundary");
			errorMessage = "header data is incomplete";
			return ERROR_CODE_LENGTHMISSING;
		}

		int downloaded = receivedBytes - headerLength;

		// Bytes past the declared length in the same read are dropped.
		if (downloaded > contentLength) {
			downloaded = contentLength;
		}

		Log.i("HttpDownloader", "downloaded " + downloaded + " bytes of "
				+ contentLength + " bytes");

		downloadedBytes = downloaded;

		try {
			output.write(buffer, headerLength, downloaded);
		} catch (IOException e1) {
			Log.e("HttpDownloader", "write in output stream failed:" + e1);
			return ERROR_CODE_OUTPUTERROR;
		}

		return downloaded;
	}

	/**
	 * Reads the next chunk into buffer from index 0 and writes at most the bytes still owed to
	 * output. It reports progress, then queues itself again until downloadedBytes reaches
	 * contentLength; an empty read queues a delayed retry instead.
	 */
	private void retrieveContent() {
		errorMessage = "";

		int received = readFromChannel();

		if (received < 0) {
			if (listener != null && channel != null) {
				listener.onError(ERROR_CODE_NETWORKPROBLEM, errorMessage);
			}
			errorMessage = "";
			return;
		}

		if (received == 0) {
			sendRetrieveContent(false);
			return;
		}

		// Clamps the final chunk; e.g. with contentLength 1000, 900 already written and 300
		// received, only 100 bytes are written and downloadedBytes becomes 1000.
		if (downloadedBytes + received > contentLength) {
			received = contentLength - downloadedBytes;
			downloadedBytes = contentLength;
		} else {
			downloadedBytes += received;
		}

		// A failed write ends the download with an output error, as in parseHeader.
		try {
			output.write(buffer, 0, received);
		} catch (IOException e1) {
			Log.w("HttpDownloader", "write in output stream failed 2:" + e1);
			errorMessage = "write in output stream failed";
			close();
			if (listener != null) {
				listener.onError(ERROR_CODE_OUTPUTERROR, errorMessage);
			}
			return;
		}

		Log.i("HttpDownloader", "downloaded " + downloadedBytes
				+ " bytes of " + contentLength + " bytes");

		if (listener != null) {
			listener.onProgress(downloadedBytes, contentLength);
		}

		if (downloadedBytes == contentLength) {
			Log.i("HttpDownloader", "close socket");
			close();
		} else {
			sendRetrieveContent(true);
		}
	}

	/**
	 * Runs as the Close task: releases the socket, then quits the worker thread.
	 */
	private void handleClose() {
		closeSocket();
		worker.quit();
	}

	/**
	 * channel is set to null even when close throws, so a second Close only logs that it is
	 * already closed; a failed close is reported as ERROR_CODE_OUTPUTERROR.
	 */
	private void closeSocket() {
		if (channel == null) {
			Log.w("HttpDownloader", "already closed");
			return;
		}
		try {

			channel.close();
			Log.i("HttpDownloader", "socket closed");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("HttpDownloader", "close exception:" + e.toString());
			errorMessage = "onCloseSocket encounter:" + e;
			if (listener != null) {
				listener.onError(ERROR_CODE_OUTPUTERROR, errorMessage);
			}
		}
		channel = null;
	}

	/**
	 * Writes one byte to the server, and an IOException on that write counts as a lost connection.
	 * It also reports a stall once no data has arrived for more than 60 s, then restarts the timer
	 * from now, so the next report needs another 60 s. Both cases give ERROR_CODE_NETWORKPROBLEM;
	 * this task queues nothing and stops nothing.
	 */
	private void checkConnectivity() {
		Log.i("HttpDownloader", "onCheckConnectivity");
		boolean error = false;
		errorMessage = "";
		try {

			byte b = (byte) 0xFF;
			byte[] data = { b };

			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.put(data);
			buffer.flip();

			channel.write(buffer);

		} catch (IOException e) {
			e.printStackTrace();
			Log.e("HttpDownloader", "check connectivity meet error:"
					+ e.toString());
			error = true;
			errorMessage = "onCheckConnectivity encounter:" + e;
		}

		if (bufferStartTime > 0) {
			long now = System.currentTimeMillis();
			if (now - bufferStartTime > 60 * 1000) {
				Log.w("HttpDownloader",
						"buffering time out. Notify error download fail");
				error = true;
				bufferStartTime = now;
				errorMessage = "onCheckConnectivity encounter: buffering time out";
			}
		}

		if (error && listener != null) {
			listener.onError(ERROR_CODE_NETWORKPROBLEM, errorMessage);
		}
	}
}
