package com.jalmenex.ipelis.nativeplayer

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.session.MediaSession

import com.jalmenex.ipelis.R

import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import unnamed.db3
import unnamed.fc3
import unnamed.gc3
import unnamed.gp2
import unnamed.hc3
import unnamed.ic3
import unnamed.kc3
import unnamed.zo2

/**
 * Conecta el reproductor nativo con la notificación de reproducción.
 */
internal class NativePlayerNotifications(
    private val context: Context,
    private val request: () -> NativePlayerRequest?,
) {
    /**
     * Lets attach ignore repeated calls for the same player.
     */
    private var attachedTo: db3? = null
    private var manager: kc3? = null

    /** Hilo propio para descargar el póster de la notificación. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    /** Textos, póster e intent de la notificación, leídos de la petición en curso. */
    private val description = object : hc3 {
        override fun getCurrentContentTitle(player: db3): CharSequence =
            request()?.title.orEmpty()

        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates a single PendingIntent. The
        // flags bring an existing activity forward instead of stacking a new one.
        override fun createCurrentContentIntent(player: db3): PendingIntent? = PendingIntent.getActivity(
            context,
            0,
            Intent(context, NativePlayerActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        override fun getCurrentContentText(player: db3): CharSequence? =
            request()?.subtitle

        /** Descarga el póster en segundo plano y lo entrega por [callback]; sin póster no hay icono mayor. */
        override fun getCurrentLargeIcon(player: db3, callback: fc3): Bitmap? {
            // Without artwork there is no download and no large icon.
            val artwork = request()?.artwork ?: return null
            io.execute {
                val bitmap = runCatching {
                    // Network and decode failures become null, and in that case nothing is
                    // delivered.
                    URL(artwork).openStream().use { BitmapFactory.decodeStream(it) }
                }.getOrNull()
                if (bitmap != null) {
                    callback.b.f.obtainMessage(2, callback.a, -1, bitmap).sendToTarget()
                }
            }
            // Always returns null at once; the image only arrives later through the callback.
            return null
        }

        override fun getCurrentSubText(player: db3): CharSequence? = null
    }

    private val listener = object : ic3 {
        /** Con la notificación en curso la entrega al servicio; si no, lo suelta. */
        override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoingNow: Boolean) {
            // The service holds the notification only while it is ongoing.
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
    fun attach(player: db3, session: zo2) {
        // Repeated calls with the same player do nothing. A different player first detaches the
        // previous one, so only one manager is ever active.
        if (attachedTo === player) return
        detach()

        val built = gc3(context, NOTIFICATION_ID, CHANNEL_ID).apply {
            f = R.string.np_channel_name
            g = R.string.np_channel_description
            i = R.drawable.np_ic_play
            e = description
            d = listener
        }.a().apply {
            // Configuración fija del gestor.
            if (v) {
                v = false
                b()
            }
            if (u) {
                u = false
                b()
            }
            if (!w) {
                w = true
                b()
            }
            if (!x) {
                x = true
                b()
            }
            if (F) {
                F = false
                b()
            }
            if (E != -1) {
                E = -1
                b()
            }
            if (D != 1) {
                D = 1
                b()
            }
            val token: MediaSession.Token = (session.a.h.p.b as gp2).c.b
            if (t != token) {
                t = token
                b()
            }
        }

        built.c(player)
        manager = built
        attachedTo = player
    }

    /** Suelta el reproductor conectado. */
    fun detach() {
        manager?.c(null)
        manager = null
        attachedTo = null
        // Releases the service even if nothing was attached.
        NativePlayerService.release()
    }

    fun release() {
        detach()
        // Release is final: running downloads are interrupted and the executor accepts no further
        // tasks.
        io.shutdownNow()
    }

    private companion object {
        const val CHANNEL_ID = "imovie_native_player"
        const val NOTIFICATION_ID = 4_107
    }
}
