package com.github.druk.dnssd;

import android.content.Context;

/**
 * Stand-in for the dnssd library's client of the system mDNS daemon; see DNSSD.
 */
public class DNSSDBindable extends DNSSD {
    public DNSSDBindable(Context context) {
    }
}
