package com.github.druk.dnssd;

/**
 * Stand-in for the dnssd library (the mDNS daemon client): a registered service.
 */
public interface DNSSDRegistration extends DNSSDService {
}
