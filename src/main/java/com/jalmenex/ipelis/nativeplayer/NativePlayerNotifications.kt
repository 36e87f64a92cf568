/*
 * Shows one player at a time in a media notification built with media3's PlayerNotificationManager
 * and keeps NativePlayerService in step with it. The description adapter reads title, subtitle and
 * artwork from the request supplier each time the notification refreshes, so it always reflects
 * the current request. The notification listener holds or releases the service as the
 * notification's ongoing state changes. attach replaces any earlier binding through detach, and
 * release ends the instance by also stopping the poster thread.
 */
package com.jalmenex.ipelis.nativeplayer

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.ui.PlayerNotificationManager

import com.jalmenex.ipelis.R

import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Conecta el reproductor nativo con la notificación de reproducción.
 */
internal class NativePlayerNotifications(
    private val context: Context,
    private val request: () -> NativePlayerRequest?,
) {
    private var attachedTo: Player? = null
    private var manager: PlayerNotificationManager? = null

    /** Hilo propio para descargar el póster de la notificación. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    /** Textos, póster e intent de la notificación, leídos de la petición en curso. */
    private val description = object : PlayerNotificationManager.MediaDescriptionAdapter {
        // The title must not be null, so an absent request or title becomes an empty string.
        override fun getCurrentContentTitle(player: Player): CharSequence =
            request()?.title.orEmpty()

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent on every call.
        // SINGLE_TOP and REORDER_TO_FRONT bring an existing player activity forward rather than
        // stacking a new one.
        override fun createCurrentContentIntent(player: Player): PendingIntent? = PendingIntent.getActivity(
            context,
            0,
            Intent(context, NativePlayerActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        override fun getCurrentContentText(player: Player): CharSequence? =
            request()?.subtitle

        /** Descarga el póster en segundo plano y lo entrega por [callback]; sin póster no hay icono mayor. */
        override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
            val artwork = request()?.artwork ?: return null
            // Returns null at once and delivers the icon later from the io thread. Network or
            // decode errors are swallowed by runCatching, and a null decode result sends no
            // callback, so the notification simply keeps no large icon.
            io.execute {
                val bitmap = runCatching {
                    URL(artwork).openStream().use { BitmapFactory.decodeStream(it) }
                }.getOrNull()
                if (bitmap != null) {
                    callback.onBitmap(bitmap)
                }
            }
            return null
        }

        override fun getCurrentSubText(player: Player): CharSequence? = null
    }

    private val listener = object : PlayerNotificationManager.NotificationListener {
        /** Con la notificación en curso la entrega al servicio; si no, lo suelta. */
        override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoingNow: Boolean) {
            if (ongoingNow) NativePlayerService.hold(context, notificationId, notification)
            else NativePlayerService.release()
        }

        /** Notificación retirada: suelta el servicio. */
        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            NativePlayerService.release()
        }
    }

    /**
     * Conecta [player] a la notificación, usando el token de [session].
     */
    fun attach(player: Player, session: MediaSession) {
        // The check is by reference, so attaching the same player again keeps the current manager
        // and notification untouched.
        if (attachedTo === player) return
        detach()

        // The same NOTIFICATION_ID and CHANNEL_ID are used on each attach, so a new manager takes
        // over the same notification slot.
        val built = PlayerNotificationManager.Builder(context, NOTIFICATION_ID, CHANNEL_ID).apply {
            setChannelNameResourceId(R.string.np_channel_name)
            setChannelDescriptionResourceId(R.string.np_channel_description)
            setSmallIconResourceId(R.drawable.np_ic_play)
            setMediaDescriptionAdapter(description)
            setNotificationListener(listener)
        }.build().apply {
            // Configuración fija del gestor.
            setUseNextAction(false)
            setUsePreviousAction(false)
            setUseRewindActionInCompactView(true)
            setUseFastForwardActionInCompactView(true)
            setUseChronometer(false)
            setPriority(NotificationCompat.PRIORITY_LOW)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setMediaSessionToken(session.platformToken)
        }

        built.setPlayer(player)
        manager = built
        attachedTo = player
    }

    /** Suelta el reproductor conectado. */
    fun detach() {
        // Clearing the player before dropping the manager unbinds it. The service is then released
        // even if no notification was ever posted.
        manager?.setPlayer(null)
        manager = null
        attachedTo = null
        NativePlayerService.release()
    }

    fun release() {
        detach()
        // Runs detach first, then shutdownNow, which interrupts any poster download still running
        // on io.
        io.shutdownNow()
    }

    private companion object {
        const val CHANNEL_ID = "imovie_native_player"
        const val NOTIFICATION_ID = 4_107
    }
}
