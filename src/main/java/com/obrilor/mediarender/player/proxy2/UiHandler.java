/*
 * Forwards each message's what and obj from an Android Handler to the UI callback. It returns
 * true, so the Handler does no further handling. The Handler binds to the constructing thread's
 * Looper.
 */
package com.obrilor.mediarender.player.proxy2;

import android.os.Handler;
import android.os.Message;

import com.obrilor.mediarender.player.api.PlayerUi;

public class UiHandler<UI extends PlayerUi> implements Handler.Callback {
    protected Handler handler;
    private UI uiCallback;

    public UiHandler(UI ui) {
        this.uiCallback = ui;
        this.handler = new Handler(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        this.uiCallback.onMessage(msg.what, msg.obj);
        return true;
    }

    public boolean hasMessage(int what) {
        return this.handler.hasMessages(what);
    }
}
