package com.github.druk.dnssd;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the dnssd library (client of the mDNS daemon, a host service). It keeps what is
 * registered in this process and tells browsers of the same service type about it; nothing is
 * sent to the network.
 */
public abstract class DNSSD {
    private static final String DOMAIN = "local.";
    private static final List<Registration> registrations = new ArrayList<>();
    private static final List<Browser> browsers = new ArrayList<>();

    public DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
        Browser browser = new Browser(regType, listener);
        List<Registration> found = new ArrayList<>();
        synchronized (DNSSD.class) {
            browsers.add(browser);
            for (Registration registration : registrations) {
                if (registration.regType.equals(regType)) {
                    found.add(registration);
                }
            }
        }
        for (Registration registration : found) {
            listener.serviceFound(browser, 0, 0, registration.serviceName, regType, DOMAIN);
        }
        return browser;
    }

    public DNSSDRegistration register(int flags, int ifIndex, String serviceName, String regType, String domain,
                                      String host, int port, TXTRecord txtRecord, RegisterListener listener) throws DNSSDException {
        if (serviceName == null || regType == null || port <= 0 || port > 65535) {
            throw new DNSSDException(-65540, "bad parameter");
        }
        // The domain and host arguments are dropped, and every callback reports "local." whatever
        // domain was asked for, whereas the library registers in the given domain.
        Registration registration = new Registration(serviceName, regType, port, txtRecord);
        List<Browser> told;
        synchronized (DNSSD.class) {
            registrations.add(registration);
            told = browsersOf(regType);
        }
        // The listener is called on the caller's thread before register returns, whereas the
        // library reports the registration later from its own callback thread.
        listener.serviceRegistered(registration, flags, serviceName, regType, DOMAIN);
        for (Browser browser : told) {
            browser.listener.serviceFound(browser, 0, 0, serviceName, regType, DOMAIN);
        }
        return registration;
    }

    private static List<Browser> browsersOf(String regType) {
        List<Browser> result = new ArrayList<>();
        for (Browser browser : browsers) {
            if (browser.regType.equals(regType)) {
                result.add(browser);
            }
        }
        return result;
    }

    private static class Registration implements DNSSDRegistration {
        final String serviceName;
        final String regType;
        final int port;
        final TXTRecord txtRecord;

        Registration(String serviceName, String regType, int port, TXTRecord txtRecord) {
            this.serviceName = serviceName;
            this.regType = regType;
            this.port = port;
            this.txtRecord = txtRecord;
        }

        @Override
        public void stop() {
            List<Browser> told;
            synchronized (DNSSD.class) {
                if (!registrations.remove(this)) {
                    return;
                }
                told = browsersOf(regType);
            }
            for (Browser browser : told) {
                browser.listener.serviceLost(browser, 0, 0, serviceName, regType, DOMAIN);
            }
        }
    }

    private static class Browser implements DNSSDService {
        final String regType;
        final BrowseListener listener;

        Browser(String regType, BrowseListener listener) {
            this.regType = regType;
            this.listener = listener;
        }

        @Override
        public void stop() {
            synchronized (DNSSD.class) {
                browsers.remove(this);
            }
        }
    }
}
