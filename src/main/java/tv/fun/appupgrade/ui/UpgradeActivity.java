/*
 * Screen that drives an app upgrade from the update check to the finished download. start() opens
 * it with a state code in an Intent extra. Later steps arrive as UIStateEvent objects over
 * EventBus on the main thread, and parseStartIntent feeds its own events into the same
 * refreshUpgradeState handler. curUiState holds the furthest state shown so far and is used to
 * drop stale or early events. The buttons pass work to UpgradeManager (download or ignore) and
 * report clicks through the optional AppUpgrader callback. onDestroy unregisters from the bus and
 * cancels the download.
 */
package tv.fun.appupgrade.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.fun.appupgrade.AppUpgrader;
import tv.fun.appupgrade.ResourceIds;
import tv.fun.appupgrade.ResourceIds.IdRes;
import tv.fun.appupgrade.ResourceIds.StringRes;
import tv.fun.appupgrade.base.BaseUpgradeInfo;
import tv.fun.appupgrade.common.IUpgradeCallback;
import tv.fun.appupgrade.core.UpgradePrefs;
import tv.fun.appupgrade.core.UpgradeManager;

public class UpgradeActivity extends Activity {

  private static final String TAG = "UpgradeActivity";

  private static final String EXTRA_KEY_UI_STATE = "ui_state";

  private View upgradeContainer;

  private View loadingBar;

  private View btnContainer;

  private View rlDoUpgrade;

  private View rlIgnoreUpgrade;

  private TextView doUpgradeBtn;

  private TextView ignoreUpgradeBtn;

  private View progressBar;

  private TextView progressTxt;

  private TextView titleTxt;

  private TextView detailTxt;

  private ProgressBar progress;

  private BaseUpgradeInfo upgradeInfo;

  /**
   * Furthest state shown so far. Start intents with a lower code are ignored, and progress or end
   * events that arrive before DOWNLOAD_START are dropped.
   */
  private int curUiState = UIStateEvent.UI_STATE_INIT;

  /**
   * Set when a forced upgrade is shown, so that Back does nothing. Cleared when the user starts a
   * download.
   */
  private boolean preventBack;

