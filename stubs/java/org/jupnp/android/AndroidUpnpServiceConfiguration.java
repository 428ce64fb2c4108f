package org.jupnp.android;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Stand-in for the Android part of the UPnP library (jupnp has none). It keeps UPnP on this
 * machine: only the IPv4 loopback address (127.0.0.1) is used, the HTTP server (JDK HttpServer)
 * takes a free port, and no SSDP multicast receiver or datagram socket is made, so nothing is
 * announced on a network.
 */
public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    public AndroidUpnpServiceConfiguration() {
        // jupnp's public constructors refuse to run where android.os.Build exists.
        super(0, 0, false);
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                return iface.isUp() && iface.isLoopback();
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress address) {
                return address instanceof Inet4Address && address.isLoopbackAddress();
            }
        };
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new HttpServerStreamServer(networkAddressFactory.getStreamListenPort());
    }

    @Override
    public StreamClient createStreamClient() {
        return new HttpClientStreamClient(getSyncProtocolExecutorService());
    }

    @Override
    public MulticastReceiver createMulticastReceiver(NetworkAddressFactory networkAddressFactory) {
        return null;
    }

    @Override
    public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
        return null;
    }
}
