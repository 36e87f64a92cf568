package com.jalmenex.ipelis.nativeplayer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * The full-screen player. It draws the [NativePlayback] it attaches to through
 * [NativePlayerControls] and the [NativePlayerSettingsSheet], and turns taps, pinches and
 * remote keys into playback actions. Views are built in code.
 */
class NativePlayerActivity : Activity(), NativePlayback.Screen, NativePlayerControls.Callbacks {

    lateinit var playback: NativePlayback
        private set
    val player: ExoPlayer? get() = playback.player
    val request: NativePlayerRequest? get() = playback.request
    val subtitles: NativePlayerSubtitles get() = playback.subtitles

    lateinit var playerView: PlayerView
        private set
    lateinit var controls: NativePlayerControls
        private set
    lateinit var sheet: NativePlayerSettingsSheet
        private set
    private val sheetHost = NativePlayerActivitySheetHost(this)
    private lateinit var root: FrameLayout

    /** The request the controls and sheet were built for. */
    private var built: NativePlayerRequest? = null

    val isTelevision: Boolean by lazy { packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }

    /** Index in [IMAGE_MODES]: the viewer's pick, kept by the playback, else the request's scale. */
    var resizeIndex: Int
        get() = playback.resizeIndex ?: when (request?.scale) { "zoom" -> 1; "fill" -> 2; else -> 0 }
        set(value) { playback.resizeIndex = value }

    /** Whether playback resumes when the subtitle picker returns. */
    var resumeAfterPicker = false

    /** Another screen of ours (the picker, the app) is coming up: stopping is not leaving. */
    var launchingAnother = false

    /** Asked to come back to the front and not there yet. */
    override var wantsFront = false
        private set

    private var attached = false
    private var handedToMini = false
    private var locked = false
    private var resumed = false

    /** The speed a held 2x goes back to; null while none is held. */
    private var speedBeforeBoost: Float? = null

    private val zoom = NativePlayerZoom()
    private var lastFocusX = 0f
    private var lastFocusY = 0f

