/*
 * Exercises the audio engine under Robolectric: background music through shadowed MediaPlayer
 * tracks, sound effects through the SoundPool held inside AudioEngine's effect player, and the
 * no-op paths for unknown effects and purged players. Each test launches the game first. Music
 * completion and queued effect loads reach the engine or the pool only when Game.frame() runs, so
 * the tests interleave engine calls, main-looper idling and frames.
 */
package com.minelor.engine.utils.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import com.dalrovel.seagame.CustomGameActivity;
import com.dalrovel.seagame.Game;
import com.minelor.engine.stub.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

	@Test
	public void musicPlaysPausesRewindsAndReportsItsEnd() {
		Game.launch(true);
		Game.frame();
		// Registers each path with ShadowMediaPlayer as a 1000 ms track, so the player can prepare
		// it and completes it after one second of looper time.
		track("/music/theme.ogg");
		track("/music/battle.ogg");
		AudioEngine.playBackgroundMusic("/music/theme.ogg", true);
		assertTrue(AudioEngine.isBackgroundMusicPlaying());
		AudioEngine.pauseBackgroundMusic();
		assertFalse(AudioEngine.isBackgroundMusicPlaying());
		AudioEngine.resumeBackgroundMusic();
		// A volume above 1 is expected to come back clamped to 1.
		AudioEngine.setBackgroundMusicVolume(1.5f);
		assertEquals(1f, AudioEngine.getBackgroundMusicVolume(), 0f);
		// Three seconds of looper time pass the 1000 ms track length, but the track was started
		// looping, so it must still be playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(AudioEngine.isBackgroundMusicPlaying());
		AudioEngine.stopBackgroundMusic();
		assertFalse(AudioEngine.isBackgroundMusicPlaying());
		// After a stop, rewind is expected to play the track again from its start.
		AudioEngine.rewindBackgroundMusic();
		assertTrue(AudioEngine.isBackgroundMusicPlaying());

		AudioEngine.playBackgroundMusic("/music/battle.ogg", false);
		// Drains the calls made so far, so the next take shows only what the track's end produces.
		EngineCalls.take();
		// 1100 ms passes the 1000 ms length of this non-looping track, so it ends. The empty take
		// that follows shows the end is passed to the engine on the next frame, not at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertFalse(AudioEngine.isBackgroundMusicPlaying());
		assertEquals("", EngineCalls.take());
		Game.frame();
		assertEquals("AudioEngine.onBackgroundMusicComp()\n", EngineCalls.take());
	}

	@Test
	public void effectsPanLoopVolumeUnloadLateLoadAndBackground() throws Exception {
		ActivityController<CustomGameActivity> game = Game.launch(true);
		// Reaches the private SoundPool by reflection (AudioEngine.soundEffectPlayer, then
		// SoundPlayer.mSoundPool), so the shadow can record playbacks and fake load completions.
		ShadowSoundPool pool = shadowOf((SoundPool) field(field(null, AudioEngine.class, "soundEffectPlayer"), SoundPlayer.class, "mSoundPool"));
		AudioEngine.preloadEffect("/sfx/hit.ogg");
		assertEquals(1, AudioEngine.playEffectVolume("/sfx/hit.ogg", 1f, 0.5f, true));
		AudioEngine.setEffectsVolume(1.3f);
		assertEquals(1f, AudioEngine.getEffectsVolume(), 0f);
		// For this play, pan -0.25 keeps the left channel at 1.0 and scales the right to 1 - 0.25
		// = 0.75. The recorded loop value is -1 for a looping play and 0 for a single play.
		AudioEngine.playEffectVolume("/sfx/hit.ogg", 1f, -0.25f, false);
		// pan -1 left .. +1 right: the far channel is scaled by 1 - |pan|
		assertEquals("[[1, 0.25, 0.5, 1, -1, 1.0], [1, 1.0, 0.75, 1, 0, 1.0]]",
				pool.getPathPlaybacks("/sfx/hit.ogg").toString());
		AudioEngine.stopEffect(1);
		AudioEngine.unloadEffect("/sfx/hit.ogg");
		// Once the effect is unloaded, playing it is expected to return -1.
		assertEquals(-1, AudioEngine.playEffect("/sfx/hit.ogg", false));

		// An effect that is not loaded returns -1 and waits. The shadow pool reports it loaded
		// only when notifyPathLoaded is called.
		assertEquals(-1, AudioEngine.playEffect("/sfx/boom.ogg", false));
		assertEquals(-1, AudioEngine.playEffect("/sfx/bell.ogg", false)); // waits for its load too
		pool.notifyPathLoaded("/sfx/boom.ogg", true);
		pool.notifyPathLoaded("/sfx/bell.ogg", true);
		// A load notice alone does not play the waiting effects; the next frame plays each of them
		// once.
		assertFalse(pool.wasPathPlayed("/sfx/boom.ogg"));
		Game.frame();
		assertEquals(1, pool.getPathPlaybacks("/sfx/boom.ogg").size());
		assertEquals(1, pool.getPathPlaybacks("/sfx/bell.ogg").size());

		// After the activity is paused and stopped, effects are expected to return -1 and never
		// reach the pool. clearPlayed drops the earlier records so that the check covers only this
		// call.
		game.pause().stop();
		pool.clearPlayed();
		assertEquals(-1, AudioEngine.playEffect("/sfx/boom.ogg", false));
		assertFalse(pool.wasPathPlayed("/sfx/boom.ogg"));
	}

	@Test
	public void unknownEffectsAndPurgedPlayersAreNoOps() {
		Game.launch(true);
		// Unloading a path that was never loaded and purging twice must not throw. After a purge,
		// both play methods return -1.
		AudioEngine.unloadEffect("/sfx/never.ogg");
		AudioEngine.purge();
		AudioEngine.purge();
		assertEquals(-1, AudioEngine.playEffect("/sfx/hit.ogg", false));
		assertEquals(-1, AudioEngine.playEffectVolume("/sfx/hit.ogg", 1f, 0f, false));
	}

	private static void track(String path) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * A null owner reads a static field.
	 */
	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
