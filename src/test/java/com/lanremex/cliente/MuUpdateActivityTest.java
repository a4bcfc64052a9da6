/*
 * Tests the launcher download against a local UpdateServer: a good download saves the file and
 * opens MuActivity, a 404 leaves the error on screen with the launcher open, a live game skips the
 * download, and MuConnService's download notification handles progress, completion and the switch
 * to the connection notification. runUpdate serves a temp file, starts the launcher and polls
 * until it finishes or shows an error. tearDown stops the server and resets the static sAlive so
 * no test's state reaches the next.
 */
package com.lanremex.cliente;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanremex.server.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MuUpdateActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The tests rely on update_url ending in datos.zip: the saved file is looked up by that name,
	 * and the failure test swaps that segment.
	 */
	private final String url = app.getString(R.string.update_url);
	private HttpServer server;

	@After
	public void tearDown()
	{
		if (server != null) server.stop(0);
		MuActivity.sAlive = false;
	}

	/** Texto de la pantalla de actualización. */
	static String text(Activity a)
	{
		// MuUpdateActivity sets a lone TextView as its content, so it is child 0 of
		// android.R.id.content.
		return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	private Notification shown()
	{
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
	}

	private String component(boolean activity)
	{
		// Takes the next recorded activity or service start; with none recorded, the call on null
		// throws.
		return (activity ? shadowOf(app).getNextStartedActivity() : shadowOf(app).getNextStartedService())
			.getComponent().getClassName();
	}

	/** Arranca el lanzador y espera a que la descarga abra el juego o muestre su error. */
	private MuUpdateActivity runUpdate(String servedUrl, byte[] body) throws Exception
	{
		Path file = Files.createTempFile("datos", ".zip");
		Files.write(file, body);
		server = UpdateServer.serve(servedUrl, file);
		MuUpdateActivity a = Robolectric.buildActivity(MuUpdateActivity.class).setup().get();
		// Up to 500 rounds of 20 ms, draining the main looper each time so the texts and openGame
		// posted by the download thread run.
		for (int i = 0; i < 500 && !a.isFinishing() && !text(a).startsWith("Error"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// downloadDone and show get the same string, so screen and notification must end equal.
		assertEquals(text(a), shown().extras.getString(Notification.EXTRA_TEXT));
		return a;
	}

	@Test
	public void downloadSavesFileThenOpensGame() throws Exception
	{
		// 20000 bytes spans three 8192-byte reads; setting the last byte means a file of zeros of
		// the same length would not match.
		byte[] body = new byte[20000];
		body[19999] = 7;
		MuUpdateActivity a = runUpdate(url, body);
		assertArrayEquals(body, Files.readAllBytes(new File(a.getFilesDir(), "datos.zip").toPath()));
		assertTrue(text(a).contains("descarga completa"));
		// The server sends Content-Length, so the last progress is 20000 * 1000 / 20000 = 1000.
		assertEquals(1000, shown().extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(MuConnService.class.getName(), component(false));
		assertEquals(MuActivity.class.getName(), component(true));
	}

	@Test
	public void failedDownloadShowsErrorAndKeepsGameClosed() throws Exception
	{
		// Serving only at the otro path leaves datos.zip unserved, so the launcher gets 404 and
		// getResponseCode lands in the IOException message.
		MuUpdateActivity a = runUpdate(url.replace("datos.zip", "otro"), new byte[1]);
		assertEquals("Error de descarga: HTTP 404", text(a));
		assertFalse(a.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void liveGameIsBroughtToFrontWithoutDownload()
	{
		MuActivity.sAlive = true;
		// With sAlive set, onCreate opens the game and finishes before any download service is
		// started.
		assertTrue(Robolectric.buildActivity(MuUpdateActivity.class).setup().get().isFinishing());
		assertEquals(MuActivity.class.getName(), component(true));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadNotificationThrottlesProgressAndHoldsLocks() throws Exception
	{
		MuConnService.startDownload(app, "Bajando");
		ServiceController<MuConnService> sc = Robolectric.buildService(MuConnService.class,
			shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertEquals("Bajando", shown().extras.getString(Notification.EXTRA_TITLE));
		assertTrue(shown().extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
		assertEquals(MuUpdateActivity.class.getName(),
			shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());
		// wakeLock and wifiLock are private fields read by reflection; both must be held while the
		// download runs.
		PowerManager.WakeLock wake = ReflectionHelpers.getField(sc.get(), "wakeLock");
		WifiManager.WifiLock wifi = ReflectionHelpers.getField(sc.get(), "wifiLock");
		assertTrue(wake.isHeld() && wifi.isHeld());

		// After a one-second pause the first update shows, while the second, sent right after, is
		// dropped: text stays at 1 / 4 and progress at 250.
		Thread.sleep(1000);
		MuConnService.downloadProgress(app, "Bajando", "1 / 4", 250);
		MuConnService.downloadProgress(app, "Bajando", "2 / 4", 500);
		assertEquals("1 / 4", shown().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(250, shown().extras.getInt(Notification.EXTRA_PROGRESS));
		assertFalse(shown().extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

		// Completion puts the app name back as title and fills the bar to 1000.
		MuConnService.downloadDone(app, "listo");
		assertEquals(app.getString(R.string.app_name), shown().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(1000, shown().extras.getInt(Notification.EXTRA_PROGRESS));

		// A plain start after the download switches to the connection notification and must
		// release both locks.
		MuConnService.start(app);
		sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertTrue(shown().extras.getString(Notification.EXTRA_TEXT).startsWith("Conectado: "));
		assertFalse(wake.isHeld() || wifi.isHeld());
	}
}
