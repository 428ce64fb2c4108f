/*
 * Bundles the settings named for reporting: a server name, one function name each for request,
 * download, install and click, plus an app type, app name and channel. getDefault fills a new
 * instance from the DEFAULT_ constants. The fields are public and mutable, so a caller can
 * override any of them after getDefault returns.
 */
package tv.fun.appupgrade.common;

public class ReportConfig {
    public static final String DEFAULT_SERVER_NAME      = "fun_ott";
    public static final String DEFAULT_FUNC_REQUEST     = "flashcards_upgrade_info";
    public static final String DEFAULT_FUNC_DOWNLOAD    = "flashcards_download_apk";
    public static final String DEFAULT_FUNC_INSTALL     = "flashcards_upgrade_apk_installed";
    public static final String DEFAULT_FUNC_CLICK       = "flashcards_click";

    public static final int APP_TYPE_ORANGE             = 1;

    public static final String DEFAULT_APP_NAME         = "orange";
    public static final String DEFAULT_CHANNEL          = "obrilor";

    public String   serverName      ;
    public String   funcRequest     ;
    public String   funcDownload    ;
    public String   funcInstall     ;
    public String   funcClick       ;
    public int      appType         ;
    public String   appName         ;
    public String   channel         ;

    /**
     * Builds a new object on every call, so changing one returned config never affects another
     * caller's copy.
     */
    public static ReportConfig getDefault() {
        ReportConfig config = new ReportConfig();

        config.serverName   = DEFAULT_SERVER_NAME   ;
        config.funcRequest  = DEFAULT_FUNC_REQUEST  ;
        config.funcDownload = DEFAULT_FUNC_DOWNLOAD ;
        config.funcInstall  = DEFAULT_FUNC_INSTALL  ;
        config.funcClick    = DEFAULT_FUNC_CLICK    ;
        config.appType      = APP_TYPE_ORANGE       ;
        config.appName      = DEFAULT_APP_NAME      ;
        config.channel      = DEFAULT_CHANNEL       ;

        return config;
    }
}
