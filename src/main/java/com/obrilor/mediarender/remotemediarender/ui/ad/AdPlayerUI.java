/*
 * Shows a still ad picture in an ImageView for callers of the AdPlayer interface. play and stop
 * only log and post a message to a Handler, and the handler's callback does the view work, so
 * callers on other threads never touch the view directly.
 */
package com.obrilor.mediarender.remotemediarender.ui.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.obrilor.mediarender.remotemediarender.player.AdPlayer;
import com.obrilor.mediarender.utils.BitmapDecoder;

/**
 * 广告画面显示控件
 */
public class AdPlayerUI extends ImageView implements AdPlayer {

  public AdPlayerUI(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.v("DLNAAdService", "constructed");
  }
  /**
   * 主线程消息处理器
   */
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch(msg.what)
      {
      default: 
        break;
      case 1:
        hideAd();
        break;
      case 2:
        showAd((String) msg.obj);
        break;
      case 3:
        setImageBitmap(null);
        break;
      }
    }
  };

  /**
   * 显示广告静止画面
   * @param path 画面路径
   */
  private void showAd(String path) {
    setVisibility(VISIBLE);
    setImageBitmap(BitmapDecoder.decodeFile(path));

  }

  /**
   * 不显示广告
   */
  private void hideAd() {    
    setVisibility(GONE);
    setImageBitmap(null);
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // Any value other than VISIBLE, INVISIBLE included, is logged as "gone".
    Log.v("DLNAAdService", "setVisibility " + (visibility == View.VISIBLE ? "visible" : "gone"));
  }

  @Override
  public void stop() {
    Log.v("DLNAAdService", "stop");
    handler.sendEmptyMessage(1);
  }

  @Override
  public void play(String imageuri) {
    Log.v("DLNAAdService", "play:"+imageuri);
    Message msg = Message.obtain();
    msg.what = 2;
    msg.obj = imageuri;
    handler.sendMessage(msg);
  }

  @Override
  protected void onDetachedFromWindow() {
    Log.v("DLNAAdService", "onDetachedFromWindow");
    super.onDetachedFromWindow();
  }
}
