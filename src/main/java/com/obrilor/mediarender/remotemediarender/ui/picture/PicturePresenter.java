package com.obrilor.mediarender.remotemediarender.ui.picture;

import android.graphics.Bitmap;

import com.obrilor.mediarender.AppResources;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderService;

/**
 * Puts the render service's pictures on the PicturePlayerUI: the prepared picture and each update
 * of it are shown, a stopped one gives way to the background.
 */
class PicturePresenter {

  private final PicturePlayerUI ui;

  PicturePresenter(PicturePlayerUI ui) {
    this.ui = ui;
  }

  void onPrepared(Object picture) {
    if (picture instanceof Bitmap)
      ui.postBitmap((Bitmap) picture);
  }

  void onUpdate(Object picture) {
    onPrepared(picture);
  }

  void onStopped() {
    ui.postResId(AppResources.DrawableResources.background);
  }

  void stop() {
    MediaRenderService.getInstance().stop(false);
  }
}
