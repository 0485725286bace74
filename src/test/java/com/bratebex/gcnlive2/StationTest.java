package com.bratebex.gcnlive2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import station.StationServer;

/** Starts the app as its host does, against the stand-in station server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class StationTest {

	static HttpServer station;
	static Thread heldReply;
	static volatile boolean heldTooLong;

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

	/** The activity's list, once the list read off the UI thread is shown. */
	static ListView listOf(ListActivity activity) throws InterruptedException {
		waitFor(() -> activity.getListAdapter() != null);
		return activity.getListView();
	}

	/**
	 * Stops the station and takes its place with a server that holds its one reply, the body given,
	 * until letGo, or for at most 5 s.
	 */
	static CountDownLatch holdStation(String body) throws IOException {
		station.stop(0);
		ServerSocket held = new ServerSocket(StationServer.PORT, 50, InetAddress.getLoopbackAddress());
		CountDownLatch go = new CountDownLatch(1);
		heldTooLong = false;
		heldReply = new Thread(() -> {
			try (ServerSocket server = held; Socket client = server.accept()) {
				heldTooLong = !go.await(5, TimeUnit.SECONDS);
				client.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		heldReply.start();
		return go;
	}

	/** Sends the held reply, brings the station back and checks that nothing waited for the reply. */
	static void letGo(CountDownLatch go) throws Exception {
		go.countDown();
		heldReply.join();
		station = StationServer.start();
		assertFalse("the UI thread waited for the station", heldTooLong);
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
