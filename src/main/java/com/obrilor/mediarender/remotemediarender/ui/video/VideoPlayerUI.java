/*
 * Hosts the video surface and turns key presses, surface changes and many render-service callbacks
 * into TaskId messages sent to its own MessageThread, so the work is done in handleMessage.
 * handleMessage drops everything but Prepare and the surface's changes until Prepare has built the
 * VideoPlayerUIController and the PlaybackDispatcher, and it drops them again after Release.
 * Playback work goes to the PlaybackDispatcher, and display updates go to the controller's post
 * methods. The latest surface holder is kept across that gate, so a player prepared after the
 * surface appeared still gets it attached.
 */
package com.obrilor.mediarender.remotemediarender.ui.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obrilor.mediarender.AppResources.IdResources;
import com.obrilor.mediarender.AppResources.LayoutIds;
import com.obrilor.mediarender.AppResources.StringResources;
import com.obrilor.mediarender.remotemediarender.ad.AdFeatureSwitch;
import com.obrilor.mediarender.remotemediarender.player.PlayerErrorCodes;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderListener;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderService;
import com.obrilor.mediarender.remotemediarender.render.MediaRenderServiceInterface;
import com.obrilor.mediarender.remotemediarender.ui.MediaRenderActivity;
import com.obrilor.mediarender.remotemediarender.ui.ad.AdPlayerUI;
import com.obrilor.mediarender.remotemediarender.ui.video.Settings.DispMode;
import com.obrilor.mediarender.utils.MessageThread;
import com.obrilor.mediarender.utils.MessageThread.MessageHandler;

public class VideoPlayerUI extends RelativeLayout implements SurfaceHolder.Callback, MediaRenderListener, MessageHandler
{
	/**
	 * Each constant's ordinal travels as Message.what and is turned back by TaskId.values() in
	 * handleMessage, so senders and the receiver must use this same enum.
	 */
	private enum TaskId
	{
		Prepare,
		Release,
		SignalSurfaceChanged,
		SignalSurfaceDestroyed,
		SignalMediaStopped,
		SignalMediaReset,
		SignalMediaInfo,
		SignalCenterKeyDown,
		SignalCenterKeyUp,
		SignalLeftRightKeyDown,
		SignalMenuKeyUp,
		SignalDispModeChanged,
		SignalLongPress,
		SignalMediaSeekComplete,
		SignalVideoSizeChanged,
		SignalVideoStarted,
		SignalVideoUnsupport,
		PlayMedia,
		PauseMedia,
		SeekMedia
	}
	
	private SurfaceView surfaceView = null;
	private VideoPlayerUIController controller = null; 
	private PlaybackDispatcher playback = null;
	private MediaRenderActivity owner = null;
	
	/**
	 * Every request and signal below is sent here with this view as the handler, which pairs each
	 * message with handleMessage.
	 */
	private MessageThread dispatcher = null;
	/**
	 * Created with no Looper argument, so it binds to the thread that builds this view; it is
	 * handed to the controller in initPlayer.
	 */
	private Handler handler = null;
	/**
	 * The last holder reported by surfaceChanged, or null after surfaceDestroyed; it is set even
	 * before Prepare so initPlayer can attach it.
	 */
	private SurfaceHolder surfaceHolder = null;
	/**
	 * The gate checked in handleMessage: true from the end of initPlayer until releasePlayer.
	 */
	private boolean prepared = false;
	
    public VideoPlayerUI( Context context, AttributeSet attrs )
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout holds the surface and every widget the controller looks up by id, so
        // it must be added before the controller is built.
        addView( inflater.inflate( LayoutIds.old_video_display, null ), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
        surfaceView = findViewById( IdResources.videodisp );
        // Registering this view as the holder's callback is what feeds surfaceChanged and
        // surfaceDestroyed into the message flow.
        surfaceView.getHolder().addCallback(this);

        handler = new Handler(); 
        dispatcher = MessageThread.create();
	}

    @Override
    public String getName()
    {
    	return "VideoPlayerUI";
    }
    
