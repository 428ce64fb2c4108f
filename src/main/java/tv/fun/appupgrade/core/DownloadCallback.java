/*
 * Receives a download's start, percent progress and final state with file path.
 */
package tv.fun.appupgrade.core;

public interface DownloadCallback {
    void onStart();

    void onProgress(int progressInPercent);

    void onFinish(int state, String msg, int expCode, String filePath);
}
