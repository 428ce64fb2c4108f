/*
 * Provides one process-wide entry point for upgrades. A Builder checks settings and fills in
 * defaults to make an UpgradeRequest. init passes that request to the reporting, network,
 * processor, preference and manager singletons, and startUpgrade then asks UpgradeManager to
 * request an upgrade. init must run first: startUpgrade and clearMarkedVersion silently return
 * until it has succeeded.
 */
package tv.fun.appupgrade;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.security.InvalidParameterException;

import tv.fun.appupgrade.common.IUpgradeCallback;
import tv.fun.appupgrade.common.ReportConfig;
import tv.fun.appupgrade.common.RequestParams;
import tv.fun.appupgrade.common.UpgradeApi;
import tv.fun.appupgrade.core.DownloadCallback;
import tv.fun.appupgrade.core.ReportUtil;
import tv.fun.appupgrade.core.RequestCallback;
import tv.fun.appupgrade.core.RetrofitClient;
import tv.fun.appupgrade.core.UpgradeManager;
import tv.fun.appupgrade.core.UpgradePrefs;
import tv.fun.appupgrade.core.UpgradeProcessor;
import tv.fun.appupgrade.util.DeviceUtils;

public class AppUpgrader {

    private static AppUpgrader instance;

    private UpgradeRequest config;
    private boolean initialized = false;
    private IUpgradeCallback callback;
    private UpgradeProcessor processor;

    private AppUpgrader() {

    }

    /**
     * Creates the single instance on first call; the second null check inside the lock stops two
     * threads that both saw null from each making one.
     */
    public static AppUpgrader getInstance() {
        if (null == instance) {
            synchronized (AppUpgrader.class) {
                if (null == instance) {
                    instance = new AppUpgrader();
                }
            }
        }
        return instance;
    }

    // 初始化
    public void init(UpgradeRequest upgradeRequest) {
        // Only the first successful call takes effect; later calls return even when they pass a
        // different request.
        if (initialized) {
            return;
        }
        // A null request fails on the next line with a NullPointerException from
        // config.getContext().
        config = upgradeRequest;
        // 初始化ReportUtil
        ReportUtil.getInstance().init(config.getContext(), config.getReportConfig());
        // 初始化Retrofit Client
        RetrofitClient.getInstance().init(config);
        // 初始化UpgradeProcessor
        processor = new UpgradeProcessor();
        // UpgradeProcessor is initialized with the service before UpgradeManager receives it as
        // its processor.
        processor.init(config, RetrofitClient.getInstance().createService(UpgradeApi.class));
        // 初始化UpgradePrefs
        UpgradePrefs.getInstance().init(config.getContext());
        // 初始化UpgradeManager
        UpgradeManager.getInstance().setProcessor(processor);
        // Set last, so if any step above throws, the upgrader stays uninitialized and a later init
        // call runs every step again.
        initialized = true;
    }

    public void startUpgrade(boolean isManual, RequestCallback requestCallback, DownloadCallback downloadCallback) {
        // Any exception from the checks or the request is printed and swallowed, so the caller
        // gets no error from this method.
        try {
            if (!initialized) {
                Log.e("AppUpgrade", "has not inited, can't start upgrade!");
                return;
            }
            // Without network, UpgradeManager is never called, so the callbacks passed here are
            // not handed on.
            if (!DeviceUtils.isNetworkAvailable(config.getContext())) {
                return;
            }
            clearMarkedVersion();
            UpgradeManager.getInstance().request(isManual, requestCallback, downloadCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 清除标记
    public void clearMarkedVersion() {
        if (!initialized) {
            return;
        }
        // For a mark above zero, both the mark and the download info are cleared. Example: with
        // mark 120 and installed code 120 or 121, saveNewVersion(false) is also called; with
        // installed code 119, the new-version flag is left as it was. A mark of 0 or below does
        // nothing.
        int markedVer = UpgradePrefs.getInstance().getMarkInstallVersion();
        Log.v("AppUpgrade", "markedVer:" + markedVer);
        if (markedVer > 0) {
            UpgradePrefs.getInstance().clearMarkInstallVersion();
            UpgradePrefs.getInstance().clearDownloadInfo();
            int curVer = DeviceUtils.getVersionCode(config.getContext());
            Log.v("AppUpgrade", "curversioncode:" + curVer);
            if (curVer >= markedVer) {
                UpgradePrefs.getInstance().saveNewVersion(false);
            }
        }
    }

    public IUpgradeCallback getCallback() {
        return callback;
    }

    public static class UpgradeRequest {

        private Context context;
        private String url;
        private String savePath;
        private RequestParams params;
        private ReportConfig reportConfig;

        /**
         * Copies the builder fields as they are; calling this directly skips the checks and
         * defaults that Builder.build applies.
         */
        public UpgradeRequest(Builder builder) {
            context = builder.context;
            savePath = builder.savePath;
            url = builder.url;
            params = builder.params;
            reportConfig = builder.reportConfig;
        }

        public Context getContext() {
            return context;
        }

        public String getSavePath() {
            return savePath;
        }

        public String getUrl() {
            return url;
        }

        public RequestParams getParams() {
            return params;
        }

        public ReportConfig getReportConfig() {
            return reportConfig;
        }
    }

    public static class Builder {
        private Context context;
        private String url;
        private String savePath;
        private RequestParams params;
        private ReportConfig reportConfig;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Each of these three setters lazily creates the default ReportConfig, so all of them
         * write into the same object that build keeps.
         */
        public Builder setAppType(int appType) {
            if (null == reportConfig) {
                reportConfig = ReportConfig.getDefault();
            }
            reportConfig.appType = appType;
            return this;
        }

        public Builder setAppName(String name) {
            if (null == reportConfig) {
                reportConfig = ReportConfig.getDefault();
            }
            reportConfig.appName = name;
            return this;
        }

        public Builder setChannel(String channel) {
            if (reportConfig == null){
                reportConfig = ReportConfig.getDefault();
            }
            reportConfig.channel = channel;
            return this;
        }


        /**
         * Throws InvalidParameterException on a null context or a null or empty url, then fills in
         * defaults for report config, request params and save path.
         */
        public UpgradeRequest build() {
            if (null == context) {
                throw new InvalidParameterException("invalid upgrade request context!");
            }
            if (TextUtils.isEmpty(url)) {
                throw new InvalidParameterException("invalid upgrade request url!");
            }
            if (null == reportConfig) {
                reportConfig = ReportConfig.getDefault();
            }
            if (null == params) {
                // The channel is copied from reportConfig at this point, so setChannel must come
                // before build. The params are stored in the builder, so a second build reuses
                // them and ignores later channel changes.
                RequestParams params = new RequestParams();
                params.channel = reportConfig.channel;
                params.pkgName = context.getPackageName();
                params.verCode = DeviceUtils.getVersionCode(context);
                params.verName = DeviceUtils.getVersionName(context);
                params.mac = DeviceUtils.getMacAddress();
                this.params = params;
            }
            // With no save path, the absolute path of the directory from
            // DeviceUtils.getCacheDirectory is used; if that is null, build throws.
            if (TextUtils.isEmpty(savePath)) {
                File cacheDir = DeviceUtils.getCacheDirectory(context);
                if (null == cacheDir) {
                    throw new InvalidParameterException("invalid save path!");
                }
                savePath = cacheDir.getAbsolutePath();
            }
            return new UpgradeRequest(this);
        }


    }


}