    /**
     * Handled by releasePlayer on the dispatcher; messages already queued behind it are dropped
     * once prepared is false.
     */
    public void requestRelease()
    {
    	Log.i("VideoPlayerUI", "post release");
    	Message msg = Message.obtain();
    	msg.what = TaskId.Release.ordinal();
    	dispatcher.send(msg, this);
    }

    public void requestCenterKeyDown()
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalCenterKeyDown.ordinal();
    	dispatcher.send(msg, this);
    }
    
    public void requestCenterKeyUp()
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalCenterKeyUp.ordinal();
    	dispatcher.send(msg, this);
    }
    
    public void requestLeftRightKeyDown()
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalLeftRightKeyDown.ordinal();
    	dispatcher.send(msg, this);
    }
    
    public void requestMenuKeyUp()
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalMenuKeyUp.ordinal();
    	dispatcher.send(msg, this);
    }
    
    /**
     * The owner rides in obj and the Bundle in the message's data; initPlayer hands that Bundle to
     * the controller, which reads "TITLE" from it for the title bar.
     */
    public void requestPrepare( MediaRenderActivity owner, Bundle data )
    {
    	Log.i("VideoPlayerUI", "post prepare");
    	Message msg = Message.obtain();
    	msg.what = TaskId.Prepare.ordinal();
    	msg.obj = owner;
    	msg.setData(data);
    	dispatcher.send(msg, this);
    }

    /**
     * Package-private, so only code in this package can request a display-mode change; the mode is
     * carried in obj and passed on to playback.onDispModeChanged.
     */
    void requestDispModeChanged( DispMode dispMode )
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalDispModeChanged.ordinal();
    	msg.obj = dispMode;
    	dispatcher.send(msg, this);
    }

    /**
     * The direction is packed as arg1 1 or 0 and decoded in handleMessage as arg1 == 1.
     */
    public void requestLongPress( boolean forward )
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalLongPress.ordinal();
    	msg.arg1 = forward ? 1 : 0;
    	dispatcher.send(msg, this);
    }
    
    MediaRenderActivity getOwner()
    {
    	return owner;
    }
    
	/**
	 * Forwarded even before Prepare; handleMessage always accepts SignalSurfaceChanged and
	 * SignalSurfaceDestroyed so a later initPlayer attaches only a live holder.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.i("VideoPlayerUI", "surfaceChanged");
		sendSurfaceChanged( holder );
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i("VideoPlayerUI", "surfaceCreated");
	}

	/**
	 * The holder is cleared and detached later, in handleMessage, not here.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i("VideoPlayerUI", "surfaceDestroyed");
		sendSurfaceDestroyed();
	}

	public void onStart()
	{
	}

	@Override
	public void onPrepared( Object arg )
	{
		// Hides the preparing text that initPlayer showed; unlike most callbacks it calls the
		// controller directly instead of going through the dispatcher.
		controller.postPreparing(false);
	}

	public void onReady()
	{
	}

	@Override
	public void onPaused()
	{
		// Shows the play button and, through showPause, stops the progress panel's auto-hide
		// countdown.
		controller.postPause(true);
	}

	@Override
	public void onStopped( int reason )
	{
		sendMediaStopped();
	}

	@Override
	public void onUpdate( Object arg )
	{
	}

	@Override
	public void onReset()
	{
		sendMediaReset();
	}

	@Override
	public void onStarted()
	{
		sendVideoStarted();
	}

	@Override
	public void onSeekComplete()
	{
		sendMediaSeekComplete();
	}
	
	@Override
	public void onVideoSizeChanged( int width, int height )
	{
		// A size with a zero or negative side, such as 0x0, shows the spinning disc instead of
		// resizing; only a size like 1280x720 reaches resizeVideo through the dispatcher.
		if( width > 0 && height > 0 )
			sendVideoSizeChanged( width, height );
		else
			controller.postMusicDisc(true);
	}
	
	@Override
	public void onError( int what, int extra, String detail )
	{
		// Zero means no toast: an extra code that matches none of the branches below shows
		// nothing.
		int stringId = 0;

		if( extra == -4097 )
			stringId = StringResources.error_open_fail;
		else if( extra == PlayerErrorCodes.ERROR_DOWNLOAD_FAIL || extra == PlayerErrorCodes.ERROR_NETWORK_FAIL )
			stringId = StringResources.error_download_fail;
		else if( extra == -1005 )
			stringId = StringResources.error_connection_lost;
		
		if( stringId != 0 )
			Toast.makeText( getContext(), stringId, Toast.LENGTH_SHORT ).show();
	}

	@Override
	public void onMediaTypeChanged( int kind, Bundle extra )
	{
	}

	@Override
	public void onInfo( MediaRenderServiceInterface mediaRender, int what, int extra )
	{
		// Sent on so that buffering and bitrate updates are sorted in handleMediaInfo on the
		// dispatcher, behind the prepared gate.
		sendMediaInfo(what, extra);
	}

	private void sendSurfaceChanged( SurfaceHolder holder )
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalSurfaceChanged.ordinal();
    	msg.obj = holder;
    	dispatcher.send( msg, this );
    }

    private void sendSurfaceDestroyed()
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalSurfaceDestroyed.ordinal();
    	dispatcher.send( msg, this );
    }

    private void sendMediaStopped()
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalMediaStopped.ordinal();
    	dispatcher.send( msg, this );
    }
    
    private void sendMediaReset()
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalMediaReset.ordinal();
    	dispatcher.send(msg, this);
    }
    
    private void sendMediaInfo( int what, int extra )
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalMediaInfo.ordinal();
    	msg.arg1 = what;
    	msg.arg2 = extra;
    	dispatcher.send( msg, this );
    }
    
    private void sendVideoSizeChanged( int width, int height )
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalVideoSizeChanged.ordinal();
    	msg.arg1 = width;
    	msg.arg2 = height;
    	dispatcher.send(msg, this);
    }
    
    private void sendVideoStarted()
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalVideoStarted.ordinal();
    	dispatcher.send(msg, this);
    }
    
    private void sendMediaSeekComplete()
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalMediaSeekComplete.ordinal();
    	dispatcher.send( msg, this );
    }
    
    /**
     * Only handleMediaInfo calls this, which turns an info code into its own gated task.
     */
    private void sendVideoUnsupport()
    {
    	Message msg = Message.obtain();
    	msg.what = TaskId.SignalVideoUnsupport.ordinal();
    	dispatcher.send(msg, this);
    }
    
    /**
     * The surface may have arrived before Prepare, so a remembered holder is attached here. The
     * controller must exist before PlaybackDispatcher, which takes it, and before the listener is
     * added, whose callbacks use it. Prepared is set only after both exist, so gated messages never
     * see them null.
     */
    private void initPlayer( MediaRenderActivity owner, Bundle extra )
    {
    	this.owner = owner;
    	if(AdFeatureSwitch.isAdEnabled()){
    		AdPlayerUI adPlayer = findViewById( IdResources.iv_ad);
    		MediaRenderService.getInstance().setAdPlayer(adPlayer);
    	}
        
    	// The Bundle from requestPrepare becomes the controller's title source.
    	controller = new VideoPlayerUIController( this, handler, extra );
    	// From here the service's callbacks start to arrive, and several of them call the
    	// controller, so the controller has to exist first.
    	MediaRenderService.getInstance().addListener( this );
        playback = new PlaybackDispatcher(this, controller);
        
        if( surfaceHolder != null )
        	playback.attachSurface(surfaceHolder);
        
        prepared = true;
        controller.postPreparing(true);
    	Log.i("VideoPlayerUI", "prepared");
    }
    
    /**
     * After this, prepared is false, so every message except Prepare and the surface's changes is
     * logged and dropped until the next Prepare.
     */
    private void releasePlayer()
    {
    	owner = null;
    	// Stops further service callbacks into this view; the objects nulled below are built again
    	// by the next Prepare.
    	MediaRenderService.getInstance().removeListener( this );
    	controller = null;
    	playback = null;
    	prepared = false;
    	Log.i("VideoPlayerUI", "released");
    }

	@Override
	public void handleMessage( Message msg )
	{
		// A what outside TaskId's range would throw here; every sender in this class uses a TaskId
		// ordinal.
		TaskId id = TaskId.values()[msg.what];
		
		// Prepare and the surface's changes are accepted in any state; everything else needs a
		// prepared player.
		if( id == TaskId.SignalSurfaceChanged || id == TaskId.SignalSurfaceDestroyed || id == TaskId.Prepare || prepared )
		{			
			switch( id )
			{
			case Prepare:
				// The cast matches requestPrepare, which puts the owner in obj and the Bundle in
				// data.
				initPlayer( (MediaRenderActivity)msg.obj, msg.getData() );
				break;
				
			case Release:
				releasePlayer();
				break;
				
			case SignalMediaInfo:
				handleMediaInfo(msg.arg1, msg.arg2);
				break;
				
			case SignalMediaStopped:
				playback.onMediaStopped();
				break;

			case SignalMediaReset:
				// The playback object handles the reset first, then the controller clears the time
				// views.
				playback.onMediaReset();
				controller.postRestoreDefaultText();
				break;
				
			case SignalSurfaceChanged:
				// The holder is stored even when not prepared; playback is null before Prepare and
				// after Release, hence the null checks.
				surfaceHolder = (SurfaceHolder)msg.obj;
				if( playback != null )
					playback.attachSurface( surfaceHolder );
				break;
				
			case SignalSurfaceDestroyed:
				// Cleared so that a later initPlayer does not attach a holder whose surface is
				// gone.
				surfaceHolder = null;
				if( playback != null )
					playback.detachSurface();
				break;
				
			case SignalCenterKeyUp:
				playback.onCenterKeyUp();
				break;

			case SignalCenterKeyDown:
				playback.onCenterKeyDown();
				break;

			case SignalLeftRightKeyDown:
				playback.onLeftRightKeyDown();
				break;
				
			case SignalMenuKeyUp:
				playback.onMenuKeyUp();
				break;
				
			case SignalDispModeChanged:
				playback.onDispModeChanged( (DispMode)msg.obj );
				break;
				
			case PlayMedia:
				playback.play();
				break;
				
			case PauseMedia:
				playback.pause();
				break;
				
			case SeekMedia:
				playback.seek( msg.arg1 );
				break;

			case SignalLongPress:
				// Decodes the direction packed by requestLongPress: 1 is forward, anything else
				// backward.
				playback.onLongPress( msg.arg1 == 1 );
				break;
				
			case SignalMediaSeekComplete:
				playback.onSeekComplete();
				break;

			case SignalVideoSizeChanged:
				// These are the positive width and height that onVideoSizeChanged let through.
				playback.onVideoSizeChanged( msg.arg1, msg.arg2 );
				break;
				
			case SignalVideoStarted:
				playback.onVideoStarted();
				break;
				
			case SignalVideoUnsupport:
				playback.onVideoUnsupported();
				break;
			}
		}
		else
		{
			Log.w( "VideoPlayerUI", "discarding " + id + " because it's not working now" );
		}
	}
	
	private void handleMediaInfo(int what, int extra)
	{
		// Buffering start and end toggle the spinner, and the unsupported-video code is sent back
		// through the dispatcher as SignalVideoUnsupport; any other code is ignored.
		if( what == MediaPlayer.MEDIA_INFO_BUFFERING_START )
			controller.postBuffering( true );
		else if( what == MediaPlayer.MEDIA_INFO_BUFFERING_END )
			controller.postBuffering( false );
		else if( what == PlayerErrorCodes.INFO_VIDEO_UNSUPPORTED )
			sendVideoUnsupport();
		else if( what == 704 ) // buffering percent update
			controller.postBufferingPercent( extra );
		else if( what == 705 ) // playing bitrate update
			controller.postPlayingBitrate( extra );
	}
}
