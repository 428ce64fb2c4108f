package com.github.druk.dnssd;

/**
 * Stand-in for the dnssd library (the mDNS daemon client): told of services appearing and going.
 */
public interface BrowseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
