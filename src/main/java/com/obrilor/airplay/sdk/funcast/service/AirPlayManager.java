/*
 * Wraps a single AirPlayReceiverService. The constructor builds the service, caches the video
 * listener the service hands out, and picks a mirror resolution code from the display height.
 * After that, each public method forwards either to the service or to the cached listener. Callers
 * get the instance, set reverse listeners, then call startService with a device name.
 * changeDeviceName and restartService use the service's stop-then-delayed-start path.
 */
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
 * Process-wide facade over AirPlayReceiverService. The context from the first getInstance call is kept
 * for the whole lifetime.
 */
public class AirPlayManager
{
	private static final String TAG = "b";

	private VideoListener videoListener;
	private Context context;
	private AirPlayReceiverService service;

	private static AirPlayManager instance = null;
	/**
	 * Display-height cutoff in pixels for the mirror resolution code, checked once when the
	 * singleton is built.
	 */
	private static int heightThreshold = 1080;

	//是否初始化
	private boolean initialized = false;

	private AirPlayManager(Context context)
	{
		this.context = context;

        //init service
        this.service = new AirPlayReceiverService(this.context);

        //init video listener
        videoListener = service.getVideoListener();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Log.d(TAG, "width:" + dm.widthPixels + " heigth:" + dm.heightPixels);

        // A 720-pixel-high display is below the cutoff and sends code 1; a 1080-pixel one is not
        // and sends code 0. The codes reach the service unchanged.
        if (dm.heightPixels < heightThreshold)
        {
            service.setMirrorResolution(1);
        }
        else
        {
            service.setMirrorResolution(0);
        }
	}

	/**
	 * Synchronized so that two threads racing on the first call build only one service, one native
	 * bridge and one registered connectivity receiver.
	 */
	public synchronized static AirPlayManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new AirPlayManager(context);
		}
		return instance;
	}

    public int getMirrorWidth()
    {
        return service.getMirrorWidth();
    }

    public int getMirrorHeight()
    {
        return service.getMirrorHeight();
    }

	public void startService(String deviceName)
	{
		service.startAirPlayService(deviceName);
	}

	public void stopService()
	{
	    service.stopAirPlayService();
	}

	public void restartService()
	{
		service.restartAirPlayService();
	}

	//设置设备名称
	public void changeDeviceName(String deviceName)
	{
		Log.d(TAG, "changeDeviceName");
		// The service reads the name only when it starts, so the restart stops the native side and
		// mDNS, then starts again under the new name about 4 seconds later.
		this.service.setDeviceName(deviceName);
		restartService();
	}

    public void setVideoReverseListener(VideoReverseListener listener)
    {
        service.setVideoReverseListener(listener);
    }

	public void setMirrorReverseListener(MirrorReverseListener listener)
	{
		this.service.setMirrorReverseListener(listener);
	}

    public void setMusicReverseListener(MusicReverseListener listener)
    {
        this.service.setMusicReverseListener(listener);
    }

	public MirrorListener getMirrorListener()
    {
        return service.getMirrorListener();
    }

    public MusicListener getMusicListener()
    {
        return service.getMusicListener();
    }

    //control video
    public void startVideo()
	{
		// Every video control here uses the listener fetched once in the constructor.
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
