package com.lanremex.cliente;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Servicio en primer plano del cliente móvil. En modo conexión muestra una
 * notificación fija mientras el juego sigue en segundo plano; en modo descarga
 * muestra el progreso y mantiene un WakeLock parcial y un WifiLock.
 *
 * Se arranca desde MuActivity.onCreate y se para en MuActivity.onDestroy.
 */
public class MuConnService extends Service
{
	private static final String CHANNEL = "mu_conexion";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Extra del Intent que activa el "modo descarga": notificación con barra
	 * de progreso y bloqueos de CPU y Wi-Fi mientras dura la transferencia.
	 */
	private static final String EXTRA_DOWNLOAD = "descarga";

	// Descarga en curso que pinta la notificación (se ponen antes de cada
	// startForegroundService, así que onStartCommand pinta ya la versión
	// actual). sDownloadPermille −1 = barra indeterminada (tamaño desconocido).
	private static volatile String sDownloadTitle = "";
	private static volatile String sDownloadText = "";
	private static volatile int sDownloadPermille = -1;
	/**
	 * Read and written only under the MuConnService class lock.
	 */
	private static long sLastNotify = 0; // throttle de notify() (~1/s)

	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;

	public static void start(Context ctx)
	{
		startWith(ctx, new Intent(ctx, MuConnService.class));
	}

	/** Arranca el servicio en modo descarga pintando [title] en la notificación. */
	public static void startDownload(Context ctx, String title)
	{
		// These are set before startForegroundService, so onStartCommand paints the new title with
		// an empty text and an indeterminate bar.
		sDownloadTitle = title;
		sDownloadText = "";
		sDownloadPermille = -1;
		startWith(ctx, new Intent(ctx, MuConnService.class).putExtra(EXTRA_DOWNLOAD, true));
	}

	private static void startWith(Context ctx, Intent intent)
	{
		// Si la plataforma rechaza el arranque, se registra y se sigue sin
		// tumbar la actividad.
		try {
			ctx.startForegroundService(intent);
		} catch (RuntimeException e) {
			Log.w("LanreMex", "servicio de conexion: no se pudo arrancar: " + e);
		}
	}

