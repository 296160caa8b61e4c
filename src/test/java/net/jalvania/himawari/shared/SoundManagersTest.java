/*
 * Checks the shared sound classes: MediaPlayerManager fades with zero time, and SoundPoolManager
 * stopping the stream it started. Robolectric's MediaPlayer and SoundPool stand in for the device.
 * The shadow declared below replaces SoundPool for the whole class and records stop calls in a
 * static list. Because that list is shared, the test clears it before it plays.
 */
package net.jalvania.himawari.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.SoundPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** BGM fades (MediaPlayerManager) and sound effects (SoundPoolManager). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundManagersTest.StopRecordingSoundPool.class)
public class SoundManagersTest {

	/** Robolectric's SoundPool, which also records the stream ids that stop is given. */
	@Implements(SoundPool.class)
	public static class StopRecordingSoundPool extends ShadowSoundPool {
		/**
		 * The list is static and shared by every SoundPool in the run, so a test clears it before
		 * use.
		 */
		static final List<Integer> stopped = new ArrayList<Integer>();

		@Implementation
		protected void stop(int streamID) {
			stopped.add(streamID);
		}
	}

	@Test
	public void aFadeWithNoTimeEndsAtOnce() throws Exception {
		// Every data source reports a 10000 ms duration and no preparation delay, so openFile and
		// play succeed at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		MediaPlayerManager player = new MediaPlayerManager();
		assertTrue(player.openFile("/bgm/title.ogg"));
		assertTrue(player.play());

		// The fades run on a daemon thread, so a fade that never returns fails the isAlive check
		// after 5 s instead of hanging the run.
		Thread fade = new Thread(() -> {
			// Each fade is given 0 ms, so each must end at once whatever the target volume or step
			// count.
			player.fadeOut(0L, 0.5f, 10, false);
			player.fadeIn(0L, 1f, 0, false);
			player.fadeOutAndStop(0L, 0f, 0, false);
		});
		fade.setDaemon(true);
		fade.start();
		fade.join(5000);

		assertFalse(fade.isAlive());
		// fadeOutAndStop stops the player as well as fading it.
		assertFalse(player.isPlaying());
	}

	@Test
	public void stopStopsTheStreamThatPlayStarted() {
		SoundPoolManager sounds = new SoundPoolManager();
		sounds.open(2);
		sounds.setStream("click", "/se/click.ogg");
		sounds.setStream("bell", "/se/bell.ogg");
		// The list is cleared after open and setStream, so only the stop below is checked.
		StopRecordingSoundPool.stopped.clear();

		assertTrue(sounds.play("bell"));
		// stop is given the name, and must pass on the stream id that play returned for it.
		sounds.stop("bell");

		assertEquals(Arrays.asList(1), StopRecordingSoundPool.stopped);	// the stream id that Robolectric's play returns
	}
}
