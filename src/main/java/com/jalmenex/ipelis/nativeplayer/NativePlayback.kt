/*
 * Keeps one ExoPlayer-backed playback alive apart from any activity, with the companion handing
 * out a single shared session through obtain and current. A full Screen or a floating mini window
 * attaches to show its state. load builds or reuses the player, wires its listeners, media session
 * and notifications, restores remembered audio and subtitle choices, and starts playback. Player
 * callbacks and two main-thread tickers push state to the attached screen, the mini window and
 * NativePlayerBus events. A failed hardware video decode is retried once on the software renderer
 * before the source is reported failed, and end releases the session now or when the last screen
 * detaches.
 */
package com.jalmenex.ipelis.nativeplayer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.edit
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.session.MediaSession
import androidx.media3.ui.PlayerView
import com.google.common.collect.ImmutableList
import java.util.Locale
import kotlin.math.roundToInt

/**
 * A player session kept outside any Activity so it can outlive them. The screen and
 * the mini window attach to it.
 */
class NativePlayback private constructor(private val context: Context) {
    /** What a player surface draws from this session. */
    interface Screen {
        fun setPlaying(playing: Boolean)
        fun setBuffering(on: Boolean)
        fun setQuality(label: String?)
        /**
         * Called every TICK_MS by the progress ticker; bufferedMs is the player's buffered
         * position on the timeline, not a buffered length.
         */
        fun setProgress(positionMs: Long, durationMs: Long, bufferedMs: Long)
        fun setTorrentInfo(text: String?)
        fun setEpisodeSteps(hasPrevious: Boolean, hasNext: Boolean)

        /** Surface the controls even if they had auto-hidden. */
        fun showControls()

        /**
         * hasSources comes from request.hasSources; attach replays the last status here, and phase
         * "none" with null texts means no status is set.
         */
        fun showStatus(phase: String, message: String?, detail: String?, hasSources: Boolean)

        /** A source was swapped in place — adopt its identity. */
        fun onSourceAdopted(next: NativePlayerRequest)

        /** A fresh [load] is about to replace what this screen was showing. */
        fun onSourceLoading(next: NativePlayerRequest)

        /** A short non-blocking message. */
        fun showHud(text: String, durationMs: Long)

        /** Re-derive the options sheet. */
        fun refreshSheet()

        val wantsFront: Boolean

        /**
         * Called by minimize as its last step, after the video surface has moved to the mini
         * window and this screen has stopped being the attached one.
         */
        fun handOffToMini()

        fun resumeFromAside()
        fun bringToFront()
        fun finish()

        /** Whether the front-end can currently be put away. */
        fun canMinimize(): Boolean

        fun showApp()
    }

    /**
     * Main-looper handler that runs both tickers and every posted callback; release clears all its
     * messages, while end removes only the progress ticker.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the source URI and headers set by each load; renewSource delegates to it.
     */
    private val urlRebase = UrlRebase()

    /**
     * Shared with every created player; load resets its gain only when the title changes, so
     * reloading the same title keeps the current boost.
     */
    val boost = NativePlayerVolumeBoost()

    /**
     * The lambda reads request on each use, so notifications see whichever request is current at
     * that moment.
     */
    private val notifications = NativePlayerNotifications(context) { request }
    val subtitles = NativePlayerSubtitles(context, null, main)
    private var mediaSession: MediaSession? = null

    /**
     * Set once by end and never cleared; current and obtain skip an ended session.
     */
    var ended = false
        private set
    /**
     * Limits the "initialized" bus event to one per load; load clears it, and the first
     * STATE_READY or a successful adopt sets it.
     */
    private var initializedSent = false

    var request: NativePlayerRequest? = null
        private set
    var player: ExoPlayer? = null
        private set
    var screen: Screen? = null
        private set

    private var screenView: PlayerView? = null
    private var trackSelector: DefaultTrackSelector? = null

    /** Whether the hardware video renderer has been switched off for the software one on this source. */
    var softwareFallback = false
        private set
    /**
     * Set when openScreen starts the activity; cleared by attach, or read and cleared once by
     * takeScreenRequest.
     */
    private var screenRequested = false
    /**
     * Refreshed every tick and clamped at zero; load seeds it with the start position, so a close
     * before the first tick still reports that position.
     */
    var lastPositionMs: Long = 0
        private set
    /**
     * 0 while the player's duration is TIME_UNSET.
     */
    var lastDurationMs: Long = 0
        private set
    var qualityLabel: String? = null
        private set
    private var torrentInfo: String? = null
    var resizeIndex: Int? = null
    /**
     * False only until the first load, which makes subtitles.reset apply the style that one time.
     */
    private var styleApplied = false
    /**
     * Last status set through showStatus, replayed to each screen in attach; load resets it for
     * unmanaged requests.
     */
    private var status: Triple<String, String?, String?> = Triple("none", null, null)
    /**
     * Counts progress ticks so the bus can be thinned to every other one.
     */
    private var tick = 0

