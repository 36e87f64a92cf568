package com.jalmenex.ipelis.nativeplayer

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * A media-playback foreground service that shows the notification handed
 * to [hold] and is stopped by [release].
 */
class NativePlayerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * `START_NOT_STICKY`: without a pending notification there is nothing
     * to run, so the service stops itself, once it has shown the last
     * notification handed to [hold] that its foreground start owes.
     */
    @Suppress("ReturnCount")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val current = pending ?: last ?: run {
            stopSelf()
            return START_NOT_STICKY
        }
        val id = current.first
        val notification = current.second
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(id, notification)
        }
        // A start that release() overtook leaves at once.
        if (pending == null) drop()
        return START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Swipe-from-recents, same teardown as [release] below. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        drop()
        super.onTaskRemoved(rootIntent)
    }

    /** Leaves the foreground state, keeping the notification, and stops this service. */
    fun drop() {
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    companion object {
        private const val TAG = "NativePlayerService"

        @Volatile
        private var instance: NativePlayerService? = null

        @Volatile
        private var pending: Pair<Int, Notification>? = null

        /** The notification last handed to [hold], kept by [release]. */
        @Volatile
        private var last: Pair<Int, Notification>? = null

        /** Stores the notification to show and starts this service in the foreground. */
        fun hold(context: Context, id: Int, notification: Notification) {
            pending = Pair(id, notification)
            last = pending
            try {
                ContextCompat.startForegroundService(context, Intent(context, NativePlayerService::class.java))
            } catch (e: Exception) {
                // Best-effort: a refused start is only logged.
                Log.w(TAG, "foreground service not started", e)
            }
        }

        /** Clears the pending notification and stops the running service, if any. */
        fun release() {
            pending = null
            instance?.drop()
        }
    }
}