  /**
   * FLAG_ACTIVITY_NEW_TASK lets a non-Activity Context start this screen. parseStartIntent accepts
   * only REQUEST_START and REQUEST_END and throws on other codes that pass its ordering check.
   */
  public static void start(Context context, int uiState) {
    Intent intent = new Intent(context, UpgradeActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(EXTRA_KEY_UI_STATE, uiState);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");
    setContentView(ResourceIds.LayoutRes.activity_upgrade);
    initUI();
    // Registered before the start intent is parsed. onDestroy unregisters it.
    EventBus.getDefault().register(this);
    parseStartIntent(this.getIntent());
    // After this, getIntent() returns null, so the start state is read only once, here.
    this.setIntent(null);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Log.d(TAG, "onNewIntent");
    parseStartIntent(intent);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy");
    EventBus.getDefault().unregister(this);
    // Every exit calls cancelDownload on the manager: Ignore, Back, and the finish after a
    // successful download.
    UpgradeManager.getInstance().cancelDownload();
  }

  @Override
  public void onBackPressed() {
    if (preventBack) {
      Log.d(TAG, "onBackPressed is force upgrade, prevent back!");
    } else {
      super.onBackPressed();
    }
  }

  private void initUI() {
    loadingBar = findViewById(ResourceIds.IdRes.loadingbar);
    upgradeContainer = findViewById(ResourceIds.IdRes.upgrade_container);
    titleTxt = (TextView) findViewById(IdRes.title);
    detailTxt = (TextView) findViewById(IdRes.detail);
    btnContainer = findViewById(IdRes.btn_container);
    rlDoUpgrade = findViewById(IdRes.rl_do_upgrade);
    doUpgradeBtn = (TextView) findViewById(IdRes.btn_do_upgrade);
    rlIgnoreUpgrade = findViewById(IdRes.rl_ignore_upgrade);
    ignoreUpgradeBtn = (TextView) findViewById(IdRes.btn_ignore_upgrade);

    progressBar = findViewById(IdRes.progressbar);
    progressTxt = (TextView) findViewById(IdRes.progress_title);
    progress = (ProgressBar) findViewById(IdRes.progress);

    rlDoUpgrade.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Starting a download, including a retry, lifts the Back block set for a forced upgrade.
        preventBack = false;
        UpgradeManager.getInstance().download();
        // The callback is optional. Clicks are reported only when one is set.
        if (AppUpgrader.getInstance().getCallback() != null) {
          AppUpgrader.getInstance().getCallback().reportSingleClick(IUpgradeCallback.TYPE_UPDATE_OK);
        }
      }
    });

    rlIgnoreUpgrade.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UpgradeManager.getInstance().ignore();
        if (AppUpgrader.getInstance().getCallback() != null) {
          AppUpgrader.getInstance().getCallback().reportSingleClick(IUpgradeCallback.TYPE_UPDATE_CANCEL);
        }
        UpgradeActivity.this.finish();
      }
    });
  }

  private void parseStartIntent(Intent intent) {
    if (intent != null) {
      // A missing extra gives -1, which is below every code. The check below then always returns
      // early, so nothing happens.
      int uiState = intent.getIntExtra(EXTRA_KEY_UI_STATE, -1);
      Log.d(TAG, "parseStartIntent uiState:" + uiState);
      // ensure show correct ui state, never go back to an earlier one
      if (curUiState > uiState) {
        Log.d(TAG, "parseStartIntent uiState:" + uiState + " curUiState:" + curUiState
            + " ,the ui is showing already! return!");
        return;
      }

      // Example: curUiState is REQUEST_END (2) and the intent carries 1; 2 > 1 returns above. A
      // code that passes but is not 1 or 2, such as 0 or 3 while curUiState is 0, reaches the
      // throw.
      if (uiState == UIStateEvent.UI_STATE_REQUEST_START) {
        this.refreshUpgradeState(new UIStateEvent(uiState));
      } else if (uiState == UIStateEvent.UI_STATE_REQUEST_END) {
        // REQUEST_END from an intent takes its info from UpgradeManager and always counts as not
        // manual. The Ignore button then depends only on isForceUpgrade.
        this.refreshUpgradeState(new UIStateEvent(uiState, false, UpgradeManager.getInstance()
            .getUpgradeInfo()));
      } else {
        throw new IllegalStateException("illegal ui state when upgrade activity start!");
      }
    }
  }

  /**
   * Called by EventBus on the main thread and directly from parseStartIntent. Each case moves
   * curUiState and switches view visibility. Unlike parseStartIntent, the first three cases set
   * their state without checking order. Codes outside 1 to 5, such as INIT, match no case and
   * change nothing.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void refreshUpgradeState(UIStateEvent event) {
    int uiState = event.getUiState();
    Log.d(TAG, "refreshUpgradeState uistate:" + uiState);
    switch (uiState) {
      // request loading
      case UIStateEvent.UI_STATE_REQUEST_START:
        curUiState = UIStateEvent.UI_STATE_REQUEST_START;
        loadingBar.setVisibility(View.VISIBLE);
        upgradeContainer.setVisibility(View.INVISIBLE);
        break;
      // request finish, check is upgrade, or not upgrade
      case UIStateEvent.UI_STATE_REQUEST_END:
        curUiState = UIStateEvent.UI_STATE_REQUEST_END;
        this.upgradeInfo = event.getUpgradeInfo();
        // need upgrade
        if (upgradeInfo != null && upgradeInfo.hasUpgrade()) {
          loadingBar.setVisibility(View.GONE);
          upgradeContainer.setVisibility(View.VISIBLE);
          btnContainer.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.GONE);
          // dialog_title is a format string filled with the new versionName.
          titleTxt.setText(String.format(getResources().getString(StringRes.dialog_title),
              upgradeInfo.versionName()));
          detailTxt.setText(upgradeInfo.upgradeMsg());
          // Forced upgrade: Ignore is hidden and Back is blocked. Manual request: Ignore is hidden
          // but Back still works. Otherwise Ignore is shown.
          if (upgradeInfo.isForceUpgrade()) {
            ignoreUpgradeBtn.setVisibility(View.GONE);
            preventBack = true;
          } else if (event.isRequestManual()) {
            ignoreUpgradeBtn.setVisibility(View.GONE);
          } else {
            ignoreUpgradeBtn.setVisibility(View.VISIBLE);
          }
          doUpgradeBtn.setText(getString(StringRes.do_upgrade));
          // Focus goes to the upgrade button so it is the active control when the prompt appears.
          rlDoUpgrade.requestFocus();
          // set persistent flag true when show update page
          UpgradePrefs.getInstance().saveNewVersion(true);
        }
        // no upgrade...
        else {
          // Reached when the info is null or hasUpgrade() is false: a toast, then finish 2000 ms
          // later.
          Toast.makeText(this, getString(StringRes.no_upgrade), Toast.LENGTH_SHORT).show();
          finishWithDelay(2000);
        }
        break;
      // download begin
      case UIStateEvent.UI_STATE_DOWNLOAD_START:
        curUiState = UIStateEvent.UI_STATE_DOWNLOAD_START;
        loadingBar.setVisibility(View.GONE);
        upgradeContainer.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the space of the button row in the layout while the progress bar
        // replaces it.
        btnContainer.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        break;
      // download progress
      case UIStateEvent.UI_STATE_DOWNLOAD_PROGRESS:
        // Progress is dropped unless a download start has been shown, for example while curUiState
        // is still REQUEST_END (2).
        if (curUiState < UIStateEvent.UI_STATE_DOWNLOAD_START) {
          return;
        }
        curUiState = UIStateEvent.UI_STATE_DOWNLOAD_PROGRESS;
        int progressValue = event.getDownloadProgress();
        progressTxt.setText(String.format(
            getResources().getString(StringRes.progress_title), progressValue));
        progress.setProgress(progressValue);
        break;
      // download end, retry if not success
      case UIStateEvent.UI_STATE_DOWNLOAD_END:
        if (curUiState < UIStateEvent.UI_STATE_DOWNLOAD_START) {
          return;
        }
        curUiState = UIStateEvent.UI_STATE_DOWNLOAD_END;
        loadingBar.setVisibility(View.GONE);
        upgradeContainer.setVisibility(View.VISIBLE);
        // download fail, show retry
        if (TextUtils.isEmpty(event.getDownloadFilePath())) {
          btnContainer.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.GONE);
          ignoreUpgradeBtn.setVisibility(View.GONE);
          doUpgradeBtn.setText(getString(StringRes.do_retry));
          rlDoUpgrade.requestFocus();
        }
        // download success, install
        else {
          // On success the screen only closes. Nothing in this class installs the file.
          this.finish();
        }
        break;
    }
  }

  /**
   * The TimerTask runs on the Timer's own thread and calls finish() after delay milliseconds.
   */
  private void finishWithDelay(int delay) {
    Timer timer = new Timer();
    timer.schedule(new TimerTask() {

      @Override
      public void run() {
        UpgradeActivity.this.finish();
      }
    }, delay);
  }

}
