/*
 * Plays short effects through one SoundPool, keyed by file path. preloadEffect loads a path once
 * and caches its sample ID. playEffect plays a cached sample and records the returned stream ID
 * under its path, or else starts a load and plays once that load completes. Stop, unload and
 * volume changes walk those recorded stream lists. end rebuilds all state, while purge releases
 * the pool and nulls the maps, after which the methods that use them cannot be called.
 */
package com.minelor.engine.utils.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.system.DebugUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SoundPlayer {
	private static final String TAG = "SoundPlayer";

	private static final int SOUND_QUALITY = 5;
	private static final float SOUND_RATE = 1.0f;
	/**
	 * At most 5 streams sound at once; SoundPool stops a lower-priority or older stream to make
	 * room for a new one.
	 */
	private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 5;
	private static final int INVALID_SOUND_ID = -1;
	private static final int INVALID_STREAM_ID = -1;
	private static final int SOUND_PRIORITY = 1;

	private SoundPool mSoundPool;
	/**
	 * Maps each path to the stream IDs started from it and not yet stopped through this class.
	 * Streams that finish on their own stay listed.
	 */
	private HashMap<String,ArrayList<Integer>> mPathStreamIDsMap;
	private HashMap<String, Integer> mPathSoundIdMap;
	// put on the GL thread, taken on the thread that reports loads
	private ConcurrentHashMap<Integer, Runnable> mPendingPlays;
	/**
	 * setEffectsVolume always sets both channels together, and they start at 0.5; pan changes only
	 * the volumes passed for a single stream.
	 */
	private float mLeftVolume;
	private float mRightVolume;
	private Context mContext;
	
	public SoundPlayer(Context context) {
		mContext = context;
		initData();
	}
	
	/**
	 * A path whose load threw is cached as -1, and later calls return that -1 without trying to
	 * load again.
	 */
	public int preloadEffect(String effect) {
		Integer soundID = mPathSoundIdMap.get(effect);
		if (soundID == null) {
			soundID = Integer.valueOf(createSoundIdFromAsset(effect));
			mPathSoundIdMap.put(effect, soundID);
		}
		return soundID;
	}

	/**
	 * Stream state is not tracked here, so this returns false for every ID.
	 */
	public boolean isEffectPlaying(int soundId) {
		return false;
	}

	/**
	 * Stops every listed stream for the path before unloading its sample, then drops both map
	 * entries. A path that was never loaded does nothing.
	 */
	public void unloadEffect(String soundPath) {
		ArrayList<Integer> streamIDs = mPathStreamIDsMap.get(soundPath);
		if (streamIDs != null) {
			for (Integer streamID : streamIDs) {
				mSoundPool.stop(streamID);
			}
		}
		mPathStreamIDsMap.remove(soundPath);

		Integer soundID = mPathSoundIdMap.get(soundPath);
		if (soundID != null) {
			mSoundPool.unload(soundID);
		}
		mPathSoundIdMap.remove(soundPath);
	}

	public int playEffect(final String soundPath, final float pan, final boolean isLoop) {
		int streamID = INVALID_STREAM_ID;
		Integer soundID = mPathSoundIdMap.get(soundPath);
		if (soundID != null) {
			// pan only scales this stream's channels, not the stored effect volume
			float leftVolume = mLeftVolume;
			float rightVolume = mRightVolume;
			// Pan runs from -1 (left) to +1 (right): the far channel is scaled by 1 - |pan|, so at
			// volume 0.5, pan 0.4 gives left 0.3 with right unchanged, and pan -0.4 gives right 0.3.
			// Values within ±1e-6 count as centred.
			if (pan > 1.0E-006)
				leftVolume *= 1 - pan;
			else if (pan < -1.0E-006)
				rightVolume *= 1 - Math.abs(pan);
			// A loop value of -1 repeats until stopped and 0 plays once. play returns 0 on
			// failure, and that 0 is still recorded in the list.
			streamID = mSoundPool.play(soundID, leftVolume, rightVolume, SOUND_PRIORITY, isLoop ? -1 : 0, SOUND_RATE);
			ArrayList<Integer> streamIDs = mPathStreamIDsMap.get(soundPath);
			if (streamIDs == null) {
				streamIDs = new ArrayList<Integer>();
				mPathStreamIDsMap.put(soundPath, streamIDs);
			}
			streamIDs.add(streamID);
		} else {
			// Loading is asynchronous, so playback is retried on the GL thread once the load
			// succeeds. This call itself returns -1. Each waiting play is kept by its sample, so
			// a load starts only the play that waited for that sample, and only once.
			int newSoundID = preloadEffect(soundPath);
			if (newSoundID != INVALID_SOUND_ID) {
				mPendingPlays.put(newSoundID, new Runnable() {
					@Override
					public void run() {
						playEffect(soundPath, pan, isLoop);
					}
				});
				// SoundPool holds one listener, so each miss replaces it with an equivalent one.
				// Waiting plays live in mPendingPlays, so earlier waits survive the replacement.
				mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
						// The pending play is removed before status is checked, so a failed load
						// discards it and it is never retried.
						Runnable pendingPlay = mPendingPlays.remove(sampleId);
						if (status == 0 && pendingPlay != null) {
							CommonUtils.runOnGLThread(pendingPlay);
						}
					}
				});
			}
		}	
		return streamID;
	}
	
	/**
	 * Removes the ID only from the first path list that contains it. The list's remove(int) is
	 * given the index from indexOf, because remove(streamID) with an int would treat the ID as a
	 * position.
	 */
	public void stopEffect(int streamID) {
		mSoundPool.stop(streamID);
		for (String key : mPathStreamIDsMap.keySet()) {
			if (!mPathStreamIDsMap.get(key).contains(streamID)) {
				continue;
			}
			mPathStreamIDsMap.get(key).remove(mPathStreamIDsMap.get(key).indexOf(streamID));
			break;
		}
	}

	public void pauseEffect(int streamID) {
		mSoundPool.pause(streamID);
	}

	public void resumeEffect(int streamID)  {
		mSoundPool.resume(streamID);
	}
	
	/**
	 * autoPause and autoResume act on every stream in the pool, whether or not it is listed here.
	 */
	public void pauseAllEffects() {
		mSoundPool.autoPause();
	}

	public void resumeAllEffects() {
		mSoundPool.autoResume();
	}

	/**
	 * Exceptions are logged and the lists are cleared anyway, so later stop calls no longer reach
	 * streams that failed to stop here.
	 */
	public void stopAllEffects()  {
		try {
			if (!mPathStreamIDsMap.isEmpty()) {
				Iterator<Map.Entry<String,ArrayList<Integer>>> iter = mPathStreamIDsMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String,ArrayList<Integer>> entry = iter.next();
					for (Integer streamID : entry.getValue()) {
						mSoundPool.stop(streamID);
					}
				}
			}
		} catch(Exception error) {
			DebugUtil.LogException(TAG, error);
		}
		mPathStreamIDsMap.clear();
	}
	
	/**
	 * Both channels are equal after setEffectsVolume, so this returns that value, for example 0.5
	 * by default.
	 */
	public float getEffectsVolume() {
		return (mLeftVolume+mRightVolume)*0.5f;
	}

	/**
	 * Clamps the volume to 0..1, so 1.3 becomes 1.0. It is applied to every listed stream, which
	 * also removes any pan those streams had.
	 */
	public void setEffectsVolume(float volume)  {
		if (volume < 0.0F) {
			volume = 0.0F;
		}
		if (volume > 1.0F) {
			volume = 1.0F;
		}
		mRightVolume = volume;//调节音量
		mLeftVolume = volume;
		if (!mPathStreamIDsMap.isEmpty()) {
			Iterator<Map.Entry<String,ArrayList<Integer>>> iter = mPathStreamIDsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,ArrayList<Integer>> entry = iter.next();
				for (Integer streamID : entry.getValue()) {
					mSoundPool.setVolume(streamID, mLeftVolume, mRightVolume);
				}
			}
		}			
	}

	/**
	 * Builds a fresh pool through initData, so the player stays usable, but the volume resets to
	 * 0.5, pending plays are dropped and every sample must load again.
	 */
	public void end() {
		mSoundPool.release();
		mPathStreamIDsMap.clear();
		mPathSoundIdMap.clear();
		initData();
	}
	
    /**
     * Unlike end, leaves mSoundPool, both path maps and mContext null, so any later call that uses
     * them throws.
     */
    public void purge() {
		mSoundPool.release();
		mPathStreamIDsMap.clear();
		mPathSoundIdMap.clear();
		mSoundPool = null;
		mPathStreamIDsMap = null;
		mPathSoundIdMap = null;
		mContext = null;
	}
	
	/**
	 * Paths starting with / load from the file system, and any other path opens from the app's
	 * assets. Any exception, such as a missing asset, yields -1.
	 */
	public int createSoundIdFromAsset(String path) {
		int id = INVALID_SOUND_ID;
		try {
			if (path.startsWith("/")) {
				id = mSoundPool.load(path, SOUND_PRIORITY);
			} else {
				AssetFileDescriptor assetFileDescriptor = mContext.getAssets().openFd(path);
				id = mSoundPool.load(assetFileDescriptor, SOUND_PRIORITY);
				assetFileDescriptor.close();
			}
		} catch (Exception e) {
			id = INVALID_SOUND_ID;
			DebugUtil.LogException(TAG, e);
		}
		return id;
	}
	
	private void initData() {
		mPathStreamIDsMap = new HashMap<String,ArrayList<Integer>>();
		mPathSoundIdMap = new HashMap<String, Integer>();
		mPendingPlays = new ConcurrentHashMap<Integer, Runnable>();
		// Effects play on STREAM_MUSIC, so the media volume control governs them.
		mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
		mLeftVolume = 0.5f;
		mRightVolume = 0.5f;
	}
}
