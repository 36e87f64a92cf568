/*
 * Keeps torrent downloads running while the app is in the background, as a started Android service
 * that cannot be bound. onCreate registers the notification channel and takes a partial wake lock
 * and a high-performance Wi-Fi lock, and onDestroy gives both back. Each start request either
 * passes a pause or stop button press to the static callback, or rebuilds the foreground
 * notification from the counts, speed text and status lines carried as intent extras. A start with
 * no active downloads, including a sticky restart with a null intent, stops the service.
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
import kotlin.text.StringsKt;

/** Servicio en primer plano que mantiene activas las descargas torrent con bloqueos de CPU y Wi-Fi. */
public final class TorrentDownloadService extends Service {

    /**
     * Receives "pauseAll" or "stopAll" from the notification buttons, and when it is null the
     * press is ignored; volatile so a value set from another thread is seen by the service.
     */
    public static volatile Function1<? super String, Unit> callback;

    /**
     * Used both for the channel created in onCreate and for every notification built in
     * onStartCommand, so the two must stay equal or notifications on Android O and later have no
     * channel to post to.
     */
    private static final String CHANNEL_ID = "best_player_torrent_downloads";

    /**
     * Both locks are held from onCreate until onDestroy, and are null before and after that.
     */
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service is driven only by start intents.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Channels exist only from Android O onward, and creating one whose ID already exists does
        // no harm, so this can run each time the service is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Descargas torrent",
                NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Mantiene activas las descargas torrent en segundo plano");
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":torrent-download");
        // Not reference counted, so the single release in onDestroy frees the lock however many
        // times acquire ran; the Wi-Fi lock below follows the same rule.
        wl.setReferenceCounted(false);
        wl.acquire();
        wakeLock = wl;

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifi = wm.createWifiLock(
            WifiManager.WIFI_MODE_FULL_HIGH_PERF, getPackageName() + ":torrent-download-wifi");
        wifi.setReferenceCounted(false);
        wifi.acquire();
        wifiLock = wifi;
    }

    @Override
    public final void onDestroy() {
        // The isHeld checks limit release to locks still held, and the fields are cleared
        // afterwards so a destroyed instance holds no lock.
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
                case "com.jalmenex.best_player5.PAUSE_ALL":
                    // The volatile field is read once into a local, so a reset to null cannot fall
                    // between the null check and the call.
                    Function1<? super String, Unit> cb = callback;
                    if (cb != null) cb.invoke("pauseAll");
                    // The notification is left unchanged; a later start with fresh extras updates
                    // it.
                    return START_STICKY;
                case "com.jalmenex.best_player5.STOP_ALL":
                    // The callback is told before the notification is removed and the service
                    // stops, and START_NOT_STICKY keeps the system from restarting it.
                    Function1<? super String, Unit> cb2 = callback;
                    if (cb2 != null) cb2.invoke("stopAll");
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    return START_NOT_STICKY;
            }
        }

        // A null intent, a missing extra and a zero count all give 0, so a sticky restart ends the
        // service instead of showing an empty notification.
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

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the launch activity forward
        // instead of stacking a new copy.
        if (launch != null) launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 901, 902 and 903 keep the three pending intents apart; FLAG_UPDATE_CURRENT
        // refreshes a matching one, and FLAG_IMMUTABLE supplies the mutability flag that Android
        // 12 and later require.
        PendingIntent content = launch != null
            ? PendingIntent.getActivity(this, 901, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
            : null;

        PendingIntent pause = PendingIntent.getService(this, 902,
            new Intent(this, TorrentDownloadService.class).setAction("com.jalmenex.best_player5.PAUSE_ALL"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 903,
            new Intent(this, TorrentDownloadService.class).setAction("com.jalmenex.best_player5.STOP_ALL"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        // Only the first five lines are considered, so with eight lines the last three are
        // dropped, and null entries among those five are skipped.
        for (CharSequence line : CollectionsKt.take(lines, 5)) {
            if (line != null) style.addLine(line);
        }
        style.setSummaryText(active + " activas · " + completed + " finalizadas");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(getApplicationInfo().icon);
        // An active count of 1 gives "Descargando 1 torrent" and 3 gives "Descargando 3 torrents".
        builder.setContentTitle("Descargando " + active + " torrent" + (active != 1 ? "s" : ""));
        // Whitespace-only speed text counts as blank and gets the fallback text.
        builder.setContentText(StringsKt.isBlank(speed) ? "Descarga en segundo plano" : "↓ " + speed);
        builder.setStyle(style);
        builder.setContentIntent(content);
        // Repeated updates replace the notification without alerting again, and ongoing stops the
        // user from swiping it away.
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.addAction(0, "Pausar", pause);
        builder.addAction(0, "Cerrar", stop);

        Notification notification = builder.build();
        // The fixed ID 42872 makes each call update the one foreground notification, and it
        // differs from the web service's 42873 so both notifications can show at once.
        startForeground(42872, notification);
        return START_STICKY;
    }
}
