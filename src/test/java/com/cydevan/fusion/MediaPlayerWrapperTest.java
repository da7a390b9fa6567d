/*
 * Robolectric tests that drive MediaPlayerWrapper the way the native engine does. Engine.play
 * starts a video from the running App and creates its surface, ShadowMediaPlayer plays a clip of
 * LENGTH ms, and the ShadowMediaPlayerWrapper shadow records each onVideoStarted and onVideoEnded
 * call. Time moves only when the main looper is idled, so the tests advance playback themselves
 * with idle. The helpers read the shadow's records, the wrapper's private player and the latest
 * dialog.
 */
package com.cydevan.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerWrapperTest {

	/**
	 * Every Engine.play call here uses this clip length, and the engine receives it in seconds:
	 * 12500 ms becomes 12.5.
	 */
	private static final int LENGTH = 12500;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private App app;

	@Before
	public void launchApp() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cydevan.fusion");
		// setup runs create, start and resume, so App.getInstance() is already set before any test
		// calls playWithPath.
		app = Robolectric.buildActivity(App.class, launch).setup().get();
	}

	private static ShadowMediaPlayerWrapper engine(MediaPlayerWrapper activity) {
		// Each activity has its own shadow, so the started and ended lists belong to one activity
		// only.
		return Shadow.extract(activity);
	}

	private static ShadowMediaPlayer player(MediaPlayerWrapper activity) {
		// Reads the private field at call time, so it returns whichever player the wrapper holds
		// at that moment.
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(activity, "mediaPlayer");
		return shadowOf(mediaPlayer);
	}

	private static void idle(long ms) {
		// idleFor runs whatever falls due within ms; idle(0) runs only what is due now, such as
		// preparation finishing and playback starting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void assertEnded(MediaPlayerWrapper activity, long handle,
			MediaPlayerWrapper.PlaybackEndReason reason, float playTimeSecs, float duration) {
		List<ShadowMediaPlayerWrapper.Ended> ended = engine(activity).ended;
		// Exactly one end report is allowed; a second report from a later lifecycle step fails
		// here.
		assertEquals(1, ended.size());
		assertEquals(handle, ended.get(0).handle);
		assertEquals(reason, ended.get(0).reason);
		assertEquals(playTimeSecs, ended.get(0).playTimeSecs, 0.001f);
		assertEquals(duration, ended.get(0).duration, 0.001f);
	}

	private static ProgressDialog spinner() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog still returns a dismissed dialog, so the isShowing check turns a
		// dismissed spinner into null.
		return dialog != null && dialog.isShowing() ? (ProgressDialog) dialog : null;
	}

	@Test
	public void engineStartsVideoFromRunningApp() {
		assertEquals(App.class.getName(), app.getIntent().getComponent().getClassName());
		assertSame(app, App.getInstance());

		MediaPlayerWrapper.playWithPath(7, "intro.mp4", false);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaPlayerWrapper.class.getName(), started.getComponent().getClassName());
		assertEquals("intro.mp4", started.getStringExtra("path"));
		assertEquals(7, started.getLongExtra("handle", 0));
		// The default of true makes this assertion fail if the extra is missing rather than false.
		assertFalse(started.getBooleanExtra("enableUserControls", true));

		// Without the controls extra, controls are on
		Intent noControls = new Intent(app, MediaPlayerWrapper.class).putExtra("path", "intro.mp4");
		// The wrapper reads the missing controls extra as true, so a controller is still created.
		assertNotNull(Robolectric.buildActivity(MediaPlayerWrapper.class, noControls).setup().get().mediaController);
	}

	@Test
	public void assetPlaysToItsEndAndReportsItOnceInSeconds() {
		ActivityController<MediaPlayerWrapper> controller = Engine.play(7, "intro.mp4", true, LENGTH);
		MediaPlayerWrapper activity = controller.get();
		idle(0);
		assertEquals(Arrays.asList(7L), engine(activity).started);
		assertTrue(activity.isPlaying());

		// Playback runs from 0 to 12500 ms, the end of the clip, and both times are reported as
		// 12500 / 1000 = 12.5 s.
		idle(LENGTH);
		assertEnded(activity, 7, MediaPlayerWrapper.PlaybackEndReason.PLAYBACK_COMPLETED, 12.5f, 12.5f);
		assertTrue(activity.isFinishing());

		controller.pause().stop().destroy();
		// Stopping and destroying the activity after completion must not report the end a second
		// time.
		assertEquals(1, engine(activity).ended.size());
	}

	@Test
	public void urlSourcesPlayWithBufferingSpinner() throws Exception {
		// http: shows the spinner until prepared
		MediaPlayerWrapper web = Engine.play(1, "http://localhost/intro.mp4", true, LENGTH).get();
		// The spinner shows straight after setup because the player has not prepared until the
		// looper idles.
		assertNotNull(spinner());
		idle(0);
		assertNull(spinner());
		assertEquals(Arrays.asList(1L), engine(web).started);
		MediaPlayerWrapper secure = Engine.play(8, "https://localhost/intro.mp4", true, LENGTH).get();
		assertEquals(Uri.parse("https://localhost/intro.mp4"), player(secure).getSourceUri());
		assertNotNull(spinner());
		MediaPlayerWrapper shared = Engine.play(9, "content://media/video/1", true, LENGTH).get();
		assertEquals(Uri.parse("content://media/video/1"), player(shared).getSourceUri());

		// file: goes to the player as a URL, in any locale; a buffering update before playback shows
		// the spinner
		File clip = folder.newFile("clip.mp4");
		String url = Uri.fromFile(clip).toString();
		Locale locale = Locale.getDefault();
		// In Turkish, the default-locale upper case of the i in "file" is a dotted capital, so a
		// locale-dependent scheme check would miss FILE.
		Locale.setDefault(new Locale("tr", "TR"));
		MediaPlayerWrapper local;
		try {
			local = Engine.play(2, url, true, LENGTH).get();
		} finally {
			// The locale is restored in finally so no later test runs under Turkish.
			Locale.setDefault(locale);
		}
		assertEquals(Uri.parse(url), player(local).getSourceUri());
		assertNull(spinner());
		// A buffering update that arrives before playback has started shows the spinner.
		local.onBufferingUpdate(null, 40);
		assertEquals("BUFFERING....", shadowOf(spinner()).getMessage());
		assertEquals(40, local.getBufferPercentage());

		idle(0);
		assertNull(spinner());
		// While playing, a buffering update shows no spinner
		local.onBufferingUpdate(null, 90);
		assertNull(spinner());
		idle(LENGTH);
		assertEnded(local, 2, MediaPlayerWrapper.PlaybackEndReason.PLAYBACK_COMPLETED, 12.5f, 12.5f);
	}

	@Test
	public void failuresAreReportedWithTheirReason() {
		MediaPlayerWrapper missing = Engine.play(3, "missing.mp4", true, LENGTH).get();
		// The source never opens, so no start is reported and both times are 0.
		assertEnded(missing, 3, MediaPlayerWrapper.PlaybackEndReason.FILE_NOT_FOUND, 0f, 0f);
		assertTrue(missing.isFinishing());
		assertTrue(engine(missing).started.isEmpty());

		MediaPlayerWrapper lost = Engine.play(4, "intro.mp4", true, LENGTH).get();
		idle(2000);
		// After 2000 ms of playback a server-died error reports CONNECTION_LOST with a play time
		// of 0 and the clip's 12.5 s duration.
		player(lost).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEnded(lost, 4, MediaPlayerWrapper.PlaybackEndReason.CONNECTION_LOST, 0f, 12.5f);
		assertTrue(lost.isFinishing());

		MediaPlayerWrapper broken = Engine.play(5, "intro.mp4", true, LENGTH).get();
		idle(2000);
		// Error code 1 is MediaPlayer's unknown-error code, and it maps to UNKNOWN_ERROR.
		player(broken).invokeErrorListener(1, 0);
		assertEnded(broken, 5, MediaPlayerWrapper.PlaybackEndReason.UNKNOWN_ERROR, 0f, 12.5f);
	}

	@Test
	public void userControlsDrivePlayback() {
		MediaPlayerWrapper activity = Engine.play(1, "intro.mp4", true, LENGTH).get();
		idle(0);
		assertTrue(activity.mediaController.isShowing());
		activity.mediaController.hide();
		// A touch shows the hidden controller again.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(activity.mediaController.isShowing());

		activity.pause();
		assertFalse(activity.isPlaying());
		activity.seekTo(3000);
		// The seek completes only once the looper idles.
		idle(0);
		assertEquals(3000, activity.getCurrentPosition());
		activity.start();
		assertTrue(activity.isPlaying());

		MediaPlayerWrapper plain = Engine.play(2, "intro.mp4", false, LENGTH).get();
		idle(0);
		// With controls off no controller is created, yet playback still starts.
		assertNull(plain.mediaController);
		assertTrue(plain.isPlaying());
	}

	@Test
	public void interruptedVideoContinuesFromItsPlaceAndEndsOnce() {
		ActivityController<MediaPlayerWrapper> controller = Engine.play(6, "intro.mp4", true, LENGTH);
		MediaPlayerWrapper activity = controller.get();
		idle(4000);
		// The activity is stopped at 4000 ms into the clip.
		controller.pause().stop();
		assertFalse(activity.isPlaying());
		ShadowMediaPlayer stopped = player(activity);

		controller.restart().resume();
		// Robolectric creates no surface on resume, so the surface is created by hand to let the
		// wrapper start again.
		Engine.createSurface(activity);
		assertEquals(ShadowMediaPlayer.State.END, stopped.getState());
		idle(0);
		// The restart is reported as a second start with the same handle.
		assertEquals(Arrays.asList(6L, 6L), engine(activity).started);
		assertEquals(4000, activity.getCurrentPosition());
		assertTrue(activity.isPlaying());

		idle(1000);
		controller.pause().stop().destroy();
		// 4000 ms before the stop plus 1000 ms after the restart give a play time of 5 s.
		// Destroying the activity reports PLAYBACK_COMPLETED even though the clip never reached
		// its end.
		assertEnded(activity, 6, MediaPlayerWrapper.PlaybackEndReason.PLAYBACK_COMPLETED, 5f, 12.5f);
	}

	@Test
	public void uncaughtExceptionIsLoggedWithItsCausesAndEndsTheApp() {
		// Saved so that the JVM-wide default handler can be put back afterwards.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> ending = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler system = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ending.add(ex);
			}
		};
		Object before = ReflectionHelpers.getStaticField(MediaPlayerWrapper.class, "defaultHandler");
		// The wrapper passes crashes on to this static field, so the list captures them in place
		// of the system handler.
		ReflectionHelpers.setStaticField(MediaPlayerWrapper.class, "defaultHandler", system);
		// Creating the activity installs the wrapper's handler as the default; no path is needed
		// for this.
		Robolectric.buildActivity(MediaPlayerWrapper.class, new Intent()).create();
		RuntimeException crash = new RuntimeException("outer", new IllegalStateException("inner"));
		try {
			// The handler is called directly instead of throwing on a thread.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
			// Both replaced values are restored even if the call throws.
			ReflectionHelpers.setStaticField(MediaPlayerWrapper.class, "defaultHandler", before);
		}
		assertEquals(Arrays.asList(crash), ending);
		String logged = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MediaPlayerWrapper")) {
			logged += item.msg + "\n";
		}
		assertTrue(logged.contains(" ex=java.lang.RuntimeException: outer"));
		// Both the exception and its cause are logged under the wrapper's tag.
		assertTrue(logged.contains("APP CRASH cause.ex=java.lang.IllegalStateException: inner"));
	}
}
