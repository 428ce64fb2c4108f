package com.github.druk.dnssd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the dnssd library (the mDNS daemon client): the key=value pairs of a TXT record.
 */
public class TXTRecord {
    final Map<String, String> values = new LinkedHashMap<>();

    public TXTRecord() {
    }

    public void set(String key, String value) {
        values.put(key, value);
    }
}
