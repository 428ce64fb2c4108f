/*
 * Checks a server for an app upgrade, downloads the package with resumable ranged requests, and
 * then starts the system installer. init must run first, because it sets the download directory
 * and the final and temporary apk paths that every later step reads. requestUpgrade and
 * downloadApk do their network work through RxJava on the io scheduler. Each tracks its running
 * call with an AtomicBoolean flag and a weakly held Disposable, and reports through a callback
 * with result codes. Download state lives in UpgradePrefs: 0 after a reset, 1 when a ranged
 * request is sent, 2 after the md5 check passes. Together with the saved byte position, this lets
 * a later call resume, or reuse a finished file whose modify time still matches.
 */
package tv.fun.appupgrade.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

import tv.fun.appupgrade.AppUpgrader;
import tv.fun.appupgrade.util.DeviceUtils;
import tv.fun.appupgrade.base.BaseUpgradeInfo;
import tv.fun.appupgrade.common.DownloadInfo;
import tv.fun.appupgrade.common.RequestParams;
import tv.fun.appupgrade.common.UpgradeApi;
import tv.fun.appupgrade.common.UpgradeInfo;
import tv.fun.appupgrade.core.exception.FileOverFlowException;
import tv.fun.appupgrade.core.exception.RemoteFileNotFoundException;
import tv.fun.appupgrade.core.exception.RemoteIOException;

public class UpgradeProcessor {

    /**
     * Supplies the save path in init and the Context used by installApk.
     */
    private AppUpgrader.UpgradeRequest config;
    private UpgradeApi upgradeApi;

    private String downloadDir;
    private String apkPath;
    private String tmpPath;

    private UpgradeInfo upgradeInfo;
    private DownloadInfo downloadInfo;
    /**
     * Held weakly, so a finished subscription is not kept alive here; every check tests both the
     * reference and its referent.
     */
    private WeakReference<Disposable> requestDisposable;
    private WeakReference<Disposable> downloadDisposable;

    /**
     * Last error code set by handleException. saveApk resets it to 0 at its start, and it is
     * passed to onFinish when saving yields no path.
     */
    private int exceptionType;
    /**
     * Last percent reported, shared by downloadApk's pre-check and saveApk so the same percent is
     * not reported twice; for example, 50000 of 200000 bytes is 25.
     */
    private int lastProgress;

    /**
     * Set true before a call starts and false on every result, error or cancel; read by
     * isRequesting and isDownloading.
     */
    private AtomicBoolean requesting = new AtomicBoolean(false);
    private AtomicBoolean downloading = new AtomicBoolean(false);

    public AppUpgrader.UpgradeRequest getConfig() {
        return config;
    }

    /**
     * A plain file sitting at the download directory's path is deleted and replaced by a
     * directory. For example, save path /data/x gives /data/x/download/upgrade.apk and the temp
     * file /data/x/download/upgrade.apk_tmp.
     */
    public void init(AppUpgrader.UpgradeRequest request, UpgradeApi api) {
        config = request;
        upgradeApi = api;
        File dir = new File(request.getSavePath() + File.separator + "download");
        if (dir.exists()) {
            if (dir.isFile()) {
                dir.delete();
                dir.mkdir();
            }
        } else {
            dir.mkdir();
        }
        downloadDir = dir.getAbsolutePath();
        apkPath = downloadDir + File.separator + "upgrade.apk";
        tmpPath = apkPath + "_tmp";
    }

    /**
     * Depends on init having set tmpPath, which is stored together with the upgrade info.
     */
    public void saveDownloadInfo(BaseUpgradeInfo upgradeInfo) {
        UpgradePrefs.getInstance().saveDownloadInfo(upgradeInfo, tmpPath);
    }

    public boolean isRequesting() {
        return requesting.get();
    }

