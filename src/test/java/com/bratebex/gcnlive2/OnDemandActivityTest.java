/*
 * Tests for OnDemandActivity, started as launcher entry 1. They check which programs the feed
 * yields, the placeholder shown before the small host image arrives, and the full-size image URL
 * handed to PlayerActivity. They also check that a recycled row keeps the right image and that the
 * list is read off the UI thread.
 */
package com.bratebex.gcnlive2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;

public class OnDemandActivityTest extends StationTest {

	@Test
	public void listsProgramsUpToTheFirstEmptyLineWithPlaceholderThenSmallImage() throws Exception {
		OnDemandActivity onDemand = StationTest.<OnDemandActivity>launch(1).get();
		ListView list = listOf(onDemand);
		// The name says reading stops at the feed's first empty line, which leaves three programs.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Garden Talk", text(row, R.id.li_program_name_text_view));
		assertEquals("Kim Park", text(row, R.id.li_program_host_name_text_view));
		ImageView image = (ImageView) row.findViewById(R.id.li_host_image_view);
		// Until the download finishes, the row shows the R.drawable.host placeholder.
		assertEquals(R.drawable.host, shadowOf(image.getDrawable()).getCreatedFromResId());

		OnDemandProgram first = (OnDemandProgram) list.getAdapter().getItem(0);
		waitFor(() -> first.getImage() != null);
		assertSame(first.getImage(), image.getDrawable());
		// The list row gets a 64-pixel-wide image, while the player later shows a 160-wide one
		// from hostImageUrl.
		assertEquals(64, first.getImage().getIntrinsicWidth());
	}

	@Test
	public void tappingARowGivesThePlayerTheFullSizeImage() throws Exception {
		OnDemandActivity onDemand = StationTest.<OnDemandActivity>launch(1).get();
		ListView list = listOf(onDemand);
		// Position 2 is the third row, City Beat.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent started = shadowOf(onDemand).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("City Beat", started.getStringExtra("programName"));
		assertEquals("http://127.0.0.1:8089/img/rosa/host.jpg", started.getStringExtra("hostImageUrl"));
		assertEquals("http://127.0.0.1:8089/archives/city-beat", started.getStringExtra("archivesUrl"));
	}

	@Test
	public void aRecycledRowKeepsTheImageOfTheProgramItNowShows() throws Exception {
		ListView list = listOf(StationTest.<OnDemandActivity>launch(1).get());
		OnDemandProgram first = (OnDemandProgram) list.getAdapter().getItem(0);
		OnDemandProgram second = (OnDemandProgram) list.getAdapter().getItem(1);
		waitFor(() -> first.getImage() != null && second.getImage() != null);
		// Clearing the cached image makes the next getView start a fresh download for the first
		// program.
		first.setImage(null);
		// The row starts a new download of the first image, then is recycled for the second.
		View row = list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(1, row, list);
		waitFor(() -> first.getImage() != null);
		// The late result for the first program must not overwrite a row that now shows the second
		// program.
		assertSame(second.getImage(), ((ImageView) row.findViewById(R.id.li_host_image_view)).getDrawable());
	}

	@Test
	public void theListIsReadOffTheUiThread() throws Exception {
		CountDownLatch go = holdStation("");
		try {
			// With the reply held, the activity is up before any adapter exists.
			assertNull(StationTest.<OnDemandActivity>launch(1).get().getListAdapter());
		} finally {
			letGo(go);
		}
	}
}
