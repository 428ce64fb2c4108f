/*
 * Shows playback progress and times using a ProgressView, two TextViews and an optional external
 * TipTextView. Callers use the post methods, which pack values into a Message and pass it to
 * uiDispatcher with this control as handler. handleMessage turns msg.what back into a UITaskId and
 * runs the matching apply method. Those methods find the children lazily and skip the update until
 * all three exist. Long-press steps grow across consecutive presses through pressSpeed and
 * pressCount.
 */
package com.obrilor.mediarender.remotemediarender.controls;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrilor.mediarender.AppResources;
import com.obrilor.mediarender.utils.MessageThread;

public class ProgressControl extends RelativeLayout implements MessageThread.MessageHandler
{
	private static enum UITaskId
	{
		UpdateProgress,
		UpdateTime,
		LongPress
	}

	private ProgressView progressView = null;
	private TextView currentTimeView = null;
	private TextView durationView = null;
	private MessageThread uiDispatcher = null;
	private TipTextView tipView = null;
	/**
	 * Step per long-press message in progress units, and the number of non-default presses since
	 * the last default-speed one.
	 */
	private float pressSpeed = 0;
	private int pressCount = 0;

	public ProgressControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		uiDispatcher = new MessageThread(new Handler(), "ProgressControlUIThread");
	}

	/**
	 * 将时长数格式化为<code>hh:MM:ss</code>形式字符串。
	 *
	 * @param secs 时长数（单位：秒）
	 * @return 字符串形式时长数
	 */
	private static String formatTime(int secs)
	{
		// Example: 3725 s gives ss 5, then 62 minutes, so hour 1 and mm 2, giving "01:02:05".
		// Hours are not wrapped, so 100 h shows "100:00:00".
		int hour, mm, ss;

		ss = secs % 60;
		secs /= 60;
		hour = secs / 60;
		mm = secs % 60;

		String s;

		s = (hour < 10 ? "0" : "") + hour + ":";
		s = (mm < 10 ? s+"0" : s) + mm + ":";
		s = (ss < 10 ? s+"0" : s) + ss;

		return s;
	}

	private void applyTime(int position, int duration)
	{
		findViews();

		if (!isViewsReady())
		{
			Log.w("ProgressControl", "UI not ready");
			return;
		}
		// Times arrive in milliseconds. A duration of zero or less shows the live label instead of
		// a time.
		if (duration > 0) {
			durationView.setText(formatTime(duration / 1000));
		} else {
			durationView.setText(AppResources.StringResources.live);
		}
		currentTimeView.setText(formatTime(position / 1000));
	}

	private void applyProgress(int progress, int secondProgress, int max)
	{
		findViews();

		if (!isViewsReady())
		{
			Log.w("ProgressControl", "UI not ready");
			return;
		}

		progressView.setProgress(progress, secondProgress, max);
		updateTipPosition();
	}

	private void applyLongPress(boolean isForward, boolean isDefaultSpeed)
	{
		// The base step is 1/500 of the bar's range. Any max below 500 gives 0, and the press is
		// ignored.
		int cellSpeed = progressView.getMax() / 500;
		float accelerator = 1.0f;

		if (cellSpeed <= 0)
		{
			return;
		}

		// 连续长按时逐步加速，最多为基础速度的10倍
		if (isDefaultSpeed)
		{
			pressSpeed = cellSpeed;
			pressCount = 0;
		}
		else
		{
			// Example with cellSpeed 1200: the third press gives accelerator 1.3 and speed 1560.
			// Near the 90th press the speed reaches the 12000 cap.
			pressCount++;
			accelerator += pressCount * 0.1f;
			pressSpeed = cellSpeed * accelerator;
			if (pressSpeed > cellSpeed * 10)
			{
				pressSpeed = cellSpeed * 10;
			}
		}

		int pos = progressView.getProgress();
		int diff = (int)(isForward ? pressSpeed : -pressSpeed);

		pos += diff;
		if (pos < 0)
		{
			pos = 0;
		}
		else if (pos > progressView.getMax())
		{
			pos = progressView.getMax();
		}

		Log.i("ProgressControl", "long press. speed:" + pressSpeed + " acc:" + accelerator + " cell speed:" + cellSpeed + ", isDefaultSpeed = " + isDefaultSpeed);

		// -1 leaves the secondary progress and max unchanged.
		progressView.setProgress(pos, -1, -1);
		updateTipPosition();
	}

	private boolean isViewsReady()
	{
		return (null != progressView) && (null != currentTimeView) && (null != durationView);
	}

	/**
	 * Lookup repeats until all three children are found; after that the cached references are
	 * kept.
	 */
	private void findViews()
	{
		if (!isViewsReady())
		{
			progressView = findViewById(AppResources.IdResources.progress_progress);
			currentTimeView = findViewById(AppResources.IdResources.time_current);
			durationView = findViewById(AppResources.IdResources.duration);
		}
	}

	private void updateTipPosition()
	{
		if (tipView == null)
			return;
		if (progressView == null)
			return;
		
		float x, y;
		// The marker sits at the progress fraction of the bar's width, e.g. 3000 of 12000 on a 400
		// px bar adds 100. Adding this control's own X/Y gives a point in its parent's
		// coordinates.
		x = this.getX() + progressView.getX() + (float)progressView.getProgress() / progressView.getMax() * progressView.getWidth() - 1;
		y = this.getY() + progressView.getY() + progressView.getHeight() - 1;
		tipView.showTip(x, y, formatTime(progressView.getProgress() / 1000), this.getLeft(), this.getRight());
	}
	
	public void clearTimeViews()
	{
		findViews();
		
		currentTimeView.setText("");
		durationView.setText("");
	}

	public void postTime(int position, int duration)
	{
		Message msg = Message.obtain();

		msg.what = UITaskId.UpdateTime.ordinal();
		msg.arg1 = position;
		msg.arg2 = duration;
		uiDispatcher.post(msg, this);
	}

	/**
	 * A Bundle carries the three values because a Message has only two int arguments.
	 */
	public void postProgress(int progress, int secondProgress, int max)
	{
		Message msg = Message.obtain();
		Bundle data = new Bundle();

		msg.what = UITaskId.UpdateProgress.ordinal();
		data.putInt("MAX", max);
		data.putInt("PROGRESS", progress);
		data.putInt("SECONDARY-PROGRESS", secondProgress);
		msg.setData(data);
		uiDispatcher.post(msg, this);
	}

	@Override
	public void handleMessage(Message msg)
	{
		Bundle data = null;
		// msg.what must be an ordinal written by a post method; any other value makes
		// values()[...] throw.
		UITaskId taskId = UITaskId.values()[msg.what];
		int progress, secondProgress, max;

		switch (taskId)
		{
		case UpdateProgress:
			data = msg.getData();
			max = data.getInt("MAX");
			progress = data.getInt("PROGRESS");
			secondProgress = data.getInt("SECONDARY-PROGRESS");
			applyProgress(progress, secondProgress, max);
			break;

		case UpdateTime:
			applyTime(msg.arg1, msg.arg2);
			break;

		case LongPress:
			applyLongPress(msg.arg1 == 1 ? true : false, msg.arg2 == 1 ? true : false);
			break;

		default:
			break;
		}
	}

	public void setPanelVisible(boolean visible)
	{
		int mode = visible ? View.VISIBLE : View.GONE;

		this.setVisibility(mode);
		if (tipView != null)
			tipView.setVisibility(mode);
	}

	public void postLongPress(boolean isForward, boolean isDefaultSpeed)
	{
		Message msg = Message.obtain();

		msg.what = UITaskId.LongPress.ordinal();
		msg.arg1 = isForward ? 1 : 0;
		msg.arg2 = isDefaultSpeed ? 1 : 0;
		uiDispatcher.post(msg, this);
	}

	/**
	 * Returns -1 until an update has found the progress bar.
	 */
	public int getProgress()
	{
		if (null == progressView)
		{
			return -1;
		}
		else
		{
			return progressView.getProgress();
		}
	}

	public void setTipTextView(TipTextView view)
	{
		tipView = view;
	}
}
