/*
 * Static facade over one MusicPlayer for background music and one SoundPlayer for effects, both
 * built by init from the current GameActivity before init registers with native code. Each call
 * checks its player for null, so before init, without an activity, or after purge, calls do
 * nothing or return false, 0 or -1. Music completion reaches native code through the game thread.
 * purge queues the native release and drops both players, and init must run again before audio
 * works.
 */
package com.minelor.engine.utils.audio;

import android.media.MediaPlayer;

import com.minelor.engine.GameActivity;

public class AudioEngine {
	private static final String TAG = "AudioEngine";

	private static MusicPlayer backgroundMusicPlayer = null;
	
	private static SoundPlayer soundEffectPlayer = null;

	/**
	 * If gameActivity is null, no players are created, but the listener is still built and initJNI
	 * still runs.
	 */
	public static void init() {
		if(GameActivity.gameActivity != null) {
			backgroundMusicPlayer = new MusicPlayer(GameActivity.gameActivity);
			soundEffectPlayer = new SoundPlayer(GameActivity.gameActivity);
		}
        // The completion callback arrives off the render thread. It is forwarded to the game
        // thread's queue so native code hears about it on that thread.
        MediaPlayer.OnCompletionListener backgroundCompListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
				if(GameActivity.gameActivity != null) {
					GameActivity.runOnGameThread(new Runnable() {
						@Override
						public void run() {
							onBackgroundMusicComp();
						}
					});
				}
            }

        };
		if(backgroundMusicPlayer != null) {
			backgroundMusicPlayer.setBackgroundMusicEndListener(backgroundCompListener);
		}
		initJNI();
	}
	
	public static void preloadBackgroundMusic(String filePath) {
		if(backgroundMusicPlayer != null) {
			backgroundMusicPlayer.preloadBackgroundMusic(filePath);
		}
	}

	public static void playBackgroundMusic(String filePath, boolean isLoop) {
		if(backgroundMusicPlayer != null) {
			backgroundMusicPlayer.playBackgroundMusic(filePath, isLoop);
		}
	}
	
	public static void stopBackgroundMusic() {
		if(backgroundMusicPlayer != null) {
			backgroundMusicPlayer.stopBackgroundMusic();
		}
	}

	public static void pauseBackgroundMusic() {
		if(backgroundMusicPlayer != null) {
			backgroundMusicPlayer.pauseBackgroundMusic();
		}
	}

	public static void resumeBackgroundMusic() {
		if(backgroundMusicPlayer != null) {
			backgroundMusicPlayer.resumeBackgroundMusic();
		}
	}

	public static void rewindBackgroundMusic() {
		if(backgroundMusicPlayer != null) {
			backgroundMusicPlayer.rewindBackgroundMusic();
		}
	}

	public static boolean isBackgroundMusicPlaying() {
		if(backgroundMusicPlayer == null) {
			return false;
		} else {
			return backgroundMusicPlayer.isBackgroundMusicPlaying();
		}
	}

	public static float getBackgroundMusicVolume() {
		if(backgroundMusicPlayer == null) {
			return 0.0f;
		} else {
			return backgroundMusicPlayer.getBackgroundVolume();
		}
	}

	public static void setBackgroundMusicVolume(float volume) {
		if(backgroundMusicPlayer != null) {
			backgroundMusicPlayer.setBackgroundVolume(volume);
		}
	}

	public static int playEffect(String filePath, boolean isLoop) {
		// Returns -1 instead of a stream ID while the app is in the background or there is no
		// activity or effect player.
		return (soundEffectPlayer != null && GameActivity.gameActivity != null && !GameActivity.gameActivity.isEnterBackground) ? soundEffectPlayer.playEffect(filePath, 0.0f, isLoop) : -1;
	}
	
	/**
	 * Only pan and isLoop are passed on, so the stream's level comes from the effect player's
	 * stored volume. The same background and null checks as playEffect apply.
	 */
	public static int playEffectVolume(String filePath, float volume, float pan, boolean isLoop) {
		return (soundEffectPlayer != null && GameActivity.gameActivity != null && !GameActivity.gameActivity.isEnterBackground) ? soundEffectPlayer.playEffect(filePath, pan, isLoop) : -1;
	}
	
	/**
	 * SoundPlayer.isEffectPlaying returns false for every ID, so this returns false in all cases.
	 */
	public static boolean isEffectPlaying(final int soundId) {
		
		if(soundEffectPlayer == null) {
			return false;
		} else {
			return soundEffectPlayer.isEffectPlaying(soundId);
		}
	}

	/**
	 * soundId is the stream ID returned by playEffect, not a loaded sample ID; the same holds for
	 * pauseEffect and resumeEffect.
	 */
	public static void stopEffect(final int soundId) {
		if(soundEffectPlayer != null) {
			soundEffectPlayer.stopEffect(soundId);
		}
	}

	public static void pauseEffect(final int soundId) {
		if(soundEffectPlayer != null) {
			soundEffectPlayer.pauseEffect(soundId);
		}
	}

	public static void resumeEffect(final int soundId) {
		if(soundEffectPlayer != null) {
			soundEffectPlayer.resumeEffect(soundId);
		}
	}

	public static float getEffectsVolume() {
		if(soundEffectPlayer == null) {
			return 0.0f;
		} else {
			return soundEffectPlayer.getEffectsVolume();
		}
	}
	
	public static void setEffectsVolume(float volume) {
		if(soundEffectPlayer != null) {
			soundEffectPlayer.setEffectsVolume(volume);
		}
	}
	
	public static void preloadEffect(String filePath) {
		if(soundEffectPlayer != null) {
			soundEffectPlayer.preloadEffect(filePath);
		}
	}
	
	public static void unloadEffect(String filePath) {
		if(soundEffectPlayer != null) {
			soundEffectPlayer.unloadEffect(filePath);
		}
	}
	
	public static void stopAllEffects() {
		if(soundEffectPlayer != null) {
			soundEffectPlayer.stopAllEffects();
		}
	}
	
	public static void pauseAllEffects() {
		if(soundEffectPlayer != null) {
			soundEffectPlayer.pauseAllEffects();
		}
	}
	
	public static void resumeAllEffects() {
		if(soundEffectPlayer != null) {
			soundEffectPlayer.resumeAllEffects();
		}
	}

	/**
	 * Effects are stopped rather than paused, and their stream IDs are dropped. resume therefore
	 * restarts only the music, and effects that were playing at pause are gone.
	 */
	public static void pause() {
		if(backgroundMusicPlayer != null) {
			backgroundMusicPlayer.pauseBackgroundMusic();
		}
		if(soundEffectPlayer != null) {
			soundEffectPlayer.stopAllEffects();
		}
	}
	
	public static void resume() {
		if(backgroundMusicPlayer != null) {
			backgroundMusicPlayer.resumeBackgroundMusic();
		}
	}
	
	/**
	 * The native release is only queued, while both players are released right away on the calling
	 * thread. The players can therefore be gone before releaseJNI runs.
	 */
	public static void purge() {
		Runnable tmp = new Runnable() {
			@Override
			public void run() {
				releaseJNI();
			}
		};
		if(GameActivity.gameActivity != null) {
			if(GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(tmp);
			}
			if(GameActivity.gameActivity.mGLView != null) {
				GameActivity.gameActivity.mGLView.queueEvent(tmp);
			}
		}
		if(backgroundMusicPlayer != null) {
			backgroundMusicPlayer.purge();
		}
		if(soundEffectPlayer != null) {
			soundEffectPlayer.purge();
		}
		// Nulling both fields makes every later call fall through its null check until init builds
		// new players.
		backgroundMusicPlayer = null;
		soundEffectPlayer = null;
	}
	
	private static native void initJNI();
	private static native void releaseJNI();
	private static native void onBackgroundMusicComp();
}
