/*
 * Each test opens PlayerActivity with the intent that the first on-demand row starts, then waits
 * until the shadow MediaPlayer is preparing. Time on the main looper moves only through idleFor,
 * so buffering and playback follow a simulated clock. StationTest sets every stream to a 1 s
 * buffer. The tests check status text, seeking limits, play and pause, ad rotation, the archives
 * link and loading off the UI thread. They also check that the player and ad timer are released on
 * finish and on recreate.
 */
package com.bratebex.gcnlive2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class PlayerActivityTest extends StationTest {

	/**
	 * Kept so a test can recreate the activity.
	 */
	ActivityController<PlayerActivity> controller;
	PlayerActivity player;

	@Before
	public void openPlayerFromTheFirstOnDemandRow() throws Exception {
		OnDemandActivity onDemand = StationTest.<OnDemandActivity>launch(1).get();
		ListView list = listOf(onDemand);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Built from the very intent OnDemandActivity started, so the extras are those the list
		// row passed.
		controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(onDemand).getNextStartedActivity()).setup();
		player = controller.get();
		// The playlist is read off the UI thread, then the stream buffers.
		waitFor(() -> shadowOf(player.mp).getState() == ShadowMediaPlayer.State.PREPARING);
	}

	@After
	public void leavePlayer() {
		// Some tests finish the player themselves, so it is finished here only if still running.
		if (!player.isFinishing())
			player.finish();
	}

	String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	ImageButton button(int id) {
		return (ImageButton) player.findViewById(id);
	}

	void idleFor(int ms) {
		// Advances the main looper's clock by ms, running whatever falls due, such as the end of
		// buffering or the playback progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void showsTheProgramAndPlaysTheStreamOnThePlaylistsFirstLine() throws Exception {
		assertEquals("Garden Talk", text(R.id.player_program_name_text_view));
		assertEquals("Kim Park", text(R.id.player_host_name_text_view));
		// No time has passed yet, and buffering takes 1000 ms.
		assertEquals("Buffering…", text(R.id.player_status_text_view));
		idleFor(1000);
		assertEquals("Playing", text(R.id.player_status_text_view));
		assertTrue(player.mp.isPlaying());
		// The stream played is the URL on the first line of the playlist.
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8089/streams/od1.mp3"), shadowOf(player.mp).getDataSource());
		ImageView host = (ImageView) player.findViewById(R.id.player_host_image_view);
		waitFor(() -> host.getDrawable() != null);
		assertEquals(160, host.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void fastForwardOpensAfterARewindAndStopsAtTheFurthestPoint() {
		ImageButton ff = button(R.id.player_ff_image_button);
		idleFor(1000);
		// Fast forward is disabled while the position is the furthest point reached.
		assertFalse(ff.isEnabled());
		idleFor(30000);
		int furthest = player.mp.getCurrentPosition();
		button(R.id.player_rew_image_button).performClick();
		idleFor(0);
		// A rewind jumps back 10 s, within 50 ms; for example, about 30000 ms becomes about 20000
		// ms.
		assertEquals(furthest - 10000, player.mp.getCurrentPosition(), 50);
		assertTrue(ff.isEnabled());
		assertEquals(R.drawable.player_ffwd, shadowOf(ff.getDrawable()).getCreatedFromResId());
		assertEquals("Playing", text(R.id.player_status_text_view));

		// After 5 s more, the position is about furthest − 5000; fast forward must land at
		// furthest and not beyond it.
		idleFor(5000);
		ff.performClick();
		idleFor(0);
		assertEquals(furthest, player.mp.getCurrentPosition(), 50);
		// As many fast forwards as rewinds: back at the furthest point, so fast forward closes.
		assertFalse(ff.isEnabled());
		assertEquals(R.drawable.player_ffwd_disable, shadowOf(ff.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aRewindNearTheStartGoesBackToTheStart() {
		idleFor(5000);
		button(R.id.player_rew_image_button).performClick();
		idleFor(0);
		// About 5 s in, a 10 s rewind would go below zero, so the position stops at 0.
		assertEquals(0, player.mp.getCurrentPosition(), 50);
	}

	@Test
	public void playPauseSwitchesStatusAndIconWithoutHoldingTheUiThread() {
		ImageButton playPause = button(R.id.player_play_pause_image_button);
		idleFor(1000);
		// Clicks run on the test thread, which drives the UI here, so a blocking call in a handler
		// would push the elapsed time past one second.
		long start = System.nanoTime();
		playPause.performClick();
		// The state, status text and icon change at once, without idling the looper.
		assertFalse(player.mp.isPlaying());
		assertEquals("Paused", text(R.id.player_status_text_view));
		assertEquals(R.drawable.player_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		playPause.performClick();
		assertTrue(player.mp.isPlaying());
		assertEquals("Playing", text(R.id.player_status_text_view));
		assertEquals(R.drawable.player_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		button(R.id.player_rew_image_button).performClick();
		idleFor(0);
		assertEquals("Playing", text(R.id.player_status_text_view));
		assertTrue("the UI thread was held", System.nanoTime() - start < 1_000_000_000L);
	}

	@Test
	public void adsRotateInTheAdButtonAndATapOpensTheShownAdsLink() throws Exception {
		ImageButton ad = button(R.id.ad_image_button);
		ad.performClick();
		// Before the first ad has been shown, a tap opens nothing.
		assertNull(shadowOf(player).getNextStartedActivity());

		// Each pass waits for the timer to swap in the next ad, then checks that a tap opens that
		// ad's link, in feed order.
		for (String link : new String[] { "bakery", "bike-shop" }) {
			Drawable before = ad.getDrawable();
			waitFor(() -> ad.getDrawable() != before);
			assertNotSame(before, ad.getDrawable());
			ad.performClick();
			Intent opened = shadowOf(player).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals("http://127.0.0.1:8089/ads/" + link, opened.getDataString());
		}
	}

	@Test
	public void theArchivesButtonOpensTheProgramsArchivesPage() {
		button(R.id.archives_button).performClick();
		Intent opened = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://127.0.0.1:8089/archives/garden-talk", opened.getDataString());
	}

	@Test
	public void theAdsAndPlaylistAreReadOffTheUiThread() throws Exception {
		// Drains the serial executor so no leftover download takes the held server's single reply.
		finishDownloads();
		player.finish();
		CountDownLatch go = holdStation("");
		try {
			// A second player with the same intent; setup must return while the reply is still
			// held, leaving the status at Buffering.
			player = Robolectric.buildActivity(PlayerActivity.class, player.getIntent()).setup().get();
			assertEquals("Buffering…", text(R.id.player_status_text_view));
		} finally {
			letGo(go);
		}
	}

	@Test
	public void leavingCancelsTheAdTimerAndReleasesThePlayer() throws Exception {
		idleFor(1000);
		// What the system does when Back leaves the player.
		player.finish();
		assertReleased(player);
	}

	@Test
	public void aRotationReleasesThePlayerItLeaves() throws Exception {
		idleFor(1000);
		PlayerActivity left = player;
		// recreate destroys the old instance, which must then have released its player.
		player = controller.recreate().get();
		assertReleased(left);
	}

	static void assertReleased(PlayerActivity left) throws Exception {
		// The shadow reports END once release() has been called.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(left.mp).getState());
		Field adTimer = PlayerActivity.class.getDeclaredField("adTimer");
		adTimer.setAccessible(true);
		Timer timer = (Timer) adTimer.get(left);
		// Timer.schedule throws IllegalStateException after the timer is cancelled, which proves
		// adTimer was cancelled.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}
}
