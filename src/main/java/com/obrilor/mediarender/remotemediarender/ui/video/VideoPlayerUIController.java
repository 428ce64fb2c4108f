/*
 * Owns the player's on-screen widgets: the play button, the progress panel and title bar, the
 * buffering spinner and text, the music disc, and the video surface's size. Callers use the
 * package-private post methods, which pack their arguments into UITaskId messages sent to a
 * MessageThread built from the Handler passed in, and handleMessage unpacks each one and calls the
 * private method that touches the views. The progress panel hides itself through a chain of
 * delayed ShowProgress messages, each of which posts the next with one second less left. Showing
 * the controls, pausing and long presses cancel or restart that chain. The latest bitrate report
 * is kept so that a buffered-ahead mark can be computed from the render service's buffering
 * percent.
 */
package com.obrilor.mediarender.remotemediarender.ui.video;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrilor.mediarender.AppResources.AnimResources;
import com.obrilor.mediarender.AppResources.IdResources;
import com.obrilor.mediarender.AppResources.StringResources;
import com.obrilor.mediarender.remotemediarender.controls.ProgressControl;
import com.obrilor.mediarender.remotemediarender.controls.TipTextView;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderService;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderServiceInterface;
import com.obrilor.mediarender.remotemediarender.ui.video.Settings.DispMode;
import com.obrilor.mediarender.utils.MessageThread;
import com.obrilor.mediarender.utils.MessageThread.MessageHandler;

import java.util.Calendar;

public class VideoPlayerUIController implements MessageHandler
{
	/**
	 * The ordinals travel as Message.what; cancel() calls match on ShowProgress's ordinal, so they
	 * remove only pending progress ticks.
	 */
	private enum UITaskId
	{
		ShowPause,
		ShowProgress,
		ShowProgressTimeout,
		CancelUpdateProgress,
		ShowBuffering,
		LongPress,
		Resize,
		ShowMusicDisc,
		UpdateBufferingPercent,
		UpdatePlayingBitrate,
		RestoreDefaultText,
		ShowPreparing
	}
	
	private ImageView playButton = null;
	private ProgressControl progressControl = null; 
	private TipTextView tipText = null; 	
	private ImageView bufferingView = null;
	private TextView bufferingInfo = null;
	private ImageView musicDisc = null;
	private SurfaceView surfaceView = null;	
	private View titleLayout = null;
	private View container = null;
	
	private MessageThread uiHandler = null;
	private VideoPlayerUI playerUI = null;
	private MediaRenderServiceInterface renderService = null;
	/**
	 * The auto-hide time of the progress panel: 5000 ms, counted down in 1000 ms ticks by
	 * updateProgress.
	 */
	private final int progressTimeoutMillis = 5000;
	private Animation bufferAnimation = null;
	private Animation discAnimation = null;
	/**
	 * Zero until the first bitrate update; while it is zero, computeBufferedAhead returns 0.
	 */
	private int playingBitrate = 0;
	/**
	 * Taken from VideoPlayerUI.initPlayer and read only for its "TITLE" string; a null Bundle
	 * gives an empty title.
	 */
	private Bundle bundle = null;
	
	VideoPlayerUIController(VideoPlayerUI ui, Handler handler, Bundle bundle)
	{
		playerUI = ui;
		uiHandler = new MessageThread( handler, "VideoPlayerUIControllerUIThread" );
		this.bundle = bundle;

		renderService = MediaRenderService.getInstance();

		// Every view is looked up in the VideoPlayerUI's inflated layout, so the controller must
		// be built after that layout is added.
		playButton = ui.findViewById( IdResources.play);
		progressControl = ui.findViewById( IdResources.progress_control);
		tipText = ui.findViewById( IdResources.video_tip);

		// Links the tip text to the progress control, so the progress control can drive what it
		// shows.
		progressControl.setTipTextView(tipText);
		
		bufferingView = ui.findViewById( IdResources.buffering);
		bufferingInfo = ui.findViewById( IdResources.buffering_info);
		musicDisc = ui.findViewById( IdResources.music_disc);
		surfaceView = ui.findViewById( IdResources.videodisp );
		container = ui.findViewById( IdResources.container );

		bufferAnimation = AnimationUtils.loadAnimation( ui.getContext(), AnimResources.buffer_rotate);
		// A linear interpolator gives the spinning animations a steady speed instead of easing in
		// and out at each turn.
		bufferAnimation.setInterpolator(new LinearInterpolator());
		
		discAnimation = AnimationUtils.loadAnimation( ui.getContext(), AnimResources.disc_rotate);
		discAnimation.setInterpolator(new LinearInterpolator());
		
		titleLayout = playerUI.findViewById( IdResources.video_title_layout);		
	}

