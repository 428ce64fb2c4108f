package stubs.media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for the online lyrics service (music.163.com, mapped to 127.0.0.5 by the hosts file)
 * that LyricFetcher asks. It holds the .lrc files of one directory; a song's title is its file
 * name without ".lrc" and its id is the file's position in name order.
 * POST /api/search/pc (form s=keyword) answers the first title containing the keyword, and
 * GET /api/song/lyric?id=N answers that file's text.
 */
public class LyricsServer {
    private final HttpServer server;
    private final File[] files;

    public LyricsServer(String host, int port, File lrcDir) throws IOException {
        File[] found = lrcDir.listFiles((dir, name) -> name.endsWith(".lrc"));
        // listFiles gives null when the directory is missing or unreadable, and sorting fixes each
        // id as a position in name order.
        files = found == null ? new File[0] : found;
        Arrays.sort(files);
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        // The JDK server matches contexts by path prefix and does not check the method, so a GET
        // or a deeper path also reaches these handlers.
        server.createContext("/api/search/pc", this::search);
        server.createContext("/api/song/lyric", this::lyric);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        String keyword = param(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), "s");
        StringBuilder songs = new StringBuilder();
        // Only the first matching title is answered, and a missing keyword gives an empty song
        // list.
        for (int i = 0; keyword != null && i < files.length; i++) {
            String title = title(files[i]);
            if (title.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) {
                songs.append("{\"id\":\"").append(i).append("\",\"name\":\"").append(json(title)).append("\"}");
                break;
            }
        }
        reply(exchange, 200, "{\"result\":{\"songs\":[" + songs + "]},\"code\":200}");
    }

    private void lyric(HttpExchange exchange) throws IOException {
        String id = param(exchange.getRequestURI().getRawQuery(), "id");
        int index;
        try {
            index = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            // A missing or non-numeric id becomes -1 and gets the code 404 reply, still sent with
            // HTTP 200.
            index = -1;
        }
        if (index < 0 || index >= files.length) {
            reply(exchange, 200, "{\"code\":404}");
            return;
        }
        String text = new String(Files.readAllBytes(files[index].toPath()), StandardCharsets.UTF_8);
        reply(exchange, 200, "{\"lrc\":{\"version\":1,\"lyric\":\"" + json(text) + "\"},\"code\":200}");
    }

    private static String title(File file) {
        return file.getName().substring(0, file.getName().length() - ".lrc".length());
    }

    private static String param(String query, String name) throws IOException {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String json(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c == '\r') {
                out.append("\\r");
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        in.close();
        return data;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Runs the stand-in: args are the .lrc directory and optionally host and port (127.0.0.5 80). */
    public static void main(String[] args) throws IOException {
        String host = args.length > 1 ? args[1] : "127.0.0.5";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        new LyricsServer(host, port, new File(args[0]));
        System.out.println("lyrics stand-in on " + host + ":" + port + " serving " + args[0]);
    }
}
