/*
 * Robolectric tests that set up and destroy MuActivity and check what it leaves behind: the sAlive
 * flag, the SDL log order, the notification permission request, the MuConnService notification,
 * vibration and the text seeded into SDL's edit view. Each test destroys its activity at the end,
 * because the SDLActivity stub keeps its views in static fields that onDestroy clears.
 */
package com.lanremex.cliente;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MuActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startShowsConnectionNotificationAndCloseStopsIt()
	{
		ActivityController<MuActivity> game = Robolectric.buildActivity(MuActivity.class).setup();
		assertTrue(MuActivity.sAlive);
		// The stub logs one SDL warning per library it cannot load, in getLibraries order, so
		// comparing positions in the first two messages checks that SDL3 comes before main.
		String log = ShadowLog.getLogsForTag("SDL").get(0).msg + ShadowLog.getLogsForTag("SDL").get(1).msg;
		assertTrue(log, log.indexOf("SDL3") < log.indexOf("main"));
		assertFalse(((View) ReflectionHelpers.getStaticField(SDLActivity.class, "mSurface")).getDefaultFocusHighlightEnabled());
		assertEquals(Manifest.permission.POST_NOTIFICATIONS,
			shadowOf(game.get()).getLastRequestedPermission().requestedPermissions[0]);

		// Robolectric only records the start, so the service is built from that intent and given
		// one start command before its notification is read.
		MuConnService service = Robolectric.buildService(MuConnService.class,
			shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Conectado: "));
		assertEquals(MuActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Destroying the activity should clear sAlive and request a stop of MuConnService;
		// onDestroy is then called by hand, because Robolectric only records the stop.
		game.destroy();
		assertFalse(MuActivity.sAlive);
		assertEquals(MuConnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.onDestroy();
		assertTrue(shadowOf(service).getNotificationShouldRemoved());
	}

	@Test
	public void vibrateNeedsLiveActivityAndPositiveDuration()
	{
		Vibrator v = app.getSystemService(Vibrator.class);
		// With no live activity this call must not vibrate, and neither must a zero duration
		// later; only 40 ms with the activity set up reaches the Vibrator.
		MuActivity.muVibrate(40);
		assertFalse(shadowOf(v).isVibrating());
		ActivityController<MuActivity> game = Robolectric.buildActivity(MuActivity.class).setup();
		MuActivity.muVibrate(0);
		assertFalse(shadowOf(v).isVibrating());
		MuActivity.muVibrate(40);
		assertEquals(40, shadowOf(v).getMilliseconds());
		game.destroy();
	}

	/**
	 * Builds a new input connection as a keyboard would and returns up to nine characters before
	 * the caret, then | and the initial selection start; "hola" with caret 2 gives "ho|2".
	 */
	private static String seeded(View edit)
	{
		EditorInfo info = new EditorInfo();
		String text = edit.onCreateInputConnection(info).getTextBeforeCursor(9, 0).toString();
		return text + "|" + info.initialSelStart;
	}

	@Test
	public void editTextSeedReachesNextInputConnection()
	{
		ActivityController<MuActivity> game = Robolectric.buildActivity(MuActivity.class).setup();
		View edit = ReflectionHelpers.getStaticField(SDLActivity.class, "mTextEdit");
		MuActivity.muSetEditText("hola", 2, true);
		// Runs any work muSetEditText posted to the main looper before the seed is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ho|2", seeded(edit));
		// The test expects a null text to seed nothing with caret 0, and a caret of 10 on "abc" to
		// end at 3, the text length.
		MuActivity.muSetEditText(null, 3, false);
		assertEquals("|0", seeded(edit));
		MuActivity.muSetEditText("abc", 10, false);
		assertEquals("abc|3", seeded(edit));
		game.destroy();
	}
}