	/**
	 * Actualiza la notificación del modo descarga con el progreso (texto +
	 * fracción 0..1000; permille<0 = tamaño desconocido, barra indeterminada).
	 * Se deja pasar como mucho una notificación por segundo.
	 */
	public static void downloadProgress(Context ctx, String title, String text, int permille)
	{
		sDownloadTitle = title;
		sDownloadText = text;
		sDownloadPermille = permille;
		long now = System.currentTimeMillis();
		synchronized (MuConnService.class)
		{
			// Calls within 1000 ms of the last notify return here. The statics above are already
			// updated, so the next pass paints the newest values.
			if (now - sLastNotify < 1000) return;
			sLastNotify = now;
		}
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) nm.notify(NOTIFICATION_ID, buildDownload(ctx));
	}

	/**
	 * Pinta el estado final; reinicia el throttle para que esta última
	 * actualización no se descarte.
	 */
	public static void downloadDone(Context ctx, String text)
	{
		// With sLastNotify at 0, now − 0 is always at least 1000, so this final update is never
		// throttled.
		synchronized (MuConnService.class) { sLastNotify = 0; }
		downloadProgress(ctx, ctx.getString(R.string.app_name), text, 1000);
	}

	/** Para el servicio. */
	public static void stop(Context ctx)
	{
		ctx.stopService(new Intent(ctx, MuConnService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		boolean descarga = intent != null && intent.getBooleanExtra(EXTRA_DOWNLOAD, false);
		// Both modes share NOTIFICATION_ID, so the download and connection notifications replace
		// each other in the same slot.
		Notification notif = descarga ? buildDownload(this) : buildNotification();
		// En API 34+ el tipo de servicio en primer plano se indica
		// explícitamente; en versiones anteriores se usa el arranque simple.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			startForeground(NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		else
			startForeground(NOTIFICATION_ID, notif);
		// A plain start() releases the locks, so switching back to connection mode frees the CPU
		// and Wi-Fi.
		if (descarga) acquireLocks(); else releaseLocks();
		Log.i("LanreMex", "servicio de conexion: en primer plano" + (descarga ? " (descarga)" : ""));
		// The service is not recreated after the system kills it. The activity restarts it.
		return START_NOT_STICKY;
	}

	/**
	 * WakeLock parcial + WifiLock para las descargas: mantienen la CPU y la
	 * radio Wi-Fi activas con la pantalla apagada. Se llama en cada
	 * onStartCommand del modo descarga; los bloqueos no cuentan referencias y
	 * el WakeLock expira solo a las 3 h.
	 */
	private void acquireLocks()
	{
		try {
			if (wakeLock == null) {
				wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MuEon:descarga");
				wakeLock.setReferenceCounted(false);
			}
			// 3 × 60 × 60 × 1000 = 10,800,000 ms. Because the lock is not reference counted,
			// repeated acquires do not stack and one release frees it.
			wakeLock.acquire(3 * 60 * 60 * 1000L);

			if (wifiLock == null) {
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				if (wm != null) {
					// WIFI_MODE_FULL_HIGH_PERF is used on API 29 and above, WIFI_MODE_FULL below.
					int modo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
						? WifiManager.WIFI_MODE_FULL_HIGH_PERF
						: WifiManager.WIFI_MODE_FULL;
					wifiLock = wm.createWifiLock(modo, "MuEon:descarga");
					wifiLock.setReferenceCounted(false);
				}
			}
			// The lock is acquired on every download start, even when it was created earlier.
			if (wifiLock != null) wifiLock.acquire();
		} catch (RuntimeException e) {
			Log.w("LanreMex", "descarga: sin bloqueo de CPU/WiFi: " + e);
		}
	}

	private void releaseLocks()
	{
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
	}

	/** Crea el canal la primera vez (idempotente). IMPORTANCE_LOW: la fija no
	 *  debe pitar cada arranque. */
	private static void ensureChannel(Context ctx)
	{
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
			NotificationChannel ch = new NotificationChannel(CHANNEL, "Conexion del juego",
					NotificationManager.IMPORTANCE_LOW);
			ch.setShowBadge(false);
			nm.createNotificationChannel(ch);
		}
	}

	private static Notification.Builder builder(Context ctx)
	{
		ensureChannel(ctx);
		return new Notification.Builder(ctx, CHANNEL);
	}

	/** Notificación del modo descarga: título + texto + barra de progreso. El
	 *  tap abre MuUpdateActivity. */
	private static Notification buildDownload(Context ctx)
	{
		Intent intent = new Intent(ctx, MuUpdateActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Request code 1 keeps this PendingIntent apart from the connection one, which uses 0.
		PendingIntent pi = PendingIntent.getActivity(ctx, 1, intent,
			PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder b = builder(ctx)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(sDownloadTitle.length() > 0 ? sDownloadTitle : ctx.getString(R.string.app_name))
			.setContentText(sDownloadText)
			.setContentIntent(pi)
			.setOnlyAlertOnce(true)
			.setOngoing(true);
		int permille = sDownloadPermille;
		// −1 becomes progress 0 with an indeterminate bar. 500 fills half of the 1000 maximum.
		b.setProgress(1000, Math.max(0, permille), permille < 0);
		return b.build();
	}

	/** La fija: avisa de que el cliente sigue conectado aunque el juego esté
	 *  en segundo plano. Un tap vuelve a MuActivity. */
	private Notification buildNotification()
	{
		Intent i = new Intent(this, MuActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i,
			PendingIntent.FLAG_IMMUTABLE);
		return builder(this)
			.setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
			.setContentTitle(getString(R.string.app_name))
			.setContentText("Conectado: el juego sigue en segundo plano")
			.setContentIntent(pi)
			.setOngoing(true)
			.build();
	}

	@Override
	public void onDestroy()
	{
		releaseLocks();
		stopForeground(true); // quita la fija del panel
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }
}
