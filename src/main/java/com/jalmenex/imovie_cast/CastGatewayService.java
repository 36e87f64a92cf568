/*
 * Keeps a foreground service alive while media is cast to a receiver, holding a CPU wake lock, a
 * high-performance Wi-Fi lock and a multicast lock for as long as it runs. Session state comes in
 * through handleSessionStatus, which either stops the gateway or posts one bounded guard timeout.
 * The notification's stop action is routed back into onStartCommand, which ends the receiver
 * session before shutting down. Removing the app task stops the receiver only when its media URL
 * points at this device. The static flags isRunning and stopRequested are shared state that other
 * code can read.
 */
package com.jalmenex.imovie_cast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;

import kotlin.text.StringsKt;

public final class CastGatewayService extends Service {
    /**
     * Carried by the notification's stop button; onStartCommand compares each intent's action with
     * it to choose between the teardown path and the normal start-or-refresh path.
     */
    private static final String ACTION_STOP_CASTING =
            "com.jalmenex.imovie_cast.STOP_CASTING";
    private static final String CHANNEL_ID = "imovie_cast_gateway";
    /**
     * startForeground and the later notify calls use this one id, so a refresh replaces the
     * ongoing notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1128354644;
    /**
     * Grace windows for session recovery. With the screen on the guard waits 60,000 + 15,000 =
     * 75,000 ms; with it off it waits 14,400,000 + 15,000 = 14,415,000 ms.
     */
    private static final long RECOVERY_SCREEN_ON_MS = 60_000L;
    private static final long RECOVERY_SCREEN_OFF_MS = 4L * 60L * 60L * 1000L;
    private static final long RECOVERY_MARGIN_MS = 15_000L;
    private static final String TAG = "ImovieCastGateway";

    /**
     * Volatile so reads from other threads see the latest value; set true in onCreate and
     * onStartCommand, cleared in stopGateway and onDestroy.
     */
    public static volatile boolean isRunning;
    /**
     * Once set, handleSessionStatus stops the gateway whatever status arrives; nothing in this
     * class sets it back to false.
     */
    public static volatile boolean stopRequested;

    /**
     * Each lock is created by acquireLocks when missing or released, and released and nulled in
     * onDestroy.
     */
    public PowerManager.WakeLock cpuLock;
    public WifiManager.WifiLock wifiLock;
    public WifiManager.MulticastLock multicastLock;

    /**
     * Every delayed task runs on the main thread; removeCallbacks only cancels tasks because the
     * same field instances are posted and removed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final GatewayWatchTask refreshStatus = new GatewayWatchTask(this, 1);

    public String mediaTitle = "Transmisión activa";
    public String receiverName = "el televisor";
    public CastContext castContext;
    /**
     * Elapsed-realtime instant at which the guard fires, or null when none is pending; a non-null
     * value stops repeated statuses from posting the guard again and stretching the window.
     */
    public Long guardDeadline;
    public boolean recoveryArmed;
    public Long pendingDeadline;
    public boolean destroyed;
    /**
     * One shared instance, so clearGuard can remove whatever postGuard queued.
     */
    public final GatewayTask guardTimeout = new GatewayTask(this, 1);
    public final GatewaySessionListener castListener = new GatewaySessionListener(this);

