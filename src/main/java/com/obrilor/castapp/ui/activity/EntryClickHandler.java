/*
 * Routes clicks on four entry-screen tiles either to the instructions screen, opened at a page
 * chosen per tile, or to the settings screen. Each click first reads the shared status from the
 * MiracastHandler singleton and is dropped unless that status is 1 or 4.
 */
package com.obrilor.castapp.ui.activity;

import android.content.Intent;
import android.view.View;

import com.obrilor.cast.util.CastLog;
import com.obrilor.castapp.R;

import tv.fun.instructions.InstructionsActivity;

public class EntryClickHandler implements View.OnClickListener {
    private final EntryActivity entryActivity;

    /**
     * Registers this one listener on all four tiles at once, so the activity's content view must
     * already be set when this runs, or findViewById finds nothing.
     */
    EntryClickHandler(EntryActivity entryActivity) {
        this.entryActivity = entryActivity;
        this.entryActivity.findViewById(R.id.layout_picture).setOnClickListener(this);
        this.entryActivity.findViewById(R.id.layout_video).setOnClickListener(this);
        this.entryActivity.findViewById(R.id.layout_mirror).setOnClickListener(this);
        this.entryActivity.findViewById(R.id.layout_setting).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        CastLog.debug("EntryActivityUIHandler", "mMiracastHandler.mStatus = " + MiracastHandler.getInstance().status);
        // clicks are only handled while no mirroring session is connecting or connected
        if (!(MiracastHandler.getInstance().status == 1
                || MiracastHandler.getInstance().status == 4)) {
            CastLog.debug("EntryActivityUIHandler", "onClick return");
            return;
        }
        // Only the four registered tile ids lead anywhere; any other view id falls to the default
        // case and is ignored.
        switch (v.getId()) {
            case R.id.layout_picture:
                openInstructions(0);
                break;
            case R.id.layout_video:
                openInstructions(1);
                break;
            case R.id.layout_mirror:
                openInstructions(2);
                break;
            case R.id.layout_setting:
                openSettings();
                break;
            default:
                break;
        }
    }

    /**
     * Picture, video and mirror tiles map to pages 0, 1 and 2. The launch type is always
     * MODE_GUIDE (1). CLEAR_TOP removes any activities above an existing instructions screen in
     * the task instead of stacking another on top.
     */
    private void openInstructions(int page) {
        final int MODE_GUIDE = 1;
        Intent intent = new Intent();
        intent.putExtra("PATH", "cast");
        intent.putExtra("Index", page);
        intent.putExtra("LaunchType", MODE_GUIDE);
        intent.setClass(entryActivity, InstructionsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        entryActivity.startActivity(intent);
    }

    private void openSettings() {
        Intent intent = new Intent(entryActivity, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        entryActivity.startActivity(intent);
    }
}
