package com.lanremex.cliente;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pantalla de actualización (la del lanzador): descarga el archivo de
 * `update_url` a la carpeta de la app, muestra el progreso en pantalla y en la
 * notificación de MuConnService y después abre el juego.
 */
public class MuUpdateActivity extends Activity
{
	private TextView mText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Con el juego ya vivo solo se trae al frente, sin descargar.
		if (MuActivity.sAlive)
		{
			openGame();
			return;
		}
		mText = new TextView(this);
		setContentView(mText);
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}).start();
	}

	/** Descarga fuera del hilo de la interfaz; al terminar bien abre el juego. */
	private void download()
	{
		String url = getString(R.string.update_url);
		String name = Uri.parse(url).getLastPathSegment();
		String title = "Descargando " + name;
		MuConnService.startDownload(this, title);
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode());
			long total = c.getContentLengthLong();
			long done = 0;
			try (InputStream in = c.getInputStream();
				OutputStream out = new FileOutputStream(new File(getFilesDir(), name))) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
					done += n;
					String text = done + " / " + (total < 0 ? "?" : total) + " bytes";
					show(text);
					// Sin Content-Length la barra queda indeterminada (−1).
					MuConnService.downloadProgress(this, title, text, total > 0 ? (int) (done * 1000 / total) : -1);
				}
			}
			String text = name + ": descarga completa (" + done + " bytes)";
			MuConnService.downloadDone(this, text);
			show(text);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openGame();
				}
			});
		} catch (IOException e) {
			// El error queda en pantalla y en la notificación; el juego no se abre.
			String text = "Error de descarga: " + e.getMessage();
			Log.w("LanreMex", text);
			MuConnService.downloadDone(this, text);
			show(text);
		} finally {
			if (c != null) c.disconnect();
		}
	}

	private void show(final String text)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mText.setText(text);
			}
		});
	}

	private void openGame()
	{
		startActivity(new Intent(this, MuActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		finish();
	}
}
