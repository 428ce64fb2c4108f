/*
 * Stores a viewer's Point, Url and Provider strings and builds tracking URLs by appending "&t="
 * and a number to Url, with the Point value choosing which getter returns a URL.
 */
package com.obrilor.mediarender.remotemediarender.player.ad;

import java.util.HashMap;
import java.util.Map;

class Viewer {
    enum Attr {Point, Url, Provider}

    private Map<String, String> values = new HashMap<String, String>();

    Viewer() {

    }

    /**
     * Returns null when Url is unset, so every URL getter returns null for a viewer without Url.
     */
    private String buildUrlWithTime(int time) {
        String url = getValue(Attr.Url);
        if (url == null)
            return null;
        return url + "&t=" + time;
    }

    /**
     * Only a Point of "-1" yields a URL here, using the caller's value; for example, seconds 12
     * gives Url + "&t=12".
     */
    String getTimedUrl(int seconds) {
        String point = getValue(Attr.Point);
        if (point == null)
            return null;
        if (point.equals("-1")) {
            return buildUrlWithTime(seconds);
        }
        return null;
    }

    String getValue(Attr key) {
        String skey = key.toString();
        return values.get(skey);
    }

    void setValue(Attr key, String value) {
        String skey = key.toString();
        values.put(skey, value);
    }

    boolean isComplete() {
        return getValue(Attr.Point) != null &&
                getValue(Attr.Url) != null &&
                getValue(Attr.Provider) != null;
    }

    String getZeroPointUrl() {
        String point = getValue(Attr.Point);
        if (point == null)
            return null;
        if (point.equals("0")) {
            return buildUrlWithTime(0);
        }
        return null;
    }

    /**
     * A positive whole-number Point N yields Url with t set to N*1000; for example, "30" gives Url
     * + "&t=30000". A Point of "-1" or "0", a non-numeric Point, or a non-positive Point gives
     * null.
     */
    String getIntervalUrl() {
        String point = getValue(Attr.Point);
        if (point == null)
            return null;
        if (point.equals("-1")) {
            return null;
        } else if (point.equals("0")) {
            return null;
        } else {
            int interval = -1;
            try {
                interval = Integer.parseInt(point) * 1000;
            } catch (NumberFormatException e) {
                interval = -1;
            }

            if (interval <= 0) {
                return null;
            }
            return buildUrlWithTime(interval);
        }
    }
}
