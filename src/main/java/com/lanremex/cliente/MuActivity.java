package com.lanremex.cliente;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.inputmethod.InputMethodManager;

import org.libsdl.app.MuTextSeed;
import org.libsdl.app.SDLActivity;

/**
 * Actividad del cliente móvil del juego. La mecánica genérica de SDL3 vive en
 * `org.libsdl.app.SDLActivity`. Aquí queda lo propio de la app: bibliotecas
 * nativas, vibración háptica, siembra del campo de texto y el servicio de
 * conexión en segundo plano.
 */
public class MuActivity extends SDLActivity
{
	@Override
	protected String[] getLibraries()
	{
		return new String[] {
			"SDL3",
			"main"
		};
	}

	// Indica si la actividad está viva; se gobierna desde onCreate/onDestroy.
	static volatile boolean sAlive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sAlive = true;

		// Se apaga el realce de foco del framework sobre la superficie del juego.
		if (mSurface != null) mSurface.setDefaultFocusHighlightEnabled(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// The service starts right after this, without waiting for the user's answer.
			requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
		}
		// Servicio de conexión: la notificación fija "Conectado" muestra al
		// usuario que el juego sigue vivo aunque se minimice.
		MuConnService.start(this);
	}

	@Override
	protected void onDestroy()
	{
		// The flag is cleared and the service stopped before SDL's own teardown.
		sAlive = false;
		MuConnService.stop(this);
		super.onDestroy();
	}

	/**
	 * Vibración corta de [milliseconds] ms con la amplitud por defecto. Los
	 * fallos del servicio de vibración se ignoran.
	 */
	public static void muVibrate(int milliseconds)
	{
		// Without a live activity the call is dropped silently.
		if (mSingleton == null) return;
		try {
			Vibrator v = (Vibrator) mSingleton.getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null && v.hasVibrator()) {
				// createOneShot throws for a duration of zero or less. The catch below swallows
				// that along with service failures.
				v.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
			}
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Siembra el campo de texto con el texto y el cursor y, si [restart],
	 * reinicia la entrada para que un IME ya mostrado tome el texto fresco.
	 */
	public static void muSetEditText(String text, int cursor, boolean restart)
	{
		// The seed is stored even when restart is false, so the next input connection reads it.
		MuTextSeed.set(text, cursor);
		if (restart && mSingleton != null)
		{
			// restartInput runs on the UI thread. mTextEdit is checked inside the Runnable because
			// it may have changed by the time it runs.
			mSingleton.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mTextEdit != null) {
						InputMethodManager imm = (InputMethodManager) mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) imm.restartInput(mTextEdit);
					}
				}
			});
		}
	}
}
