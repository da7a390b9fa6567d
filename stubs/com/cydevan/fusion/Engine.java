/*
 * Stand-in for the native game engine's part of playing a video: it starts the video through
 * playWithPath from a running App, launches the activity that this starts and creates its surface,
 * which Robolectric leaves out. Robolectric's ShadowMediaPlayer stands in for the device's decoder.
 */
package com.cydevan.fusion;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

public class Engine {

	/**
	 * Plays path as the engine does, each source being a clip of lengthMs; a file: URL whose file
	 * does not exist can't be opened, as on a device. Returns the resumed activity's controller.
	 */
	public static ActivityController<MediaPlayerWrapper> play(long handle, String path,
			boolean enableUserControls, final int lengthMs) {
		// Drawn frames take no time, so that time passes only as the engine plays
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		final boolean openable = !path.toUpperCase(Locale.ROOT).startsWith("FILE:")
				|| new File(Uri.parse(path).getPath()).exists();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return openable ? new ShadowMediaPlayer.MediaInfo(lengthMs, 0) : null;
			}
		});
		MediaPlayerWrapper.playWithPath(handle, path, enableUserControls);
		Intent started = shadowOf(App.getInstance()).getNextStartedActivity();
		ActivityController<MediaPlayerWrapper> controller =
				Robolectric.buildActivity(MediaPlayerWrapper.class, started).setup();
		createSurface(controller.get());
		return controller;
	}

	/** Does what Android does once a resumed activity's SurfaceView gets its surface. */
	public static void createSurface(MediaPlayerWrapper activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		SurfaceView surfaceView = (SurfaceView) content.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}
}