    private val pinch by lazy {
        ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                lastFocusX = detector.focusX
                lastFocusY = detector.focusY
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val surface = playerView.videoSurfaceView ?: return false
                // The focus is measured from the centre, the pivot the surface scales around; the
                // focus movement is the pan.
                zoom.pinch(
                    detector.scaleFactor,
                    detector.focusX - playerView.width / 2f,
                    detector.focusY - playerView.height / 2f,
                    detector.focusX - lastFocusX,
                    detector.focusY - lastFocusY,
                    surface.width.toFloat(),
                    surface.height.toFloat(),
                )
                lastFocusX = detector.focusX
                lastFocusY = detector.focusY
                applyZoom()
                controls.showHud(zoom.label())
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                zoom.end()
                applyZoom()
            }
        })
    }

    private val taps by lazy {
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (locked) controls.showHud(LOCKED_HINT, 2000) else controls.toggle()
                return true
            }

            // Held: unlocks a locked screen, else plays at 2x until released.
            override fun onLongPress(e: MotionEvent) {
                if (locked) {
                    locked = false
                    controls.setLocked(false)
                    controls.show()
                    return
                }
                val exo = player?.takeIf { it.isPlaying } ?: return
                speedBeforeBoost = exo.playbackParameters.speed
                exo.setPlaybackSpeed(2f)
                controls.setSpeedBoost(true)
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pending = NativePlayerBus.takePendingRequest()
        val current = NativePlayback.current()
        val start = NativePlayerScreenPolicy.onCreate(
            hasRequest = pending != null,
            playbackAlive = current != null,
            playbackInMini = current?.miniMode == true,
            screenRequested = current?.takeScreenRequest() == true,
            playbackHasScreen = current?.screen != null,
        )
        if (start == NativePlayerScreenPolicy.Start.BOUNCE_TO_APP) showApp()
        if (start == NativePlayerScreenPolicy.Start.BOUNCE_TO_APP || start == NativePlayerScreenPolicy.Start.LEAVE)
            return finish()
        playback = current ?: NativePlayback.obtain(this)
        val first = pending ?: playback.request ?: return finish()
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        playerView = PlayerView(this).apply {
            useController = false
            setOnTouchListener { _, event -> onVideoTouch(event) }
        }
        root.addView(playerView, FrameLayout.LayoutParams(-1, -1))
        bind(first)
        setContentView(root)
        playback.attach(this, playerView)
        attached = true
        if (pending != null) playback.load(pending)
    }

    /** Shows [next]; a new accent or button set rebuilds the controls and the sheet. */
    private fun bind(next: NativePlayerRequest) {
        val old = built
        built = next
        if (old == null || old.accent != next.accent || old.hasSources != next.hasSources || old.hasEpisodes != next.hasEpisodes) {
            if (old != null) { root.removeView(controls); root.removeView(sheet) }
            controls = NativePlayerControls(
                this, next.accent, next.hasSources, next.hasEpisodes,
                tv = isTelevision, canMinimize = canMinimize(), callbacks = this,
            )
            sheet = NativePlayerSettingsSheet(this, next.accent, sheetHost)
            root.addView(controls, FrameLayout.LayoutParams(-1, -1))
            root.addView(sheet, FrameLayout.LayoutParams(-1, -1))
            // New controls start blank: give them what the player already shows.
            player?.let { setPlaying(it.isPlaying); setBuffering(it.playbackState == Player.STATE_BUFFERING) }
            controls.setQuality(playback.qualityLabel)
            controls.setLocked(locked)
        }
        controls.setTitle(next.title, next.subtitle)
        controls.setEpisodeSteps(next.hasPreviousEpisode, next.hasNextEpisode)
        playerView.resizeMode = IMAGE_MODES[resizeIndex].first
    }

    private fun onVideoTouch(event: MotionEvent): Boolean {
        if (!locked) pinch.onTouchEvent(event)
        taps.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) endBoost()
        return true
    }

    private fun endBoost() {
        val speed = speedBeforeBoost ?: return
        speedBeforeBoost = null
        player?.setPlaybackSpeed(speed)
        controls.setSpeedBoost(false)
    }

    private fun applyZoom() {
        playerView.videoSurfaceView?.run {
            scaleX = zoom.scale
            scaleY = zoom.scale
            translationX = zoom.translationX
            translationY = zoom.translationY
        }
    }

    fun resetZoom() {
        zoom.reset()
        applyZoom()
    }

    fun enterImmersive() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).run {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    fun startEpisodes() = stepAside("episodes")

    /** Pauses, asks the app for [name] (episodes, torrent files, sources) and shows it until `resume`. */
    fun stepAside(name: String) {
        player?.pause()
        NativePlayerBus.emit("command", mapOf("name" to name))
        showApp()
    }

    // -- NativePlayback.Screen

    override fun setPlaying(playing: Boolean) {
        controls.setPlaying(playing)
        playerView.keepScreenOn = playing
    }

    override fun setBuffering(on: Boolean) = controls.setBuffering(on)
    override fun setQuality(label: String?) = controls.setQuality(label)
    override fun setProgress(positionMs: Long, durationMs: Long, bufferedMs: Long) =
        controls.setProgress(positionMs, durationMs, bufferedMs)
    override fun setTorrentInfo(text: String?) = controls.setTorrentInfo(text)
    override fun setEpisodeSteps(hasPrevious: Boolean, hasNext: Boolean) = controls.setEpisodeSteps(hasPrevious, hasNext)
    override fun showControls() = controls.show()
    override fun showStatus(phase: String, message: String?, detail: String?, hasSources: Boolean) =
        controls.showStatus(phase, message, detail, hasSources)
    override fun showHud(text: String, durationMs: Long) = controls.showHud(text, durationMs)
    override fun refreshSheet() = sheet.refresh()

    override fun onSourceAdopted(next: NativePlayerRequest) = bind(next)

    override fun onSourceLoading(next: NativePlayerRequest) {
        bind(next)
        resetZoom()
        // What the playback dropped for the new source; it keeps the status of managed requests.
        controls.setQuality(null)
        if (!next.torrent) controls.setTorrentInfo(null)
        if (!next.managed) controls.showStatus("none", null, null, false)
    }

    override fun handOffToMini() {
        handedToMini = true
        finish()
    }

    override fun resumeFromAside() {
        bringToFront()
        player?.play()
    }

    override fun bringToFront() {
        if (resumed) return
        wantsFront = true
        startActivity(Intent(this, NativePlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    override fun canMinimize(): Boolean = NativePlayerMini.hasHost && !isTelevision

    /** Puts the app's screen over this one. */
    override fun showApp() {
        launchingAnother = true
        val host = NativePlayerMini.hostActivity() ?: return
        host.startActivity(Intent(host, host.javaClass).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    // -- NativePlayerControls.Callbacks

    override fun onTogglePlay() = playback.togglePlay()

    override fun onSeekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    override fun onSkip(deltaMs: Long) {
        val exo = player ?: return
        exo.seekTo((exo.currentPosition + deltaMs).coerceAtLeast(0L))
        controls.showHud(if (deltaMs < 0) "−${-deltaMs / 1000} s" else "+${deltaMs / 1000} s")
    }

    /** A listed source is picked in the sheet; otherwise the app shows its own. */
    override fun onSources() {
        if (request?.sources.orEmpty().size > 1) sheet.open(NativePlayerSettingsSheet.Tab.Source)
        else stepAside("sources")
    }

    override fun onEpisodes() = startEpisodes()
    override fun onSettings() = sheet.open()

    override fun onResizeMode() {
        val index = (resizeIndex + 1) % IMAGE_MODES.size
        resizeIndex = index
        playerView.resizeMode = IMAGE_MODES[index].first
        resetZoom()
        controls.showHud(IMAGE_MODES[index].second)
    }

    override fun onLock() {
        locked = true
        controls.setLocked(true)
        controls.showHud(LOCKED_HINT, 2000)
    }

    override fun onBack() = finish()

    override fun onRetry() {
        // The app retries the requests it manages, as it expands them.
        if (request?.managed == true) NativePlayerBus.emit("command", mapOf("name" to "retry"))
        else { playback.showStatus("none", null, null); playback.retryAfterError() }
    }

    override fun onEpisodeStep(delta: Int) =
        NativePlayerBus.emit("command", mapOf("name" to "episodeStep", "delta" to delta))

    override fun onMinimize() {
        playback.minimize()
    }

    override fun onInteraction() = controls.keepAlive()

    // -- Activity

    override fun onStart() {
        super.onStart()
        if (attached) playback.onScreenBack()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        wantsFront = false
        launchingAnother = false
        enterImmersive()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        val exo = if (attached && !isFinishing) player else null
        if (exo?.isPlaying != true) return
        // Background mode plays on when the viewer leaves the app; our own screens pause it.
        if (playback.backgroundMode && !launchingAnother) playback.onScreenLeftPlaying() else exo.pause()
    }

    override fun onDestroy() {
        when (NativePlayerScreenPolicy.onDestroy(attached, handedToMini)) {
            // With the screen still attached, end() leaves the release to detach().
            NativePlayerScreenPolicy.End.END_PLAYBACK -> { playback.end(); playback.detach(this, playerView) }
            NativePlayerScreenPolicy.End.KEEP_PLAYING -> playback.detach(this, playerView)
            NativePlayerScreenPolicy.End.NOTHING -> {}
        }
        super.onDestroy()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        when (NativePlayerBackPolicy.decide(sheet.isOpen, locked)) {
            NativePlayerBackPolicy.Action.CLOSE_SHEET -> sheet.close()
            NativePlayerBackPolicy.Action.REMIND_LOCKED -> controls.showHud(LOCKED_HINT, 2000)
            NativePlayerBackPolicy.Action.LEAVE -> onBack()
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_SUBTITLE) return
        val uri = data?.data
        if (resultCode == RESULT_OK && uri != null)
            playback.selectSubtitle(subtitles.addExternal("Subtítulo (archivo)", uri.toString()))
        if (resumeAfterPicker) player?.play()
        resumeAfterPicker = false
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        (attached && event.action == KeyEvent.ACTION_DOWN && remoteKey(event.keyCode)) || super.dispatchKeyEvent(event)

    /**
     * The remote: media keys anywhere; the D-pad by the controls' focus zone. False leaves the key
     * to the focused view (the sheet, the status actions, moves within a row).
     */
    private fun remoteKey(code: Int): Boolean {
        when (code) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { onTogglePlay(); return true }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { onSkip(10_000L); return true }
            KeyEvent.KEYCODE_MEDIA_REWIND -> { onSkip(-10_000L); return true }
            KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                val delta = if (code == KeyEvent.KEYCODE_MEDIA_NEXT) 1 else -1
                if (controls.canStepEpisode(delta)) onEpisodeStep(delta)
                return true
            }
        }
        if (sheet.isOpen || locked || controls.hasStatusActions()) return false
        return when (controls.zone()) {
            NativePlayerControls.Zone.PROGRESS -> when (code) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { onSkip(-10_000L); controls.show(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { onSkip(10_000L); controls.show(); true }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { onTogglePlay(); controls.show(); true }
                KeyEvent.KEYCODE_DPAD_UP -> { controls.focusPlay(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { controls.show(); true }
                else -> false
            }
            NativePlayerControls.Zone.PLAY -> when (code) {
                KeyEvent.KEYCODE_DPAD_UP -> { controls.focusTop(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { controls.releaseFocus(); true }
                else -> false
            }
            NativePlayerControls.Zone.TOP -> (code == KeyEvent.KEYCODE_DPAD_DOWN).also { if (it) controls.focusPlay() }
        }
    }

    companion object {
        /** Playback speeds offered in the sheet. */
        val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

        /** Image modes: the player view's resize mode and its name. */
        val IMAGE_MODES = listOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT to "Ajustar",
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "Recortar",
            AspectRatioFrameLayout.RESIZE_MODE_FILL to "Estirar",
        )

        /** Request code of the subtitle file picker (NativePlayerActivitySheetHost). */
        internal const val PICK_SUBTITLE = 4107

        private const val LOCKED_HINT = "Pantalla bloqueada · mantén pulsado para desbloquear"
    }
}
