package com.obrilor.airplay.sdk.funcast.service;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obrilor.airplay.sdk.callback.MirrorListener;
import com.obrilor.airplay.sdk.callback.MirrorReverseListener;
import com.obrilor.airplay.sdk.callback.MusicListener;
import com.obrilor.airplay.sdk.callback.MusicReverseListener;
import com.obrilor.airplay.sdk.callback.VideoListener;
import com.obrilor.airplay.sdk.callback.VideoReverseListener;

/**
 * Process-wide facade over AirPlayService2. The context from the first getInstance call is kept
 * for the whole lifetime.
 */
public class AirPlayManager
{
	private static final String TAG = "b";

	private VideoListener videoListener;
	private Context context;
	private AirPlayService2 aps;

	private static AirPlayManager aplm = null;
	private static int heightThreshold = 1080;

	//是否初始化
	private boolean initialized = false;

	private AirPlayManager(Context context)
	{
		this.context = context;

        //init service
        this.aps = new AirPlayService2(this.context);

        //init video listener
        videoListener = aps.getVideoListener();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Log.d(TAG, "width:" + dm.widthPixels + " heigth:" + dm.heightPixels);

        // Example: a display 720 pixels high gets mirror resolution 1, while 1080 and above get 0.
        if (dm.heightPixels < heightThreshold)
        {
            aps.setMirrorResolution(1);
        }
        else
        {
            aps.setMirrorResolution(0);
        }
	}

	/**
	 * Synchronized so concurrent first calls build only one instance; contexts passed in later
	 * calls are ignored.
	 */
	public synchronized static AirPlayManager getInstance(Context context)
	{
		if (aplm == null)
		{
			aplm = new AirPlayManager(context);
		}
		return aplm;
	}

    public int getMirrorWidth()
    {
        return aps.getMirrorWidth();
    }

    public int getMirrorHeight()
    {
        return aps.getMirrorHeight();
    }

	public void startService(String deviceName)
	{
		aps.startAirPlayService(deviceName);
	}

	public void stopService()
	{
	    aps.stopAirPlayService();
	}

	public void restartService()
	{
		aps.restartAirPlayService();
	}

	//设置设备名称
	public void changeDeviceName(String deviceName)
	{
		Log.d(TAG, "changeDeviceName");
		// The new name takes effect only through the restart, which registers it with mDNS again
		// after 4 seconds.
		this.aps.setDeviceName(deviceName);
		restartService();
	}

    public void setVideoReverseListener(VideoReverseListener listener)
    {
        aps.setVideoReverseListener(listener);
    }

	public void setMirrorReverseListener(MirrorReverseListener listener)
	{
		this.aps.setMirrorReverseListener(listener);
	}

    public void setMusicReverseListener(MusicReverseListener listener)
    {
        this.aps.setMusicReverseListener(listener);
    }

	public MirrorListener getMirrorListener()
    {
        return aps.getMirrorListener();
    }

    public MusicListener getMusicListener()
    {
        return aps.getMusicListener();
    }

    //control video
    public void startVideo()
	{
		// videoListener is fetched once in the constructor, and all video controls reuse it.
		videoListener.play();
	}

	public void pauseVideo()
	{
		videoListener.pause();
	}

	public void stopVideo()
    {
         videoListener.stop();
    }

    public void completeVideo()
    {
        videoListener.complete();
    }

	public void setVideoDuration(int duration)
	{
		videoListener.setDuration(duration);
	}

	public void setVideoSize(int width, int height)
	{
		videoListener.setSize(width, height);
	}
}
