package com.obrilor.mediarender.remotemediarender.ui.video;

import android.util.Log;
import android.view.SurfaceHolder;

import com.obrilor.mediarender.remotemediarender.render.MediaRenderService;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderServiceInterface;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderServiceInterface.State;
import com.obrilor.mediarender.remotemediarender.ui.MediaRenderActivity;
import com.obrilor.mediarender.remotemediarender.ui.video.Settings.DispMode;

/**
 * Turns VideoPlayerUI's keys and render events into render service commands and controller
 * updates. It runs on VideoPlayerUI's dispatcher.
 */
class PlaybackDispatcher
{
	private final VideoPlayerUI playerUI;
	private final VideoPlayerUIController controller;
	private final MediaRenderServiceInterface service;
	private DispMode dispMode = DispMode.Scale;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/** Set by a left/right long press; the key release then seeks to the shown progress. */
	private boolean seeking = false;

	PlaybackDispatcher( VideoPlayerUI playerUI, VideoPlayerUIController controller )
	{
		this.playerUI = playerUI;
		this.controller = controller;
		this.service = MediaRenderService.getInstance();
	}

	void attachSurface( SurfaceHolder holder )
	{
		service.setDisplay( holder );
	}

	void detachSurface()
	{
		service.setDisplay( null );
	}

	void play()
	{
		service.play( false );
	}

	void pause()
	{
		service.pause( false );
	}

	void seek( int position )
	{
		service.seekTo( position, false );
	}

	void onCenterKeyDown()
	{
	}

	/** Ends a long-press seek, or else switches between playing and paused. */
	void onCenterKeyUp()
	{
		if( seeking )
		{
			seeking = false;
			seek( controller.getProgress() );
			controller.postProgressTimeout();
		}
		else if( service.getState() == State.Playing )
			pause();
		else if( service.getState() == State.Paused )
			play();
	}

	void onLeftRightKeyDown()
	{
	}

	/**
	 * Each step of a left/right press moves the shown progress; the first one shows the panel and
	 * moves at the base speed.
	 */
	void onLongPress( boolean forward )
	{
		if( !seeking )
			controller.showControls();
		controller.postLongPress( forward, !seeking );
		seeking = true;
	}

	void onMenuKeyUp()
	{
		playerUI.requestDispModeChanged( dispMode == DispMode.Scale ? DispMode.Full : DispMode.Scale );
	}

	void onDispModeChanged( DispMode dispMode )
	{
		this.dispMode = dispMode;
		if( videoWidth > 0 && videoHeight > 0 )
			controller.postResize( dispMode, videoWidth, videoHeight );
	}

	void onVideoSizeChanged( int width, int height )
	{
		videoWidth = width;
		videoHeight = height;
		controller.postMusicDisc( false );
		controller.postResize( dispMode, width, height );
	}

	void onVideoUnsupported()
	{
		Log.w( "PlaybackDispatcher", "video is not supported, only sound plays" );
		controller.postMusicDisc( true );
	}

	void onVideoStarted()
	{
		controller.postBuffering( false );
		controller.postPause( false );
		controller.showControls();
	}

	void onSeekComplete()
	{
		controller.postProgressTimeout();
	}

	void onMediaStopped()
	{
		seeking = false;
		controller.postBuffering( false );
		controller.postPause( true );
	}

	/** The render was reset: the screen closes, after a while when it is in front. */
	void onMediaReset()
	{
		MediaRenderActivity owner = playerUI.getOwner();
		if( owner == null || !owner.isNotDestroyed() )
			return;
		owner.terminate( owner.isTopActivity() ? 3000 : 0 );
	}
}
