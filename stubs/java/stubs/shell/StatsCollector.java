package stubs.shell;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the statistics collector behind the placeholder host "metrics.example" that
 * StatsHelper uploads to (the hosts file points it at 127.0.0.2). Stores the path and query of
 * each request it receives and answers 200 with no body.
 */
public class StatsCollector {

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    public StatsCollector(String address, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestURI().toString();
            requests.add(request);
            System.out.println("StatsCollector " + request);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StatsCollector("127.0.0.2", 80);
        System.out.println("StatsCollector listening on 127.0.0.2:80");
    }
}