	@Override
	public void handleMessage( Message msg )
	{
		// Every post method sets what from UITaskId, so the lookup stays in range.
		UITaskId id = UITaskId.values()[msg.what];
		
		switch( id )
		{
		case ShowPause:
			// Boolean flags travel as arg1 or arg2 set to 1 or 0 and are decoded here by comparing
			// with 1.
			showPause( msg.arg1 == 1 ? true : false );
			break;

		case ShowProgress:
			updateProgress( msg.arg1 == 1 ? true : false, msg.arg2 );
			break;
		
		case ShowProgressTimeout:
			showProgressTimeout();
			break;
		
		case CancelUpdateProgress:
			cancelUpdateProgress();
			break;
			
		case ShowBuffering:
			showBuffering( msg.arg1 == 1 ? true : false );
			break;

		case UpdateBufferingPercent:
			updateBufferingPercent( msg.arg1 );
			break;

		case UpdatePlayingBitrate:
			setPlayingBitrate( msg.arg1 );
			break;
			
		case LongPress:
			handleLongPress( msg.arg1 == 1 ? true : false, msg.arg2 == 1 ? true : false );
			break;
			
		case Resize:
			resizeVideo( (DispMode)msg.obj, msg.arg1, msg.arg2 ); 
			break;
			
		case ShowMusicDisc:
			showMusicDisc(msg.arg1 == 1 ? true : false);
			break;
			
		case RestoreDefaultText:
			restoreDefaultText();
			break;
			
		case ShowPreparing:
			showPreparing( msg.arg1 == 1 ? true : false );
			break;
		}
	}
	
	/**
	 * The message is delayed by duration and carries timeout - duration; for example, (5000, 0)
	 * runs at once with 5000 left, and (5000, 1000) runs one second later with 4000 left.
	 */
	void postProgress( boolean show, int timeout, int duration )
	{
		Message msg = Message.obtain();
		msg.what = UITaskId.ShowProgress.ordinal();
		msg.arg1 = show ? 1 : 0;
		msg.arg2 = timeout - duration;// remaining display time
		
		uiHandler.sendDelayed( msg, this, duration ); 
	}
	
	void postPause( boolean show )
	{
		Message msg = Message.obtain();
		msg.what = UITaskId.ShowPause.ordinal();
		msg.arg1 = show ? 1 : 0;
		
		uiHandler.send( msg, this );
	}
	
	void postBuffering( boolean show )
	{
		Message msg = Message.obtain();
		msg.what = UITaskId.ShowBuffering.ordinal();
		msg.arg1 = show ? 1 : 0;
		
		uiHandler.send( msg, this );
	}

	void postBufferingPercent( int percent )
	{
		Message msg = Message.obtain();
		msg.what = UITaskId.UpdateBufferingPercent.ordinal();
		msg.arg1 = percent;
		
		uiHandler.send( msg, this );
	}
	
	void postPlayingBitrate( int bitrate )
	{
		Message msg = Message.obtain();
		msg.what = UITaskId.UpdatePlayingBitrate.ordinal();
		msg.arg1 = bitrate;
		
		uiHandler.send( msg, this );
	}
	
	void postLongPress( boolean forward, boolean defaultSpeed )
	{
		Message msg = Message.obtain();
		msg.what = UITaskId.LongPress.ordinal();
		msg.arg1 = forward ? 1 : 0;
		msg.arg2 = defaultSpeed ? 1 : 0;
		
		uiHandler.send( msg, this );
	}

	void postResize( DispMode dispMode, int width, int height )
	{
		Message msg = Message.obtain();
		msg.what = UITaskId.Resize.ordinal();
		msg.arg1 = width;
		msg.arg2 = height;
		msg.obj = dispMode;
		
		uiHandler.send( msg, this );
	}

	void postProgressTimeout()
	{
		Message msg = Message.obtain();
		msg.what = UITaskId.ShowProgressTimeout.ordinal();
		
		uiHandler.send( msg, this );
	}

	void postMusicDisc( boolean show )
	{
		Message msg = Message.obtain();
		msg.what = UITaskId.ShowMusicDisc.ordinal();
		msg.arg1 = show ? 1 : 0;
		
		uiHandler.send( msg, this );
	}
	
