/*
 * Adapts a NativePlayerActivity to the settings sheet's host callbacks. It decides which tabs
 * appear and builds each tab's choices as label/selected/action rows. Picks are forwarded to the
 * activity's player, playback helper, subtitle manager and controls. Source changes and
 * translation leave the activity as NativePlayerBus "command" events instead of being handled
 * here. Two fields carry state between calls: firstAnchor lasts from the FirstPoint sync step to
 * the SecondPoint step, and lineSyncResume ties beginLineSync to the finishLineSync that follows
 * it.
 */
package com.jalmenex.ipelis.nativeplayer

import android.content.Intent
import androidx.media3.common.C
import kotlin.math.abs

class NativePlayerActivitySheetHost(private val activity: NativePlayerActivity) : NativePlayerSettingsSheet.Host {

    /**
     * Subtitles, Speed, Volume and Image are always offered; the other tabs depend on the current
     * tracks and request, so the list is rebuilt from live state on every call.
     */
    override fun tabs(): List<NativePlayerSettingsSheet.Tab> {
        val player = activity.player
        val tracks = player?.currentTracks
        return buildList {
            add(NativePlayerSettingsSheet.Tab.Subtitles)
            // Audio and Quality need more than one choice of that type, so a stream with a single
            // audio track hides Audio; with no player, tracks is null and both tabs are left out.
            if (tracks != null && activity.playback.trackChoices(tracks, C.TRACK_TYPE_AUDIO).size > 1) add(NativePlayerSettingsSheet.Tab.Audio)
            if (tracks != null && activity.playback.trackChoices(tracks, C.TRACK_TYPE_VIDEO).size > 1) add(NativePlayerSettingsSheet.Tab.Quality)
            add(NativePlayerSettingsSheet.Tab.Speed)
            add(NativePlayerSettingsSheet.Tab.Volume)
            add(NativePlayerSettingsSheet.Tab.Image)
            // Source needs at least two named sources; a null request counts as none.
            if (activity.request?.sources.orEmpty().size > 1) add(NativePlayerSettingsSheet.Tab.Source)
            if (activity.request?.hasEpisodes == true) add(NativePlayerSettingsSheet.Tab.Episodes)
            if (activity.request?.hasTorrentFiles == true) add(NativePlayerSettingsSheet.Tab.Files)
        }
    }

    override fun onSheetClosed() {
        activity.enterImmersive()
    }