    public final GatewayWatchTask idleCheck = new GatewayWatchTask(this, 0);

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        isRunning = true;
        // Foreground status is set first, before the locks and the Cast listener are set up.
        startForeground(NOTIFICATION_ID, notification());
        acquireLocks();
        attachCastListener();
        // idleCheck first runs after 60 seconds, while refreshStatus is queued to run as soon as
        // the main looper is free.
        handler.postDelayed(idleCheck, 60_000L);
        handler.post(refreshStatus);
        lockStatus();
    }

    @Override public void onDestroy() {
        lockStatus();
        isRunning = false;
        // Flags are cleared and the guard is removed before any resource is released.
        destroyed = true;
        clearGuard();
        handler.removeCallbacks(idleCheck);
        handler.removeCallbacks(refreshStatus);
        try {
            CastContext context = castContext;
            if (context != null) {
                SessionManager sessionManager = context.getSessionManager();
                if (sessionManager != null) {
                    sessionManager.removeSessionManagerListener(castListener, CastSession.class);
                }
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not detach Cast session listener", error);
        } finally {
            // Cleared in finally so the field is null even when detaching throws, letting
            // attachCastListener register again on a later start.
            castContext = null;
        }
        // Each lock is released only if still held and in its own try, so a failure on one still
        // lets the other two be released.
        PowerManager.WakeLock currentCpuLock = cpuLock;
        if (currentCpuLock != null && currentCpuLock.isHeld()) {
            try {
                currentCpuLock.release();
            } catch (RuntimeException error) {
                Log.e(TAG, "CPU partial wake lock release failed", error);
            }
        }
        WifiManager.WifiLock currentWifiLock = wifiLock;
        if (currentWifiLock != null && currentWifiLock.isHeld()) {
            try {
                currentWifiLock.release();
            } catch (RuntimeException error) {
                Log.e(TAG, "Wi-Fi high-performance lock release failed", error);
            }
        }
        WifiManager.MulticastLock currentMulticastLock = multicastLock;
        if (currentMulticastLock != null && currentMulticastLock.isHeld()) {
            try {
                currentMulticastLock.release();
            } catch (RuntimeException error) {
                Log.e(TAG, "Wi-Fi multicast lock release failed", error);
            }
        }
        cpuLock = null;
        wifiLock = null;
        multicastLock = null;
        lockStatus();
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (Objects.equals(intent == null ? null : intent.getAction(), ACTION_STOP_CASTING)) {
            // Set before the session is ended so that any status reported while the session ends
            // goes down the stop branch of handleSessionStatus.
            stopRequested = true;
            clearGuard();
            try {
                SessionManager sessionManager = castContext == null
                        ? null
                        : castContext.getSessionManager();
                if (sessionManager == null) {
                    // Falls back to the shared CastContext when the listener was never attached
                    // and castContext is still null.
                    sessionManager = CastContext.getSharedInstance(this).getSessionManager();
                }
                CastSession session = sessionManager.getCurrentCastSession();
                RemoteMediaClient client = session == null
                        ? null
                        : session.getRemoteMediaClient();
                if (client != null) client.stop();
                // Passing true asks the receiver to stop casting as well as ending the local
                // session.
                sessionManager.endCurrentSession(true);
            } catch (RuntimeException error) {
                Log.w(TAG, "Could not stop the receiver from the gateway notification", error);
            }
            // Runs even when the Cast calls above threw, so the service still shuts down.
            stopGateway();
            return START_NOT_STICKY;
        }
        // A missing or blank extra keeps the previous value, so a refresh without a title leaves
        // the notification title unchanged.
        String title = intent == null ? null : intent.getStringExtra("mediaTitle");
        mediaTitle = title == null || StringsKt.isBlank(title) ? mediaTitle : title;
        String receiver = intent == null ? null : intent.getStringExtra("receiverName");
        receiverName = receiver == null || StringsKt.isBlank(receiver) ? receiverName : receiver;
        isRunning = true;
        // Both calls skip what is already held or attached, so repeated starts do not stack locks
        // or listeners.
        acquireLocks();
        attachCastListener();
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Re-posting under the same id updates the title and receiver text in place.
        manager.notify(NOTIFICATION_ID, notification());
        lockStatus();
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(20772077);
        manager.cancel("ranker_group", Integer.MAX_VALUE);

        // The receiver is only stopped when it plays media served by this device
        boolean appearsLocal;
        try {
            CastContext localContext = castContext;
            SessionManager sessionManager = localContext == null ? null : localContext.getSessionManager();
            CastSession session = sessionManager == null ? null : sessionManager.getCurrentCastSession();
            RemoteMediaClient client = session == null ? null : session.getRemoteMediaClient();
            MediaInfo media = client == null ? null : client.getMediaInfo();
            // Only the host of the cast content URL is compared; a null host, such as from a
            // missing media item, counts as not local.
            String host = media == null ? null : Uri.parse(media.getContentId()).getHost();
            if (host == null) {
                appearsLocal = false;
            } else if (host.equals("127.0.0.1") || host.equals("localhost")) {
                appearsLocal = true;
            } else {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                appearsLocal = false;
                search:
                for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    for (InetAddress address : Collections.list(addresses)) {
                        String local = address.getHostAddress();
                        if (Objects.equals(
                                local == null ? null : StringsKt.substringBefore(local, '%', local), host)) {
                            appearsLocal = true;
                            break search;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Any failure while inspecting the session or interfaces counts as not local, so the
            // receiver keeps playing.
            appearsLocal = false;
        }
        if (appearsLocal) {
            stopRequested = true;
            clearGuard();
            try {
                SessionManager sessionManager = castContext == null
                        ? null
                        : castContext.getSessionManager();
                if (sessionManager == null) {
                    sessionManager = CastContext.getSharedInstance(this).getSessionManager();
                }
                CastSession session = sessionManager.getCurrentCastSession();
                RemoteMediaClient client = session == null
                        ? null
                        : session.getRemoteMediaClient();
                if (client != null) client.stop();
                // Playback is stopped right away; the session manager is handed to a task posted
                // one second later, and another gateway task follows at three seconds.
                handler.postDelayed(new DeferredCall(sessionManager), 1000L);
            } catch (RuntimeException error) {
                Log.w(TAG, "could not stop the receiver after task removal", error);
            }
            handler.postDelayed(new GatewayTask(this, 0), 3000L);
            super.onTaskRemoved(rootIntent);
            return;
        }
        // When the media is not served locally the service keeps running after the task is
        // removed.
        lockStatus();
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onTrimMemory(int level) {
        Log.w(TAG, "memory trim level=" + level + "; " + lockStatus());
        super.onTrimMemory(level);
    }

    /**
     * Idempotent: each lock is created only when its field is null or no longer held, so repeated
     * calls leave existing locks alone.
     */
    public final void acquireLocks() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock currentCpuLock = cpuLock;
        if (currentCpuLock == null || !currentCpuLock.isHeld()) {
            PowerManager.WakeLock lock =
                    powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "imovie_cast:gateway_cpu");
            // Not reference-counted, so one release call frees the lock however many times it was
            // acquired.
            lock.setReferenceCounted(false);
            lock.acquire();
            cpuLock = lock;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock currentWifiLock = wifiLock;
        if (currentWifiLock == null || !currentWifiLock.isHeld()) {
            WifiManager.WifiLock lock =
                    wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "imovie_cast:gateway_wifi");
            lock.setReferenceCounted(false);
            lock.acquire();
            wifiLock = lock;
        }
        WifiManager.MulticastLock currentMulticastLock = multicastLock;
        // Returns early here, so any lock added below this point would be skipped whenever the
        // multicast lock is already held.
        if (currentMulticastLock != null && currentMulticastLock.isHeld()) {
            return;
        }
        WifiManager.MulticastLock lock = wifiManager.createMulticastLock("imovie_cast:gateway_multicast");
        lock.setReferenceCounted(false);
        lock.acquire();
        multicastLock = lock;
    }

    public final void attachCastListener() {
        // castContext is assigned only after registration succeeds, so a failed attempt leaves it
        // null and the next call tries again.
        if (castContext != null) return;
        try {
            CastContext context = CastContext.getSharedInstance(this);
            context.getSessionManager().addSessionManagerListener(castListener, CastSession.class);
            castContext = context;
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not attach Cast session listener", error);
        }
    }

    public final Notification notification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call; on API 26 and later the same id is reused
            // rather than duplicated.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Transmisión en TV",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Mantiene disponible el video enviado al televisor");
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        int appIcon = getApplicationInfo().icon;
        // Falls back to a system upload icon when the application declares no icon (id 0).
        int smallIcon = appIcon != 0 ? appIcon : android.R.drawable.stat_sys_upload;
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        PendingIntent contentIntent = launchIntent != null
                ? PendingIntent.getActivity(this, 0, launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : null;
        Intent stopIntent = new Intent(this, CastGatewayService.class);
        stopIntent.setAction(ACTION_STOP_CASTING);
        // Request codes 0 and 1 keep the content intent and the stop intent as separate
        // PendingIntents.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder.setSmallIcon(smallIcon)
                .setContentTitle(mediaTitle)
                .setContentText("Transmitiendo en " + receiverName)
                .setContentIntent(contentIntent)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                        "Detener transmisión", stopPendingIntent).build())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    public final void handleSessionStatus(CastSession session, int status) {
        SessionManager sessionManager = castContext == null ? null : castContext.getSessionManager();
        CastSession active = sessionManager == null ? null : sessionManager.getCurrentCastSession();
        // A status from a session that is no longer current is ignored while the current session
        // is connected, connecting or resuming.
        if (active != null && active != session &&
                (active.isConnected() || active.isConnecting() || active.isResuming())) return;
        // Status 0, or any status after a stop was requested, tears the gateway down at once.
        if (status == 0 || stopRequested) {
            stopGateway();
            return;
        }
        // A longer recovery window is allowed while the screen is off
        boolean screenOff = !((PowerManager)
                getSystemService(POWER_SERVICE)).isInteractive();
        // For example, a status of 2 with the screen off gives a grace of 14,415,000 ms, posted
        // only if no guard is already pending.
        long grace = (screenOff ? RECOVERY_SCREEN_OFF_MS : RECOVERY_SCREEN_ON_MS) + RECOVERY_MARGIN_MS;
        if (guardDeadline == null) {
            postGuard(grace);
            Log.w(TAG, "keeping gateway guard during bounded session recovery; status=" + status
                    + " screenOff=" + screenOff + " graceMs=" + grace);
        }
    }

    private void postGuard(long delayMillis) {
        // The deadline is stored alongside the posted timeout so handleSessionStatus can tell that
        // a guard is already pending.
        guardDeadline = SystemClock.elapsedRealtime() + delayMillis;
        handler.postDelayed(guardTimeout, delayMillis);
    }

    public final void clearGuard() {
        // With nothing pending this only resets guardDeadline to null.
        handler.removeCallbacks(guardTimeout);
        guardDeadline = null;
    }

    public final String lockStatus() {
        PowerManager.WakeLock currentCpuLock = cpuLock;
        boolean cpuHeld = currentCpuLock != null && currentCpuLock.isHeld();
        WifiManager.WifiLock currentWifiLock = wifiLock;
        boolean wifiHeld = currentWifiLock != null && currentWifiLock.isHeld();
        WifiManager.MulticastLock currentMulticastLock = multicastLock;
        boolean multicastHeld = currentMulticastLock != null && currentMulticastLock.isHeld();
        // Yields text such as "cpu=true, wifi=true, multicast=false" for log lines.
        return "cpu=" + cpuHeld + ", wifi=" + wifiHeld + ", multicast=" + multicastHeld;
    }

    public final void stopGateway() {
        clearGuard();
        isRunning = false;
        // The notification is removed before stopSelf; lock release and listener detach happen in
        // onDestroy.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
