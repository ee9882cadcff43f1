/*
 * Plays the stream path from the intent extras in a MyVideoView and routes the base activity's
 * media-control actions to that view. In modes 1 to 3 (static mVideoMode), onCreate starts
 * WebService, and onResume polls every 100 ms until WebServer reports it is running before the
 * player is built. Other modes build it after a single 100 ms delay. StartVideoStuff attaches the
 * prepared, completion and error listeners, sets the path and starts playback with the loading
 * spinner showing. The prepared listener then sets the duration, the sizing and any saved
 * position. onPause saves progress, stops playback and cancels pending posts.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvenor.android.vlcrstreamer.activities.MediaControlsActivity;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

import java.util.HashMap;
import java.util.Map;

public class VideoStreamActivity
	extends MediaControlsActivity
{
	private MyVideoView mVideoView;
	
	private String path;
	private String mVideoName = "";

	/**
	 * Static, so the value outlives a single activity instance; onResume, onPause and the prepared
	 * listener all read it.
	 */
	public static String mMovieId = null;		// id of the movie whose last position is saved
	public static int mVideoMode = 0;

	/**
	 * Counts polls for the web server; it is reset on each resume and checked against 50 in
	 * StartAsyncWaitForServerToStart.
	 */
	private int mCounterWaitForServerToStart = 0;
	private Handler mHandlerWaitForServerToStart = new Handler();
	private Runnable runnableWaitForServerToStart = new Runnable() { 
		public void run() {
			if (WebServer.mWebServerRunning)
				StartVideoStuff();
			else
				StartAsyncWaitForServerToStart();
		}
	};
	
	// Modes 2 and 3 redirect the stream
	public static boolean DoingRedirect()
	{
		return mVideoMode == 2
				|| mVideoMode == 3;
	}
	// Modes 1, 2 and 3 stream through the own web server
	public static boolean UseMyWebServer()
	{
		return mVideoMode == 1 
				|| mVideoMode == 2
				|| mVideoMode == 3;
	}
	@Override
	public void setAspectRatio() {
		if (mVideoView != null)
			mVideoView.setVideoAspectRatio(new Prefsx(this).getAspectRatio());
	}
	/**
	 * Showing turns the spinner 10800 degrees (30 turns) over 30 seconds; hiding removes its image
	 * and makes the overlay invisible.
	 */
	public void StartLoadingPopup(boolean bOn)
	{
		RelativeLayout rel = (RelativeLayout) findViewById(R.id.rel_loading);
		ImageView iv = ((ImageView) findViewById(R.id.loading_circle));
		if (bOn)
		{
			rel.setVisibility(RelativeLayout.VISIBLE);
			iv.setImageResource(R.drawable.progressbar_round);
			iv.animate().rotationBy(10800f).setDuration(30000).start();
		}
		else
		{
			iv.clearAnimation();
			iv.setImageResource(0);
			rel.setVisibility(RelativeLayout.INVISIBLE);
		}
	}
	  
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    setContentView(R.layout.video_stream_activity);

    Vitamio.isInitialized(this);

    // Read the stream path and name
    Bundle extras = getIntent().getExtras();
    // Without extras, path stays null and mVideoName keeps its empty default.
    if (extras != null) {
      path = extras.getString("path");
      mVideoName = extras.getString("name", "");
    }

    bindMediaControls();
    bindAds();

    // Only own web server need
    if (UseMyWebServer())
	{
		// Create Intent for web service
		Intent intent = new Intent(this, WebService.class);
		// Start web service
		startService(intent);
	}
    
	StartLoadingPopup(false);
  }

  @Override
  public void onResume() {
    super.onResume();

    Vitamio.isInitialized(this);
  // Restore previous time position.
    if (mMovieId != null)
    {
    	// The position is only stored here; the prepared listener acts on it once the video is
    	// ready.
    	mNeededPositionToRestore = main.GetMovieLastPos(this,  mMovieId);
    }

	if (new Prefsx(this).getRotation())
	{
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	else		// landscape by default
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	  
 	// Resetting the counter gives every resume the full wait of 51 polls, about five seconds,
 	// before the error alert.
 	if (UseMyWebServer()) // Only own web server need
 	{
 		mCounterWaitForServerToStart = 0;
 		StartAsyncWaitForServerToStart();
 	}
	else
 		AsyncStartVideoStuff();

    // Check play on resume
    if (getCurrentTime() != 0) {
      startPlayTimer();
    }
  }
  @Override
  public void onPause() {
	// Save media information
	if(mVideoView != null) {
        // Progress and duration are saved before playback is stopped.
        if (mMovieId != null)
        	main.UpdateShownMovieEntry(this, mMovieId, getProgress(), getDuration());

        // A player in the wrong state throws IllegalStateException here, which is ignored so that
        // the rest of onPause still runs.
        try {
        	mVideoView.stopPlayback();
        	mVideoView.suspend();
		} catch (IllegalStateException e) {
			// ignored
		}
	}
	
    // When rotation is off, onResume forced landscape, so the lock is released here.
    if (!new Prefsx(this).getRotation()) {
      setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // The ads timer is stopped only when the screen is closing for good.
    if (isFinishing()) stopAdsTimer();
    
    // The web service is stopped only when the screen is closing; onResume waits for it to run.
    if (UseMyWebServer() && isFinishing()) // Only own web server need
	{
		// Create Intent for web service
		Intent intent = new Intent(this, WebService.class);
		// Stop web service
		stopService(intent);
	}

	// Remember that a movie was just shown
	new Prefsx(this).setMovieJustShown(true);
	stopPlayTimer();
	// onResume posts them again
	mHandlerWaitForServerToStart.removeCallbacks(runnableWaitForServerToStart);
	mHandlerAsyncStartVideoStuff.removeCallbacks(runnableAsyncStartVideoStuff);
	super.onPause();
  }

  	private void StartAsyncWaitForServerToStart()
  	{
  		// Wait until the server has started
  		if (mCounterWaitForServerToStart > 50)
  		{
			MyRealAlert(getString( R.string.http_didnotstart ), getString( R.string.http_error), true);
  		}
  		else
  		{
  			mCounterWaitForServerToStart++;
  			mHandlerWaitForServerToStart.postDelayed(runnableWaitForServerToStart, 100);
  		}
  	}
	private Handler mHandlerAsyncStartVideoStuff = new Handler();
	private Runnable runnableAsyncStartVideoStuff = new Runnable() { 
	public void run() {
		StartVideoStuff();
	}
	};
	
  	private void AsyncStartVideoStuff()
  	{
  		Log.i("*** streamer ***", "dbg: ### AsyncStartVideoStuff... ###" );
  	  	mHandlerAsyncStartVideoStuff.postDelayed(runnableAsyncStartVideoStuff, 100);
  	}
  	/**
  	 * mVideoView is assigned only here, after the delay, so it stays null until this first runs;
  	 * setAspectRatio and onPause check for that.
  	 */
  	private void StartVideoStuff()
  	{
  	    // MyVideoView
  	    mVideoView = (MyVideoView) findViewById(R.id.videoView);
  	    /* Error Listener */
  	    mVideoView.setOnErrorListener(new ErrorListener());
  	    /* Completion Listener */
  	    mVideoView.setOnCompletionListener(new CompletionListener());
  	    /* Prepared Listener */
  	    mVideoView.setOnPreparedListener(new PreparedListener());

  	    mVideoView.setVideoPath(path);
  	    mVideoView.requestFocus();
  	    mVideoView.start();

  	    StartLoadingPopup(true);
  	}

  @Override
  public void onStart()
  {
    super.onStart();
    FlurryProxy.onStartSession( this, main.GetFlurryKey());  // API key for flurry analytics
    Map<String,String> params = new HashMap<String, String>();
    FlurryProxy.onEvent( this, "video screen", params);

  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    FlurryProxy.onEndSession( this);

  }
  // functions of mediacontrols
  @Override
  public void actionPlayPause(boolean play){
	  if(play) mVideoView.start();
	  else mVideoView.pause();
  }
  @Override
  public void seekTo(long value) {
	mVideoView.seekTo(value);
  }
  @Override
  public void actionToBegin() {
    mVideoView.seekTo(0);
  }
  @Override
  public void appendGesturesListener(View.OnTouchListener listener) {
    findViewById(R.id.my_surface_view).setOnTouchListener(listener);
  }
  @Override
  public long getVideoDuration() {
    return mVideoView.getDuration();
  }

  private boolean checkDuration = false;
  private long currentDuration = 0;
  private long mNeededPositionToRestore = 0;
  private long mPositionToJumpTo = 0;
  long lastDuration = 0;

  private class PreparedListener implements MediaPlayer.OnPreparedListener {

    @Override
    public void onPrepared(MediaPlayer mp) {
      // Display total time
      long dur = mVideoView.getDuration();
      // The duration is in milliseconds, so 125000 ms shows as 125 seconds.
      long seconds = dur / 1000;
      setDuration(dur);
      getTimerTotal().setText(secondsToString(seconds));

  	// The video's width & height are known here
  	mVideoView.InitAspectRatio( mp.getVideoWidth(), mp.getVideoHeight(), new Prefsx(VideoStreamActivity.this).getAspectRatio());

      if (mMovieId != null)
      {
          // A saved position of zero means there is nothing to restore.
          if (mNeededPositionToRestore != 0)
          {
          	StartJumpToPreviousPositionTimer();
          }
      }

      // Check play on resume
      if (isPlaying() && dur >= getCurrentTime() * 1000) {
        mVideoView.seekTo(getCurrentTime() * 1000);
        startPlayTimer();
        startAdsTimer();
        StartLoadingPopup(false);
      }
      else {
        if (isLoop()) {
          StartLoadingPopup(false);
          setCurrentTime(0);
          getSeekTime().setProgress(0);
          startPlayTimer();
          mVideoView.start();
        }
        else finish();
      }
    }
  }

	private Handler mHandlerJumpToPreviousPosition = new Handler();
	private Runnable runnableJumpToPreviousPosition = new Runnable() { 
	  public void run() {
		  mVideoView.seekTo(mPositionToJumpTo);
	  }
	};
		/**
		 * The needed position is copied and then cleared so that a later prepare, such as after
		 * completion reloads the path, does not jump again. A zero delay still defers the seek
		 * until onPrepared has returned.
		 */
		private void StartJumpToPreviousPositionTimer()
		{
      		mPositionToJumpTo = mNeededPositionToRestore;
			mHandlerJumpToPreviousPosition.postDelayed(runnableJumpToPreviousPosition, 0);
      		mNeededPositionToRestore = 0;
		}
  /**
   * On completion the same path is loaded and started again, with the spinner showing until the
   * next prepare.
   */
  private class CompletionListener implements MediaPlayer.OnCompletionListener {

    @Override
    public void onCompletion(MediaPlayer mp) {
     	Log.i("*** streamer ***", "dbg: completed" );

      stopPlayTimer();
      stopAdsTimer();
      
      StartLoadingPopup(true);

      mVideoView.setVideoPath(path);
  	  mVideoView.start();
  	  lastDuration = mVideoView.getDuration();
    }
  }
		/**  MediaPlayer: Error {what, extra}
		  * Handled error codes:
		  * 1 - MEDIA_ERROR_UNKNOWN
		  * 100 - MEDIA_ERROR_SERVER_DIED
		  * 200 - MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
		 */
  private class ErrorListener implements MediaPlayer.OnErrorListener {
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Unknown and server-died errors show an alert that exits; the progressive-playback error
		// shows one that stays. Any other code only logs and returns false, marking the error as
		// unhandled.
		switch (what)
		{
			case android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN :
				Log.i("*** streamer ***", "dbg: error MEDIA_ERROR_UNKNOWN" );
				MyRealAlert(getString( R.string.http_didnotstart ), getString( R.string.http_error), true);
				return true;
			case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED :
				Log.i("*** streamer ***", "dbg: error MEDIA_ERROR_SERVER_DIED" );
				MyRealAlert(getString( R.string.http_didnotstart ), getString( R.string.http_error), true);
				return true;
			case android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK :
				Log.i("*** streamer ***", "dbg: error MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK" );
				MyRealAlert(getString( R.string.http_didnotstart ), getString( R.string.http_error), false);
				return true;
			default :
				Log.i("*** streamer ***", String.format("dbg: error %d", what ) );
				return false;
		}
	}
  }
	
  /**
   * Hides the spinner first. No dialog is shown once the activity is finishing, and a
   * BadTokenException from a window that is already gone is ignored.
   */
  public void MyRealAlert(String txt, String title, final boolean in_bAndExit)
  {
	  	StartLoadingPopup(false);
		if (!isFinishing())
		{
			Dialog dlg = new AlertDialog.Builder(this)
	        .setTitle(title)
	        .setMessage( txt)
	        .setPositiveButton(getString( R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
					if (in_bAndExit)
						finish();
	            }})
	        .create();
			try {
				dlg.show();
			}
			catch	(WindowManager.BadTokenException e)
			{
				//Ignore if error
			}
		}
  }

}
