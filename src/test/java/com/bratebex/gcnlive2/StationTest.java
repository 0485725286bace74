package com.bratebex.gcnlive2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import station.StationServer;

/** Starts the app as its host does, against the stand-in station server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class StationTest {

	static HttpServer station;

	@BeforeClass
	public static void startStation() throws Exception {
		if (station == null)
			station = StationServer.start();
	}

	@Before
	public void describeStreams() {
		// The device's media player: every stream is 10 minutes long and buffers for a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 1000));
	}

	@After
	public void finishDownloads() throws InterruptedException {
		// Downloads run one after another: one left behind would slow the next test's.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(20, TimeUnit.SECONDS);
	}

	/** Starts the launcher entry at the given position of the manifest's launcher entries. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> launch(int entry) throws ClassNotFoundException {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		String name = entries.get(entry).activityInfo.name;
		return Robolectric.buildActivity((Class<T>) Class.forName(name), main.setClassName(pkg, name)).setup();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Lets the main looper run until done holds, for at most 20 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
