/*
 * Runs one upgrade cycle on top of an UpgradeProcessor: request asks for upgrade info, checks
 * whether the version is newer, matches it against the download record in UpgradePrefs and opens
 * UpgradeActivity, and download, install and ignore then act on the info that request stored. Each
 * event is handled here first and then passed to the caller's listeners, so they see the state
 * after any rewrite. inFront records whether the user is watching and decides when the UI opens.
 * setProcessor must run before the other methods, because each one dereferences the processor.
 */
package tv.fun.appupgrade.core;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import tv.fun.appupgrade.util.DeviceUtils;
import tv.fun.appupgrade.base.BaseUpgradeInfo;
import tv.fun.appupgrade.common.DownloadInfo;
import tv.fun.appupgrade.ui.UIStateEvent;
import tv.fun.appupgrade.ui.UpgradeActivity;

public class UpgradeManager {
    /**
     * Replaced on every request call; the inner callbacks read these fields when an event fires,
     * so only the latest caller's listeners are notified.
     */
    private RequestCallback requestListener;
    private DownloadCallback downloadListener;

    /**
     * Set by each finished request, including failed ones, and set to null when the version is not
     * newer; download, ignore and getUpgradeInfo all read it.
     */
    private BaseUpgradeInfo upgradeInfo;
    /**
     * A running background request can be promoted to foreground but is never demoted.
     */
    private boolean inFront;
    private UpgradeProcessor processor;

    private static UpgradeManager instance;

    private UpgradeManager() {
    }

    public static UpgradeManager getInstance() {
        if (null == instance) {
            synchronized (UpgradeManager.class) {
                if (null == instance) {
                    instance = new UpgradeManager();
                }
            }
        }
        return instance;
    }

    public void setProcessor(UpgradeProcessor processor) {
        this.processor = processor;
    }

    /**
     * The listeners are stored even when this call only joins a request already in progress, so
     * that request's results go to these new listeners.
     */
    public void request(boolean front, RequestCallback reqListener, DownloadCallback dlListener) {
        requestListener = reqListener;
        downloadListener = dlListener;
        doRequest(front);
    }

