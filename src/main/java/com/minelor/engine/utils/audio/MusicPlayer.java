package com.minelor.engine.utils.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.minelor.engine.utils.system.DebugUtil;

/**
 * Plays one background track at a time through a MediaPlayer. Paths starting with "/" are files,
 * all others are opened from the app's assets, as in SoundPlayer. The volume (0..1, 0.5 at start)
 * applies to both channels and carries over to later tracks.
 */
public class MusicPlayer {
	private static final String TAG = "MusicPlayer";

	private Context mContext;
	private MediaPlayer mBackgroundMediaPlayer = null;
	private String mCurrentPath = null;
	private boolean mIsPaused = false;
	/** A stopped player must be prepared again before it can start. */
	private boolean mIsStopped = false;
	private float mVolume = 0.5f;
	private MediaPlayer.OnCompletionListener mEndListener = null;

	public MusicPlayer(Context context) {
		mContext = context;
	}

	/**
	 * Prepares the track so that playing it starts at once; the track already loaded is kept.
	 */
	public void preloadBackgroundMusic(String path) {
		if (mCurrentPath == null || !mCurrentPath.equals(path)) {
			releasePlayer();
			mBackgroundMediaPlayer = createMediaPlayer(path);
			mCurrentPath = path;
		}
	}

	public void playBackgroundMusic(String path, boolean isLoop) {
		preloadBackgroundMusic(path);
		if (mBackgroundMediaPlayer == null) {
			DebugUtil.LogErr(TAG, "playBackgroundMusic: cannot play " + path);
			return;
		}
		try {
			if (mIsStopped) {
				mBackgroundMediaPlayer.prepare();
				mIsStopped = false;
			}
			mBackgroundMediaPlayer.seekTo(0);
			mBackgroundMediaPlayer.setLooping(isLoop);
			mBackgroundMediaPlayer.start();
			mIsPaused = false;
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	public void stopBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.stop();
			mIsStopped = true;
			mIsPaused = false;
		}
	}

	public void pauseBackgroundMusic() {
		if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
			mBackgroundMediaPlayer.pause();
			mIsPaused = true;
		}
	}

	/**
	 * Continues only a track that pauseBackgroundMusic paused.
	 */
	public void resumeBackgroundMusic() {
		if (mBackgroundMediaPlayer != null && mIsPaused) {
			mBackgroundMediaPlayer.start();
			mIsPaused = false;
		}
	}

	/**
	 * Plays the current track again from its start.
	 */
	public void rewindBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			playBackgroundMusic(mCurrentPath, mBackgroundMediaPlayer.isLooping());
		}
	}

	public boolean isBackgroundMusicPlaying() {
		return mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying();
	}

	public float getBackgroundVolume() {
		return mVolume;
	}

	/**
	 * Clamped to 0..1.
	 */
	public void setBackgroundVolume(float volume) {
		mVolume = Math.max(0.0f, Math.min(1.0f, volume));
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.setVolume(mVolume, mVolume);
		}
	}

	/**
	 * Called when a track that does not loop reaches its end.
	 */
	public void setBackgroundMusicEndListener(MediaPlayer.OnCompletionListener listener) {
		mEndListener = listener;
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.setOnCompletionListener(listener);
		}
	}

	public void purge() {
		releasePlayer();
		mEndListener = null;
		mContext = null;
	}

	private void releasePlayer() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.release();
			mBackgroundMediaPlayer = null;
		}
		mCurrentPath = null;
		mIsPaused = false;
		mIsStopped = false;
	}

	/**
	 * Returns a prepared player, or null when the track cannot be opened.
	 */
	private MediaPlayer createMediaPlayer(String path) {
		MediaPlayer player = new MediaPlayer();
		try {
			if (path.startsWith("/")) {
				player.setDataSource(path);
			} else {
				AssetFileDescriptor afd = mContext.getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			player.prepare();
			player.setVolume(mVolume, mVolume);
			player.setOnCompletionListener(mEndListener);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
			player.release();
			player = null;
		}
		return player;
	}
}