	void showControls()
	{
		// The pending tick is cancelled before the new one is posted, so the countdown restarts at
		// 5000 ms and only the old chain is dropped.
		uiHandler.cancel( UITaskId.ShowProgress.ordinal(), this );
		postProgress( true, progressTimeoutMillis, 0 ); 

		// Showing the controls also hides the play button and the buffering spinner.
		postPause( false );
		postBuffering( false );
	}

	void postPreparing( boolean show )
	{
		Message msg = Message.obtain();
		msg.what = UITaskId.ShowPreparing.ordinal();
		msg.arg1 = show ? 1 : 0;
		
		uiHandler.send( msg, this );		
	}

	void postRestoreDefaultText()
	{
		Message msg = Message.obtain();
		msg.what = UITaskId.RestoreDefaultText.ordinal();
		uiHandler.send( msg, this );
	}
	
	private void showPause( boolean show )
	{
		playButton.setVisibility(show ? View.VISIBLE : View.GONE);
	    if (show)
	    {
	    	// While paused, the pending auto-hide ticks are dropped so the panel stays up; with
	    	// show false only the play button is hidden and the panel is left as it is.
	    	uiHandler.cancel(UITaskId.ShowProgress.ordinal(), this);
	    	
	    	progressControl.setPanelVisible(show);
		    titleLayout.setVisibility(show ? View.VISIBLE : View.GONE);

			if( renderService != null )
		    {
		    	int duration = renderService.getDuration();
		    	int pos = renderService.getPosition();	    	
		    	progressControl.postTime( pos, duration );
		    	// The secondary mark is pos plus the buffered-ahead estimate, so with no bitrate
		    	// known it equals pos.
		    	progressControl.postProgress( pos, pos + computeBufferedAhead(), duration );
		    }
	    }
	}
	
	private void updateProgress( boolean show, int timeout )
	{
		// A tick with no time left hides the panel; in the chain, the tick that carries 0 ends it.
		if( timeout <= 0 )
			show = false;
		
		// progress
		progressControl.setPanelVisible(show);
		titleLayout.setVisibility(show ? View.VISIBLE : View.GONE);

		if( !show )
		{
			// On hide, any other queued tick is removed so that it cannot show the panel again.
			uiHandler.cancel( UITaskId.ShowProgress.ordinal(), this );
			return;
		}
		
	    if( renderService != null )
	    {
	    	int duration = renderService.getDuration();
	    	int pos = renderService.getPosition();
	    	Log.i( "VideoPlayerUIController", "pos:" + pos + " duration" + duration );
	    	progressControl.postTime( pos, duration );
	    	progressControl.postProgress( pos, pos + computeBufferedAhead(), duration );
	    }
	    
		// title
	    String title = bundle != null ? bundle.getString("TITLE") : null;
	    TextView videoTitle = titleLayout.findViewById(IdResources.video_title);
	    videoTitle.setText(title != null ? title : "");
	    
	    //system time
	    Calendar c = Calendar.getInstance(); 
	    // Hours are not zero-padded, but minutes and seconds are: 9 h 5 min 7 s prints as
	    // "9:05:07".
	    String hour = "" + c.get(Calendar.HOUR_OF_DAY), min = "" + c.get(Calendar.MINUTE), sec = "" + c.get(Calendar.SECOND);
	    hour += ":";
	    hour += min.length() <= 1 ? "0" + min : min;
	    
	    hour += ":";
	    hour += sec.length() <= 1 ? "0" + sec : sec;
	    ((TextView)titleLayout.findViewById(IdResources.current_time)).setText(hour);
	    
	    
	    if (show) 
	    {
	    	if(timeout > 0){
	    		// postProgress subtracts the 1000 delay, so starting from 5000 the ticks see 5000,
	    		// 4000, 3000, 2000, 1000 and 0, and the panel hides on the sixth tick, 5 s in.
	    		postProgress(show, timeout, 1000);
		    }
	    }
	}
		
