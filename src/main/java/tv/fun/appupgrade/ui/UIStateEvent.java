/*
 * Immutable message for the upgrade screen that describes one step of the check-and-download flow:
 * a state code plus the payload that step uses. Each constructor fills only the fields for its
 * kind of step and leaves the rest at 0, false or null, so a reader must use the getter that
 * matches getUiState(). UpgradeActivity receives these through an EventBus subscription and
 * compares the codes numerically.
 */
package tv.fun.appupgrade.ui;

import tv.fun.appupgrade.base.BaseUpgradeInfo;

// ui state event
public class UIStateEvent {

  public static final int UI_STATE_INIT = 0x00;

  /**
   * The codes rise in flow order. UpgradeActivity uses < and > on them to ignore events that
   * arrive out of order, so any new state must keep that ordering.
   */
  public static final int UI_STATE_REQUEST_START = 0x01;
  public static final int UI_STATE_REQUEST_END = 0x02;
  public static final int UI_STATE_DOWNLOAD_START = 0x03;
  public static final int UI_STATE_DOWNLOAD_PROGRESS = 0x04;
  public static final int UI_STATE_DOWNLOAD_END = 0x05;

  // download end result: success:download file path, fail: null
  private String filePath;

  // request end result: success:upgradeInfo, fail: null
  private BaseUpgradeInfo upgradeInfo;

  // download progress
  private int downloadProgress;

  private int uiState;

  private boolean requestManual;

  private String msg;

  /**
   * Shortcut for a state with no payload: requestManual is false and upgradeInfo is null.
   */
  public UIStateEvent(int uiState) {
    this(uiState, false, null);
  }

  public UIStateEvent(int uiState, boolean requestManual, BaseUpgradeInfo upgradeInfo) {
    this.uiState = uiState;
    this.requestManual = requestManual;
    this.upgradeInfo = upgradeInfo;
    this.downloadProgress = 0;
    this.filePath = null;
    this.msg = null;
  }

  /**
   * requestManual is not assigned here, so it keeps its default of false.
   */
  public UIStateEvent(int uiState, BaseUpgradeInfo upgradeInfo, String msg) {
    this.uiState = uiState;
    this.upgradeInfo = upgradeInfo;
    this.downloadProgress = 0;
    this.filePath = null;
    this.msg = msg;
  }

  /**
   * For DOWNLOAD_PROGRESS. The same integer is shown as text and set on the ProgressBar.
   */
  public UIStateEvent(int uiState, int downloadProgress) {
    this.uiState = uiState;
    this.upgradeInfo = null;
    this.downloadProgress = downloadProgress;
    this.filePath = null;
    this.msg = null;
  }

  /**
   * For DOWNLOAD_END. UpgradeActivity treats a null or empty filePath as a failed download and
   * shows a retry button.
   */
  public UIStateEvent(int uiState, String filePath, String msg) {
    this.uiState = uiState;
    this.upgradeInfo = null;
    this.downloadProgress = 0;
    this.filePath = filePath;
    this.msg = msg;
  }

  public int getUiState() {
    return uiState;
  }

  public boolean isRequestManual() {
    return requestManual;
  }

  public BaseUpgradeInfo getUpgradeInfo() {
    return upgradeInfo;
  }

  public int getDownloadProgress() {
    return downloadProgress;
  }

  public String getDownloadFilePath() {
    return filePath;
  }

  public String getMsg() {
    return msg;
  }
}
