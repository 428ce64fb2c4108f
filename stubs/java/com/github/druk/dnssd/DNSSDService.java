package com.github.druk.dnssd;

/**
 * Stand-in for the dnssd library (the mDNS daemon client): a running registration or browse.
 */
public interface DNSSDService {
    void stop();
}
