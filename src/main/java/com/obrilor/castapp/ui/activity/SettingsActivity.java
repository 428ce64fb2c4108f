/*
 * Settings screen built from clickable rows for device name, upgrade, about, feedback, help and
 * protection, plus a left/right switcher for the player mode. initViews wires each row to this
 * activity's onClick, which opens the matching activity or starts an upgrade. The device name row
 * uses startActivityForResult, and onActivityResult pushes a returned name to AppHelper, the cast
 * control and MiracastHandler before refreshing the row. The player mode is read from and written
 * to PlayerSettings, and onResume re-syncs the switcher with it.
 */
package com.obrilor.castapp.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obrilor.cast.util.CastLog;
import com.obrilor.castapp.AppHelper;
import com.obrilor.castapp.CastApp;
import com.obrilor.castapp.R;
import com.obrilor.castapp.ui.view.FocusRelativeLayout;
import com.obrilor.castapp.ui.view.ItemLRSwitcher;
import com.obrilor.castapp.ui.view.ResourceUtils;
import com.obrilor.castapp.ui.view.TextCycler;
import com.obrilor.castapp.util.PlayerSettings;
import com.obrilor.mediarender.player.device.DeviceUtil;
import tv.fun.appupgrade.AppUpgrader;
import tv.fun.instructions.utils.DeviceUtils;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays null when the player row is hidden, which is why onResume and onDestroy check it
     * first.
     */
    private ItemLRSwitcher lrSwitcher;
    /**
     * Only initPlayerSwitch assigns this field; the other init methods use locals of the same
     * name. So onDestroy clears only the player row's key listener.
     */
    private FocusRelativeLayout focusLayout;
    /**
     * Labels for the switcher; a stored player mode is an index into this array.
     */
    private String[] playerOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
    }

    private void initViews() {
        initDeviceName();
        initPlayerSwitch();
        initUpgrade();
        initAbout();
        initFeedback();
        initHelp();
        initProtection();
        initDeviceNameArrow();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the stored mode changed while the screen was away, the switcher is rebuilt at the
        // stored index; otherwise it is left as it is.
        if (lrSwitcher != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (PlayerSettings.getPlayerMode(this) == lrSwitcher.getCurTextIndex()) {
                CastLog.verbose("CastApp", "playerSwitch option isn't change, ignore");
            } else {
                lrSwitcher.setTextValues(new TextCycler(playerOptions, PlayerSettings.getPlayerMode(this)));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaching the listeners and dropping the references lets go of the anonymous listeners,
        // which hold this activity.
        if (lrSwitcher != null) {
            lrSwitcher.setLRSwitcherListener(null);
            lrSwitcher = null;
        }

        if (focusLayout != null) {
            focusLayout.setOnKeyListener(null);
            focusLayout = null;
        }
    }

    private void initDeviceName() {
        FocusRelativeLayout focusLayout = findViewById(R.id.setting_device_name);
        focusLayout.setOnClickListener(this);
        // The row and its right accessory both report to this activity's onClick.
        focusLayout.setRightAccessClickListener(this);

        TextView deviceNameInfo = findViewById(R.id.tv_device_name_info);
        deviceNameInfo.setText(AppHelper.getDeviceName());
    }

    private void initPlayerSwitch() {
        focusLayout = findViewById(R.id.setting_switch_player);
        // The row is shown only from API 16 and not on the two device types DeviceUtil checks.
        // Otherwise it is hidden and lrSwitcher stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !DeviceUtil.isMbx() && !DeviceUtil.isWe20s()) {
            lrSwitcher = findViewById(R.id.tv_switch_player_option);
            playerOptions = getResources().getStringArray(R.array.switch_player_list);
            lrSwitcher.setTextValues(new TextCycler(playerOptions, PlayerSettings.getPlayerMode(this)));
            lrSwitcher.setLRSwitcherListener(new ItemLRSwitcher.LRSwitcherListener() {

                @Override
                public boolean onSwitch(View view, int currSelect) {
                    // Only an index inside the option array is saved; with three options that is 0
                    // to 2. True is returned whether or not anything was saved.
                    if (view != null && playerOptions != null
                            && currSelect >= 0 && currSelect < playerOptions.length) {
                        PlayerSettings.setPlayerMode(SettingsActivity.this, currSelect);
                    }
                    return true;
                }
            });

            focusLayout.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Key-down events on the focused row go to the switcher, so left and right
                    // keys change the option. The switcher's return decides whether the key is
                    // consumed, and key-up events are never consumed.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return lrSwitcher.onKeyDown(keyCode, event);
                    }
                    return false;
                }
            });
        } else {
            focusLayout.setVisibility(View.GONE);
        }
    }

    private void initUpgrade() {
        FocusRelativeLayout focusLayout = findViewById(R.id.setting_upgrade);
        focusLayout.setOnClickListener(this);
        focusLayout.setRightAccessClickListener(this);

        TextView upgradeText = findViewById(R.id.setting_upgrade_version);
        upgradeText.setTypeface(ResourceUtils.getIconTypeface());
        // Builds the label, the app version, spacing and a glyph that shows correctly only because
        // the icon typeface is set just above.
        String upVersion = getString(R.string.setting_item_upgrade_version) + AppHelper.getAppVersion() + "   \ue607";
        upgradeText.setText(upVersion);
    }

    private void initAbout() {
        FocusRelativeLayout focusLayout = findViewById(R.id.setting_about);
        focusLayout.setOnClickListener(this);
        focusLayout.setRightAccessClickListener(this);

        TextView qqTextView = findViewById(R.id.setting_about_qq);
        qqTextView.setTypeface(ResourceUtils.getIconTypeface());
        qqTextView.setText(getResources().getString(R.string.about_qq) + "   \ue607");
    }

    private void initDeviceNameArrow() {
        TextView deviceNameArrow = findViewById(R.id.tv_device_name_right_arrow);
        deviceNameArrow.setTypeface(ResourceUtils.getIconTypeface());
        deviceNameArrow.setText("   \ue607");
    }

    private void initFeedback() {
        FocusRelativeLayout focusLayout = findViewById(R.id.setting_feedback);
        focusLayout.setOnClickListener(this);
        focusLayout.setRightAccessClickListener(this);

        TextView feedbackArrow = findViewById(R.id.setting_feedback_right_arrow);
        feedbackArrow.setTypeface(ResourceUtils.getIconTypeface());
        feedbackArrow.setText("\ue607");
    }

    private void initHelp() {
        FocusRelativeLayout focusLayout = findViewById(R.id.setting_help);
        if (3165 == DeviceUtils.getUmengChannel(this)) {// the help entry is hidden on this channel
            focusLayout.setVisibility(View.GONE);
        } else {
            focusLayout.setOnClickListener(this);
            focusLayout.setRightAccessClickListener(this);

            TextView helpArrow = findViewById(R.id.setting_help_right_arrow);
            helpArrow.setTypeface(ResourceUtils.getIconTypeface());
            helpArrow.setText("\ue607");

        }
    }

    private void initProtection() {
        FocusRelativeLayout focusLayout = findViewById(R.id.setting_protection);
        focusLayout.setOnClickListener(this);
        focusLayout.setRightAccessClickListener(this);

        TextView protectionArrow = findViewById(R.id.setting_protection_right_arrow);
        protectionArrow.setTypeface(ResourceUtils.getIconTypeface());
        protectionArrow.setText("\ue607");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_device_name:
                openDeviceName();
                break;
            case R.id.setting_upgrade:
                AppUpgrader.getInstance().startUpgrade(true, null, null);
                break;
            case R.id.setting_about:
                openActivity(AboutActivity.class);
                break;
            case R.id.setting_feedback:
                openActivity(FeedbackActivity.class);
                break;
            case R.id.setting_help:
                openActivity(HelpActivity.class);
                break;
            case R.id.setting_protection:
                openActivity(ProtectionActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * CLEAR_TOP removes any activities above an existing instance of the target in the task.
     */
    private void openActivity(Class<?> clz) {
        Intent intent = new Intent(this, clz);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Passes the current name in for editing and waits for a result under request code 100.
     */
    private void openDeviceName() {
        Intent intent = new Intent(this, DeviceNameActivity.class);
        intent.putExtra("name", AppHelper.getDeviceName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with a non-empty name is applied; a cancel leaves everything
        // unchanged.
        if (resultCode == RESULT_OK) {
            String deviceName = data.getStringExtra("name");
            if (deviceName != null && deviceName.length() > 0) {
                CastLog.verbose("CastApp", "set deviceName = " + deviceName);
                AppHelper.setDeviceName(deviceName);
                // The cast control is skipped on special channels, but MiracastHandler is always
                // told. It ignores the call when wireless display is unsupported or not
                // initialised.
                if (!AppHelper.isSpecialChannel()) {
                    CastApp.getInstance().getCastControl().updateDeviceName(deviceName);
                }
                MiracastHandler.getInstance().setDeviceName(deviceName);
                // Running initDeviceName again refreshes the shown name from AppHelper.
                initDeviceName();
            }
        }
    }
}