    /**
     * Runs every TICK_MS from construction until end or release; with no player it only
     * reschedules itself.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            player?.let {
                lastPositionMs = kotlin.math.max(0L, it.currentPosition)
                lastDurationMs = it.duration.takeIf { duration -> duration != C.TIME_UNSET } ?: 0L
                screen?.setProgress(lastPositionMs, lastDurationMs, it.bufferedPosition)
                mini?.setProgress(lastPositionMs, lastDurationMs)
                // The bus only hears every other tick.
                if (tick++ % 2 == 0) {
                    // With 500 ms ticks the bus hears progress about once a second: ticks 0, 2 and
                    // 4 emit, ticks 1 and 3 do not.
                    NativePlayerBus.emit(
                        "progress",
                        mapOf(
                            "positionMs" to lastPositionMs,
                            "durationMs" to lastDurationMs,
                            "bufferedMs" to it.bufferedPosition,
                        ),
                    )
                }
            }
            // Reposts itself whether or not there is a player; only removeCallbacks in end or
            // release stops the chain.
            main.postDelayed(this, TICK_MS)
        }
    }

    /**
     * The ticker starts as soon as the session is constructed, before any load.
     */
    init { main.post(progressTicker) }

    /**
     * Added to each created player; only the first-frame, codec-error and input-format callbacks
     * do any work.
     */
    private val videoTrace = object : AnalyticsListener {
        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime,
            droppedFrames: Int,
            elapsedMs: Long,
        ) {}

        override fun onRenderedFirstFrame(
            eventTime: AnalyticsListener.EventTime,
            output: Any,
            renderTimeMs: Long,
        ) {
            // Publishes quality once the first frame renders, in addition to size changes;
            // showQuality ignores a label it already shows.
            player?.let { showQuality(it.videoSize) }
        }

