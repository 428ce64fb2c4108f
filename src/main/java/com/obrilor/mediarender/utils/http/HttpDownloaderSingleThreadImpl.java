/*
 * Downloads one URL over a raw socket into a file at a given path, running every step as a message
 * handled by its own MessageThread. The constructor posts Prepare, which recreates the file and
 * opens the socket. StartGet then sends the request, and RetrieveContentLength polls until a
 * complete response header has been gathered in the shared 1 MiB buffer and parsed.
 * RetrieveContent then polls, appends body bytes to the file and reports progress until
 * bytesWritten reaches contentLength, and Close tears down the socket, the file and the thread.
 * Empty polls are retried with a delay, and after enough of them a CheckConnectivity probe tests
 * the socket and a 60-second stall limit.
 */
package com.obrilor.mediarender.utils.http;

import android.annotation.SuppressLint;
import android.os.Message;
import android.util.Log;

import com.obrilor.mediarender.utils.MessageThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class HttpDownloaderSingleThreadImpl implements MessageThread.MessageHandler, HttpDownloader {

	private MessageThread dispatcher = null;
	private Socket socket = null;
	private UrlInfo urlInfo = null;
	/**
	 * Body length from the Content-Length header, 0 until parsed; it is compared with bytesWritten
	 * to decide completion and whether closeFileAndDelete keeps the file.
	 */
	private int contentLength = 0;
	/**
	 * Body bytes written to the file so far, held to at most contentLength by clamping each write.
	 */
	private int bytesWritten = 0;
	private HttpDownloader.DownloadListener listener = null;
	private File file = null;
	private final String filePath;
	private FileOutputStream outputStream = null;
	/**
	 * Count of delayed polls in a row, shared by both polling stages; an immediate post resets it,
	 * and after five the delay grows from 10 ms to 100 ms.
	 */
	private int retryCount = 0;
	/**
	 * One 1 MiB array reused for every read, first to gather the header and then for each chunk of
	 * body.
	 */
	private byte[] buffer = null;
	/** Bytes of a response header not yet complete, kept at the start of buffer. */
	private int headerBytes = 0;
	/**
	 * Empty polls since data last arrived; after more than 30, readSocket posts a
	 * CheckConnectivity and starts counting again.
	 */
	private int idleCount = 0;
	/**
	 * Time the current run of empty polls began, or -1 while data is flowing;
	 * handleCheckConnectivity measures the 60-second stall limit from it.
	 */
	private long stallStartTime = -1;
	/**
	 * Reason for the last failure, set by helpers that return a negative code so their callers can
	 * pass it to the listener.
	 */
	private String errorMessage = "";

	/**
	 * Each constant's ordinal travels as Message.what and handleMessage maps it back with
	 * values(), so both ends rely on this one order.
	 */
	private enum TaskId {
		Prepare, StartGet, Close, RetrieveContentLength, RetrieveContent, CheckConnectivity
	}

	HttpDownloaderSingleThreadImpl(final String url, final String path) {
		filePath = path;
		dispatcher = new MessageThread("HttpDownloaderSingleThread");
		buffer = new byte[1048576];
		postPrepare(url);
	}

	@SuppressLint("DefaultLocale")
	private int parseResponseHeader(final int bytesRead) {
		String headerStr = HttpUtils.extractHeader(buffer, bytesRead);
		if (headerStr == null) {
			errorMessage = "content header is null";
			return -995;
		}
		Log.i("HttpDownloader", "receive header:" + headerStr);
		// Measured before trim, because it serves as the offset in buffer where the body starts.
		final int headerLength = headerStr.length();
		headerStr = headerStr.trim();
		final String firstLine = HttpUtils.getStatusLine(headerStr);
		// Only a status line containing both HTTP/1.1 and 200 passes, so a 206 or an HTTP/1.0
		// reply is refused.
		if (!(firstLine.contains("HTTP/1.1") && firstLine.contains("200"))) {
			errorMessage = "first line of content header doesn't contain HTTP/1.1 and 200";
			return -995;
		}
		final String contentLengthStr = HttpUtils.getHeaderValue(headerStr,
				"CONTENT-LENGTH:");
		if (contentLengthStr == null) {
			errorMessage = "failed to find content length";
			Log.e("HttpDownloader", errorMessage);
			return -1000;
		}
		final long contentLengthNum = Long.parseLong(contentLengthStr);
		if (contentLengthNum > Integer.MAX_VALUE) {
			Log.w("HttpDownloader", "content length too large. cancel downloading");
			errorMessage = "content length too large";
			return -999;
		}
		contentLength = (int) contentLengthNum;
		Log.i("HttpDownloader", "content length:" + contentLength);
		if (contentLength == 0) {
			errorMessage = "content length is 0";
			return -995;
		}
		// Header only: the body begins with the next read.
		if (bytesRead == headerLength) {
			bytesWritten = 0;
			return 0;
		}
		if (bytesRead >= headerLength) {
			final int contentLength = bytesRead - headerLength;
			final int maxLength = (contentLength > this.contentLength) ? this.contentLength : contentLength;
			Log.i("HttpDownloader", "downloaded " + maxLength + " bytes of " + this.contentLength + " bytes");
			bytesWritten = maxLength;
			final int ret = HttpUtils.writeToFile(buffer, headerLength, maxLength, outputStream);
			if (ret < 0) {
				errorMessage = "write to file failed";
				return ret;
			}
			return maxLength;
		}
		Log.e("HttpDownloader", "exceed buffer boundary");
		errorMessage = "header data is incomplete";
		return -1000;
	}

	private void postStartGet() {
		final Message message = Message.obtain();
		message.what = TaskId.StartGet.ordinal();
		dispatcher.send(message, this);
	}

	private void postPrepare(final String url) {
		final Message message = Message.obtain();
		message.what = TaskId.Prepare.ordinal();
		message.obj = url;
		dispatcher.send(message, this);
	}

	/**
	 * Returns false on a null socket or a failed write.
	 */
	private boolean writeToSocket(final byte[] buf) {
		if (socket == null) {
			Log.e("HttpDownloader", "socket is null");
			return false;
		}
		try {
			socket.getOutputStream().write(buf);
			return true;
		} catch (final IOException e) {
			e.printStackTrace();
			Log.e("HttpDownloader", "write exception:" + e.toString());
			return false;
		}
	}

	private void postCheckConnectivity() {
		final Message message = Message.obtain();
		message.what = TaskId.CheckConnectivity.ordinal();
		dispatcher.send(message, this);
	}

	/**
	 * Each failure goes to the listener (-997 for the file, -996 for the URL or the connection)
	 * and ends the chain, so StartGet is posted only after all three steps succeed.
	 */
	private void handlePrepare(final String url) {
		file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
		boolean error = false;
		String errorMsg = "";
		try {
			if (file.createNewFile()) {
				outputStream = new FileOutputStream(file);
			} else {
				errorMsg = "onPrepare encounter: create new file failed";
				error = true;
			}
		} catch (final IOException e) {
			e.printStackTrace();
			errorMsg = "onPrepare encounter: " + e.toString();
			error = true;
		}
		if (error) {
			Log.w("HttpDownloader", errorMsg);
			if (listener != null) {
				listener.onError(-997, errorMsg);
			}
			return;
		}

		urlInfo = HttpUtils.parseUrl(url);
		if (urlInfo == null) {
			Log.w("HttpDownloader", "failed to parse url");
			if (listener != null) {
				listener.onError(-996, url);
			}
			return;
		}

		try {
			Log.i("HttpDownloader", "IP:" + urlInfo.getHost() + " Port:"
					+ urlInfo.getPort());
			socket = new Socket(urlInfo.getHost(),
					Integer.parseInt(urlInfo.getPort()));
		} catch (final UnknownHostException e) {
			error = true;
			e.printStackTrace();
			errorMsg = "onPrepare encounter: UnknownHostException exception "
					+ e;
			Log.i("HttpDownloader", errorMsg);
		} catch (final IOException e) {
			error = true;
			e.printStackTrace();
			errorMsg = "onPrepare encounter: i/o exception " + e;
			Log.i("HttpDownloader", errorMsg);
		}
		if (error) {
			if (listener != null) {
				listener.onError(-996, errorMsg);
			}
			return;
		}
		postStartGet();
	}

	/**
	 * An immediate post means data just arrived and resets retryCount; a delayed one waits 10 ms
	 * for the first five retries, then 100 ms.
	 */
	private void postRetrieveContentLength(final boolean justPost) {
		final Message message = Message.obtain();
		message.what = TaskId.RetrieveContentLength.ordinal();
		if (!justPost) {
			retryCount++;
			int delay = 10;
			if (retryCount > 5) {
				delay = 100;
			}
			dispatcher.sendDelayed(message, this, delay);
		} else {
			retryCount = 0;
			dispatcher.send(message, this);
		}
	}

	private void handleStartGet() {
		Log.i("HttpDownloader", "onStartGet");
		// Polling for the reply starts right after, whatever writeToSocket returned.
		writeToSocket(HttpUtils.buildRequest(urlInfo.getHost(), urlInfo.getPath()).getBytes());
		postRetrieveContentLength(true);
	}

	/**
	 * Same backoff as postRetrieveContentLength, sharing the same retryCount.
	 */
	private void postRetrieveContent(final boolean justPost) {
		final Message message = Message.obtain();
		message.what = TaskId.RetrieveContent.ordinal();
		if (!justPost) {
			retryCount++;
			int delay = 10;
			if (retryCount > 5) {
				delay = 100;
			}
			dispatcher.sendDelayed(message, this, delay);
		} else {
			retryCount = 0;
			dispatcher.send(message, this);
		}
	}

	/**
	 * Returns the bytes read into buffer at offset headerBytes, 0 when nothing is available yet,
	 * or -1 with errorMessage set. Asking for no more than available() reports keeps the read from
	 * waiting on data.
	 */
	private int readSocket() {
		if (socket != null) {
			// Checked before reading, so the probe is queued on the first call after more than 30
			// empty polls in a row.
			if (idleCount > 30) {
				postCheckConnectivity();
				idleCount = 0;
			}
			try {
				final InputStream inputStream = socket.getInputStream();
				final int bytesAvailable = inputStream.available();
				if (bytesAvailable > 0) {
					idleCount = 0;
					stallStartTime = -1;
					// Reads after the header part kept in buffer, if any.
					final int maxReadBytes = (bytesAvailable > buffer.length - headerBytes)
							? buffer.length - headerBytes : bytesAvailable;
					final int bytesReadThisTime = inputStream.read(buffer, headerBytes,
							maxReadBytes);
					return bytesReadThisTime;
				} else {
					idleCount++;
					if (stallStartTime == -1) {
						stallStartTime = System.currentTimeMillis();
					}
					return 0;
				}
			} catch (final IOException e) {
				e.printStackTrace();
				Log.e("HttpDownloader", "read exception:" + e.toString());
				errorMessage= "onHandleRead: " + e;
				return -1;
			}
		} else {
			errorMessage = "onHandleRead: client is null";
			return -1;
		}

	}

	/**
	 * Closes the stream, then deletes the file when asked, or whenever bytesWritten differs from
	 * contentLength.
	 */
	private void closeFileAndDelete(final boolean delete) {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (final IOException e) {
				e.printStackTrace();
				Log.e("HttpDownloader", "close exception:" + e.toString());
				errorMessage = "onCloseFileAndDelete encounter:" + e;
				if (listener != null) {
					listener.onError(-997, errorMessage);
				}
			}
			outputStream = null;
		}
		boolean deleteFile = delete;
		if (bytesWritten != contentLength) {
			Log.w("HttpDownloader", "File isn't downloaded completely. will delete it");
			deleteFile = true;
		}
		Log.d("HttpDownloader", "delete file?" + deleteFile);
		if (deleteFile && file.exists()) {
			Log.d("HttpDownloader", "delete cache file:" + filePath);
			file.delete();
			file = null;
		}
	}

	/**
	 * Handles a Close message: socket first, then the file, then the dispatcher is quit.
	 */
	private void handleClose(final boolean deleteFile) {
		closeSocket();
		closeFileAndDelete(deleteFile);
		dispatcher.quit();
	}

	/**
	 * Only posts a Close message; the teardown itself happens later in handleClose.
	 */
	@Override
	public void close(final boolean deleteFile) {
		final Message message = Message.obtain();
		message.what = TaskId.Close.ordinal();
		message.arg1 = deleteFile ? 1 : 0;
		dispatcher.send(message, this);
	}

	private void handleRetrieveContentLength() {
		errorMessage = "";
		final int bytesReadThisTime = readSocket();
		// A negative read ends the polling chain. The error is reported only while the socket is
		// still open, so a read after closeSocket ends without a callback.
		if (bytesReadThisTime < 0) {
			if (listener != null) {
				if (socket != null) {
					listener.onError(-998, errorMessage);
				}
			}
			errorMessage = "";
			return;
		}
		// Nothing yet, so poll again after the backoff delay.
		if (bytesReadThisTime == 0) {
			Log.i("HttpDownloader", "post retrieve content length with delay");
			postRetrieveContentLength(false);
			return;
		}
		// A header split over several reads is gathered in buffer until its blank line arrives.
		final int bytesInBuffer = headerBytes + bytesReadThisTime;
		// Example: a 400-byte header arriving as 250 and then 150 bytes leaves headerBytes at 250
		// after the first read and parses 400 bytes after the second. A buffer that fills with no
		// header end goes on to parsing, which fails with -995.
		if (HttpUtils.extractHeader(buffer, bytesInBuffer) == null && bytesInBuffer < buffer.length) {
			headerBytes = bytesInBuffer;
			postRetrieveContentLength(true);
			return;
		}
		// Reset before parsing so every later read in RetrieveContent lands at offset 0.
		headerBytes = 0;
		final int ret = parseResponseHeader(bytesInBuffer);
		if (ret < 0) {
			// close only queues the teardown (with delete), so onError below reaches the listener
			// before the teardown runs.
			close(true);
			if (listener != null) {
				listener.onError(ret, errorMessage);
			}
			return;
		}
		if (listener != null) {
			listener.onContentLength(contentLength);
			listener.onProgress(bytesWritten, contentLength);
		}
		// The whole body came with the header, so the download is already complete.
		if (ret == contentLength) {
			Log.i("HttpDownloader", "close socket");
			close(false);
		} else {
			postRetrieveContent(true);
		}
	}

	/**
	 * Each chunk sits at buffer offset 0; it is clamped to the bytes still owed, written and
	 * reported, and the next read is then posted at once.
	 */
	private void handleRetrieveContent() {
		errorMessage = "";
		final int bytesReadThisTime = readSocket();
		if (bytesReadThisTime < 0) {
			if (listener != null) {
				if (socket != null) {
					listener.onError(-998, errorMessage);
				}
			}
			errorMessage = "";
			return;
		}
		if (bytesReadThisTime == 0) {
			postRetrieveContent(false);
			return;
		}
		int maxLength = bytesReadThisTime;
		// Example: with bytesWritten 900 and contentLength 1000, a 300-byte read writes only 100
		// bytes and sets bytesWritten to 1000.
		if (bytesWritten + bytesReadThisTime > contentLength) {
			maxLength = contentLength - bytesWritten;
			bytesWritten = contentLength;
		} else {
			bytesWritten += bytesReadThisTime;
		}

		final int ret = HttpUtils.writeToFile(buffer, 0, maxLength, outputStream);
		if (ret < 0) {
			errorMessage = HttpUtils.WRITE_ERROR;
			if (listener != null) {
				listener.onError(-997, errorMessage);
			}
			close(false);
			return;
		}
		Log.i("HttpDownloader", "downloaded " + bytesWritten  + " bytes of "
				+ contentLength + " bytes. " + "write " + maxLength
				+ " in total " + file.length());

		if (listener != null) {
			listener.onProgress(bytesWritten, contentLength);
		}

		if (bytesWritten == contentLength) {
			Log.i("HttpDownloader", "close socket");
			close(false);
		} else {
			postRetrieveContent(true);
		}
	}

	private void closeSocket() {
		if (socket == null) {
			Log.w("HttpDownloader", "already closed");
			return;
		}
		try {
			socket.close();
			Log.i("HttpDownloader", "socket closed");
		} catch (final IOException e) {
			e.printStackTrace();
			Log.e("HttpDownloader", "close exception:" + e.toString());
			errorMessage = "onCloseSocket encounter:" + e;
			if (listener != null) {
				listener.onError(-997, errorMessage);
			}
		}
		socket = null;
	}

	/**
	 * Probes the socket with one byte of urgent data and checks whether the current stall has
	 * lasted over 60 s. Either failure reports -998, but neither one closes the download or stops
	 * the polling.
	 */
	private void handleCheckConnectivity() {
		Log.i("HttpDownloader", "onCheckConnectivity");
		boolean error = false;
		errorMessage = "";
		try {
			socket.sendUrgentData(0xff);
		} catch (final IOException e) {
			e.printStackTrace();
			Log.e("HttpDownloader", "check connectivity meet error:"
					+ e.toString());
			errorMessage = "onCheckConnectivity encounter:" + e;
			error = true;
		}
		if (stallStartTime > 0) {
			final long cur = System.currentTimeMillis();
			final long diff = cur - stallStartTime;
			if (diff > 60000L) {
				Log.w("HttpDownloader", "buffering time out. Notify error download fail");
				// Restarting the stall clock means a stall that goes on is reported again only
				// after another 60 s.
				stallStartTime = cur;
				error = true;
				errorMessage = "onCheckConnectivity encounter: buffering time out";
			}
		}
		if (error) {
			if (listener != null) {
				listener.onError(-998, errorMessage);
			}
		}
	}

	@Override
	public void handleMessage(final Message message) {
		final TaskId taskId = TaskId.values()[message.what];
		switch (taskId) {
		case Prepare:
			handlePrepare((String)message.obj);
			break;
		case StartGet:
			handleStartGet();
			break;
		case RetrieveContentLength:
			handleRetrieveContentLength();
			break;
		case RetrieveContent:
			handleRetrieveContent();
			break;
		case CheckConnectivity:
			handleCheckConnectivity();
			break;
		case Close:
			handleClose(message.arg1 == 1);
			break;
		default:
			break;
		}
	}

	@Override
	public void setListener(final HttpDownloader.DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void clearListener(final HttpDownloader.DownloadListener listener) {
		this.listener = null;
	}
}
