/*
 * Builds the Cast framework's configuration: a fixed receiver application ID, media notifications
 * with default builder settings, relaunching the receiver if it is already running, the
 * reconnection service, no resumption of saved sessions, and stopping the receiver when a session
 * ends.
 */
package com.jalmenex.imovie_cast

import android.content.Context

import com.google.android.gms.cast.LaunchOptions
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions

class ImovieCastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        val notificationOptions = NotificationOptions.Builder().build()
        val mediaOptions = CastMediaOptions.Builder().setNotificationOptions(notificationOptions).build()

        // Receiver Application ID
        val receiverAppId = "CC1AD845"

        // Relaunch-if-running together with resume-saved-session off means each new session starts
        // the receiver fresh rather than rejoining an earlier one.
        return CastOptions.Builder()
            .setReceiverApplicationId(receiverAppId)
            .setCastMediaOptions(mediaOptions)
            .setLaunchOptions(LaunchOptions.Builder().setRelaunchIfRunning(true).build())
            .setEnableReconnectionService(true)
            .setResumeSavedSession(false)
            .setStopReceiverApplicationWhenEndingSession(true)
            .build()
    }

    /**
     * Returning null adds no session providers besides the framework's own Cast provider.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {
        return null
    }
}
