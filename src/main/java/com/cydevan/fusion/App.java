package com.cydevan.fusion;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * The app's main Activity. The native engine runs inside it and starts videos from its context
 * through MediaPlayerWrapper.playWithPath.
 */
public class App extends Activity {

	private final static String TAG = "App";

	private static App instance = null;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		instance = this;
	}
}
