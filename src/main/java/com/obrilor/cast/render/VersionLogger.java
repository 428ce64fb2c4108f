/*
 * Logs one fixed version line under the DevInfo tag each time a renderer accepts a URL.
 */
package com.obrilor.cast.render;

import com.obrilor.cast.util.CastLog;

/**
 * 在日志中打印版本信息。
 */
public class VersionLogger {
    public VersionLogger() {
    }

    public static void logVersion() {
        CastLog.info("DevInfo", "Version:6.17 Date:19-03-11 solve picture report carsh problem");
    }
}
