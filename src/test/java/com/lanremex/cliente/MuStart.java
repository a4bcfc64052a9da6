/*
 * Plays the whole launcher flow under Robolectric against a local update server that serves the
 * file named by the file property, printing each change of screen text, notification and front
 * activity. Robolectric records started activities and services instead of running them, so the
 * loop does Android's part: it builds each recorded activity and feeds every new start intent to
 * one MuConnService.
 */
package com.lanremex.cliente;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.lanremex.server.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Ejemplo de arranque (no es un test): sirve el archivo de -Dfile con el
 * sustituto del servidor de actualizaciones, abre el lanzador, sigue los
 * arranques de actividades y del servicio como haría Android e imprime lo que
 * ve el usuario.
 */
@RunWith(RobolectricTestRunner.class)
public class MuStart
{
	@Test
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The server listens on the port and path of update_url, so the launcher's request reaches
		// it unchanged.
		HttpServer server = UpdateServer.serve(app.getString(R.string.update_url), Paths.get(System.getProperty("file")));
		Activity front = Robolectric.buildActivity(MuUpdateActivity.class).setup().get();
		ServiceController<MuConnService> service = null;
		String text = "", seen = "", shown = "";
		System.out.println("En primer plano: MuUpdateActivity");
		// Stops after 500 rounds of 20 ms, about ten seconds, on an error text, or once MuActivity
		// is in front and the notification says it is connected.
		for (int i = 0; i < 500 && !text.startsWith("Error") && !(front instanceof MuActivity && seen.startsWith("Conectado")); i++) {
			Thread.sleep(20);
			// The download thread posts its texts to the main looper, so each round sleeps and
			// then drains it.
			shadowOf(Looper.getMainLooper()).idle();
			if (front instanceof MuUpdateActivity && !text.equals(MuUpdateActivityTest.text(front)))
				System.out.println("Pantalla: " + (text = MuUpdateActivityTest.text(front)));
			// The first start intent creates the service; later ones go to the same instance, with
			// the round number as start id.
			for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
				service = (service == null ? Robolectric.buildService(MuConnService.class, s).create() : service.withIntent(s))
					.startCommand(0, i);
			Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
			if (n != null && !n.extras.getString(Notification.EXTRA_TEXT).equals(seen))
				System.out.println("Notificación: " + n.extras.getString(Notification.EXTRA_TITLE) + " | "
					+ (seen = n.extras.getString(Notification.EXTRA_TEXT)) + " | progreso "
					+ (n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? "?" : n.extras.getInt(Notification.EXTRA_PROGRESS))
					+ "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
			// An intent with a component becomes the new front activity; one without is printed by
			// its action.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
				System.out.println("En primer plano: " + front.getClass().getSimpleName());
			} else if (next != null) {
				System.out.println("Diálogo de Android: " + next.getAction());
			}
		}
		server.stop(0);
	}
}