    private void doRequest(boolean front) {
        Log.d("UpgradeManager", "request infront:"+front);
        // Only one request runs at a time. A foreground call during a background request sets
        // inFront and opens the UI, so the pending onFinish then handles its result as a
        // foreground one.
        if (processor.isRequesting()) {
            Log.d("UpgradeManager", "request is aready in process!");
            if (front && !inFront) {
                inFront = front;
                UpgradeActivity.start(processor.getConfig().getContext(), UIStateEvent.UI_STATE_REQUEST_START);
            }
            return;
        }

        inFront = front;
        processor.requestUpgrade(processor.getConfig().getUrl(),
                processor.getConfig().getParams(), new RequestCallback() {
                    @Override
                    public void onStart() {
                        Log.d("UpgradeManager", "request onStart");
                        if (inFront) {
                            // 切换到前台升级，开启升级界面
                            UpgradeActivity.start(processor.getConfig().getContext(), UIStateEvent.UI_STATE_REQUEST_START);
                        }
                        if (null != requestListener) {
                            requestListener.onStart();
                        }
                    }

                    @Override
                    public void onFinish(int state, String msg, BaseUpgradeInfo info) {
                        Log.d("UpgradeManager", "request onFinish state:"+state+", msg:"+msg);
                        // Stored before the state is checked, so a failed or canceled result also
                        // overwrites the earlier info.
                        upgradeInfo = info;
                        switch (state) {
                            case 3:
                                Log.d("UpgradeManager", "request fail, msg:"+msg);
                                if (inFront) {
                                    UpgradeActivity.start(processor.getConfig().getContext(), UIStateEvent.UI_STATE_REQUEST_END);
                                }
                                break;
                            case 4:
                                Log.d("UpgradeManager", "request canceled!");
                                break;
                            case 2:
                                Log.d("UpgradeManager", "request success!");
                                // With missing info or no upgrade, the stored download is always
                                // cleared and only a foreground request opens the UI.
                                if (null == upgradeInfo || !upgradeInfo.hasUpgrade()) {
                                    // 无升级信息
                                    if (inFront) {
                                        UpgradeActivity.start(processor.getConfig().getContext(), UIStateEvent.UI_STATE_REQUEST_END);
                                    }
                                    processor.clearDownload();
                                } else {
                                    int versionCode = DeviceUtils.getVersionCode(processor.getConfig().getContext());
                                    Log.d("UpgradeManager", "request success, new versionCode:"+upgradeInfo.versionCode()+" versionName:"+upgradeInfo.versionName()+
                                            " app versionCode:"+versionCode+" versionName:"+DeviceUtils.getVersionName(processor.getConfig().getContext()));
                                    // Only a strictly higher versionCode counts as new: server 105
                                    // against installed 104 continues here, while 104 against 104
                                    // sets upgradeInfo to null, so download and ignore refuse to
                                    // act and the listener receives null.
                                    if (upgradeInfo.versionCode() > versionCode) {
                                        // 有新版本
                                        DownloadInfo downInfo = UpgradePrefs.getInstance().getDownloadInfo();
                                        // A non-zero stored state means an earlier download record
                                        // exists. That record is left as it is only if
                                        // versionCode, URL, size and MD5 all match. Any mismatch
                                        // clears it and saves the new info. State 0 is what a
                                        // fresh or cleared record holds, so the record is simply
                                        // saved again.
                                        if (downInfo.state != 0) {
                                            // 有下载状态
                                            Log.d("UpgradeManager", "request success, new versionCode:"+upgradeInfo.versionCode()+" download versionCode:"+downInfo.vercode);
                                            if (upgradeInfo.versionCode() == downInfo.vercode) {
                                                // 同一个版本，比较信息是否有差异
                                                if (!TextUtils.equals(upgradeInfo.downloadUrl(), downInfo.url)
                                                        || upgradeInfo.fileSize() != downInfo.totalsize
                                                        || !TextUtils.equals(upgradeInfo.fileMd5(), downInfo.md5)) {
                                                    // 信息有差异，清除之前的下载
                                                    processor.clearDownload();
                                                    processor.saveDownloadInfo(upgradeInfo);
                                                }
                                            } else {
                                                // 版本不一致，清除之前的下载
                                                processor.clearDownload();
                                                processor.saveDownloadInfo(upgradeInfo);
                                            }
                                        } else {
                                            processor.saveDownloadInfo(upgradeInfo);
                                        }
                                        int ignoreVersion = UpgradePrefs.getInstance().getIgnoreVersion();
                                        Log.d("UpgradeManager", "request ignored verisonCode is:"+ignoreVersion);
                                        // Only a background request for exactly the ignored
                                        // version is suppressed: the state becomes 5 before the
                                        // listener is told, and no UI opens. The check above 0
                                        // skips the unset default. For example, with ignored 105,
                                        // server 105 in the background gives 5, while server 106
                                        // opens the UI.
                                        if (!inFront && ignoreVersion > 0 && upgradeInfo.versionCode() == ignoreVersion) {
                                            // 在后台，并且版本被忽略
                                            state = 5;
                                        } else {
                                            // Opens the UI even for a background request, because
                                            // a newer version that is not ignored was found.
                                            UpgradeActivity.start(processor.getConfig().getContext(), UIStateEvent.UI_STATE_REQUEST_END);
                                        }
                                    } else {
                                        // 没有新版本
                                        upgradeInfo = null;
                                        if (inFront) {
                                            UpgradeActivity.start(processor.getConfig().getContext(), UIStateEvent.UI_STATE_REQUEST_END);
                                        }
                                        // Clears the stored download only while a download is
                                        // running, unlike the branch without info, which always
                                        // clears it.
                                        if (processor.isDownloading()) {
                                            processor.clearDownload();
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        if (null != requestListener) {
                            requestListener.onFinish(state, msg, upgradeInfo);
                        }
                    }
                });

    }

    /**
     * Needs info with an upgrade from the last request; without it, the method logs and returns
     * without notifying anyone.
     */
    public void download() {
        Log.d("UpgradeManager", "download");
        if (null == upgradeInfo || !upgradeInfo.hasUpgrade()) {
            Log.e("UpgradeManager", "download no upgrade!");
            return;
        }

        // While a download runs, it posts a start event with progress 0 so the UI can catch up,
        // and does not start a second download.
        if (processor.isDownloading()) {
            EventBus.getDefault().post(new UIStateEvent(UIStateEvent.UI_STATE_DOWNLOAD_START, 0));
            return;
        }
        processor.downloadApk(upgradeInfo.downloadUrl(), new DownloadCallback() {
            @Override
            public void onStart() {
                Log.d("UpgradeManager", "download onStart");
                EventBus.getDefault().post(new UIStateEvent(UIStateEvent.UI_STATE_DOWNLOAD_START, 0));
                if (null != downloadListener) {
                    downloadListener.onStart();
                }
            }

            @Override
            public void onProgress(int progressInPercent) {
                Log.d("UpgradeManager", "download onProgress:"+progressInPercent);
                EventBus.getDefault().post(new UIStateEvent(UIStateEvent.UI_STATE_DOWNLOAD_PROGRESS, progressInPercent));
                if (null != downloadListener) {
                    downloadListener.onProgress(progressInPercent);
                }
            }

            @Override
            public void onFinish(int state, String msg, int expCode, String filePath) {
                Log.d("UpgradeManager", "download onFinish state:"+state+", msg:"+msg+", expCode:"+expCode);
                switch (state) {
                    case 3:
                        Log.d("UpgradeManager", "download fail, msg:"+msg);
                        // A failure posts an empty path with the message, a success posts the path
                        // with an empty message, and a cancel posts no UI event.
                        EventBus.getDefault().post(new UIStateEvent(UIStateEvent.UI_STATE_DOWNLOAD_END, "", msg));
                        break;
                    case 4:
                        Log.d("UpgradeManager", "download canceled!");
                        break;
                    case 2:
                        Log.d("UpgradeManager", "download success!");
                        // The version is marked before install, so the mark stays even if install
                        // returns early on a missing file; install runs before the end event is
                        // posted.
                        UpgradePrefs.getInstance().saveMarkInstallVersion(upgradeInfo.versionCode());
                        install(filePath);
                        EventBus.getDefault().post(new UIStateEvent(UIStateEvent.UI_STATE_DOWNLOAD_END, filePath, ""));
                        break;
                    default:
                        break;
                }

                if (null != downloadListener) {
                    downloadListener.onFinish(state, msg, expCode, filePath);
                }
            }
        });
    }

    /**
     * Cancels whichever is running, the request or the download, or both.
     */
    public void cancelDownload() {
        if (processor.isRequesting()) {
            processor.cancelRequest();
        }
        if (processor.isDownloading()) {
            processor.cancelDownload();
        }
    }

    public void install(String filePath) {
        Log.d("UpgradeManager", "install path:"+filePath);
        // An empty path or a missing file is only logged, and no listener or UI event is notified.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            Log.e("UpgradeManager", "install error, invalid file!");
            return;
        }

        processor.installApk(filePath);
    }

    public void ignore() {
        Log.d("UpgradeManager", "ignore");
        if (null == upgradeInfo || !upgradeInfo.hasUpgrade()) {
            Log.e("UpgradeManager", "ignore no upgrade!");
            return;
        }

        // Later background requests for this exact versionCode end with state 5 and open no UI,
        // while foreground requests still show it.
        UpgradePrefs.getInstance().saveIgnoreVersion(upgradeInfo.versionCode());
        processor.clearDownload();
    }

    public BaseUpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }
}
