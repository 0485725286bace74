/*
 * Robolectric tests that start LiveActivity as launcher entry 0 against the local server on port
 * 8089. Because the feed and images load asynchronously, each test first waits on the main looper
 * through waitFor and then checks its result. The checks cover the channel rows, their
 * backgrounds, the cached images and the intent sent to PlayerActivity. They also cover an empty
 * reply, a held reply and a stopped server.
 */
package com.bratebex.gcnlive2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

import station.StationServer;

public class LiveActivityTest extends StationTest {

	@Test
	public void showsChannelRowsFromTheFeedAndReadsItAgainOnResume() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		// The app's launch intent names LiveActivity, so the other tests can reach the same screen
		// as launcher entry 0.
		assertEquals(LiveActivity.class.getName(), launch.getComponent().getClassName());

		ActivityController<LiveActivity> controller = launch(0);
		ListView list = listOf(controller.get());
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Morning Mix", text(row, R.id.live_li_program_name_text_view));
		assertEquals("Rosa Diaz", text(row, R.id.live_li_program_host_name_text_view));
		LiveChannel first = (LiveChannel) list.getAdapter().getItem(0);
		// The image download finishes later, so waitFor idles the main looper until it has set the
		// channel's image.
		waitFor(() -> first.getImage() != null);
		// assertSame shows that the row displays the very Drawable cached on the channel.
		assertSame(first.getImage(), ((ImageView) row.findViewById(R.id.live_li_host_image_view)).getDrawable());
		assertEquals(160, first.getImage().getIntrinsicWidth());

		// A pause and resume must read the feed again, so item 0 becomes a new LiveChannel object
		// that still carries the same program name.
		controller.pause().resume();
		waitFor(() -> list.getAdapter().getItem(0) != first);
		LiveChannel again = (LiveChannel) list.getAdapter().getItem(0);
		assertNotSame(first, again);
		assertEquals("Morning Mix", again.getProgramName());
	}

	@Test
	public void channelsOneToFourGetTheirBackgroundAndAFifthNone() throws Exception {
		ListView list = listOf(StationTest.<LiveActivity>launch(0).get());
		// ARGB values expected at pixel (0, 0) of the backgrounds of rows 0 to 3; row 4, the fifth
		// channel, has no background.
		int[] colours = { 0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A };
		for (int x = 0; x < 4; x++)
			assertEquals(colours[x], ((BitmapDrawable) list.getChildAt(x).getBackground()).getBitmap().getPixel(0, 0));
		assertNull(list.getChildAt(4).getBackground());
	}

	@Test
	public void aRowShownAgainUsesTheCachedImage() throws Exception {
		ListView list = listOf(StationTest.<LiveActivity>launch(0).get());
		LiveChannel first = (LiveChannel) list.getAdapter().getItem(0);
		waitFor(() -> first.getImage() != null);
		// A null convertView makes the adapter build a fresh row, which must take the image
		// already cached on the channel.
		View row = list.getAdapter().getView(0, null, list);
		assertSame(first.getImage(), ((ImageView) row.findViewById(R.id.live_li_host_image_view)).getDrawable());
	}

	@Test
	public void tappingARowOpensThePlayerWithThatChannel() throws Exception {
		LiveActivity live = StationTest.<LiveActivity>launch(0).get();
		ListView list = listOf(live);
		// Position and id 1 is the second row, the Jazz Hour channel.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent started = shadowOf(live).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Jazz Hour", started.getStringExtra("programName"));
		assertEquals("Ben Okafor", started.getStringExtra("programHostName"));
		assertEquals("http://127.0.0.1:8089/img/ben/host.jpg", started.getStringExtra("hostImageUrl"));
		assertEquals("http://127.0.0.1:8089/playlists/live2.m3u", started.getStringExtra("playlistUrl"));
		// The feed gives a path that is put after the website's base URL.
		assertEquals("http://127.0.0.1:8089/archives/jazz-hour", started.getStringExtra("archivesUrl"));
	}

	@Test
	public void anEmptyOrUnreachableFeedLeavesAnEmptyList() throws Exception {
		// holdStation replaces the server with one that keeps its single empty reply waiting, so
		// launch only returns at once if the feed is read off the UI thread.
		CountDownLatch go = holdStation("");
		LiveActivity live;
		try {
			live = StationTest.<LiveActivity>launch(0).get();
			// The screen is up while the feed is still to come.
			assertNull(live.getListAdapter());
		} finally {
			letGo(go);
		}
		// Once the empty reply arrives, an adapter is set but holds no rows.
		assertEquals(0, listOf(live).getAdapter().getCount());

		// With the server stopped, the connection fails and the list must still end up empty; the
		// finally block restarts the server for later tests.
		station.stop(0);
		try {
			assertEquals(0, listOf(StationTest.<LiveActivity>launch(0).get()).getAdapter().getCount());
		} finally {
			station = StationServer.start();
		}
	}
}
