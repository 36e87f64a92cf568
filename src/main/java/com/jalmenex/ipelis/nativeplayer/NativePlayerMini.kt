package com.jalmenex.ipelis.nativeplayer

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.Rational
import android.view.ViewGroup
import android.widget.FrameLayout

import java.lang.ref.WeakReference

/**
 * The mini player's window on the host activity, and how it follows the host in and out
 * of picture-in-picture.
 */
object NativePlayerMini {

    /** An ad reported longer ago than this no longer counts as showing. */
    private const val AD_LIMIT_MS = 180000L

    /** A stop this soon after leaving picture-in-picture means the floating window was closed. */
    private const val FLOATING_CLOSE_MS = 1500L

    /** How long the host gets to settle after it starts floating. */
    private const val FLOATING_SETTLE_MS = 1500L

    private const val TAG = "NativePlayer"

    private var window: NativePlayerMiniWindow? = null
    private var owner: WeakReference<NativePlayback>? = null
    /** The activity the mini window is shown on. */
    private var host: WeakReference<Activity>? = null

    /** When the host last left picture-in-picture. */
    private var floatingLeftAt = 0L

    /** The spot the viewer last moved the window to, for the next window. */
    private var wanted: NativePlayerMiniLayout.Spot? = null

    /** Areas of the host the window keeps clear of. */
    private var keepClear: List<NativePlayerMiniLayout.Area> = emptyList()

    /** The host's bottom inset, in dp. */
    private var bottomInsetDp: Float? = null

    /** When the host entered picture-in-picture, or 0 when it isn't floating. */
    private var floatingSince = 0L

    /** elapsedRealtime of the last ad-break report, or 0 when there is none running. */
    private var adSince = 0L

    /** Whether the player was paused for an ad break and resumes when it ends. */
    private var resumeAfterAd = false

    private val listener = object : NativePlayerMiniWindow.Listener {
        override fun onMiniExpand() {
            // With the owner gone, expanding has no player to return to, so only the window goes.
            val playback = owner?.get()
            if (playback != null) playback.onMiniExpand() else removeWindow()
        }

        override fun onMiniTogglePlay() {
            // Cleared before toggling, so an ad ending later does not undo the viewer's choice.
            onViewerToggled()
            owner?.get()?.togglePlay()
        }

        override fun onMiniClose() {
            // Without a live owner, just take the window down.
            val playback = owner?.get()
            if (playback != null) playback.closeFromMini() else removeWindow()
        }

        override fun onMiniMoved(spot: NativePlayerMiniLayout.Spot) {
            wanted = spot
        }
    }

    val isShowing: Boolean get() = window != null
    val hasHost: Boolean get() = liveHost() != null

    /** The current host, when it is still around to receive calls. */
    private fun liveHost(): Activity? =
        host?.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    /** Register the activity the mini window is shown on. */
    fun attachHost(activity: Activity) {
        host = WeakReference(activity)
    }

    /** Give up a host, and with it our window, when it is the one leaving. */
    fun detachHost(activity: Activity) {
        // Only the registered host may detach; a newer host attached before the old one is
        // destroyed keeps its window.
        if (host?.get() !== activity) return
        // The player is closed before its window is removed.
        if (window != null) owner?.get()?.close()
        removeWindow()
        host = null
    }

    /** Take the window off the screen and forget it. */
    private fun removeWindow() {
        window?.let {
            // Forgotten before the view comes off, so isShowing is already false during removal.
            window = null
            (it.parent as? ViewGroup)?.removeView(it)
        }
    }

    /** The host entered or left picture-in-picture. */
    fun onHostFloating(floating: Boolean, started: Boolean) {
        window?.setFloating(floating)
        if (floating) {
            // Keeps the earliest start time; onHostLeaving may already have set it.
            if (floatingSince == 0L) floatingSince = SystemClock.elapsedRealtime()
            // Floating with no mini window shows nothing, so leave picture-in-picture.
            if (window == null) dismissFloating()
        } else {
            floatingSince = 0L
            floatingLeftAt = SystemClock.elapsedRealtime()
            // Leaving picture-in-picture without being started means the floating window closed.
            if (!started) closedFloating()
        }
    }

