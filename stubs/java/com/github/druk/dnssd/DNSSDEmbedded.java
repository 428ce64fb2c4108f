package com.github.druk.dnssd;

import android.content.Context;

/**
 * Stand-in for the dnssd library's embedded mDNS responder; see DNSSD.
 */
public class DNSSDEmbedded extends DNSSD {
    public DNSSDEmbedded(Context context) {
    }
}
