/*
 * Looks up a song's id through a remote search endpoint, downloads its time-tagged lyric text, and
 * parses lyric lines into one time-sorted list. That list and the current index are static, so
 * every instance shares them, and each parseLyrics call replaces what earlier calls built.
 * findLineIndex and getLineCount read that shared list, so they give results only after
 * parseLyrics has run. The network methods return an empty string on any HTTP, I/O or JSON failure
 * rather than throwing.
 */
package com.obrilor.mediarender.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LyricFetcher {
	public static class LyricLine {
		/**
		 * Milliseconds from the start, computed from a "[minutes:seconds]" tag.
		 */
		float timeMs;
		String text;
	}

	private static Pattern timePattern = Pattern.compile("^-?[0-9]+");
	/**
	 * Kept sorted by time after parseLyrics, so indices from findLineIndex match the list that
	 * parseLyrics returns.
	 */
	private static List<LyricLine> lyricLines = new ArrayList<LyricLine>();
	private static int currentIndex;// The index of current lyric line, use for
									// recover to last index if could not find a
									// new index

	public List<String> parseLyrics(String[] lyrics) {
		lyricLines.clear();
		currentIndex = 0;
		List<String> lines = new ArrayList<String>();
		for (String lyric : lyrics) {
			char[] charArray = lyric.toCharArray();
			StringBuilder lyricBuilder = new StringBuilder();
			// One line may carry several tags, such as "[00:10][00:40]Chorus"; each tag gets its
			// own entry sharing the same text.
			List<LyricLine> taggedLines = new ArrayList<LyricLine>();
			int index = 0;
			while (index < charArray.length && charArray[index] != '\0') {
				if (charArray[index] == '[') {
					index++;
					StringBuilder timeStringBuilder = new StringBuilder();

					// Only digits, ':' and '.' are collected, so "[ar:Name]" yields an empty time;
					// the scan then resumes inside the brackets and "r:Name]" lands in the text,
					// but with no valid tag the line is dropped.
					while (index < charArray.length
							&& charArray[index] != ']'
							&& ((charArray[index] >= '0' && charArray[index] <= '9')
									|| charArray[index] == ':' || charArray[index] == '.')) {
						timeStringBuilder.append(charArray[index]);
						index++;
					}
					// Steps over the ']' or whatever character stopped the scan.
					index++;
					if (!timeStringBuilder.toString().equals("")) {
						String[] timeString = timeStringBuilder.toString()
								.split(":");
						// A tag without ':', such as "[12]", is skipped; continue resumes the scan
						// with the index already past it.
						if (timeString.length < 2) {
							continue;
						}

						LyricLine lyricLine = new LyricLine();
						try {
							// Example: "01:02.5" gives (1 * 60 + 2.5) * 1000 = 62500; any third
							// ':' part is ignored.
							lyricLine.timeMs = (Integer.parseInt(timeString[0]) * 60 + Float
									.parseFloat(timeString[1])) * 1000;
						} catch (NumberFormatException e) {
							continue;
						}
						taggedLines.add(lyricLine);
					}
				} else {
					lyricBuilder.append(charArray[index]);
					index++;
				}
			}
			// All text outside brackets, including text between tags, forms the line; untagged
			// lines add no entries.
			String lyricString = lyricBuilder.toString();
			for (LyricLine lyricLine : taggedLines) {
				lyricLine.text = lyricString;
				lyricLines.add(lyricLine);
			}
		}
		// Ascending time order, so lines repeated under several tags interleave in playback order;
		// lines under the same time keep their order in the text.
		Collections.sort(lyricLines, new Comparator<LyricLine>() {
			@Override
			public int compare(LyricLine lhs, LyricLine rhs) {
				return Float.compare(lhs.timeMs, rhs.timeMs);
			}
		});
		for (LyricLine lyricLine : lyricLines) {
			lines.add(lyricLine.text);
		}
		return lines;
	}

	/**
	 * Asks for a single result and returns the first song's id, or "" on a non-200 status, I/O
	 * error or malformed JSON.
	 */
	public String searchSongId(String keyword) {
		String songId = "";

		HttpURLConnection connection = null;
		try {
			String encodeKey = URLEncoder.encode(keyword, "UTF-8");
			String message = "s=" + encodeKey
					+ "&type=1&offset=0&total=true&limit=" + 1;
			connection = openSearchConnection();
			// The form body must be written before getResponseCode, which sends the request and
			// reads the status.
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(message);
			out.flush();
			out.close();
			int res = connection.getResponseCode();
			if (res == 200) {
				InputStream stream = connection.getInputStream();
				String response = readStream(stream);
				stream.close();
				songId = parseSongId(response);
				Log.i("LyricUtils", "search result is " + songId);
			} else {
				Log.e("LyricUtils", "search failed, res is " + res);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return songId;
	}

	public String fetchLyric(String songId) {
		String lyric = "";
		String url = "http://music.163.com/api/song/lyric?os=pc&id=" + songId
				+ "&lv=1&kv=-1&tv=-1";
		HttpURLConnection connection = null;
		try {
			connection = openGetConnection(url);
			int res = connection.getResponseCode();
			if (res == 200) {
				InputStream is = connection.getInputStream();
				String response = readStream(is);
				is.close();
				// Yields "" when the response lacks the lrc object or its lyric field.
				lyric = parseLyricText(response);
				Log.i("LyricUtils", "get result is " + lyric);
			} else {
				Log.e("LyricUtils", "get failed");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return lyric;
	}
	
	/**
	 * Finds i where line i starts strictly before position and line i+1, if any, strictly after;
	 * the last such i wins. Before the first line it returns 0. With no match afterwards, such as on an
	 * exact timestamp, it falls back to the last found index.
	 */
	public int findLineIndex(int position) {
		String lineString = "";
		int lineIndex = 0;
		// Example with lines at 1000, 1000 and 2000 ms and position 1500: index 0 fails because
		// the next time is not after 1500, index 1 matches, so duplicate times resolve to the last
		// of the group.
		for (int i = 0; i < lyricLines.size(); i++) {
			if (lyricLines.get(i).timeMs < position
					&& (i + 1 == lyricLines.size() || lyricLines.get(i + 1).timeMs > position)) {
				lineString = lyricLines.get(i).text;
				lineIndex = i;
				currentIndex = lineIndex;
			}
		}
		if (lineString.equals("") && !lyricLines.isEmpty()
				&& lyricLines.get(0).timeMs < position) {
			lineIndex = currentIndex;
		}
		return lineIndex;
	}
	
	public int getLineCount() {
		if(lyricLines==null){
			return 0;
		}
		// Counts tagged entries, not input lines, since a multi-tagged line counts once per tag.
		return lyricLines.size();
	}

	private HttpURLConnection openSearchConnection() throws IOException {
		URL url = new URL("http://music.163.com/api/search/pc");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Bounds only the connect wait, to 5000 ms; the read timeout stays at the connection's
		// default.
		connection.setConnectTimeout(5000);
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		// Output must be enabled for the form body written in searchSongId.
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Accept", "*/*");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		return connection;
	}

	private HttpURLConnection openGetConnection(String url) throws IOException {
		URL searchUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) searchUrl
				.openConnection();
		connection.setConnectTimeout(5000);
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Accept", "*/*");
		return connection;
	}

	private String readStream(InputStream stream) throws IOException {
		int read;
		char[] content = new char[1024];
		StringBuilder streamBuilder = new StringBuilder();
		Reader reader = new InputStreamReader(stream, "UTF-8");
		// Reads until end of stream, decoding as UTF-8 whatever charset the response declares.
		while ((read = reader.read(content, 0, content.length)) >= 0) {
			streamBuilder.append(content, 0, read);
		}
		String result = streamBuilder.toString();
		return result;
	}

	private String parseSongId(String response) {
		String songId = "";
		try {
			JSONObject responseJSONObject = new JSONObject(response);
			JSONObject resultObject = responseJSONObject
					.getJSONObject("result");
			JSONArray songsArray = resultObject.getJSONArray("songs");
			// Only the first song is used; an empty array throws JSONException, so the result
			// stays "".
			JSONObject songObject = (JSONObject) songsArray.get(0);
			// org.json's getString coerces a numeric id into its string form.
			songId = songObject.getString("id");
			return songId;

		} catch (JSONException e) {
			e.printStackTrace();
			return songId;
		}
	}

	private String parseLyricText(String response) {
		String lyric = "";
		try {
			JSONObject responseJSONObject = new JSONObject(response);
			lyric = responseJSONObject.getJSONObject("lrc").getString("lyric");
			return lyric;
		} catch (JSONException e) {
			e.printStackTrace();
			return lyric;
		}

	}
}
