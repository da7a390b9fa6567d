/*
 * Stand-in for the native game engine: receives the two native callbacks of MediaPlayerWrapper
 * as the engine would, keeps each call for the engine to read and prints one line for it.
 */
package com.cydevan.fusion;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MediaPlayerWrapper.class)
public class ShadowMediaPlayerWrapper extends ShadowActivity {

	/** One onVideoEnded call, with the times in seconds as native code receives them. */
	public static class Ended {
		public final long handle;
		public final MediaPlayerWrapper.PlaybackEndReason reason;
		public final float playTimeSecs;
		public final float duration;

		Ended(long handle, int endReason, float playTimeSecs, float duration) {
			this.handle = handle;
			this.reason = MediaPlayerWrapper.PlaybackEndReason.values()[endReason];
			this.playTimeSecs = playTimeSecs;
			this.duration = duration;
		}
	}

	public final List<Long> started = new ArrayList<Long>();
	public final List<Ended> ended = new ArrayList<Ended>();

	@Implementation
	protected void onVideoStarted(long handle) {
		System.out.println("engine: onVideoStarted handle=" + handle);
		started.add(handle);
	}

	@Implementation
	protected void onVideoEnded(long handle, int endReason, float playTimeSecs, float duration) {
		Ended end = new Ended(handle, endReason, playTimeSecs, duration);
		System.out.println("engine: onVideoEnded handle=" + handle + " reason=" + end.reason
				+ " playTime=" + playTimeSecs + "s duration=" + duration + "s");
		ended.add(end);
	}
}
