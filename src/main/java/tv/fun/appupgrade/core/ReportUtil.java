/*
 * Process-wide holder for the Context and ReportConfig passed to init, created lazily by
 * getInstance with double-checked locking. Both fields stay null until init runs, and a later init
 * replaces both.
 */
package tv.fun.appupgrade.core;

import android.content.Context;

import tv.fun.appupgrade.common.ReportConfig;

/**
 * Holds the context and the report settings the upgrader was set up with.
 */
public class ReportUtil {

    private static ReportUtil instance;

    private Context context;
    private ReportConfig config;

    private ReportUtil() {
    }

    public static ReportUtil getInstance() {
        if (null == instance) {
            synchronized (ReportUtil.class) {
                if (null == instance) {
                    instance = new ReportUtil();
                }
            }
        }
        return instance;
    }

    public void init(Context context, ReportConfig config) {
        this.context = context;
        this.config = config;
    }
}
