/*
 * Plays one video full-screen in an Activity, using Android's MediaPlayer on a SurfaceView with an
 * optional MediaController, and reports start and end back to native code through a long handle.
 * Native code calls playWithPath, which packs the path, handle and controls flag into an Intent;
 * onCreate reads them back, onResume builds the surface, and surfaceCreated calls playVideo only
 * while the activity is active. playVideo creates a player, chooses a URL or packaged-asset source
 * and prepares it asynchronously; onPrepared then seeks to any saved position, starts playback and
 * calls onVideoStarted. The playerState field mirrors the MediaPlayer state machine so that each
 * private helper calls into the player only in the states its guard allows. Every end report
 * passes through notifyVideoEnded, whose videoEnded flag suppresses repeats from completion, setup
 * failures and onDestroy.
 */
package com.cydevan.fusion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.util.Locale;

public class MediaPlayerWrapper extends Activity
		implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback,
		MediaController.MediaPlayerControl {

	private final static String TAG = "MediaPlayerWrapper";
	private final static boolean VERBOSE_LOGGING = false;

	// Native callbacks that report video events to native code
	protected native void onVideoStarted(long handle);
	/**
	 * endReason receives a PlaybackEndReason ordinal, and both times are in seconds; in the shown
	 * code it is called only through notifyVideoEnded.
	 */
	protected native void onVideoEnded(long handle, int endReason, float playTimeSecs, float duration);

	// The handler in place before ours; on a device it ends the app after a crash
	private static Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	// Handler for uncaught exceptions
	private Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
		// Logs the throwable, then walks its getCause chain and logs each cause with its stack
		// trace. It then hands the original throwable to the handler captured at class load, so
		// the platform's usual crash handling still runs after the extra logging.
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Log.e(TAG, "APP CRASH thread=" + thread + " ex=" + ex);
			Log.e(TAG, "APP CRASH ex.stack=" + Log.getStackTraceString(ex));
			Throwable e = ex;
			// The loop stops at the first throwable whose getCause returns null, so a single
			// exception with no cause logs only the two lines above.
			while (e.getCause() != null) {
				e = e.getCause();
				Log.e(TAG, "APP CRASH cause.ex=" + e);
				Log.e(TAG, "APP CRASH cause.stack=" + Log.getStackTraceString(e));
			}
			// Without a previous handler the exception is only logged.
			if (defaultHandler != null)
				defaultHandler.uncaughtException(thread, ex);
		}
	};

	public MediaPlayerWrapper() {
	}

	// Methods called from native code
	static void hide(long handle) {
	}

	static void show(long handle) {
	}

	/**
	 * Builds an explicit Intent for this activity whose extra keys ("path", "handle",
	 * "enableUserControls") must match the ones onCreate reads back. The activity is started from
	 * the object returned by App.getInstance().
	 */
	static void playWithPath(long handle, String givenPath, boolean enableUserControls) {
		Log.i(TAG, "playWithPath() givenPath:" + givenPath);
		App app = App.getInstance();

		// Set up all data and start
		Intent intent = new Intent(app, MediaPlayerWrapper.class);
		intent.putExtra("path", givenPath);
		intent.putExtra("handle", handle);
		intent.putExtra("enableUserControls", enableUserControls);

		app.startActivity(intent);
	}

	static void closeAll(long handle) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		// active stays false until onResume; surfaceCreated, onPrepared, onBufferingUpdate and
		// startPlayer all test it.
		active = false;
		super.onCreate(savedInstanceState);
		videoPath = getIntent().getStringExtra("path");
		// A missing handle defaults to 0, and a missing controls flag defaults to true.
		handle = getIntent().getLongExtra("handle", 0);
		enableUserControls = getIntent().getBooleanExtra("enableUserControls", true);

		// Resets playback bookkeeping so a new instance starts from position 0 with no end
		// reported yet.
		duration = 0;
		pos = 0;
		videoEnded = false;
		prepared = false;
		bufferPercentage = 0;
		// Set up uncaught exception handler
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart()");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Log.i(TAG, "onRestart()");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");
		// active must be true before the surface is attached, because surfaceCreated starts
		// playback only when active is set.
		active = true;
		// Build ui
		surfaceView = new SurfaceView(this);
		// Registering this activity as the holder callback routes surfaceCreated, surfaceChanged
		// and surfaceDestroyed here. Each resume creates a new SurfaceView, and playVideo releases
		// any player left from an earlier surface.
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Set video view to root view
		this.setContentView(surfaceView);

		// Create media controller
		if(enableUserControls)
			mediaController = new MediaController(this);
		else
			mediaController = null;

		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()");
		// Position and duration are read before pausing so onPrepared can seek back to pos after
		// the player is rebuilt, and onDestroy can report them. For example, pausing at 42500 ms
		// stores pos = 42500, which is later reported as 42.5 seconds.
		active = false;

		// Get relevant data before stopping
		pos = getPlayerPosition();
		duration = getPlayerDuration();
		pausePlayer();

		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop()");
		// Stopping moves the player to STOPPED; playback resumes only through a fresh playVideo
		// when a new surface is created.
		active = false;
		stopPlayer();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy() finishing: " + isFinishing());
		// NOTE: All done, so release
		notifyVideoEnded(handle, endReason.ordinal(), pos / 1000.0f, duration / 1000.0f);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		Log.i(TAG, "onUserInteraction()");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i(TAG, "onTouchEvent()");
		// Show controller on screen touch
 		if (mediaController != null)
 			mediaController.show();
		// Returning false leaves the touch event unconsumed.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown()");
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {
		Log.i(TAG, "onUserLeaveHint()");
	}

	/**
	 * Native code receives these as ordinals: PLAYBACK_COMPLETED = 0 through CONNECTION_LOST = 4,
	 * so reordering or inserting constants changes the values it sees.
	 */
	enum PlaybackEndReason {
		PLAYBACK_COMPLETED,
		USER_INTERACTED,
		UNKNOWN_ERROR,
		FILE_NOT_FOUND,
		CONNECTION_LOST
	};
	
	/**
	 * Reset to PLAYBACK_COMPLETED by each playVideo call and overwritten by onError or a failed
	 * onPrepared.
	 */
	private PlaybackEndReason endReason = PlaybackEndReason.PLAYBACK_COMPLETED;
	
	private String videoPath = "";
	/**
	 * pos and duration are in milliseconds.
	 */
	private int pos = 0;
	private int duration = 0;
	private boolean enableUserControls = false;
	private SurfaceHolder surfaceHolder;

	/** Reference to the media player */
	private MediaPlayer mediaPlayer = null;
	private SurfaceView surfaceView = null;

	/**
	 * Null when user controls are disabled and after releasePlayer.
	 */
	MediaController mediaController = null;

	private boolean active = false;
	private boolean prepared = false;
	private long handle = 0;
	/**
	 * True once an end has been reported; onPrepared clears it after a successful prepare.
	 */
	private boolean videoEnded = false;
	private int bufferPercentage = 0;
	private int video_width = 0;
	private int video_height = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * Created together with the activity, so runnables posted here run on the thread that
	 * constructed it.
	 */
	private Handler handler = new Handler();

	// Mirrors the MediaPlayer state machine
	private enum MediaPlayerState {
		MEDIA_PLAYER_IDLE, MEDIA_PLAYER_INITIALIZED, MEDIA_PLAYER_STATE_ERROR,
		MEDIA_PLAYER_PREPARING, MEDIA_PLAYER_PREPARED, MEDIA_PLAYER_STARTED,
		MEDIA_PLAYER_STOPPED, MEDIA_PLAYER_PAUSED
	};

	/**
	 * Every state change made through the helpers below is recorded here before the matching
	 * MediaPlayer call.
	 */
	private MediaPlayerState playerState = MediaPlayerState.MEDIA_PLAYER_IDLE;

    /**
     * Only the first call after the flag is cleared reaches native code; later calls are ignored.
     */
    private void notifyVideoEnded(long handle, int endReason, float currentPosition, float duration) {
        // Note: Do not notify twice when shutting down
        if (!videoEnded) {
            videoEnded = true;
            // Send events to native code
            onVideoEnded(handle, endReason, currentPosition, duration);
        }
    }

	private void playVideo() {
		try {
			// Each attempt starts out assuming normal completion until an error handler changes
			// the reason.
			endReason = PlaybackEndReason.PLAYBACK_COMPLETED;
			// Release the player of an earlier surface, then create new player
			if (mediaPlayer != null)
				mediaPlayer.release();
			// MediaPlayer.release() is called on any earlier player before this line, so at most
			// one player is held at a time.
			mediaPlayer = new MediaPlayer();
			// Set screen on
			mediaPlayer.setScreenOnWhilePlaying(true);
			// Set up listeners etc.
			Log.i(TAG, "playVideo() used url is:" + videoPath);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnErrorListener(this);
			// Reset the player
			resetPlayer();
			// URLs go to the player directly, anything else is read from the assets
			if (videoPath.toUpperCase(Locale.ROOT).startsWith("HTTP:") ||
					videoPath.toUpperCase(Locale.ROOT).startsWith("HTTPS:") ||
					videoPath.toUpperCase(Locale.ROOT).startsWith("CONTENT:") ||
					videoPath.toUpperCase(Locale.ROOT).startsWith("FILE:")) {
				Log.i(TAG, "playVideo() PLAYING URL:" + videoPath);
				mediaPlayer.setDataSource(this, Uri.parse(videoPath));
			} else {
				Log.i(TAG, "playVideo() PLAYING ASSET:" + videoPath);
				// openFd throws an IOException for a missing asset, and the outer catch reports
				// that as FILE_NOT_FOUND. The offset and length select the asset's bytes inside
				// the package file.
				AssetFileDescriptor fd = getAssets().openFd(videoPath);
				try {
					mediaPlayer.setDataSource(fd.getFileDescriptor(),
							fd.getStartOffset(), fd.getLength());
				} finally {
					// The descriptor can be closed once setDataSource has returned or thrown.
					fd.close();
				}
			}
			// Recording INITIALIZED here is what lets prepareAsyncPlayer's guard pass.
			playerState = MediaPlayerState.MEDIA_PLAYER_INITIALIZED;

			// Set surface as display
			setDisplay(surfaceHolder);

			// Set stream type
			setAudioStream(AudioManager.STREAM_MUSIC);

			// Prepare async
			prepareAsyncPlayer();
			
			// The spinner appears only for HTTP and HTTPS sources. onPrepared or onBufferingUpdate
			// dismisses it.
			if(videoPath.toUpperCase(Locale.ROOT).startsWith("HTTP:") ||
					videoPath.toUpperCase(Locale.ROOT).startsWith("HTTPS:")) {
				// The spinner is an indeterminate ProgressDialog tied to this activity.
				showBufferingDialog();
			}

			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnInfoListener(this);

		} catch (Throwable ex) {
			// Any failure during setup is reported as FILE_NOT_FOUND at position 0, after which
			// the activity finishes. The later onDestroy report is suppressed because videoEnded
			// is now true.
			Log.e(TAG, "Exception in media prep", ex);
			playerState = MediaPlayerState.MEDIA_PLAYER_STATE_ERROR;
			// Signal finished or error
			notifyVideoEnded(handle, PlaybackEndReason.FILE_NOT_FOUND.ordinal(), 0.0f, duration / 1000.0f);
			finish();
		}
	}


	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		// The new holder is kept and re-applied to the current player, if one exists.
		Log.i(TAG, "surfaceChanged() format:" + format + " width:" + width + " height:" + height);
		// Store holder
		surfaceHolder = surfaceholder;
		// Set display
		setDisplay(surfaceHolder);
	}

	/** Called when the surface is created. */
	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Log.i(TAG, "surfaceCreated()  ");
		// If the surface appears while the activity is not active, playback does not start from
		// this callback.
		if(active)
		{
			// Start playing video
			playVideo();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.i(TAG, "surfaceDestroyed() ");
	}


	private void setAudioStream(int audioStreamType) {
		// Calls the player only when one exists and the recorded state is not ERROR.
		if (mediaPlayer != null && playerState != MediaPlayerState.MEDIA_PLAYER_STATE_ERROR)
			mediaPlayer.setAudioStreamType(audioStreamType);
	}

	private void setDisplay(SurfaceHolder holder) {
		if (mediaPlayer != null)
			mediaPlayer.setDisplay(holder);
	}

	private void seekToPosition(int mstoSeek) {
		// Seeking passes only in PREPARING, PREPARED, STARTED or PAUSED; onPrepared calls this
		// after setting PREPARED.
		if (mediaPlayer != null &&
				playerState != MediaPlayerState.MEDIA_PLAYER_IDLE &&
				playerState != MediaPlayerState.MEDIA_PLAYER_INITIALIZED &&
				playerState != MediaPlayerState.MEDIA_PLAYER_STOPPED &&
				playerState != MediaPlayerState.MEDIA_PLAYER_STATE_ERROR)
			mediaPlayer.seekTo(mstoSeek);
	}

	private void prepareAsyncPlayer() {
		// Only INITIALIZED or STOPPED can move to PREPARING; any other state makes this method do
		// nothing. A throw from prepareAsync is reported as UNKNOWN_ERROR.
		if (mediaPlayer != null &&
				(playerState == MediaPlayerState.MEDIA_PLAYER_INITIALIZED ||
				playerState == MediaPlayerState.MEDIA_PLAYER_STOPPED)) {
			playerState = MediaPlayerState.MEDIA_PLAYER_PREPARING;
			try {
				mediaPlayer.prepareAsync();
			} catch (Throwable ex) {
				Log.e(TAG, "playerPrepareAsync() Exception in m_player.prepareAsync()", ex);
				playerState = MediaPlayerState.MEDIA_PLAYER_STATE_ERROR;
				// Signal finished or error
				notifyVideoEnded(handle, PlaybackEndReason.UNKNOWN_ERROR.ordinal(), 0.0f, duration / 1000.0f);
				finish();
			}
		}
	}

	private void startPlayer() {
		// Besides the state guard, which passes PREPARING, PREPARED, STARTED and PAUSED, the
		// activity must be active, so a start requested by the controller after onPause is
		// ignored.
		if (active && mediaPlayer != null &&
				playerState != MediaPlayerState.MEDIA_PLAYER_IDLE &&
				playerState != MediaPlayerState.MEDIA_PLAYER_INITIALIZED &&
				playerState != MediaPlayerState.MEDIA_PLAYER_STOPPED &&
				playerState != MediaPlayerState.MEDIA_PLAYER_STATE_ERROR) {
			playerState = MediaPlayerState.MEDIA_PLAYER_STARTED;
			mediaPlayer.start();
		}
	}

	private void pausePlayer() {
		// Pausing is allowed only from STARTED or PAUSED, so repeated pauses leave the state
		// unchanged.
		if (mediaPlayer != null &&
				(playerState == MediaPlayerState.MEDIA_PLAYER_STARTED ||
				playerState == MediaPlayerState.MEDIA_PLAYER_PAUSED)) {
			playerState = MediaPlayerState.MEDIA_PLAYER_PAUSED;
			mediaPlayer.pause();
		}
	}
	
	private int getPlayerPosition() {
		int posMs = 0;
		// Returns 0 when there is no player, or when the state is ERROR or PREPARING.
		if (mediaPlayer != null &&
				playerState != MediaPlayerState.MEDIA_PLAYER_STATE_ERROR &&
				playerState != MediaPlayerState.MEDIA_PLAYER_PREPARING)
			posMs = mediaPlayer.getCurrentPosition();
		return posMs;
	}

	private int getPlayerDuration() {
		int durationMs = 0;
		// A nonzero duration is read only in PREPARED, STARTED, PAUSED or STOPPED; every other
		// case yields 0.
		if (mediaPlayer != null &&
				playerState != MediaPlayerState.MEDIA_PLAYER_IDLE &&
				playerState != MediaPlayerState.MEDIA_PLAYER_INITIALIZED &&
				playerState != MediaPlayerState.MEDIA_PLAYER_STATE_ERROR &&
				playerState != MediaPlayerState.MEDIA_PLAYER_PREPARING) {
			durationMs = mediaPlayer.getDuration();
		}
		return durationMs;
	}

	private int getVideoWidth() {
		int width = 0;
		if (mediaPlayer != null &&
				playerState != MediaPlayerState.MEDIA_PLAYER_STATE_ERROR) {
			width = mediaPlayer.getVideoWidth();
		}
		return width;
	}

	private int getVideoHeight() {
		int height = 0;
		if (mediaPlayer != null &&
				playerState != MediaPlayerState.MEDIA_PLAYER_STATE_ERROR) {
			height = mediaPlayer.getVideoHeight();
		}
		return height;
	}

	private void stopPlayer() {
		if (mediaPlayer != null &&
				playerState != MediaPlayerState.MEDIA_PLAYER_IDLE &&
				playerState != MediaPlayerState.MEDIA_PLAYER_INITIALIZED &&
				playerState != MediaPlayerState.MEDIA_PLAYER_STATE_ERROR) {
			// A player that is still preparing is reset to IDLE, while PREPARED, STARTED, PAUSED
			// and STOPPED go to STOPPED.
			if (playerState == MediaPlayerState.MEDIA_PLAYER_PREPARING) {
				playerState = MediaPlayerState.MEDIA_PLAYER_IDLE;
				mediaPlayer.reset();
			} else {
				playerState = MediaPlayerState.MEDIA_PLAYER_STOPPED;
				mediaPlayer.stop();
			}
		}
	}

	private void resetPlayer() {
		if (mediaPlayer != null) {
			playerState = MediaPlayerState.MEDIA_PLAYER_IDLE;
			mediaPlayer.reset();
		}
	}

	/**
	 * Dismisses the spinner and hides the controller before stopping and releasing the player;
	 * both references are nulled.
	 */
	private void releasePlayer() {
		// First dismiss if active
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (mediaController != null) {
			mediaController.hide();
			mediaController = null;
		}
		// Stop player and set state
		stopPlayer();
		if (mediaPlayer != null) {
			playerState = MediaPlayerState.MEDIA_PLAYER_IDLE;
			// Nulling the field after release makes every guarded helper skip the player from now
			// on.
			mediaPlayer.release(); // NOTE: After release nulled!
			mediaPlayer = null;
		}
	}


	///////////////////////////////////////////////////////////
	// Interface methods for listening to media player events
	@Override
	public void onBufferingUpdate(MediaPlayer mediaplayer, int percent) {
		// Updates are ignored while inactive. Otherwise the percentage is stored for
		// getBufferPercentage.
		if (active) {
			bufferPercentage = percent;

			// A playing video clears the spinner. In PREPARING, PREPARED or STARTED without
			// playback, the spinner is created if needed and its progress is set to the
			// percentage.
			if (isPlayingNow()) {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} else if (playerState == MediaPlayerState.MEDIA_PLAYER_PREPARING ||
					playerState == MediaPlayerState.MEDIA_PLAYER_PREPARED ||
					playerState == MediaPlayerState.MEDIA_PLAYER_STARTED) {
				if(progressDialog == null) {
					showBufferingDialog();
				}
				if(progressDialog != null) {
					progressDialog.setMessage("BUFFERING....");
					progressDialog.setProgress(percent);
				}
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
		Log.i(TAG, "onCompletion() notifiedPlayer:" + mediaplayer);
		// Signal finished or error
		float posSecs = getPlayerPosition() / 1000.0f;
		notifyVideoEnded(handle, endReason.ordinal(), posSecs, duration / 1000.0f);
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
		Log.e(TAG, "onError what=" + what + " extra=" + extra);
		// Recording ERROR makes every guarded helper stop calling into the player.
		playerState = MediaPlayerState.MEDIA_PLAYER_STATE_ERROR;
		// MEDIA_ERROR_SERVER_DIED maps to CONNECTION_LOST and any other code maps to UNKNOWN_ERROR.
		if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
		{
			endReason = PlaybackEndReason.CONNECTION_LOST;
		}
		else
		{
			endReason = PlaybackEndReason.UNKNOWN_ERROR;
		}
		// NOTE: Returning false lets onCompletion report the end reason
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mediaplayer, int what, int extra) {
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		if (active) {
			// A prepare callback arriving in any state other than PREPARING is treated as a
			// failure. It is reported with UNKNOWN_ERROR and the last saved position.
			if (playerState != MediaPlayerState.MEDIA_PLAYER_PREPARING) {
				Log.i(TAG, "onPrepared() failed with erroneous state:" + playerState);
				playerState = MediaPlayerState.MEDIA_PLAYER_STATE_ERROR;
				endReason = PlaybackEndReason.UNKNOWN_ERROR;

				// Signal finished or error
				notifyVideoEnded(handle, endReason.ordinal(), pos / 1000.0f, duration / 1000.0f);
				finish();

			} else {
				playerState = MediaPlayerState.MEDIA_PLAYER_PREPARED;
				// The sizes are read right after prepare; a value of 0 means no size is known yet.
				video_width = getVideoWidth();
				video_height = getVideoHeight();
				Log.i(TAG, "onPrepared() width:" + video_width + " height:" + video_height);

				// Dismiss progress bar
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				// Declare surface view as focused
				surfaceView.requestFocus();

				// setFixedSize is skipped when either dimension is 0; onVideoSizeChanged can apply
				// the size later.
				if (video_width != 0 && video_height != 0) {
					surfaceHolder.setFixedSize(video_width, video_height);
				}
				prepared = true;
				// Store video duration
				duration = getPlayerDuration();
				// Clearing the flag lets this playback report its own end.
				videoEnded = false;

				// Seek to last position if not at start
				seekToPosition(pos);

				startPlayer();

				// Start controller and run on ui thread
				if (mediaController != null) {
					mediaController.setMediaPlayer(this);
					mediaController.setAnchorView(surfaceView);
					// Enabling and showing the controller are posted, so they run on the handler's
					// thread after this callback returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							mediaController.setEnabled(true);
							mediaController.show();
						}
					});
				}

				// Signal video started to native code
				onVideoStarted(handle);
			}
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {
		Log.i(TAG, "onVideoSizeChanged() width:" + width + " height:" + height);
		video_width = width;
		video_height = height;

		// Zero sizes are ignored here as in onPrepared.
		if (video_width != 0 && video_height != 0) {
			surfaceHolder.setFixedSize(video_width, video_height);
		}
	}

	private boolean isPlayingNow() {
		// Returns false, without querying the player, when there is no player or the state is
		// ERROR.
		return (mediaPlayer != null && playerState != MediaPlayerState.MEDIA_PLAYER_STATE_ERROR)
				? mediaPlayer.isPlaying() : false;
	}

	// Utility methods
	private void showBufferingDialog() {
		// Each call creates a new dialog and overwrites the field, so callers check for null
		// first.
		progressDialog = new ProgressDialog(this);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	///////////////////////////////////////////////////////////
	// Methods for handling media controller
	@Override
	public boolean canPause() {
		// canPause, canSeekBackward and canSeekForward always return true, so the controller
		// enables all of these buttons.
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		return bufferPercentage;
	}

	@Override
	public int getCurrentPosition() {
		// The controller polls through the guarded helper, so in IDLE, PREPARING or ERROR it
		// receives 0 instead of calling the player.
		return getPlayerPosition();
	}

	@Override
	public int getDuration() {
		return getPlayerDuration();
	}

	@Override
	public int getAudioSessionId() {
		// Returns 0 when there is no player.
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}

	@Override
	public boolean isPlaying() {
		return isPlayingNow();
	}

	@Override
	public void pause() {
		pausePlayer();
	}

	@Override
	public void seekTo(int msec) {
		seekToPosition(msec);
	}

	@Override
	public void start() {
		// A start request from the controller goes through startPlayer's active and state checks.
		startPlayer();
	}
}
