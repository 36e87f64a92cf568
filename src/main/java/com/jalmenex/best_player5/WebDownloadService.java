/*
 * Keeps web file downloads running in the background through a started foreground service that
 * cannot be bound. onCreate registers its own channel and takes a partial wake lock and a
 * high-performance Wi-Fi lock that onDestroy releases. Each start request either passes a pause or
 * stop button press to the static callback, or rebuilds the foreground notification from intent
 * extras: active and completed counts, speed, up to five status lines, and a progress bar. A start
 * with no active downloads, including a sticky restart with a null intent, stops the service.
 */
package com.jalmenex.best_player5;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/** Servicio en primer plano que mantiene activas las descargas web con bloqueos de CPU y Wi-Fi. */
public final class WebDownloadService extends Service {

    /**
     * Receives "pauseAll" or "stopAll" from the WEB_ actions of the notification buttons, and a
     * null value means the press is ignored; volatile so an assignment from another thread is
     * visible here.
     */
    public static volatile Function1<? super String, Unit> callback;

    /**
     * Used by both the channel in onCreate and the builder in onStartCommand, and separate from
     * the torrent channel so the user can control each kind of download on its own.
     */
    private static final String CHANNEL_ID = "best_player_web_downloads";

    /**
     * The locks are held for the whole life of the service, and are null outside onCreate to
     * onDestroy.
     */
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is refused, and all control arrives through start intents.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Channels only exist from Android O, and creating an already existing channel ID is
        // harmless on each service creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Descargas web",
                NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Mantiene activas las descargas web en segundo plano");
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":web-download");
        // With reference counting off, the one release in onDestroy frees the lock whatever number
        // of acquire calls came before; the same holds for the Wi-Fi lock.
        wl.setReferenceCounted(false);
        wl.acquire();
        wakeLock = wl;

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifi = wm.createWifiLock(
            WifiManager.WIFI_MODE_FULL_HIGH_PERF, getPackageName() + ":web-download-wifi");
        wifi.setReferenceCounted(false);
        wifi.acquire();
        wifiLock = wifi;
    }

    @Override
    public final void onDestroy() {
        // Only locks still held are released, and the fields are cleared afterwards.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        wakeLock = null;
        wifiLock = null;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "com.jalmenex.best_player5.WEB_PAUSE_ALL":
                    // A single read of the volatile field avoids a null slipping in between the
                    // check and the invoke.
                    Function1<? super String, Unit> cb = callback;
                    if (cb != null) cb.invoke("pauseAll");
                    // The notification stays as it was until a later start brings new extras.
                    return START_STICKY;
                case "com.jalmenex.best_player5.WEB_STOP_ALL":
                    // The stop request reaches the callback first, then the notification is
                    // removed and the service stops; START_NOT_STICKY prevents an automatic
                    // restart.
                    Function1<? super String, Unit> cb2 = callback;
                    if (cb2 != null) cb2.invoke("stopAll");
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    return START_NOT_STICKY;
            }
        }

        // A null intent, a missing extra and a count of zero all end the service here, which also
        // covers a sticky restart.
        int active = intent != null ? intent.getIntExtra("active", 0) : 0;
        if (active <= 0) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent == null) intent = new Intent();
        int completed = intent.getIntExtra("completed", 0);
        String speed = intent.getStringExtra("speed");
        if (speed == null) speed = "";
        java.util.ArrayList<String> lines = intent.getStringArrayListExtra("lines");
        if (lines == null) lines = new java.util.ArrayList<>();
        // The bounds 0 and 1000 match the maximum given to setProgress below. Half done is sent as 500.
        int progress = RangesKt.coerceIn(intent.getIntExtra("progress", 0), 0, 1000);
        // This defaults to true, so the bar animates without a position and progress has no
        // visible effect unless the sender passes false.
        boolean indeterminate = intent.getBooleanExtra("indeterminate", true);

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the launch activity instead of
        // opening another.
        if (launch != null) launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 911 to 913 keep these pending intents distinct from one another and from
        // the torrent service's 901 to 903.
        PendingIntent content = launch != null
            ? PendingIntent.getActivity(this, 911, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
            : null;

        PendingIntent pause = PendingIntent.getService(this, 912,
            new Intent(this, WebDownloadService.class).setAction("com.jalmenex.best_player5.WEB_PAUSE_ALL"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 913,
            new Intent(this, WebDownloadService.class).setAction("com.jalmenex.best_player5.WEB_STOP_ALL"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        // At most five lines are taken, and nulls among them are skipped, so ten lines show as
        // five.
        for (CharSequence line : CollectionsKt.take(lines, 5)) {
            if (line != null) style.addLine(line);
        }
        style.setSummaryText(active + " activas · " + completed + " finalizadas");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(getApplicationInfo().icon);
        // With an active count of 1 the title is "Descargando 1 archivo", and with 2 it is
        // "Descargando 2 archivos".
        builder.setContentTitle("Descargando " + active + " archivo" + (active != 1 ? "s" : ""));
        builder.setContentText(StringsKt.isBlank(speed) ? "Descarga en segundo plano" : "↓ " + speed);
        builder.setStyle(style);
        builder.setContentIntent(content);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        // With indeterminate false and progress 250 the bar is a quarter full, and a sent value of
        // 1500 has already been clamped to 1000.
        builder.setProgress(1000, progress, indeterminate);
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.addAction(0, "Pausar", pause);
        builder.addAction(0, "Cerrar", stop);

        Notification notification = builder.build();
        // The fixed ID 42873 makes each start update the same foreground notification, separate
        // from the torrent service's 42872.
        startForeground(42873, notification);
        return START_STICKY;
    }
}