    /**
     * Every tab returns an empty list while there is no player, even Source and Image, which do
     * not use it; Subtitles, Episodes and Files fall to the else branch because they are served by
     * other host methods.
     */
    override fun choices(tab: NativePlayerSettingsSheet.Tab): List<NativePlayerSettingsSheet.Choice> {
        val player = activity.player ?: return emptyList()
        return when (tab) {
            NativePlayerSettingsSheet.Tab.Audio ->
                activity.playback.trackChoices(player.currentTracks, C.TRACK_TYPE_AUDIO).map { choice ->
                    NativePlayerSettingsSheet.Choice(choice.label, selected = choice.selected) {
                        activity.playback.selectAudioTrack(choice)
                    }
                }
            NativePlayerSettingsSheet.Tab.Quality -> {
                val params = player.trackSelectionParameters
                // "Automatic" is selected only while no video override is set.
                val automatic = params.overrides.values.all { it.mediaTrackGroup.type != C.TRACK_TYPE_VIDEO }
                // Automática comes first, then one row per video track; a track row is marked only
                // when an override exists, so the track the adaptive selector is playing is not
                // shown as chosen next to Automática.
                buildList {
                    val currentQuality = activity.playback.qualityLabel
                    add(
                        NativePlayerSettingsSheet.Choice(
                            label = "Automática",
                            detail = "Se adapta a tu conexión" +
                                (currentQuality?.let { " · ahora $it" } ?: ""),
                            selected = automatic,
                        ) {
                            // Clearing every video override and re-enabling the video type hands
                            // selection back to adaptive choice, which also makes automatic true
                            // the next time the list is built.
                            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                                .build()
                        },
                    )
                    activity.playback.trackChoices(player.currentTracks, C.TRACK_TYPE_VIDEO).forEach { choice ->
                        add(
                            NativePlayerSettingsSheet.Choice(choice.label, selected = !automatic && choice.selected) {
                                activity.playback.selectTrack(choice, C.TRACK_TYPE_VIDEO)
                            },
                        )
                    }
                }
            }
            // Speeds are matched within 0.01 because they are floats; 1.0 is labelled "Normal" and
            // 1.5 becomes "1.5x".
            NativePlayerSettingsSheet.Tab.Speed ->
                NativePlayerActivity.SPEEDS.map { speed ->
                    NativePlayerSettingsSheet.Choice(
                        label = if (speed == 1.0f) "Normal" else "${speed}x",
                        selected = abs(player.playbackParameters.speed - speed) < 0.01f,
                    ) { player.setPlaybackSpeed(speed) }
                }
            // The gain is shown as a truncated percentage, so 1.5 reads "150%"; the same 0.01
            // tolerance decides which level is marked.
            NativePlayerSettingsSheet.Tab.Volume ->
                NativePlayerVolumeBoost.LEVELS.map { gain ->
                    NativePlayerSettingsSheet.Choice(
                        label = if (gain == 1.0f) "Normal" else "${(gain * 100).toInt()}%",
                        selected = abs(activity.playback.boost.gain - gain) < 0.01f,
                    ) { activity.playback.boost.gain = gain }
                }
            // Each mode pairs a resize mode with its label; the index is stored in resizeIndex,
            // which is what marks the row later, and zoom is reset after the mode changes.
            NativePlayerSettingsSheet.Tab.Image ->
                NativePlayerActivity.IMAGE_MODES.mapIndexed { index, mode ->
                    NativePlayerSettingsSheet.Choice(mode.second, selected = index == activity.resizeIndex) {
                        activity.resizeIndex = index
                        activity.playerView.resizeMode = mode.first
                        activity.resetZoom()
                    }
                }
            NativePlayerSettingsSheet.Tab.Source -> {
                val sources = activity.request?.sources.orEmpty()
                // With no request current is -1, so no row is marked.
                val current = activity.request?.currentSource ?: -1
                sources.mapIndexed { index, name ->
                    NativePlayerSettingsSheet.Choice(name, selected = index == current) {
                        // Tapping the source already playing only closes the sheet; any other
                        // index is sent as a pickSource command.
                        if (index != current) {
                            NativePlayerBus.emit("command", mapOf("name" to "pickSource", "index" to index))
                        }
                        activity.sheet.close()
                    }
                }
            }
            else -> emptyList()
        }
    }

    /**
     * Each cue of the active track becomes its start time and trimmed text; with no active track
     * the list is empty.
     */
    override fun subtitleLines(): List<Pair<Number, String>> =
        activity.subtitles.active?.cues.orEmpty().map { it.startMs to it.text.toString().trim() }

    /**
     * Entries are split at the first '|' only, so "es|Español" gives ("es", "Español") and a name
     * may itself contain '|'; entries with no '|' are dropped.
     */
    override fun translateLanguages(): List<Pair<String, String>> =
        activity.request?.translateLanguages.orEmpty()
            .mapNotNull { entry ->
                val parts = entry.split('|', limit = 2)
                if (parts.size == 2) parts[0] to parts[1] else null
            }