        override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
            Log.w(TAG, "video codec error: $videoCodecError")
        }

        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {}

        override fun onVideoInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?,
        ) {
            // Keeps the subtitle timing in step with the frame rate of each new video input
            // format.
            subtitles.setVideoFrameRate(format.frameRate)
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Callbacks arriving after player was cleared are ignored.
            val exo = player ?: return
            when (playbackState) {
                Player.STATE_ENDED -> {
                    screen?.setBuffering(false); mini?.setBuffering(false)
                    // Controls are surfaced at the end so the viewer can act; togglePlay restarts
                    // from 0 in this state.
                    screen?.showControls(); NativePlayerBus.emit("ended")
                }
                Player.STATE_BUFFERING -> {
                    screen?.setBuffering(true); mini?.setBuffering(true)
                    NativePlayerBus.emit("buffering", mapOf("on" to true))
                }
                Player.STATE_READY -> {
                    screen?.setBuffering(false); mini?.setBuffering(false)
                    NativePlayerBus.emit("buffering", mapOf("on" to false))
                    // Only the first READY after a load emits initialized; READY after a seek or
                    // rebuffer only clears the buffering flag.
                    if (!initializedSent) {
                        initializedSent = true
                        val size = exo.videoSize
                        // Duration is reported as 0 unless positive, which also covers TIME_UNSET
                        // since that constant is negative.
                        NativePlayerBus.emit(
                            "initialized",
                            mapOf(
                                "durationMs" to (exo.duration.takeIf { d -> d > 0L } ?: 0L),
                                "width" to size.width,
                                "height" to size.height,
                            ),
                        )
                        screen?.showControls()
                    }
                }
            }
        }
        override fun onIsPlayingChanged(nowPlaying: Boolean) {
            screen?.setPlaying(nowPlaying); mini?.setPlaying(nowPlaying)
        }
        override fun onTracksChanged(tracks: Tracks) {
            // The software decoder could not take over the video either.
            if (softwareFallback && !videoPlayable(tracks)) giveUpUnplayableVideo()
            // Runs after the unplayable check, so a pending remembered embedded subtitle is
            // matched against every new track list that has groups.
            restoreEmbeddedSubtitle(tracks)
            // A subtitle track may have just appeared.
            screen?.refreshSheet()
        }
        override fun onVideoSizeChanged(size: VideoSize) {
            // aspectOf gives null while either dimension is 0, e.g. before the first video size is
            // known.
            mini?.setAspect(aspectOf(size))
            showQuality(size)
        }
        override fun onCues(cueGroup: CueGroup) {
            // Only for an active external subtitle: ExoPlayer cue changes force a redraw, and the
            // position update is posted to run after this callback returns.
            if (subtitles.active != null) {
                subtitles.forceRefresh()
                main.post {
                    subtitles.update(player?.currentPosition ?: 0L)
                }
            }
        }
        override fun onPlayerError(error: PlaybackException) {
            val code = error.errorCode
            Log.w(TAG, "player error ${PlaybackException.getErrorCodeName(code)}", error)
            // A request carrying a DRM license URL counts as protected.
            val protectedStream = request?.drmLicenseUrl != null
            // When Widevine is missing, the reported code becomes the unsupported-scheme code
            // below, whatever code ExoPlayer raised.
            val drmNeedsWidevine = protectedStream && !NativePlayerDrm.widevineSupported()
            // A protected stream is never handed to the software decoder.
            if (
                !protectedStream
                && trySoftwareDecoderFallback(error)
            ) return
            // 6001: DRM scheme unsupported.
            val reportedCode = if (drmNeedsWidevine) PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED else code
            // The constant name of the reported code, used as the bus name and as the status
            // detail.
            val title = PlaybackException.getErrorCodeName(reportedCode)
            screen?.setBuffering(false)
            // The mini window, if shown, switches to its failed look; load and retryAfterError
            // clear it.
            mini?.setFailed(true)
            NativePlayerBus.emit(
                "error",
                mapOf(
                    "code" to reportedCode,
                    "name" to title,
                    "message" to (error.message ?: ""),
                    "httpStatus" to PlaybackErrorInfo.httpStatus(error),
                ),
            )
            // Managed requests only get the bus event; unmanaged ones also show a failed status on
            // the screen.
            if (!(request?.managed ?: false))
                showStatus("failed", "No se pudo reproducir este archivo", title)
        }
    }

    /**
     * Updates external subtitles every SUBTITLE_TICK_MS; it stops rescheduling once there is no
     * player or no active external subtitle, and refreshSubtitleTicker restarts it.
     */
    private val subtitleTicker = object : Runnable {
        override fun run() {
            val exo = player
            if (exo != null && subtitles.active != null) {
                subtitles.update(exo.currentPosition)
                main.postDelayed(this, SUBTITLE_TICK_MS)
            }
        }
    }

    /** Takes [next] over in place when it is the source the player already has open. */
    private fun adopt(next: NativePlayerRequest): Boolean {
        val current = player ?: return false
        val prior = request ?: return false
        // Only the same URI is adopted; e.g. a request for the URI already playing but with a new
        // title is adopted, while a different URI goes through a full load.
        if (prior.uri != next.uri) return false
        // An errored or idle player has nothing running to take over, so adoption is refused and
        // load reloads.
        if (current.playerError != null || current.playbackState == Player.STATE_IDLE)
            return false
        request = next
        screen?.onSourceAdopted(next)
        // Marked sent so a later READY does not emit a second initialized.
        initializedSent = true
        // Replays the buffering and initialized events from the running player so bus listeners
        // get the same sequence a fresh load would give.
        NativePlayerBus.emit(
            "buffering",
            mapOf("on" to (current.playbackState == Player.STATE_BUFFERING)),
        )
        val size = current.videoSize
        NativePlayerBus.emit(
            "initialized",
            mapOf(
                "durationMs" to (current.duration.takeIf { d -> d > 0L } ?: 0L),
                "width" to size.width,
                "height" to size.height,
            ),
        )
        return true
    }

    // -- Audio language memory

    private fun applyAudioPreference(exo: ExoPlayer, request: NativePlayerRequest) {
        // The language last picked by hand, combined with the request's own preferences and its
        // rememberAudio flag.
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PREF_AUDIO_LANGUAGE, null)
        val languages = NativePlayerAudioPreference.languages(
            request.preferredAudioLanguages,
            stored,
            request.rememberAudio,
        )
        // Clearing audio overrides drops any track forced by selectAudioTrack, so the language
        // preference decides again for the new source.
        exo.trackSelectionParameters = exo.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setPreferredAudioLanguages(*languages.toTypedArray())
            .build()
    }

    /** A human-readable name for a track. */
    private fun describe(format: Format, type: Int, ordinal: Int): String {
        // Blank tags and "und" give no language; otherwise the tag becomes its display name in the
        // default locale with the first letter capitalized.
        val language = format.language?.takeIf { it.isNotBlank() && it != "und" }?.let {
            Locale(it).displayLanguage.replaceFirstChar { c -> c.uppercase() }
        }
        return when (type) {
            C.TRACK_TYPE_AUDIO -> {
                // Only 1, 2, 6 and 8 channels get a name; any other count gives no channel part.
                val channels = when (format.channelCount) {
                    1 -> "mono"
                    2 -> "estéreo"
                    6 -> "5.1"
                    8 -> "7.1"
                    else -> null
                }
                // In an English locale an English 6-channel track reads "English · 5.1"; with no
                // language, label or known layout, ordinal 2 reads "Audio 2".
                listOfNotNull(language ?: format.label, channels)
                    .joinToString(" · ")
                    .takeIf(String::isNotBlank) ?: "Audio $ordinal"
            }
            // Video falls back from the quality label to "<height>p", then to "Pista n" when the
            // height is 0 or unknown.
            C.TRACK_TYPE_VIDEO -> NativePlayerQuality.label(format.width, format.height)
                ?: format.height.takeIf { it > 0 }?.let { "${it}p" }
                ?: "Pista $ordinal"
            else -> format.label ?: language ?: "Subtítulo $ordinal"
        }
    }

    private fun dropMini() {
        // Does nothing outside mini mode, so the bus hears "mini" hidden only once.
        if (!miniMode) return
        miniMode = false
        NativePlayerMini.hide()
        NativePlayerBus.emit("mini", mapOf("showing" to false))
    }

    /** Lets both video renderers play again. */
    private fun enableVideoRenderers() {
        // No-op until a player with its selector exists.
        val selector = trackSelector ?: return
        val parameters = selector.buildUponParameters()
        // Under the software fallback the failed hardware renderer stays off.
        parameters.setRendererDisabled(HARDWARE_VIDEO_RENDERER, softwareFallback)
        // The software renderer is always enabled here, so a later disabling comes only from
        // trySoftwareDecoderFallback's counterpart settings.
        parameters.setRendererDisabled(SOFTWARE_VIDEO_RENDERER, false)
        selector.setParameters(parameters.build())
    }

    /**
     * Non-null only while in mini mode and the mini window exists, so every mini?. call is skipped
     * otherwise.
     */
    private val mini: NativePlayerMiniWindow?
        get() = if (miniMode) NativePlayerMini.window() else null

    var miniMode = false
        private set
    /**
     * Set by each load: true only for background requests on non-TV devices; onAppLeftWhileMini
     * keeps playing only when it is set.
     */
    var backgroundMode = false
        private set
    /**
     * Set only when onScreenLeftPlaying turned video off, so onScreenBack undoes only what it
     * disabled.
     */
    private var videoOffForBackground = false

    private fun isTelevision(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    /** Open the screen for a session that has none. */
    private fun openScreen() {
        // Without a host activity the call does nothing and screenRequested stays false.
        val host = NativePlayerMini.hostActivity() ?: return
        screenRequested = true
        val intent = Intent(host, NativePlayerActivity::class.java)
        // The new-task flag is added only off leanback (TV) devices.
        if (!isTelevision()) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        host.startActivity(intent)
    }

    /** Releases everything the session holds. */
    private fun release() {
        // Clears both tickers and any posted callbacks first, so none run against the released
        // player.
        main.removeCallbacksAndMessages(null)
        subtitles.release()
        notifications.release()
        mediaSession?.release(); mediaSession = null
        trackSelector = null
        val exo = player
        // player is nulled before release so listeners and posted work that check it see no
        // player.
        player = null
        exo?.removeListener(playerListener)
        exo?.release()
        // Clears the shared session only if it still points here, so a newer session is left in
        // place.
        if (live === this) live = null
    }

    /** Releases the player but keeps the session. */
    private fun releasePlayer() {
        // Unlike release, keeps the tickers, subtitles, screen and shared session; load uses it
        // when buffer settings change.
        val current = player ?: return
        player = null
        notifications.detach()
        mediaSession?.release(); mediaSession = null
        trackSelector = null
        current.removeListener(playerListener)
        // The view drops the player before it is released.
        screenView?.setPlayer(null)
        current.release()
    }

    /** What the viewer last chose, or null if they never chose anything. */
    private fun rememberedSubtitle(): NativePlayerSubtitleMemory.Remembered? {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or blank label means nothing is remembered; the language may still be null.
        val label = preferences.getString(PREF_SUBTITLE_LABEL, null)
            ?.takeIf { it.isNotBlank() } ?: return null
        return NativePlayerSubtitleMemory.Remembered(
            label,
            preferences.getString(PREF_SUBTITLE_LANGUAGE, null),
        )
    }

    // -- Subtitles

    /** A remembered subtitle waiting for the embedded tracks to appear. */
    private var pendingEmbeddedSubtitle: NativePlayerSubtitleMemory.Remembered? = null

    private fun restoreSubtitle() {
        // Drops any match still waiting from the previous source.
        pendingEmbeddedSubtitle = null
        rememberedSubtitle()?.let { remembered ->
            val external = subtitles.tracks.map {
                NativePlayerSubtitleMemory.Candidate(it.label, it.language)
            }
            // bestMatch gives an index into the candidate list, negative when nothing matches.
            val match = NativePlayerSubtitleMemory.bestMatch(remembered, external)
            if (match >= 0) return selectSubtitle(subtitles.tracks[match])

            // An embedded track does not exist until ExoPlayer parses the container.
            if (request?.embeddedSubtitles != false) pendingEmbeddedSubtitle = remembered
        }
        // Reached when nothing is remembered or no external track matched: a default external
        // track is selected, otherwise the ticker is refreshed, which stops it when no track is
        // active.
        subtitles.tracks.firstOrNull { it.selectedByDefault }?.let(::selectSubtitle)
            ?: refreshSubtitleTicker()
    }

    private fun restoreEmbeddedSubtitle(tracks: Tracks) {
        val remembered = pendingEmbeddedSubtitle ?: return
        // An update without groups keeps the remembered choice waiting for the next one.
        if (tracks.groups.isEmpty()) return
        // Cleared before matching, so only the first non-empty track list is tried.
        pendingEmbeddedSubtitle = null
        val choices = trackChoices(tracks, C.TRACK_TYPE_TEXT)
        val candidates = choices.map {
            NativePlayerSubtitleMemory.Candidate(
                it.label,
                it.group.getTrackFormat(it.index).language,
            )
        }
        NativePlayerSubtitleMemory.bestMatch(remembered, candidates)
            .takeIf { it >= 0 }
            ?.let {
                // Deselects any external subtitle and stops its ticker before switching to the
                // embedded track; selectTrack also re-enables the text type.
                subtitles.select(null)
                refreshSubtitleTicker()
                selectTrack(choices[it], C.TRACK_TYPE_TEXT)
            }
    }

    private fun showQuality(size: VideoSize) {
        val label = NativePlayerQuality.label(size.width, size.height)
        // An unchanged label pushes nothing, so repeated size and first-frame callbacks cost
        // little.
        if (label == qualityLabel) return
        qualityLabel = label; screen?.setQuality(label)
        if (label != null) {
            // Bitrate is shown only when positive; e.g. 4500000 bps gives "4500 kbps".
            val bitrate = player?.videoFormat?.bitrate
                ?.takeIf { it > 0 }?.let { "${it / 1_000} kbps" }
            Log.w(TAG, "video quality $label (${size.width}x${size.height}${bitrate?.let { ", $it" } ?: ""})")
        }
        screen?.refreshSheet()
    }

    /**
     * Moves a failed hardware video decode over to the software renderer, keeping the
     * position and playWhenReady.
     * @return whether the fallback was started
     */
    private fun trySoftwareDecoderFallback(error: PlaybackException): Boolean {
        val exo = player ?: return false
        val selector = trackSelector ?: return false
        // Only one fallback per source; load resets the flag.
        if (softwareFallback) return false
        val trace = Log.getStackTraceString(error)
        // A renderer error only counts when it came from the video renderer.
        val rendererError = error as? ExoPlaybackException
        if (rendererError != null && rendererError.type == ExoPlaybackException.TYPE_RENDERER) {
            val index = rendererError.rendererIndex
            // Rejects a renderer error from any indexed renderer other than the hardware video
            // one, or one with no index whose stack trace names no video codec class.
            if (index != C.INDEX_UNSET && index != HARDWARE_VIDEO_RENDERER ||
                index == C.INDEX_UNSET && !trace.contains("MediaCodecVideo")
            ) return false
        }
        // Past the renderer check the error must still be a decoder error code or name the video
        // decoder or renderer in its trace.
        val decoderFailed = error.errorCode in listOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        ) || trace.contains("MediaCodecVideoDecoderException") ||
            trace.contains("MediaCodecVideoRenderer")
        if (!decoderFailed) return false
        // Position and playWhenReady are read before re-preparing, so playback resumes where it
        // failed, clamped at 0.
        val position = exo.currentPosition.coerceAtLeast(0L)
        val playWhenReady = exo.playWhenReady
        softwareFallback = true
        val parameters = selector.buildUponParameters()
        parameters.setRendererDisabled(HARDWARE_VIDEO_RENDERER, true)
        parameters.setRendererDisabled(SOFTWARE_VIDEO_RENDERER, false)
        selector.setParameters(parameters.build())
        Log.w(
            TAG,
            "hardware video decoder failed (${PlaybackException.getErrorCodeName(error.errorCode)}); trying FFmpeg at ${position}ms",
        )
        screen?.showHud("Decodificando por software…", 3000L)
        // Seek, prepare, then restore playWhenReady: the player leaves its error state and
        // rebuilds with the hardware renderer disabled.
        exo.seekTo(position)
        exo.prepare()
        exo.playWhenReady = playWhenReady
        return true
    }

    /** Reports the source as failed when no video decoder can play it. */
    private fun giveUpUnplayableVideo() {
        val exo = player ?: return
        Log.w(TAG, "no video decoder can play this stream; giving the source up")
        // Pauses rather than releasing, so retryAfterError or a new load can still use the player.
        exo.pause()
        screen?.setBuffering(false)
        mini?.setFailed(true)
        // 4005: decoding format unsupported.
        val name = PlaybackException.getErrorCodeName(PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)
        NativePlayerBus.emit(
            "error",
            mapOf(
                "code" to PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                "name" to name,
                "message" to "No hay decodificador de vídeo para este formato",
            ),
        )
        if (!(request?.managed ?: false))
            showStatus("failed", "No se pudo reproducir este archivo", name)
    }

    /** Whether some video group of [tracks] can be decoded, or video is not wanted at all. */
    private fun videoPlayable(tracks: Tracks): Boolean {
        // Video switched off on purpose is not a decoding failure.
        if (player?.trackSelectionParameters?.disabledTrackTypes?.contains(C.TRACK_TYPE_VIDEO) == true)
            return true
        val video = tracks.groups.filter {
            it.type == C.TRACK_TYPE_VIDEO
        }
        // No video groups, e.g. an audio-only source, counts as playable.
        if (video.isEmpty()) return true
        return video.any { it.isSupported }
    }

    fun addSubtitleFile(label: String, uri: String) {
        subtitles.addExternal(label, uri)
        screen?.refreshSheet()
    }

    fun addTranslatedSubtitle(label: String, language: String?, content: String) {
        // ExoPlayer's own text is turned off so embedded cues are not drawn alongside the
        // translation.
        setExoTextEnabled(false)
        val track = subtitles.addText(label, language, content)
        // A null track from addText is reported to the viewer as an empty translation, and nothing
        // is remembered.
        if (track == null) {
            screen?.showHud("El subtítulo traducido está vacío", 2000)
            return
        }
        // The translated track is remembered like a hand choice.
        rememberSubtitle(label, language)
        refreshSubtitleTicker()
        screen?.refreshSheet()
    }

    /**
     * Display aspect including pixel ratio; e.g. 1440x1080 with ratio 4/3 gives about 1.78.
     */
    fun aspectOf(size: VideoSize): Float? =
        if (size.width > 0 && size.height > 0) size.width * size.pixelWidthHeightRatio / size.height.toFloat() else null

    /** Attach the player surface. */
    fun attach(screen: Screen, view: PlayerView) {
        this.screen = screen
        screenView = view
        // Attaching fulfils any pending screen request.
        screenRequested = false
        view.setPlayer(player)
        subtitles.attachView(view.subtitleView)
        // A screen taking over hides the mini window and reports it on the bus.
        if (miniMode) {
            miniMode = false
            NativePlayerMini.hide()
            NativePlayerBus.emit("mini", mapOf("showing" to false))
        }
        val exo = player
        // Replays the request, quality, torrent info, status and play state so a screen attaching
        // late shows the current session.
        request?.let(screen::onSourceAdopted)
        screen.setQuality(qualityLabel)
        screen.setTorrentInfo(torrentInfo)
        screen.showStatus(status.first, status.second, status.third, request?.hasSources == true)
        if (exo != null) {
            screen.setPlaying(exo.isPlaying)
            screen.setBuffering(exo.playbackState == Player.STATE_BUFFERING)
        }
    }

    fun bringToFront() {
        // With no screen attached, e.g. in mini mode, the activity is started instead.
        screen?.bringToFront() ?: openScreen()
    }

    fun close() {
        // Delegates to the attached screen's finish; with no screen, the session ends directly.
        screen?.finish() ?: end()
    }

    internal fun closeFromMini() {
        close()
    }

    /** Detach the player surface view. */
    fun detach(screen: Screen, view: PlayerView) {
        // A Screen that lost the foreground must not take down the one that has it.
        if (this.screen !== screen) return
        // Only the attached screen can clear itself, so detach order between two screens does not
        // matter.
        this.screen = null
        screenView = null
        subtitles.attachView(null)
        view.setPlayer(null)
        // If end ran while this screen held the player, the release it deferred happens now.
        if (ended) release()
    }

    /** Publishes the current subtitle style on the bus. */
    fun emitSubtitleStyle() {
        // The color is sent as an unsigned 32-bit value; e.g. ARGB -1 becomes 4294967295.
        NativePlayerBus.emit(
            "subtitleStyle",
            mapOf(
                "size" to subtitles.sizeSp.toDouble(),
                "color" to (subtitles.color.toLong() and 0xFFFFFFFFL),
            ),
        )
    }

    /** Ends the playback; the player is released once no screen holds it. */
    fun end() {
        // Only the first call does anything, so "closed" is emitted once.
        if (ended) return
        ended = true
        // Only the progress ticker stops here; release clears the rest.
        main.removeCallbacks(progressTicker)
        dropMini()
        NativePlayerBus.emit("closed", mapOf("positionMs" to lastPositionMs, "durationMs" to lastDurationMs))
        notifications.release()
        mediaSession?.release(); mediaSession = null
        // With a screen attached, release waits for that screen's detach.
        if (screen == null) release()
    }

    fun expand() {
        if (miniMode) bringToFront()
    }

    /**
     * Plays [next]. The current player is kept unless its buffer settings differ; a
     * request for the source already open may be adopted without reloading.
     */
    fun load(next: NativePlayerRequest) {
        // The request must ask for adoption and adopt must accept it; otherwise a full load
        // follows.
        if (next.adopt && adopt(next)) return
        val previous = request
        mini?.setFailed(false)
        // A different buffer value releases the player so createPlayer builds a new one with the
        // new setting.
        if (player != null && request?.buffer != next.buffer)
            releasePlayer()
        if (request?.title != next.title)
            boost.gain = next.volumeBoost
        // A created player gets a new selector, both listeners, the attached view or mini texture,
        // and a fresh media session.
        val exo = player ?: NativePlayerSource.createPlayer(
            context,
            next,
            DefaultTrackSelector(context, NativePlayerAdaptive.Factory()).also { trackSelector = it },
            boost,
        ).also { created ->
            created.addListener(playerListener)
            created.addAnalyticsListener(videoTrace)
            player = created
            screenView?.setPlayer(created)
            mini?.let { created.setVideoTextureView(it.texture) }
            mediaSession = MediaSession.Builder(context, created)
                .setId("imovie_native_player")
                .build()
        }
        // request is replaced before preferences and notifications, so later callbacks and the
        // notification lambda see the new one.
        request = next
        applyAudioPreference(exo, next)
        // Each new source starts on hardware decoding again.
        softwareFallback = false
        enableVideoRenderers()
        backgroundMode = next.background && !isTelevision()
        val session = mediaSession
        // Notifications are attached only in background mode with a media session; every other
        // load detaches them.
        if (backgroundMode && session != null) notifications.attach(exo, session)
        else notifications.detach()
        if (!next.torrent) torrentInfo = null
        // Embedded text is turned off for requests without it and back on only when the previous
        // request had it off.
        if (!next.embeddedSubtitles) setExoTextEnabled(false)
        else if (previous != null && !previous.embeddedSubtitles) setExoTextEnabled(true)
        subtitles.reset(next, !styleApplied)
        styleApplied = true
        // Runs after subtitles.reset so matching sees the new source's external tracks.
        restoreSubtitle()
        initializedSent = false
        lastPositionMs = next.startPositionMs
        qualityLabel = null
        // Managed requests keep whatever status was last set.
        if (!next.managed) status = Triple("none", null, null)
        screen?.onSourceLoading(next)
        urlRebase.setSource(next.uri, next.headers)
        val source = NativePlayerSource.mediaSource(
            context,
            next,
            urlRebase,
        ) { code ->
            main.post {
                NativePlayerBus.emit("authFailure", mapOf("code" to code))
            }
        }
        // Playback always starts at startPositionMs with play requested.
        exo.setMediaSource(source, next.startPositionMs)
        exo.prepare()
        exo.playWhenReady = true
    }

    fun miniState(): MiniState {
        val size = player?.videoSize
        val playing = player?.isPlaying == true
        // Width is scaled by pixel ratio so the pair gives the display aspect; 0x0 with no player.
        val width = if (size == null) 0 else (size.width * size.pixelWidthHeightRatio).roundToInt()
        val height = size?.height ?: 0
        return MiniState(playing, width, height, backgroundMode)
    }

    fun minimize(): Boolean {
        val exo = player ?: return false
        // Already being mini counts as success.
        if (miniMode) return true
        val current = screen ?: return false
        if (!current.canMinimize()) return false
        val accent = request?.accent ?: NativePlayerRequest.DEFAULT_ACCENT
        // A null window leaves everything unchanged and the call returns false.
        val window = NativePlayerMini.show(this, accent.toIntArray()) ?: return false
        miniMode = true
        // Video moves to the mini texture before the screen view drops the player.
        exo.setVideoTextureView(window.texture)
        window.setPlaying(exo.isPlaying)
        window.setBuffering(exo.playbackState == Player.STATE_BUFFERING)
        window.setFailed(exo.playerError != null)
        window.setProgress(lastPositionMs, lastDurationMs)
        window.setAspect(aspectOf(exo.videoSize))
        val view = screenView
        // The screen is cleared without detach: its view loses the player, subtitles lose their
        // view, and the screen is told to hand off last.
        screen = null
        screenView = null
        subtitles.attachView(null)
        view?.setPlayer(null)
        NativePlayerBus.emit("mini", mapOf("showing" to true))
        current.handOffToMini()
        return true
    }

    internal fun onAppLeftWhileMini() {
        // Background-mode sessions keep playing; others pause.
        if (!backgroundMode) player?.pause()
    }

    internal fun onMiniExpand() {
        // Managed requests ask bus listeners to expand; unmanaged ones bring the screen back
        // themselves.
        if (request?.managed ?: false) NativePlayerBus.emit("command", mapOf("name" to "expand"))
        else expand()
    }

    /** Turns the video back on once the screen is shown again. */
    fun onScreenBack() {
        if (!videoOffForBackground) return
        videoOffForBackground = false
        // The renderers are re-enabled before the video track type is turned back on.
        enableVideoRenderers()
        setVideoTrackDisabled(false)
    }

    /** Under software decoding, turns the video off while the screen is away. */
    fun onScreenLeftPlaying() {
        // Only under software decoding; hardware-decoded video keeps its track while away.
        if (!softwareFallback) return
        videoOffForBackground = true
        setVideoTrackDisabled(true)
    }

    internal fun pauseForMini() {
        player?.pause()
    }

    /** (Re)starts the subtitle ticker while an external subtitle is active. */
    fun refreshSubtitleTicker() {
        // Removed first so at most one ticker chain runs.
        main.removeCallbacks(subtitleTicker)
        if (subtitles.active != null) main.post(subtitleTicker)
    }

    /** Record or forget the subtitle the viewer selected by hand. */
    fun rememberSubtitle(label: String?, language: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit {
                // A null or blank label forgets both keys.
                if (label.isNullOrBlank()) remove(PREF_SUBTITLE_LABEL).remove(PREF_SUBTITLE_LANGUAGE)
                else putString(PREF_SUBTITLE_LABEL, label).putString(PREF_SUBTITLE_LANGUAGE, language)
            }
        // A hand choice overrides any remembered embedded track still waiting.
        pendingEmbeddedSubtitle = null
    }

    fun renewSource(uri: String, headers: Map<String, String>): String =
        urlRebase.renew(uri, headers)

    internal fun resumeForMini() {
        if (miniMode) player?.play()
    }

    fun retryAfterError() {
        val exo = player ?: return
        mini?.setFailed(false)
        // Re-prepares the existing player and requests play; the mini failed look is cleared
        // first.
        exo.prepare()
        exo.playWhenReady = true
    }

    /** Selects an audio track and, when allowed, remembers its language. */
    fun selectAudioTrack(choice: TrackChoice) {
        // The override is applied whether or not the language is remembered.
        selectTrack(choice, C.TRACK_TYPE_AUDIO)
        val language = choice.group.getTrackFormat(choice.index).language
        if (NativePlayerAudioPreference.shouldRemember(
                language, request?.rememberAudio == true,
            )
        ) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit { putString(PREF_AUDIO_LANGUAGE, language!!.trim()) }
        }
    }

    fun selectSubtitle(track: NativePlayerSubtitles.Track) {
        // Embedded text is disabled first so only the external track draws; the callback runs when
        // loading finishes and reports a failed load.
        setExoTextEnabled(false)
        subtitles.select(track) { loaded ->
            if (!loaded) screen?.showHud("No se pudo cargar el subtítulo", 2000)
            refreshSubtitleTicker()
            screen?.refreshSheet()
        }
    }

    fun selectTrack(choice: TrackChoice, type: Int) {
        val exo = player ?: return
        // Re-enables the type in case it was turned off, and replaces any earlier override for
        // that type with this single track.
        exo.trackSelectionParameters = exo.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(choice.group.mediaTrackGroup, ImmutableList.of(choice.index)))
            .build()
    }

    fun setEpisodeSteps(hasPrevious: Boolean, hasNext: Boolean) {
        // Kept on the request so a screen attaching later receives it through onSourceAdopted.
        request = request?.copy(hasPreviousEpisode = hasPrevious, hasNextEpisode = hasNext)
        screen?.setEpisodeSteps(hasPrevious, hasNext)
    }

    fun setExoTextEnabled(enabled: Boolean) {
        player?.run {
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled)
                .build()
        }
    }

    fun setTorrentStats(
        seeders: Int,
        leechers: Int,
        known: Int,
        speedBytes: Long,
        fileBytes: Long,
        totalBytes: Long,
    ) {
        // e.g. 524288 B/s gives "512 KB/s" and 3145728 B/s gives "3.0 MB/s", with the decimal mark
        // of the default locale.
        val rate = when {
            speedBytes <= 0 -> null
            speedBytes < 1_048_576 -> "%d KB/s".format(Locale.getDefault(), speedBytes / 1024)
            else -> "%.1f MB/s".format(Locale.getDefault(), speedBytes / 1_048_576.0)
        }
        val amount = when {
            fileBytes <= 0 -> null
            // "x de y" only when the total is larger than this file.
            totalBytes > fileBytes -> "${sizeText(fileBytes)} de ${sizeText(totalBytes)}"
            else -> sizeText(fileBytes)
        }
        // With no peers yet the known count is shown instead of peers and rate.
        torrentInfo =
            if (seeders + leechers == 0)
                "Buscando pares… ($known conocidos)" + (amount?.let { " · $it" } ?: "")
            else
                "Semillas $seeders · Leechers $leechers" +
                    (rate?.let { " · ↓ $it" } ?: "") +
                    (amount?.let { " · $it" } ?: "")
        screen?.setTorrentInfo(torrentInfo)
    }

    /**
     * e.g. 1610612736 bytes gives "1.5 GiB"; anything below 1 GiB is shown in MiB.
     */
    private fun sizeText(bytes: Long): String =
        if (bytes >= 1_073_741_824L) "%.1f GiB".format(Locale.getDefault(), bytes / 1.073741824E9)
        else "%.1f MiB".format(Locale.getDefault(), bytes / 1_048_576.0)

    fun setVideoTrackDisabled(disabled: Boolean) {
        val exo = player ?: return
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, disabled).build()
    }

    fun showMessage(text: String) {
        screen?.showHud(text, 2200)
    }

    fun showStatus(phase: String, message: String?, detail: String?) {
        status = Triple(phase, message, detail)
        screen?.showStatus(phase, message, detail, request?.hasSources == true)
    }

    fun takeScreenRequest(): Boolean {
        // Reports a pending screen request once and clears it.
        val requested = screenRequested
        screenRequested = false
        return requested
    }

    internal fun togglePlay() {
        val exo = player ?: return
        // An ended playback restarts from the beginning.
        if (exo.playbackState == Player.STATE_ENDED) {
            exo.seekTo(0L); exo.play()
        } else if (exo.isPlaying) exo.pause() else exo.play()
    }

    fun trackChoices(tracks: Tracks, type: Int): List<TrackChoice> = buildList {
        for (group in tracks.groups) {
            if (group.type != type) continue
            // Only supported tracks are listed, and size + 1 numbers them from 1 across all groups
            // of the type.
            for (i in 0 until group.length) {
                if (group.isTrackSupported(i)) {
                    val format = group.getTrackFormat(i)
                    add(TrackChoice(describe(format, type, size + 1), group, i, group.isTrackSelected(i)))
                }
            }
        }
    }.let { all ->
        // Video tracks: tallest first, one per label.
        if (type == C.TRACK_TYPE_VIDEO)
            // Sorted by height first, so distinctBy keeps the tallest track for each label.
            all.sortedByDescending { it.group.getTrackFormat(it.index).height }.distinctBy { it.label }
        else all
    }

    data class MiniState(
        val playing: Boolean,
        val width: Int,
        val height: Int,
        val backgroundAudio: Boolean,
    )

    /**
     * index is a track within group; selected is the player's selection at the time the list was
     * built.
     */
    class TrackChoice(val label: String, val group: Tracks.Group, val index: Int, val selected: Boolean)

    companion object {
        /** Renderer indexes of the two video renderers. */
        private const val HARDWARE_VIDEO_RENDERER = 0
        /**
         * These indexes are used to disable or enable renderers in the selector parameters and to
         * check a renderer error's index.
         */
        private const val SOFTWARE_VIDEO_RENDERER = 1
        const val PREFS = "native_player"
        private const val PREF_AUDIO_LANGUAGE = "last_audio_language"
        private const val PREF_SUBTITLE_LABEL = "last_subtitle_label"
        private const val PREF_SUBTITLE_LANGUAGE = "last_subtitle_language"
        private const val SUBTITLE_TICK_MS = 250L
        private const val TICK_MS = 500L
        private const val TAG = "NativePlayer"

        /**
         * The single shared session; its own release clears it.
         */
        private var live: NativePlayback? = null

        /** The surviving playback, or null. */
        fun current(): NativePlayback? = live?.takeIf { !it.ended }

        /** The surviving playback, or a fresh one. */
        fun obtain(context: Context): NativePlayback {
            // An ended session is replaced; the new one keeps the application context, so it holds
            // no activity.
            live?.takeIf { !it.ended }?.let { return it }
            return NativePlayback(context.applicationContext).also { live = it }
        }
    }
}
