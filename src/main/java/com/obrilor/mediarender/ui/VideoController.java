/*
 * Shows the playback controls: a title, a seek bar with played and buffered progress, time labels,
 * a pause image and a tip label that follows the seek position. The public setters don't touch
 * views. They post Messages through VideoControllerHandler, each tagged with a VideoControllerTask
 * ordinal, and onMessage later decodes that ordinal and updates the views. Setting the duration
 * also picks the seek step sizes. User seeks report the new position to SeekCallback and raise the
 * key step from small to medium to large, one queued change at a time.
 */
package com.obrilor.mediarender.ui;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrilor.mediarender.MediaRenderResources;
import com.obrilor.mediarender.player.api.PlayerUi;
import com.obrilor.mediarender.player.device.DeviceUtil;
import com.obrilor.mediarender.player.proxy2.UiHandler;
import com.obrilor.airplay.sdk.funcast.player.MarqueTextView;
import com.obrilor.mediarender.remotemediarender.controls.TipTextView;
import com.obrilor.mediarender.utils.TimeUtils;

public class VideoController extends RelativeLayout implements SeekBar.OnSeekBarChangeListener,
        PlayerUi {
    /**
     * Row holding the seek bar; its y offset is used to place the tip label.
     */
    private RelativeLayout progressControl;
    private MarqueTextView titleView;
    private SeekBar seekBar;
    /**
     * Stays null on devices where DeviceUtil disables the tip text.
     */
    private TipTextView tipText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageView pauseImage;

    /**
     * Receives every user-made seek position; it must be set before the user moves the bar.
     */
    private SeekCallback listener;
    private VideoControllerHandler handler;
    /**
     * Last applied duration; 0 means unknown, and on some devices keeps the tip hidden.
     */
    private int duration;

    /**
     * Key step sizes, chosen by updateSeekSteps from the duration and in the seek bar's units.
     */
    private int largeSeekStep;
    private int mediumSeekStep;
    private int smallSeekStep;

    /**
     * Called with the new seek bar position each time the user changes it.
     */
    public interface SeekCallback {
        void onSeek(int progress);
    }

    public VideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context)
                .inflate(
                        MediaRenderResources.LayoutIds.layout_video_control,
                        this
                );

        progressControl = findViewById(
                MediaRenderResources.IdIds.video_progress_control
        );

        titleView = findViewById(
                MediaRenderResources.IdIds.video_control_title
        );
        seekBar = findViewById(
                MediaRenderResources.IdIds.video_control_seekbar
        );

        seekBar.setOnSeekBarChangeListener(this);

        // On devices flagged by DeviceUtil, the tip view is never looked up.
        if (!DeviceUtil.isTipTextDisabledDevice()) {
            tipText = findViewById(
                    MediaRenderResources.IdIds.video_tip_txt
            );
        } else {
            Log.w("VideoController", "To avoid ui freeze, we shall not show TipText is this special device");
        }

        currentTimeView = findViewById(
                MediaRenderResources.IdIds.video_current_time
        );
        totalTimeView = findViewById(
                MediaRenderResources.IdIds.video_total_time
        );
        pauseImage = findViewById(
                MediaRenderResources.IdIds.video_pause_img
        );
        handler = new VideoControllerHandler(this);
    }

    public void setListener(SeekCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(int msgId, Object object) {
        // msgId is a VideoControllerTask ordinal, as set by the handler's send methods, and an id
        // outside the enum throws. Each case casts object to the type its sender stored.
        VideoControllerTask taskId = VideoControllerTask.values()[msgId];
        switch (taskId) {
            case SET_VIDEO_TITLE:
                String title = (String) object;
                setTitleText(title);
                break;
            case SET_VIDEO_DURATION:
                int duration = (Integer) object;
                applyDuration(duration);
                break;
            case REFRESH_CURRENT_PROGRESS:
                Integer progress = (Integer) object;
                refreshCurrentPosition(progress);
                break;
            case REFRESH_BUFFERED_PROGRESS:
                Integer bufferedPos = (Integer) object;
                refreshBufferedPosition(bufferedPos);
                break;
            case SHOW_PAUSE_IMG:
                showPauseImage();
                break;
            case HIDE_PAUSE_IMG:
                hidePauseImage();
                break;
            case SHOW_TIP_TXT:
                showTipText();
                break;
            case HIDE_TIP_TXT:
                hideTipText();
                break;
            case SET_SEEK_SPEED:
                int speed = (Integer) object;
                setSeekIncrement(speed);
                break;
            default:
                break;
        }
    }

    private void setTitleText(String title) {
        titleView.setText(title);
    }

    /**
     * Zero shows the placeholder string instead of a formatted time. The steps are updated first
     * so that the small step set below matches this duration, then both progress marks are reset
     * to 0.
     */
    private void applyDuration(int duration) {
        this.duration = duration;
        if (duration == 0) {
            totalTimeView.setText(getResources().getString(MediaRenderResources.StringIds.total_time));
        } else {
            String totalTime = TimeUtils.formatDuration(duration);
            totalTimeView.setText(totalTime);
        }
        updateSeekSteps(duration);
        seekBar.setMax(duration);
        seekBar.setKeyProgressIncrement(smallSeekStep);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
    }

    private void refreshCurrentPosition(Integer currentPos) {
        Log.i("VideoController", "onRefreshCurrentPos: currentPos is " + currentPos);
        // Moves the bar and the time label, then moves the tip to the same position.
        seekBar.setProgress(currentPos);
        String time = TimeUtils.formatDuration(currentPos);
        currentTimeView.setText(time);
        updateTipText(currentPos, time);
    }

    private void refreshBufferedPosition(Integer bufferedPos) {
        Log.i("VideoController", "onRefreshBufferedPos: bufferedPos is " + bufferedPos);
        seekBar.setSecondaryProgress(bufferedPos);
    }

    private void showPauseImage() {
        pauseImage.setVisibility(VISIBLE);
    }

    private void hidePauseImage() {
        pauseImage.setVisibility(GONE);
    }

    private void showTipText() {
        tipText.setVisibility(VISIBLE);
    }

    private void hideTipText() {
        tipText.setVisibility(GONE);
    }

    private void setSeekIncrement(int seekStep) {
        seekBar.setKeyProgressIncrement(seekStep);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves, by touch or keys, seek; progress set by refreshCurrentPosition also
        // arrives here with fromUser false and is ignored.
        if (fromUser) {
            seekBar.setProgress(progress);
            Log.i("VideoController", "onProgressChanged: currentPos is " + progress);
            updateTipText(progress, TimeUtils.formatDuration(progress));
            listener.onSeek(progress);
            // speed up seeking step by step while the user keeps seeking
            if (!handler.hasMessage(VideoControllerTask.SET_SEEK_SPEED.ordinal())) {
                if (seekBar.getKeyProgressIncrement() == smallSeekStep) {
                    setSeekSpeed(mediumSeekStep);
                } else if (seekBar.getKeyProgressIncrement() == mediumSeekStep) {
                    setSeekSpeed(largeSeekStep);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void setVideoTitle(String title) {
        handler.sendVideoTitle(title);
    }

    public void setVideoDuration(int duration) {
        handler.sendVideoDuration(duration);
    }

    public void setCurrentPosition(int currentPos) {
        handler.sendCurrentPosition(currentPos);
    }

    public void setBufferedPosition(int bufferedPos) {
        handler.sendBufferedPosition(bufferedPos);
    }

    public void requestShowPause() {
        handler.sendShowPauseImage();
    }

    public void requestHidePause() {
        handler.sendHidePauseImage();
    }

    public void setSeekSpeed(int seekStep) {
        handler.sendSeekSpeed(seekStep);
    }

    /**
     * Queues the small step for this duration, applied after the same 1 s delay as any other step
     * change.
     */
    public void resetSeekSpeed() {
        handler.sendSeekSpeed(smallSeekStep);
    }

    /**
     * Does nothing when the tip is disabled or was never found.
     */
    private void updateTipText(int progress, String currentTime) {
        if (!DeviceUtil.isTipTextDisabledDevice() && tipText != null) {
            // Shows a hidden tip, unless the device hides it for a zero duration and no duration
            // is known.
            if (tipText.getVisibility() == GONE && (!DeviceUtil.isZeroDurationTipHidden() || duration != 0)) {
                tipText.setVisibility(VISIBLE);
            }

            // The tip's x is the played fraction of the bar width, less one pixel and not below
            // zero, plus the controller and bar offsets. For example, progress 30000 of max 120000
            // on an 800 px bar gives 200, so 199 px. The y is one pixel above the bar's bottom
            // edge.
            float itemsWidth = (float) progress / (float) seekBar.getMax() * (float) seekBar.getWidth();
            float rx = itemsWidth - 1;
            float posX = getX() + seekBar.getX() + (rx >= 0 ? rx : 0);
            float posY = getY() + progressControl.getY() + seekBar.getY() + seekBar.getHeight() - 1;
            Log.i("VideoController", "updateTipText: posX is " + posX + ", posY is " + posY);
            tipText.showTip(posX, posY, currentTime, getLeft(), getRight());
        }
    }

    /**
     * Durations are taken as milliseconds. The three ranges cover every int, so the steps are
     * always set: an hour or more gives 10/40/60 s, ten minutes up to an hour gives 5/10/20 s, and
     * under ten minutes gives 1/2/5 s. For example, 45 minutes is 2,700,000, the middle range.
     */
    private void updateSeekSteps(int duration) {
        if (duration >= 60 * 60 * 1000) {
            largeSeekStep = 60 * 1000;
            mediumSeekStep = 40 * 1000;
            smallSeekStep = 10 * 1000;
        } else if (duration < 60 * 60 * 1000 && duration >= 10 * 60 * 1000) {
            largeSeekStep = 20 * 1000;
            mediumSeekStep = 10 * 1000;
            smallSeekStep = 5 * 1000;
        } else if (duration < 10 * 60 * 1000) {
            largeSeekStep = 5 * 1000;
            mediumSeekStep = 2 * 1000;
            smallSeekStep = 1 * 1000;
        }
    }

    /**
     * Each constant travels as its ordinal in Message.what and is decoded by index in onMessage.
     */
    public enum VideoControllerTask {
        SET_VIDEO_TITLE,
        SET_VIDEO_DURATION,
        REFRESH_CURRENT_PROGRESS,
        SHOW_PAUSE_IMG,
        HIDE_PAUSE_IMG,
        SHOW_TIP_TXT,
        HIDE_TIP_TXT,
        SET_SEEK_SPEED,
        REFRESH_BUFFERED_PROGRESS
    }

    /**
     * Builds one Message per request and sends it through the inherited handler.
     */
    public static class VideoControllerHandler extends UiHandler<VideoController> {
        VideoControllerHandler(VideoController view) {
            super(view);
        }

        void sendVideoTitle(String title) {
            // Each send method obtains a pooled Message, tags it with the task ordinal and puts
            // any value in obj; int values are boxed to Integer, which onMessage casts back.
            Message message = Message.obtain();
            message.what = VideoControllerTask.SET_VIDEO_TITLE.ordinal();
            message.obj = title;
            handler.sendMessage(message);
        }

        void sendVideoDuration(int duration) {
            Message message = Message.obtain();
            message.what = VideoControllerTask.SET_VIDEO_DURATION.ordinal();
            message.obj = duration;
            handler.sendMessage(message);
        }

        void sendCurrentPosition(int currentPos) {
            Message message = Message.obtain();
            message.what = VideoControllerTask.REFRESH_CURRENT_PROGRESS.ordinal();
            message.obj = currentPos;
            handler.sendMessage(message);
        }

        void sendBufferedPosition(int bufferedPos) {
            Message message = Message.obtain();
            message.what = VideoControllerTask.REFRESH_BUFFERED_PROGRESS.ordinal();
            message.obj = bufferedPos;
            handler.sendMessage(message);
        }

        void sendShowPauseImage() {
            Message message = Message.obtain();
            message.what = VideoControllerTask.SHOW_PAUSE_IMG.ordinal();
            handler.sendMessage(message);
        }

        void sendHidePauseImage() {
            Message message = Message.obtain();
            message.what = VideoControllerTask.HIDE_PAUSE_IMG.ordinal();
            handler.sendMessage(message);
        }

        void sendSeekSpeed(int seekStep) {
            // reset and resend
            handler.removeMessages(VideoControllerTask.SET_SEEK_SPEED.ordinal());
            Message message = Message.obtain();
            message.what = VideoControllerTask.SET_SEEK_SPEED.ordinal();
            message.obj = seekStep;
            handler.sendMessageDelayed(message, 1000L);
        }
    }
}