	private void resizeVideo( DispMode dispMode, int videoWidth, int videoHeight )
	{
		int screenWidth = container.getWidth();
		int screenHeight = container.getHeight();
		// Full mode keeps these values, so the surface fills the container with zero margins.
		int videoDispWidth = screenWidth;
		int videoDispHeight = screenHeight;

		if( dispMode == DispMode.Scale )
		{
			float fWidth = screenWidth;
			float fHeight = screenHeight;
			float fScale = (float)videoWidth / (float)videoHeight;
			
			// A container wider than the video's aspect ratio fits by height: a 640x480 video in
			// 1920x1080 gives fScale 1.333, which is less than 1.778, so the surface is 1440x1080
			// with a left margin of 240.
			if( fWidth / fHeight > fScale )
			{
				videoDispWidth = (int)(fScale * fHeight);
				videoDispHeight = screenHeight;
			}
			else
			{
				// Otherwise it fits by width: an 1880x800 video (fScale 2.35) in 1920x1080 gives
				// 1920x817 with a top margin of 131.
				videoDispWidth = screenWidth;
				videoDispHeight = (int)(fWidth / fScale);				
			}
    	}
		
		// The cast assumes the surface sits in a RelativeLayout, and the margins centre it there.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)surfaceView.getLayoutParams();
		params.width = videoDispWidth;
		params.height = videoDispHeight;
		params.leftMargin = (screenWidth - videoDispWidth) / 2;
		params.topMargin = (screenHeight - videoDispHeight) / 2;
		surfaceView.setLayoutParams( params );
	}
	
	private void cancelUpdateProgress()
	{
		uiHandler.cancel( UITaskId.ShowProgress.ordinal(), this );
	}
	
	/**
	 * The flags are postLongPress's forward and defaultSpeed. Any pending progress tick is
	 * cancelled so it cannot override the long-press display.
	 */
	private void handleLongPress( boolean forward, boolean defaultSpeed )
	{
		cancelUpdateProgress();
		progressControl.postLongPress(forward, defaultSpeed);
	}
	
	private void showBuffering( boolean show )
	{
		if( show )
		{
			bufferingView.setVisibility( View.VISIBLE );
			bufferingInfo.setVisibility( View.VISIBLE );
			bufferingView.startAnimation(bufferAnimation);
		}
		else
		{
			bufferingView.clearAnimation();
			bufferingView.setVisibility( View.GONE );
			bufferingInfo.setVisibility( View.GONE );
		}
	}
	
	private void updateBufferingPercent( int percent )
	{
		// The localized prefix is joined to the number, so 42 shows as that prefix followed by
		// "42%".
		String info = playerUI.getResources().getString(StringResources.download_percent) + percent + "%";
		bufferingInfo.setText( info );
	}
	
	private void setPlayingBitrate( int bitrate )
	{
		playingBitrate = bitrate;
	}
	
	private int computeBufferedAhead()
	{
		// Returning 0 when there is no bitrate avoids dividing by zero, which would otherwise give
		// a huge int.
		if( renderService == null || playingBitrate == 0 )
			return 0;
		
		// The result is percent * 8000 / bitrate: with a buffering percent of 50 and a bitrate of
		// 4000, it returns 100, which is added to the position.
		return (int)(renderService.getBufferingPercent() * 8.0f * 1000.0f / playingBitrate);
	}
	
	private void showMusicDisc( boolean show )
	{
		if( show )
		{
			musicDisc.setVisibility(View.VISIBLE);
			musicDisc.startAnimation(discAnimation);
		}
		else
		{
			musicDisc.clearAnimation();
			musicDisc.setVisibility(View.GONE);
		}
	}
	
	private void showProgressTimeout()
	{
		//cancel old update progress
		uiHandler.cancel( UITaskId.ShowProgress.ordinal(), this );
		// The countdown restarts from the full 5000 ms; for example, if 2000 ms were left, the
		// panel now stays up another five seconds.
		postProgress( true, progressTimeoutMillis, 0 );
	}
	
	private void showPreparing( boolean show )
	{
		if( show )
		{
			// The same text view also shows the buffering percent, so hiding it here also clears
			// the text it holds.
			bufferingInfo.setText( StringResources.download_preparing );
			bufferingInfo.setVisibility( View.VISIBLE );
		}
		else
		{
			bufferingInfo.setVisibility( View.GONE );
			bufferingInfo.setText( "" );
		}
	}
	
	private void restoreDefaultText()
	{
		progressControl.clearTimeViews();
	}
	
	boolean isProgressVisible()
	{
		// Reads the view directly instead of posting, so it should be called on the thread that
		// owns the views.
		return progressControl.getVisibility() == View.VISIBLE;
	}
	
	int getProgress()
	{
		return progressControl.getProgress();
	}
}
