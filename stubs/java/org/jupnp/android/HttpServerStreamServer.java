package org.jupnp.android;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jupnp.model.message.Connection;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the HTTP transport of the Android part of the UPnP library: the JDK's own HTTP
 * server receives description, SOAP control and GENA subscription requests and hands each to
 * jupnp's HttpExchangeUpnpStream. The bound port, and the description URL of each device already
 * added, are printed when it starts.
 */
class HttpServerStreamServer implements StreamServer<StreamServerConfiguration> {

    private final StreamServerConfiguration configuration;
    private HttpServer server;

    HttpServerStreamServer(final int listenPort) {
        configuration = new StreamServerConfiguration() {
            @Override
            public int getListenPort() {
                return listenPort;
            }
        };
    }

    @Override
    public synchronized void init(InetAddress bindAddress, final Router router) throws InitializationException {
        try {
            // Backlog 0 leaves the queue length to the system default, and a listen port of 0 lets
            // the OS choose one, which getPort then reads back.
            server = HttpServer.create(new InetSocketAddress(bindAddress, configuration.getListenPort()), 0);
        } catch (IOException e) {
            throw new InitializationException("Could not open HTTP server on " + bindAddress + ": " + e, e);
        }
        server.setExecutor(router.getConfiguration().getStreamServerExecutorService());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) {
                new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                    @Override
                    protected Connection createConnection() {
                        return new Connection() {
                            @Override
                            public boolean isOpen() {
                                // The JDK HttpExchange gives no way to see whether the client is
                                // still connected, so this reports open every time.
                                return true;
                            }

                            @Override
                            public InetAddress getRemoteAddress() {
                                return exchange.getRemoteAddress().getAddress();
                            }

                            @Override
                            public InetAddress getLocalAddress() {
                                return exchange.getLocalAddress().getAddress();
                            }
                        };
                    }
                }.run();
                // Closing the exchange ends it and frees the connection for the JDK server.
                exchange.close();
            }
        });
        String line = "UPnP HTTP server on http://" + bindAddress.getHostAddress() + ":" + getPort() + "/";
        Log.i("AndroidUpnpService", line);
        System.out.println(line);
        // A router enabled anew (a network change) serves the devices already added at this new port.
        for (LocalDevice device : router.getProtocolFactory().getUpnpService().getRegistry().getLocalDevices()) {
            AndroidUpnpServiceImpl.printDescription(device, bindAddress, getPort(), router.getConfiguration().getNamespace());
        }
    }

    @Override
    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public StreamServerConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public synchronized void run() {
        server.start();
    }

    @Override
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
    }
}