    /**
     * The host is leaving the screen: float it in picture-in-picture when the mini player
     * should keep showing, and report whether it did.
     */
    fun onHostLeaving(activity: Activity, launchingAnother: Boolean): Boolean {
        val mini = window ?: return false
        val playback = owner?.get() ?: return false
        // PictureInPictureParams needs API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val state = playback.miniState()
        val leaving = NativePlayerMiniLayout.Leaving(
            state.playing,
            state.width > 0 && state.height > 0,
            state.backgroundAudio,
            false,
            adShowing,
            launchingAnother,
        )
        if (!NativePlayerMiniLayout.floats(leaving) ||
            !activity.packageManager.hasSystemFeature("android.software.picture_in_picture")
        ) return false
        val (width, height) = NativePlayerMiniLayout.pictureShape(state.width, state.height)
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(width, height))
            .setSourceRectHint(mini.bounds())
            .build()
        // A throwing enterPictureInPictureMode counts as not entered.
        val entered = runCatching { activity.enterPictureInPictureMode(params) }.getOrDefault(false)
        if (entered) floatingSince = SystemClock.elapsedRealtime()
        return entered
    }

    /** Sends a floating host to the back when there is nothing left to show in it. */
    private fun dismissFloating() {
        // Cleared even when no host is left to send back.
        floatingSince = 0L
        val activity = liveHost()?.takeIf { it.isInPictureInPictureMode } ?: return
        Log.w(TAG, "nothing to show in the floating window: it closes")
        runCatching { activity.moveTaskToBack(true) }.onFailure(ErrorReporter::report)
    }

    /** The floating window was closed: pause the player shown in the mini window. */
    private fun closedFloating() {
        // Only a player still shown in a mini window is paused.
        if (window != null) owner?.get()?.pauseForMini()
    }

    /** How much of FLOATING_SETTLE_MS is left since the host started floating. */
    internal fun floatingSettleDelayMs(): Long =
        (FLOATING_SETTLE_MS - (SystemClock.elapsedRealtime() - floatingSince))
            .coerceIn(0L, FLOATING_SETTLE_MS)

    /** A host resumed outside picture-in-picture is no longer floating. */
    fun onHostResumed(activity: Activity) {
        if (!activity.isInPictureInPictureMode) floatingSince = 0L
    }

    /** Whether the host is in picture-in-picture. */
    val hostFloating: Boolean get() = floatingSince != 0L

    /** The host activity, while it is still alive. */
    internal fun hostActivity(): Activity? = liveHost()

    /** The host is going away for good: close the player shown in the mini window. */
    fun onHostFinishing(activity: Activity) {
        if (host?.get() === activity && window != null) owner?.get()?.close()
    }

    /** The host stopped while the mini window was showing. */
    fun onHostStopped(launchingAnother: Boolean) {
        if (window == null) return
        val player = owner?.get() ?: return
        // Stopped right after leaving picture-in-picture: the floating window was closed.
        if (SystemClock.elapsedRealtime() - floatingLeftAt < FLOATING_CLOSE_MS) {
            return closedFloating()
        }
        // Opening another screen or showing an ad is not leaving the app.
        if (!launchingAnother && !adShowing) player.onAppLeftWhileMini()
    }

    /** The viewer toggled playback, so the end of an ad no longer resumes it. */
    internal fun onViewerToggled() {
        resumeAfterAd = false
    }

    /**
     * Reports an ad starting or ending: a playing mini player pauses for it and resumes
     * when it ends.
     */
    fun setAdShowing(showing: Boolean) {
        val player = owner?.get()
        if (showing) {
            // Each report restarts the AD_LIMIT_MS window.
            adSince = SystemClock.elapsedRealtime()
            // Only a mini player that was playing is marked for resume, so an ad never starts a
            // paused one.
            if (window != null && player != null && player.miniState().playing) {
                resumeAfterAd = true
                player.pauseForMini()
            }
        } else {
            adSince = 0L
            // Resume only a player that was paused for the ad.
            if (resumeAfterAd && window != null) player?.resumeForMini()
            resumeAfterAd = false
        }
    }

    /** Whether an ad was reported as showing within AD_LIMIT_MS. */
    val adShowing: Boolean
        get() = adSince != 0L &&
                SystemClock.elapsedRealtime() - adSince < AD_LIMIT_MS

    /** What the host overlaps, and its bottom inset, for this window and the ones that follow. */
    fun setObstacles(clear: List<NativePlayerMiniLayout.Area>, bottomInset: Float?) {
        keepClear = clear
        // A null inset keeps the stored value for later windows, while the current window receives
        // the null.
        if (bottomInset != null) bottomInsetDp = bottomInset
        window?.setObstacles(clear, bottomInset)
    }

    /**
     * Shows a new mini window for [player] on the host. Nothing happens when there is no
     * host to dock it into.
     */
    internal fun show(player: NativePlayback, accent: IntArray): NativePlayerMiniWindow? {
        val activity = liveHost() ?: return null
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
        // At most one window exists; a previous one is removed first.
        removeWindow()
        val created = NativePlayerMiniWindow(activity, accent, listener).also {
            // Carries the last spot and obstacles over from earlier windows.
            it.setWanted(wanted)
            it.setObstacles(keepClear, bottomInsetDp)
            content.addView(it, FrameLayout.LayoutParams(1, 1))
            // The host may already be floating, with no change event to announce it.
            if (activity.isInPictureInPictureMode) it.setFloating(true)
        }
        this.owner = WeakReference(player)
        window = created
        // A pause made for an earlier window's ad must not resume this one.
        resumeAfterAd = false
        return created
    }

    internal fun hide() {
        removeWindow()
        // Without an owner, later window callbacks and host events reach no player.
        owner = null
        resumeAfterAd = false
        // A floating host has nothing left to show once the window is gone.
        if (hostFloating) dismissFloating()
    }

    internal fun window(): NativePlayerMiniWindow? = window
}
