/*
 * Stand-in for the native game engine's start: launches App and plays a video as the engine would.
 * mvn -q test -Dtest=PlayVideo -Dvideo=PATH [-Dcontrols=false] [-Dhandle=N] [-Dlength=MS]
 */
package com.cydevan.fusion;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayVideo {

	@Test
	public void play() {
		ShadowLog.stream = System.out;
		String path = System.getProperty("video", "intro.mp4");
		boolean controls = Boolean.parseBoolean(System.getProperty("controls", "true"));
		long handle = Long.parseLong(System.getProperty("handle", "1"));
		int length = Integer.parseInt(System.getProperty("length", "10000"));

		Robolectric.buildActivity(App.class).setup();
		ActivityController<MediaPlayerWrapper> controller = Engine.play(handle, path, controls, length);
		MediaPlayerWrapper activity = controller.get();
		System.out.println("engine: MediaController " + (activity.mediaController != null ? "present" : "none"));
		// Plays in steps of a second, for at most the clip's length and a minute more
		for (int ms = 0; !activity.isFinishing() && ms <= length + 60000; ms += 1000) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		controller.pause().stop().destroy();
	}
}