    /**
     * Merges three kinds of rows: Ninguno, the tracks held by the subtitle manager, and embedded
     * text tracks. An active managed track takes precedence, so an embedded row is marked only
     * when no managed track is active and text is not disabled.
     */
    override fun subtitles(): NativePlayerSettingsSheet.SubtitleModel {
        val player = activity.player
        val textChoices = player?.currentTracks?.let { activity.playback.trackChoices(it, C.TRACK_TYPE_TEXT) }.orEmpty()
        val textTracksDisabled = player?.trackSelectionParameters?.disabledTrackTypes?.contains(C.TRACK_TYPE_TEXT) == true
        val embeddedSelected = textChoices.any { it.selected }
        val choices = buildList {
            add(
                NativePlayerSettingsSheet.Choice(
                    label = "Ninguno",
                    selected = activity.subtitles.active == null && (textTracksDisabled || !embeddedSelected),
                ) {
                    // Turning subtitles off clears the remembered choice, drops the managed track
                    // and disables ExoPlayer text, so neither source keeps drawing.
                    activity.playback.rememberSubtitle(null, null)
                    activity.subtitles.select(null)
                    activity.playback.setExoTextEnabled(false)
                    activity.playback.refreshSubtitleTicker()
                },
            )
            activity.subtitles.tracks.forEach { track ->
                val origin = when {
                    track.sourceIndex >= 0 -> null
                    track.uri == null -> "Traducido"
                    else -> "Cargado por ti"
                }
                add(
                    NativePlayerSettingsSheet.Choice(track.label, detail = origin, selected = activity.subtitles.active === track) {
                        activity.playback.rememberSubtitle(track.label, track.language)
                        activity.playback.selectSubtitle(track)
                    },
                )
            }
            // Embedded tracks rendered by ExoPlayer.
            textChoices.forEach { choice ->
                add(
                    NativePlayerSettingsSheet.Choice(
                        label = choice.label,
                        detail = "Incrustado en el video",
                        selected = activity.subtitles.active == null && !textTracksDisabled && choice.selected,
                    ) {
                        // The managed track is deselected before the embedded track is picked so
                        // the two do not show at once; the remembered language comes from the
                        // chosen track's format.
                        activity.playback.rememberSubtitle(choice.label, choice.group.getTrackFormat(choice.index).language)
                        activity.subtitles.select(null)
                        activity.playback.refreshSubtitleTicker()
                        activity.playback.selectTrack(choice, C.TRACK_TYPE_TEXT)
                    },
                )
            }
        }
        // canTranslate also needs a translatable track, while translateAvailable only checks for
        // languages; firstPointSaved tells the sheet that a FirstPoint anchor is waiting.
        return NativePlayerSettingsSheet.SubtitleModel(
            tracks = choices,
            sizeSp = activity.subtitles.sizeSp,
            color = activity.subtitles.color,
            offsetMs = activity.subtitles.offsetMs,
            canTranslate = activity.request?.translateLanguages.orEmpty().isNotEmpty() &&
                activity.subtitles.tracks.any { it.translatable },
            translateAvailable = activity.request?.translateLanguages.orEmpty().isNotEmpty(),
            canSyncToLine = activity.subtitles.active?.cues?.isNotEmpty() == true,
            scale = activity.subtitles.scale,
            firstPointSaved = firstAnchor != null,
        )
    }

    /**
     * The source is the active track if it is translatable, otherwise the first translatable
     * track; with neither, nothing happens and the sheet stays open.
     */
    override fun translateTo(code: String, name: String) {
        val original = activity.subtitles.active
            ?.takeIf { it.translatable }
            ?: activity.subtitles.tracks.firstOrNull { it.translatable }
            ?: return
        activity.controls.showHud("Traduciendo…", 2500)
        // rawText answers through a callback, so the sheet is closed below without waiting; blank
        // or null text shows an error instead of sending a command.
        activity.subtitles.rawText(original) { raw ->
            if (!raw.isNullOrBlank()) {
                NativePlayerBus.emit(
                    "command",
                    mapOf("name" to "translate", "content" to raw, "language" to code, "label" to name),
                )
            } else {
                activity.controls.showHud("No se pudo leer el subtítulo", 2500)
            }
        }
        activity.sheet.close()
    }

