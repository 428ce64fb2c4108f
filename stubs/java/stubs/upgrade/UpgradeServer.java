package stubs.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app upgrade server (the check URL of CastApp, host upgrade.example, and the
 * apkUrl it hands out). It holds APK files named NAME-VERCODE-VERNAME.apk (castapp-101-1.0.1.apk).
 * A check (POST JSON {channel, mac, pkgName, verCode, verName}) is answered with the held file of
 * the highest version code above verCode, its real size and MD5 read from the file then, or with
 * no result when nothing newer is held. GET /download/FILE serves the file and honours Range.
 * It speaks HTTPS with the key and certificate for upgrade.example that the build makes in
 * target/upgrade.p12 (or the file javax.net.ssl.keyStore names); the tests' JVM trusts it.
 *
 * Run: java -cp target/classes:FASTJSON_JAR stubs.upgrade.UpgradeServer [--forced] [--log TEXT]
 *      [--bind HOST:PORT] APK...   (binds 127.0.0.3:443 by default, upgrade.example in the hosts file)
 */
public class UpgradeServer {

    private final List<File> apks = new ArrayList<>();
    private boolean forced;
    private String updateLog = "";
    private HttpsServer server;

    public UpgradeServer(File... apks) {
        for (File apk : apks) {
            this.apks.add(apk);
        }
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

    public void start(String host, int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/download/", this::download);
        // The JDK server picks the longest matching prefix, so every path outside /download/ is
        // treated as a check.
        server.createContext("/", this::check);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int verCode = req == null ? 0 : req.getIntValue("verCode");
        File best = null;
        for (File apk : apks) {
            // Only a code strictly higher than verCode counts, and between equal codes the earlier
            // file in apks is kept.
            if (versionCode(apk) > verCode && (best == null || versionCode(apk) > versionCode(best))) {
                best = apk;
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("retCode", 200);
        if (best == null) {
            answer.put("retMsg", "no upgrade");
        } else {
            answer.put("retMsg", "ok");
            JSONObject result = new JSONObject();
            result.put("pkgName", req.getString("pkgName"));
            result.put("channel", req.getString("channel"));
            result.put("verCode", versionCode(best));
            result.put("verName", versionName(best));
            result.put("updateLog", updateLog);
            // The URL reuses the Host the client sent, so the download goes back to the name the
            // client used.
            result.put("apkUrl", "https://" + ex.getRequestHeaders().getFirst("Host") + "/download/" + best.getName());
            result.put("name", best.getName());
            result.put("pkgSize", best.length());
            result.put("md5", md5(best));
            result.put("pubTime", String.valueOf(best.lastModified()));
            result.put("isForcedUpdate", forced ? 1 : 0);
            answer.put("result", result);
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/download/".length());
        File file = null;
        for (File apk : apks) {
            if (apk.getName().equals(name)) {
                file = apk;
            }
        }
        if (file == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long size = file.length();
        long from = 0;
        long to = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // The -1 limit keeps an empty end part, so "bytes=500-" gives ["500", ""] and the
            // range runs to the end of the file.
            String[] parts = range.substring(6).split("-", -1);
            from = Long.parseLong(parts[0].trim());
            if (!parts[1].trim().isEmpty()) {
                // An end past the file is cut to size - 1: with size 1000, bytes=900-1999 gives
                // 900-999, which is 100 bytes.
                to = Math.min(to, Long.parseLong(parts[1].trim()));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            long left = to - from + 1;
            int n;
            // Each read is capped at what is left of the range, so the body stops at the length
            // already sent in the headers.
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                left -= n;
            }
        }
        ex.close();
    }

    /** castapp-101-1.0.1.apk: the part after the last but one '-'. */
    private static int versionCode(File apk) {
        String[] parts = apk.getName().replaceAll("\\.apk$", "").split("-");
        return Integer.parseInt(parts[parts.length - 2]);
    }

    private static String versionName(File apk) {
        String[] parts = apk.getName().replaceAll("\\.apk$", "").split("-");
        return parts[parts.length - 1];
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static SSLContext sslContext() throws IOException {
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore", "target/upgrade.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source take the JDK defaults, so only the
            // server key is supplied.
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        List<File> files = new ArrayList<>();
        boolean forced = false;
        String log = "";
        String bind = "127.0.0.3:443";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--forced")) {
                forced = true;
            } else if (args[i].equals("--log")) {
                log = args[++i];
            } else if (args[i].equals("--bind")) {
                bind = args[++i];
            } else {
                files.add(new File(args[i]));
            }
        }
        UpgradeServer server = new UpgradeServer(files.toArray(new File[0]));
        server.setForced(forced);
        server.setUpdateLog(log);
        int colon = bind.lastIndexOf(':');
        server.start(bind.substring(0, colon), Integer.parseInt(bind.substring(colon + 1)));
        System.out.println("upgrade server on " + bind + " holding " + files);
    }
}
