package com.github.druk.dnssd;

/**
 * Stand-in for the dnssd library (the mDNS daemon client): a failed call, with its error code.
 */
public class DNSSDException extends Exception {
    private final int errorCode;

    public DNSSDException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
