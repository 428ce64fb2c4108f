package com.github.druk.dnssd;

/**
 * Stand-in for the dnssd library (the mDNS daemon client): told when a registration is in place.
 */
public interface RegisterListener {
    void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
