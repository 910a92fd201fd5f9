/*
 * Tests MusicPlayService by sending it broadcast commands and checking both the MediaPlayer it
 * drives and the broadcasts it sends back. Robolectric's shadow media player stands in for
 * playback: every source lasts 10000 ms and takes 1000 ms to prepare. The create listener captures
 * the player the service makes so tests can inspect it. Time passes only when a test idles the
 * main looper, so each command is delivered with send() and playback moves forward with advance().
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.newer.tiku.tools.GlobalConsts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String LOCAL = "/sdcard/listening/unit1.mp3";
	private static final String ONLINE = "http://localhost/listening/unit2.mp3";

	private Application app;
	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every media lasts 10 s and takes 1 s to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 1000));
		// Holds the most recently created MediaPlayer, so assertions always target whichever
		// player the service made last.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		controller = Robolectric.buildService(MusicPlayService.class).create();
	}

	@After
	public void tearDown() {
		// A test that already destroyed the service has no receiver left for ACTION_PLAY, so a
		// second destroy is skipped.
		if (shadowOf(app).hasReceiverForIntent(new Intent(GlobalConsts.ACTION_PLAY)))
			controller.destroy();
	}

	private void send(Intent command) {
		app.sendBroadcast(command);
		// sendBroadcast only queues delivery; idling the main looper runs the service's receiver
		// before the caller's next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent play(String path) {
		return new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, path);
	}

	private static Intent seekTo(int progress) {
		return new Intent(GlobalConsts.ACTION_SEEKTO).putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, progress);
	}

	/**
	 * Broadcasts pile up over a test, so this scans them all and keeps the last match; it returns
	 * null if none matches.
	 */
	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				last = intent;
		return last;
	}

	private void advance(int millis) {
		// Moving the shadow clock forward is what advances the shadow player's position and fires
		// its scheduled prepare and completion events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsALocalFileReportingItsProgressAndEnd() throws Exception {
		send(play(LOCAL));

		assertTrue(player.isPlaying());
		Intent state = lastBroadcast(GlobalConsts.ACTION_PLAY_STATE);
		assertEquals(GlobalConsts.STATE_PLAYING, state.getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		assertEquals(10000, state.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0));
		advance(3000);
		Intent progress = null;
		// Checks real time in 10 ms steps, up to about 3 s, for a progress broadcast that reports
		// exactly 3000 ms; idling the looper alone is not counted on to produce it.
		for (int i = 0; i < 300 && progress == null; i++) {
			Thread.sleep(10);
			Intent last = lastBroadcast(GlobalConsts.ACTION_UPDATE_PROGRESS);
			if (last != null && last.getIntExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, 0) == 3000)
				progress = last;
		}
		assertNotNull(progress);
		// 3000 + 7000 reaches the 10000 ms length, so the service should report STATE_OVER.
		advance(7000);
		state = lastBroadcast(GlobalConsts.ACTION_PLAY_STATE);
		assertEquals(GlobalConsts.STATE_OVER, state.getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
	}

	@Test
	public void pausesResumesInPlaceAndRestartsANewMedia() {
		send(play(LOCAL));
		advance(2000);
		send(new Intent(GlobalConsts.ACTION_PAUSE));
		assertFalse(player.isPlaying());

		// With EXTRA_NEW_MEDIA false, playback resumes at the paused 2000 ms; with true, the same
		// path restarts at 0.
		send(new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIA, false));
		assertTrue(player.isPlaying());
		assertEquals(2000, player.getCurrentPosition());

		send(play(LOCAL).putExtra(GlobalConsts.EXTRA_NEW_MEDIA, true));
		assertTrue(player.isPlaying());
		assertEquals(0, player.getCurrentPosition());
	}

	@Test
	public void seeksWithinTheLengthAndResumesAPausedPlayer() {
		send(play(LOCAL));
		send(seekTo(5000));
		assertEquals(5000, player.getCurrentPosition());

		send(new Intent(GlobalConsts.ACTION_PAUSE));
		send(seekTo(3000));
		assertTrue(player.isPlaying());
		assertEquals(3000, player.getCurrentPosition());

		// 10000 is not below the 10000 ms length, so the seek is expected to be ignored and the
		// position to stay at 3000.
		send(seekTo(10000));
		assertEquals(3000, player.getCurrentPosition());
	}

	@Test
	public void playsAnOnlineFileOnceBufferedAndSeeksOnlyWithinTheBuffer() {
		send(play(ONLINE));
		// An http source is expected to stay silent until its 1000 ms prepare ends.
		assertFalse(player.isPlaying());
		advance(1000);
		assertTrue(player.isPlaying());
		assertEquals(10000, lastBroadcast(GlobalConsts.ACTION_PLAY_STATE)
				.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0));

		// Reads the buffering listener the service registered on the player, so the test can fake
		// a buffering report.
		MediaPlayer.OnBufferingUpdateListener buffering =
				ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		buffering.onBufferingUpdate(player, 50);
		assertEquals(50, lastBroadcast(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED)
				.getIntExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, 0));
		// At 50% buffered, only the first 5000 ms may be reached: 7000 is rejected and 4000 is
		// accepted.
		send(seekTo(7000));
		assertEquals(0, player.getCurrentPosition());
		send(seekTo(4000));
		assertEquals(4000, player.getCurrentPosition());
	}

	@Test
	public void preparesASecureStreamInTheBackground() {
		send(play("https://localhost/listening/unit3.mp3"));
		assertFalse(player.isPlaying());
		advance(1000);
		assertTrue(player.isPlaying());
	}

	@Test
	public void playsAnAnalysisClipFromItsOffset() {
		// An analysis clip starts at its 2000 ms offset, and its state broadcast is expected to
		// carry no duration.
		send(play(LOCAL).putExtra(GlobalConsts.EXTRA_FROM_ANALY, true)
				.putExtra(GlobalConsts.EXTRA_PLAY_DURATION, 4000)
				.putExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 2000));

		assertTrue(player.isPlaying());
		assertEquals(2000, player.getCurrentPosition());
		assertFalse(lastBroadcast(GlobalConsts.ACTION_PLAY_STATE).hasExtra(GlobalConsts.EXTRA_PLAY_DURATION));
	}

	@Test
	public void stopsThePlayerAndTheService() throws Exception {
		// ACTION_PLAY with no media path should not start playback.
		send(new Intent(GlobalConsts.ACTION_PLAY));
		assertFalse(player.isPlaying());
		send(play(LOCAL));
		send(new Intent(GlobalConsts.ACTION_STOP));
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());

		send(play(LOCAL));
		send(new Intent(GlobalConsts.ACTION_STOP_SERVICE));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(GlobalConsts.ACTION_PLAY)));
		// The service's worker thread is expected to end within 3 s once the service is destroyed.
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		worker.join(3000);
		assertFalse(worker.isAlive());
	}
}