    public void requestUpgrade(final String url, final RequestParams params, final RequestCallback callback) {
        Log.d("UpgradeProcessor", "requestUpgrade url:" + url);
        // Cleared first so that a failed request cannot leave the previous result in place.
        upgradeInfo = null;
        requesting.set(true);
        if (callback != null) {
            callback.onStart();
        }
        // The request runs on an io thread, while every callback here arrives on the main thread.
        upgradeApi.requestUpgrade(url, params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Response<UpgradeInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
                requestDisposable = new WeakReference<>(d);
            }

            @Override
            public void onNext(Response<UpgradeInfo> response) {
                Log.d("UpgradeProcessor", "request onNext");
                // Retrofit gives a null body for non-successful responses, which leads to the
                // error result below.
                upgradeInfo = response.body();
                requesting.set(false);
                // Cancellation is checked before the body, so a disposed request reports 4 even if
                // a body arrived.
                if (callback != null) {
                    // result codes: 2 success, 3 error, 4 cancelled
                    if (isRequestDisposed()) {
                        callback.onFinish(4, "", null);
                    } else if (upgradeInfo != null) {
                        callback.onFinish(2, "", upgradeInfo);
                    } else {
                        callback.onFinish(3, "\u6ca1\u6709\u83b7\u53d6\u5230\u5347\u7ea7\u4fe1\u606f", null);
                    }
                }
                // Dropping the reference makes isRequestDisposed false for the next request.
                if (requestDisposable != null) {
                    requestDisposable.clear();
                }
                requestDisposable = null;
                Log.d("UpgradeProcessor", "request onNext end");
            }

            @Override
            public void onError(Throwable e) {
                Log.d("UpgradeProcessor", "request onError:"+e.getMessage());
                requesting.set(false);
                if (callback != null) {
                    callback.onFinish(3, "\u83b7\u53d6\u5347\u7ea7\u4fe1\u606f\u5931\u8d25", null);
                }
                if (requestDisposable != null) {
                    requestDisposable.clear();
                }
                requestDisposable = null;
            }

            @Override
            public void onComplete() {
                Log.d("UpgradeProcessor", "request onComplete");
            }
        });
    }

    private boolean isRequestDisposed() {
        // True only while the subscription is still referenced and disposed; a cleared reference
        // counts as not disposed.
        return requestDisposable != null && requestDisposable.get() != null && requestDisposable.get().isDisposed();
    }

    public void cancelRequest() {
        if (requestDisposable != null && requestDisposable.get() != null) {
            requestDisposable.get().dispose();
        }
        // a disposed request gets no answer, so it ends here
        requesting.set(false);
    }

    public void cancelDownload() {
        if (downloadDisposable != null && downloadDisposable.get() != null) {
            downloadDisposable.get().dispose();
        }
        // disposed before its answer, a download gets no callback; a running save stops after its chunk
        downloading.set(false);
    }

    public boolean isDownloading() {
        return downloading.get();
    }

    /**
     * The chain loads the saved state, requests the remaining byte range, and then writes the body
     * in saveApk. All stages run on io threads, so this method's callbacks, unlike
     * requestUpgrade's, do not arrive on the main thread.
     */
    public void downloadApk(final String url, final DownloadCallback callback) {
        Log.d("UpgradeProcessor", "download url:" + url);
        downloading.set(true);
        if (callback != null) {
            callback.onStart();
        }
        Observable.create(new ObservableOnSubscribe<DownloadInfo>() {
            @Override
            public void subscribe(ObservableEmitter<DownloadInfo> emitter) {
                downloadInfo = UpgradePrefs.getInstance().getDownloadInfo();
                // When a verified file already exists, the method answers at once with 100 and
                // apkPath and emits nothing, so no network call is made.
                if (isDownloaded(downloadInfo)) {
                    downloading.set(false);
                    if (callback != null) {
                        callback.onProgress(100);
                        callback.onFinish(2, "", 0, apkPath);
                    }
                    return;
                }
                // Read again because isDownloaded may have reset the saved state to position 0.
                downloadInfo = UpgradePrefs.getInstance().getDownloadInfo();
                // For example, currpos 50000 and totalsize 200000 give 25, which is reported only
                // if it is above 0 and differs from lastProgress.
                int progress = (int) (downloadInfo.currpos * 100 / downloadInfo.totalsize);
                if (progress > 0 && progress != lastProgress) {
                    lastProgress = progress;
                    if (callback != null) {
                        callback.onProgress(lastProgress);
                    }
                }
                emitter.onNext(downloadInfo);
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).flatMap(new Function<DownloadInfo, ObservableSource<Response<ResponseBody>>>() {
            @Override
            public ObservableSource<Response<ResponseBody>> apply(DownloadInfo downloadInfo) {
                UpgradePrefs.getInstance().saveDownloadState(1);
                // resume from the last saved position
                String range = "bytes=" + downloadInfo.currpos + "-";
                // For example, "bytes=50000-" asks the server only for the bytes after those
                // already saved.
                return upgradeApi.download(range, url);
            }
        }).observeOn(Schedulers.io()).subscribe(new Observer<Response<ResponseBody>>() {

            @Override
            public void onSubscribe(Disposable d) {
                downloadDisposable = new WeakReference<>(d);
            }

            @Override
            public void onNext(Response<ResponseBody> response) {
                Log.d("UpgradeProcessor", "download onNext");
                String savedPath = null;
                try {
                    // Uses the downloadInfo field set in the create stage, not the flatMap
                    // parameter.
                    savedPath = saveApk(downloadInfo, response.body(), callback);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // The body is closed even when saving threw.
                        response.body().close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                downloading.set(false);
                if (callback != null) {
                    // Cancellation is checked before the empty path, since a cancelled saveApk
                    // also returns null.
                    if (isDownloadDisposed()) {
                        callback.onFinish(4, "", 0, null);
                    } else if (TextUtils.isEmpty(savedPath)) {
                        callback.onFinish(3, "\u5347\u7ea7\u5305\u4e0b\u8f7d\u5931\u8d25", exceptionType, null);
                    } else {
                        callback.onFinish(2, "", 0, savedPath);
                    }
                }
                if (downloadDisposable != null) {
                    downloadDisposable.clear();
                }
                downloadDisposable = null;
                Log.d("UpgradeProcessor", "download onNext end");
            }

            @Override
            public void onError(Throwable e) {
                Log.d("UpgradeProcessor", "download onError:"+e.getMessage());
                if (e instanceof HttpException) {
                    HttpException httpException = (HttpException) e;
                    Log.d("UpgradeProcessor", "download onError response code:" + httpException.code() + ", message:" + httpException.message());
                }
                downloading.set(false);
                if (callback != null) {
                    // Request failures report code 18, the same code as a stream read failure
                    // inside saveApk.
                    callback.onFinish(3, "\u83b7\u53d6\u5347\u7ea7\u5305\u51fa\u9519", 18, null);
                }
                if (downloadDisposable != null) {
                    downloadDisposable.clear();
                }
                downloadDisposable = null;
            }

            @Override
            public void onComplete() {
                Log.d("UpgradeProcessor", "download onComplete");
            }
        });
    }

    private boolean isDownloadDisposed() {
        return downloadDisposable != null && downloadDisposable.get() != null && downloadDisposable.get().isDisposed();
    }

    /**
     * Handles three cases. State 2 is accepted only if the apk exists with the saved modify time;
     * otherwise everything is reset. Complete bytes without state 2 use the apk, or rename the
     * temp file to it, and then mark it done only if the md5 matches. A position beyond the total
     * size resets.
     */
    public boolean isDownloaded(DownloadInfo downloadInfo) {
        if (downloadInfo.state == 2) {
            if (DeviceUtils.fileExists(apkPath)) {
                if (new File(apkPath).lastModified() == downloadInfo.modifytime) {
                    return true;
                } else {
                    resetDownload();
                }
            } else {
                resetDownload();
            }
        } else if (downloadInfo.currpos == downloadInfo.totalsize) {
            String path = null;
            if (DeviceUtils.fileExists(apkPath)) {
                path = apkPath;
            } else if (DeviceUtils.fileExists(tmpPath)) {
                if (DeviceUtils.renameFile(tmpPath, apkPath)) {
                    path = apkPath;
                }
            }
            if (!TextUtils.isEmpty(path) && DeviceUtils.checkMd5(downloadInfo.md5, path)) {
                UpgradePrefs.getInstance().saveDownloadState(2);
                UpgradePrefs.getInstance().saveModifyTime(new File(path).lastModified());
                return true;
            } else {
                resetDownload();
            }
        } else if (downloadInfo.currpos > downloadInfo.totalsize) {
            resetDownload();
        }
        // A partial download returns false with its position untouched, so the next request
        // resumes from it.
        return false;
    }

    /**
     * Returns apkPath only when the whole body was written, renamed and md5-verified. It returns
     * null on cancel, on a failed rename, on an md5 mismatch or on any exception, and sets
     * exceptionType in the error cases.
     */
    private String saveApk(DownloadInfo downloadInfo, ResponseBody body, DownloadCallback callback) {
        InputStream ins = null;
        RandomAccessFile oos = null;
        try {
            Log.d("UpgradeProcessor", "save");
            exceptionType = 0;
            int len;
            int finishprog;
            long currpos = downloadInfo.currpos;
            String filepath = downloadInfo.filepath;
            byte[] data = new byte[1024 * 4];
            // Mode "rwd" writes each chunk's content synchronously to storage, so the saved
            // position never runs ahead of the bytes on disk.
            oos = new RandomAccessFile(filepath, "rwd");
            // Resumed bytes are written after the saved position; bytes fetched again are written
            // over the same offsets.
            oos.seek(currpos);
            Log.d("UpgradeProcessor", "save contentlength:" + body.contentLength());
            ins = body.byteStream();
            boolean cancel = false;
            while ((len = readChunk(ins, data)) != -1) {
                oos.write(data, 0, len);
                // Cancellation is checked after each written chunk, and the loop leaves before
                // that chunk is counted.
                cancel = isDownloadDisposed();
                if (cancel) {
                    break;
                }
                currpos += len;
                // For example, with a total of 200000, a position reaching 200100 throws, and
                // handleException(16) then resets the download.
                if (currpos > downloadInfo.totalsize) {
                    throw new FileOverFlowException("download file completed size over total size!");
                }
                finishprog = (int) (currpos * 100 / downloadInfo.totalsize);
                if (finishprog != lastProgress) {
                    lastProgress = finishprog;
                    // The position is saved only when the percent changes, which means at most
                    // about 100 writes. A resume may therefore fetch again up to just under 1% of
                    // the bytes.
                    UpgradePrefs.getInstance().saveDownloadPosition(currpos);
                    if (callback != null) {
                        callback.onProgress(lastProgress);
                    }
                }
            }
            // The file is moved to apkPath before verification, so an md5 mismatch (11) deletes it
            // through resetDownload.
            if (!cancel && DeviceUtils.renameFile(filepath, apkPath)) {
                if (!DeviceUtils.checkMd5(downloadInfo.md5, apkPath)) {
                    handleException(11);
                } else {
                    UpgradePrefs.getInstance().saveDownloadState(2);
                    UpgradePrefs.getInstance().saveModifyTime(new File(apkPath).lastModified());
                    return apkPath;
                }
            }
            return null;
        } catch (RemoteFileNotFoundException e) {
            e.printStackTrace();
            handleException(17);
        } catch (RemoteIOException e) {
            e.printStackTrace();
            handleException(18);
        } catch (IOException e) {
            e.printStackTrace();
            handleException(13);
        } catch (FileOverFlowException e) {
            e.printStackTrace();
            handleException(16);
        } catch (Exception e) {
            e.printStackTrace();
            handleException(13);
        } finally {
            try {
                if (ins != null) {
                    ins.close();
                }
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Wraps read failures so that saveApk can tell network stream errors from local file errors.
     * FileNotFoundException is caught first because it is a subclass of IOException.
     */
    private int readChunk(InputStream source, byte[] buffer) throws RemoteFileNotFoundException, RemoteIOException {
        try {
            return source.read(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RemoteFileNotFoundException("read data from url inputstream exception!");
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new RemoteIOException("read data from url inputstream io exception!");
        }
    }

    /**
     * Any code other than 11 or 16 keeps the partial file and its position, so the next call
     * resumes.
     */
    private void handleException(int exceptionType) {
        Log.d("UpgradeProcessor", "handleException exceptionType:" + exceptionType);
        this.exceptionType = exceptionType;
        // md5 mismatch (11) or size overflow (16) make the partial file unusable
        if (exceptionType == 11 || exceptionType == 16) {
            resetDownload();
        }
    }

    /**
     * With state 0, position 0 and both files deleted, the next download starts from byte 0.
     */
    private void resetDownload() {
        UpgradePrefs.getInstance().saveDownloadState(0);
        UpgradePrefs.getInstance().saveDownloadPosition(0L);
        DeviceUtils.deleteFile(tmpPath);
        DeviceUtils.deleteFile(apkPath);
    }

    /**
     * Unlike resetDownload, this removes the saved download info entirely, and it also disposes
     * any running download.
     */
    public void clearDownload() {
        Log.d("UpgradeProcessor", "clearDownload");
        if (downloadDisposable != null && downloadDisposable.get() != null) {
            downloadDisposable.get().dispose();
        }
        downloadInfo = null;
        UpgradePrefs.getInstance().clearDownloadInfo();
        DeviceUtils.deleteFile(tmpPath);
        DeviceUtils.deleteFile(apkPath);
    }

    /**
     * From Android N, file URIs cannot be passed to another app, so the apk is shared through
     * FileProvider. The authority is the package name plus ".fileprovider", with read permission
     * granted. The Context comes from config, so init must have run.
     */
    public void installApk(String filePath) {
        Log.d("UpgradeProcessor", "install path:" + filePath);
        File apkfile = new File(filePath);
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(getConfig().getContext(), getConfig().getContext().getPackageName() + ".fileprovider", apkfile);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            // On older versions the installer reads the file directly, so the file and its
            // directory must be readable by other apps.
            grantFileAccess(filePath);
            it.addCategory(Intent.CATEGORY_DEFAULT);
            it.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        }
        getConfig().getContext().startActivity(it);
    }

    /**
     * Sets the directory to 755 and the file to 644. Each command is started without waiting for
     * it, and failures are only logged.
     */
    public void grantFileAccess(String path) {
        try {
            String command = "chmod 755 " + parentPath(path);
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            String command = "chmod 644 " + path;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, /a/b/upgrade.apk gives /a/b, while a path with no slash is returned unchanged.
     */
    private String parentPath(String path) {
        int lastSlash = path.lastIndexOf("/");
        if (lastSlash != -1) {
            return path.substring(0, lastSlash);
        }
        return path;
    }
}
