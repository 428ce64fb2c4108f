/*
 * Full-screen activity shown during a mirroring session; it registers with the MiracastHandler
 * singleton to hear session events. A disconnect finishes the activity, and the start of display
 * hides the connection description text. Both go through a Handler, so they run on the looper
 * thread that built the activity. Leaving the screen stops any ongoing display and unregisters the
 * listener.
 */
package com.obrilor.castapp.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obrilor.cast.miracast.service.CastListener;
import com.obrilor.cast.util.CastLog;
import com.obrilor.castapp.R;

public class MiracastActivity extends BaseActivity implements CastListener {
    private final static String TAG = "MiracastActivity";
    private boolean isConnected = false;
    private TextView descView = null;
    private final static int HANDLER_FINISH_APP = 0;
    private final static int HANDLER_HIDE_DESC = 1;
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread constructing
     * the activity. Message 0 finishes the activity and message 1 hides the description view.
     */
    private final Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_FINISH_APP) {
                finish();
            } else if (msg.what == HANDLER_HIDE_DESC) {
                descView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CastLog.info(TAG, "onCreate");
        setContentView(R.layout.activity_miracast);
        descView = (TextView) findViewById(R.id.show_connect_desc);

        // addListener forwards to the service that MiracastHandler.init creates, so init must have
        // run before this screen opens.
        MiracastHandler.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CastLog.info(TAG, "onDestroy");

        // Closing this screen ends mirroring: a still-displaying session is disposed before the
        // listener is removed.
        if (MiracastHandler.getInstance().isDisplaying()) {
            MiracastHandler.getInstance().stopDisplay();
        }

        MiracastHandler.getInstance().removeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back and break keys both close the screen, and onDestroy then stops the display.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BREAK) {
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPeerConnecting() {

    }

    @Override
    public void onPeerConnected() {

    }

    @Override
    public void onPeerDisconnected() {
        mUiHandler.sendEmptyMessage(HANDLER_FINISH_APP);
    }

    @Override
    public void onDisposed() {

    }

    @Override
    public void onPeerDisplaying() {
        mUiHandler.sendEmptyMessage(HANDLER_HIDE_DESC);
    }

    @Override
    public String getName() {
        return TAG;
    }
}
