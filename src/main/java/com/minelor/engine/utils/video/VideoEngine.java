package com.minelor.engine.utils.video;

import com.minelor.engine.GameActivity;

/**
 * Video playback, which the engine runs; the activity's lifecycle pauses and resumes it on the game
 * thread.
 */
public class VideoEngine {

	public static void init() {
		initJNI();
	}

	public static void pause() {
		GameActivity.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				pauseJNI();
			}
		});
	}

	public static void resume() {
		GameActivity.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				resumeJNI();
			}
		});
	}

	public static void purge() {
		GameActivity.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				releaseJNI();
			}
		});
	}

	private static native void initJNI();
	private static native void releaseJNI();
	private static native void pauseJNI();
	private static native void resumeJNI();
}