    override fun commitSubtitleStyle() = activity.playback.emitSubtitleStyle()
    override fun adjustSubtitleOffset(deltaMs: Long) {
        activity.subtitles.adjustOffset(deltaMs)
        // Re-rendering at the current position makes the shift visible at once; without a player
        // position 0 is used.
        activity.subtitles.update(activity.player?.currentPosition ?: 0)
    }
    override fun canPickSubtitleFile(): Boolean = !activity.isTelevision
    override fun pickSubtitleFile() {
        // Remember whether playback should resume once the picker returns.
        activity.resumeAfterPicker = activity.player?.isPlaying == true
        activity.launchingAnother = true
        try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(pickerIntent(), NativePlayerActivity.PICK_SUBTITLE)
        } catch (e: Exception) {
            // No picker on this device. Say so rather than doing nothing.
            activity.resumeAfterPicker = false
            activity.controls.showHud("Este dispositivo no tiene selector de archivos", durationMs = 3_000)
        }
    }

    private fun pickerIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")
    override fun loadSubtitleUrl(url: String) {
        // The added external track is selected straight away.
        activity.playback.selectSubtitle(activity.subtitles.addExternal("Subtítulo (enlace)", url))
    }
    override fun resetSubtitleOffset() {
        // Resetting also discards a pending first anchor, so a later SecondPoint cannot use a
        // point taken under the old timing.
        firstAnchor = null
        activity.subtitles.resetOffset()
        activity.subtitles.update(activity.player?.currentPosition ?: 0)
    }

    override fun downloadSyncedSubtitle() {
        val track = activity.subtitles.active ?: return
        // Nothing is exported unless there is an active track with at least one cue.
        val cues = track.cues.orEmpty()
        if (cues.isEmpty()) return
        // Offset, scale and title are read on the calling thread before the worker starts.
        val offset = activity.subtitles.offsetMs
        val scale = activity.subtitles.scale
        val title = activity.request?.title
        val name = NativePlayerSubtitleExport.fileName(title, track.label)
        Thread {
            // Any Throwable while writing the SRT becomes a failure message instead of ending the
            // worker thread.
            val result = try {
                val path = NativePlayerSubtitleExport.save(activity, name, NativePlayerSubtitleExport.toSrt(cues, offset, scale))
                "Guardado en $path"
            } catch (e: Throwable) {
                "No se pudo guardar el subtítulo"
            }
            // The HUD is updated through runOnUiThread because the result is produced on the
            // worker thread.
            activity.runOnUiThread { activity.controls.showHud(result, 3500) }
        }.start()
    }
    override fun setSubtitleSize(sp: Float) { activity.subtitles.setSize(sp) }
    override fun setSubtitleColor(argb: Int) { activity.subtitles.setColor(argb) }

    /**
     * Holds (line start ms, playback position ms) from a FirstPoint step until SecondPoint
     * succeeds or the offset is reset.
     */
    private var firstAnchor: Pair<Long, Long>? = null
    private var lineSyncResume = false

    /**
     * Pauses so the user can match a line to the frozen position, and remembers whether playback
     * was running so finishLineSync can resume it.
     */
    override fun beginLineSync(): Long {
        val player = activity.player
        lineSyncResume = player?.isPlaying == true
        player?.pause()
        return player?.currentPosition ?: 0
    }

    /**
     * Returns a message for the sheet to show, or null. A null lineStartMs changes nothing but
     * still re-renders and resumes. Single sets offset = position - line start; a line starting at
     * 60000 heard at 62500 gives +2500.
     */
    override fun finishLineSync(mode: NativePlayerSettingsSheet.LineSync, lineStartMs: Long?, positionMs: Long): String? {
        var rejected: String? = null
        if (lineStartMs != null) when (mode) {
            NativePlayerSettingsSheet.LineSync.Single -> {
                firstAnchor = null
                activity.subtitles.setOffset(positionMs - lineStartMs)
            }
            NativePlayerSettingsSheet.LineSync.FirstPoint -> {
                firstAnchor = lineStartMs to positionMs
                // This is not an error: the message tells the user what to do next while the
                // anchor waits.
                rejected = "Primer punto guardado. Avanza o retrocede al menos 1 minuto, hasta otra frase, y pulsa «Fijar 2.º punto»."
            }
            NativePlayerSettingsSheet.LineSync.SecondPoint -> {
                val anchor = firstAnchor
                val fit = if (anchor != null) {
                    NativePlayerSubtitles.syncFromAnchors(anchor.first, anchor.second, lineStartMs, positionMs)
                } else null
                // On failure the first anchor is kept, so only the second point has to be retried.
                if (fit == null) {
                    rejected = "Esos dos puntos no sirven: tienen que estar separados al menos 30 s y corresponder a frases distintas que escuchaste en cada momento. Vuelve a intentarlo."
                } else {
                    firstAnchor = null
                    activity.subtitles.setSync(fit.first, fit.second)
                }
            }
        }
        activity.subtitles.update(activity.player?.currentPosition ?: 0)
        // Playback resumes only if it was running at beginLineSync, and the flag is cleared so a
        // later finish cannot resume by mistake.
        if (lineSyncResume) activity.player?.play()
        lineSyncResume = false
        return rejected
    }
    /**
     * The sheet is closed before the episode list opens.
     */
    override fun openEpisodes() { activity.sheet.close(); activity.startEpisodes() }
    override fun openTorrentFiles() { activity.sheet.close(); activity.stepAside("torrentFiles") }
}
