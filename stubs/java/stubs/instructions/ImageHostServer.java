package stubs.instructions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the picture host of the help screens (img.photohost.example, the URL tables of
 * InstructionsActivity). GET /sdw?oid=OID&w=W&h=H answers a PNG placeholder picture made for that
 * oid: one solid colour taken from the oid's first six hex digits, W x H pixels (1280 x 720 when
 * 0 or missing). Any other path or an oid that is not 32 hex digits gets 404.
 *
 * Run: java -cp target/classes stubs.instructions.ImageHostServer [HOST:PORT]
 *      (binds 127.0.0.4:80 by default, img.photohost.example in the hosts file)
 */
public class ImageHostServer {

    private static final Pattern OID = Pattern.compile("(?:^|&)oid=([0-9a-fA-F]{32})(?:&|$)");
    private static final Pattern W = Pattern.compile("(?:^|&)w=(\\d{1,4})(?:&|$)");
    private static final Pattern H = Pattern.compile("(?:^|&)h=(\\d{1,4})(?:&|$)");

    private HttpServer server;

    public void start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        Matcher oid = OID.matcher(query == null ? "" : query);
        if (!"/sdw".equals(ex.getRequestURI().getPath()) || !oid.find()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        int rgb = Integer.parseInt(oid.group(1).substring(0, 6), 16);
        BufferedImage image = new BufferedImage(size(W, query, 1280), size(H, query, 720),
                BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static int size(Pattern p, String query, int whenZero) {
        Matcher m = p.matcher(query);
        int value = m.find() ? Integer.parseInt(m.group(1)) : 0;
        return value > 0 ? value : whenZero;
    }

    public static void main(String[] args) throws IOException {
        String[] hostPort = (args.length > 0 ? args[0] : "127.0.0.4:80").split(":");
        new ImageHostServer().start(hostPort[0], Integer.parseInt(hostPort[1]));
        System.out.println("picture host on " + hostPort[0] + ":" + hostPort[1]);
    }
}
