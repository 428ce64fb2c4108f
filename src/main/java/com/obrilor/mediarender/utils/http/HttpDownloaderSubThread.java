/*
 * Downloads one byte range of a URL into its own file, named by its index under a given directory,
 * on its own MessageThread. The constructor posts Prepare, which creates the file and opens the
 * socket. StartGet then sends a range request built from rangeStart and contentLength.
 * RetrieveContent polls the socket, strips the response header from the first chunk and appends
 * the rest until bytesReceived equals contentLength, after which Close shuts the socket and quits
 * the thread. Progress and errors go to a ProgressListener tagged with threadIndex, and
 * getFilePath, getBytesReceived and isComplete let a caller check the piece.
 */
package com.obrilor.mediarender.utils.http;

import android.os.Message;
import android.util.Log;

import com.obrilor.mediarender.utils.MessageThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class HttpDownloaderSubThread implements MessageThread.MessageHandler {
	
	private MessageThread dispatcher = null;
	private int retryCount = 0;
	private Socket socket = null;
	private UrlInfo urlInfo = null;
	private String filePath = null;
	private FileOutputStream fileStream = null;
	private ProgressListener listener = null;
	private final int threadIndex;
	private final int rangeStart;
	private final int contentLength;
	/**
	 * Body bytes received, with the header length taken off after the first chunk; compared with
	 * contentLength for completion.
	 */
	private int bytesReceived = 0;
	/**
	 * True until the first chunk is read; only that chunk is scanned for the response header.
	 */
	private boolean headerPending = true;

	private enum TaskId {
		Prepare, StartGet, Close, RetrieveContent
	}

	HttpDownloaderSubThread(final int index, final UrlInfo url,
			final String directory, final int start, final int length) {
		threadIndex = index;
		rangeStart = start;
		contentLength = length;
		urlInfo = url;
		// The path is the directory plus the index, so pieces in one directory differ only by
		// index.
		filePath = directory + "/" + index;
		dispatcher = new MessageThread("HttpDownloaderSubThread");
		postPrepare();
	}

	/**
	 * An immediate post resets retryCount; a delayed one waits 10 ms for the first five retries,
	 * then 100 ms.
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

	private boolean writeToSocket(final byte[] buffer) {
		if (socket == null) {
			Log.e("HttpDownloader", "socket is null");
			return false;
		}
		try {
			socket.getOutputStream().write(buffer);
			return true;
		} catch (final IOException e) {
			e.printStackTrace();
			Log.e("HttpDownloader", "write exception:" + e.toString());
			return false;
		}
	}

	/**
	 * Length of the header text found at the start of data, used as the offset where body bytes
	 * begin in the first chunk.
	 */
	private int measureHeaderLength(final byte[] data) {
		final String header = HttpUtils.getHeaderText(data);
		return header.length();
	}

	private void postPrepare() {
		final Message message = Message.obtain();
		message.what = TaskId.Prepare.ordinal();
		dispatcher.send(message, this);
	}

	private void postStartGet() {
		final Message message = Message.obtain();
		message.what = TaskId.StartGet.ordinal();
		dispatcher.send(message, this);
	}

	/**
	 * A file failure reports -997 and a socket failure -998, each ending the chain, so StartGet is
	 * posted only when both succeed.
	 */
	private void openFileAndSocket() {
		Log.i("HttpDownloader", "filename:" + filePath);
		File file = null;
		file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
		boolean error = false;
		String errorMsg = "";
		try {
			if (file.createNewFile()) {
				fileStream = new FileOutputStream(file);
			} else {
				errorMsg = "create new file failed";
				error = true;
			}
		} catch (final IOException e) {
			e.printStackTrace();
			errorMsg = e.toString();
			error = true;
		}
		if (error) {
			Log.w("HttpDownloader", "error file io:" + errorMsg);
			if (listener != null) {
				listener.onError(threadIndex, -997);
			}
			return;
		}
		try {
			socket = new Socket(urlInfo.getHost(),
					Integer.parseInt(urlInfo.getPort()));
		} catch (final UnknownHostException e) {
			e.printStackTrace();
			error = true;
			Log.i("HttpDownloader", "create exception:" + e.toString());
		} catch (final IOException e1) {
			e1.printStackTrace();
			error = true;
			Log.i("HttpDownloader", "create exception:" + e1.toString());
		}
		if (error) {
			if (listener != null) {
				listener.onError(threadIndex, -998);
			}
			return;
		}

		postStartGet();
	}

	private void sendRequest() {
		final String request = HttpUtils.buildRangeRequest(urlInfo.getHost(), urlInfo.getPath(),
				rangeStart, contentLength);
		Log.i("HttpDownloader", "[" + threadIndex + "]onStartGet:" + request);
		// Polling starts right after, whatever writeToSocket returned.
		writeToSocket(request.getBytes());
		postRetrieveContent(true);
	}

	/**
	 * Takes everything currently available, in chunks of at most 1 MiB, each in a fresh array.
	 * Nothing available means a delayed poll, after probing that the server hasn't closed.
	 */
	private void readContent() {
		try {
			final InputStream inputStream = socket.getInputStream();
			final int bytesAvailable = inputStream.available();
			if (bytesAvailable <= 0) {
				// available() is 0 also once the server has closed. As in the other downloaders,
				// urgent data to a closed connection fails, and the catch below reports it.
				socket.sendUrgentData(0xff);
				Log.i("HttpDownloader", "thread[" + threadIndex + "]:post retrieve content");
				postRetrieveContent(false);
				return;
			}
			Log.i("HttpDownloader", "thread[" + threadIndex + "]:" + bytesAvailable + " bytes available");
			int offset = 0;
			// Loops until every byte that available() reported has been consumed; offset includes
			// header bytes, bytesReceived does not.
			while (offset < bytesAvailable) {
				int maxReadBytes = bytesAvailable - offset;
				if (maxReadBytes > 1048576) {
					maxReadBytes = 1048576;
				}
				final byte[] buffer = new byte[maxReadBytes];
				// read may return fewer bytes than asked for; only those are counted and written.
				final int bytesRead = inputStream.read(buffer, 0, maxReadBytes);
				if (bytesRead < 0) {
					if (listener != null) {
						listener.onError(threadIndex, -998);
					}
					return;
				}
				bytesReceived += bytesRead;
				offset += bytesRead;
				int ret = 0;
				// Only the first chunk carries the response header. Its length is taken off
				// bytesReceived so that it counts body bytes only; offset counts every byte read.
				if (headerPending) {
					// Example: a first chunk of 4096 bytes with a 300-byte header adds 4096 and
					// then takes off 300, leaving bytesReceived at 3796 and writing 3796 bytes
					// from offset 300.
					final int headerLength = measureHeaderLength(buffer);
					bytesReceived -= headerLength;
					ret = HttpUtils.writeToFile(buffer, headerLength, bytesRead - headerLength,
							fileStream);
					headerPending = false;
				} else {
					ret = HttpUtils.writeToFile(buffer, 0, bytesRead, fileStream);
				}
				if (ret < 0) {
					Log.e("HttpDownloader", "error:" + ret);
					if (listener != null) {
						listener.onError(threadIndex, -997);
					}
					// A failed write reports -997 and queues the teardown.
					postClose();
					return;
				}
			}
			Log.i("HttpDownloader", "thread[" + threadIndex + "]:downloaded "
					+ bytesReceived + " bytes of " + contentLength + " bytes");

			if (listener != null) {
				listener.onProgress(threadIndex, bytesReceived, contentLength);
			}

			// The file stream is closed here directly; the Close message then takes care of the
			// socket and the thread.
			if (bytesReceived == contentLength) {
				Log.i("HttpDownloader", "[" + threadIndex + "]close socket");
				fileStream.close();
				postClose();
			} else {
				postRetrieveContent(true);
			}
		} catch (final IOException e) {
			e.printStackTrace();
			Log.e("HttpDownloader", "read exception:" + e.toString());
			if (listener != null) {
				listener.onError(threadIndex, -998);
			}
		}
	}

	private void closeSocket() {
		if (socket == null) {
			Log.w("HttpDownloader", "already closed");
			return;
		}
		// Queued messages for this handler, such as a delayed RetrieveContent, are removed before
		// the socket is closed.
		dispatcher.removeMessages(this);
		try {
			socket.close();
			Log.i("HttpDownloader", "[" + threadIndex + "]socket closed");
		} catch (final IOException e) {
			e.printStackTrace();
			Log.e("HttpDownloader", "close exception:" + e.toString());
			socket = null;
		}
		socket = null;
	}

	/**
	 * Posted so the close runs on this piece's own thread, which then ends.
	 */
	void postClose() {
		final Message message = Message.obtain();
		message.what = TaskId.Close.ordinal();
		dispatcher.send(message, this);
	}

	String getFilePath() {
		return filePath;
	}

	@Override
	public void handleMessage(final Message message) {
		final TaskId id = TaskId.values()[message.what];
		switch (id) {
		case Prepare:
			openFileAndSocket();
			break;
		case StartGet:
			sendRequest();
			break;
		case RetrieveContent:
			readContent();
			break;
		case Close:
			closeSocket();
			dispatcher.quit();
			break;
		default:
			break;
		}
	}

	/**
	 * Callbacks carry threadIndex so one listener can serve several pieces; the offset passed to
	 * onProgress is bytesReceived, the body count.
	 */
	interface ProgressListener {
		void onProgress(int threadIndex, int offset, int contentLength);
		void onError(int threadIndex, int errorCode);
	}

	void setListener(final ProgressListener listener) {
		this.listener = listener;
	}

	int getBytesReceived() {
		return bytesReceived;
	}

	/**
	 * True only when bytesReceived equals contentLength exactly, so a count past it reads as
	 * incomplete.
	 */
	boolean isComplete() {
		return contentLength == bytesReceived;
	}
}
