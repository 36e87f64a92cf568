package com.jalmenex.ipelis.nativeplayer

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.jalmenex.ipelis.R
import java.util.Locale

/**
 * Controles propios del player nativo. Se construye **en código**, sin XML.
 *
 * Esta vista NO conoce ExoPlayer: recibe estado (`setPlaying`, `setProgress`, `setQuality`…) y
 * reporta taps por [Callbacks]. Así toda la lógica de reproducción queda en la Activity.
 */
class NativePlayerControls(
    context: Context,
    // Colores de acento del player.
    private val accent: List<Int>,
    hasSources: Boolean,
    hasEpisodes: Boolean,
    // Modo control remoto (TV): UI más grande y foco por D-pad.
    private val tv: Boolean = false,
    // Muestra el botón para achicar el player a una ventana flotante.
    private val canMinimize: Boolean = false,
    private val callbacks: Callbacks
) : FrameLayout(context) {

    interface Callbacks {
        fun onTogglePlay()
        fun onSeekTo(positionMs: Long)
        fun onSkip(deltaMs: Long)
        fun onSources()
        fun onEpisodes()
        fun onSettings()
        fun onResizeMode()
        fun onLock()
        fun onBack()
        fun onRetry()
        /** -1 = capítulo anterior, +1 = siguiente. */
        fun onEpisodeStep(delta: Int)
        /** Achica el player a una ventana flotante. */
        fun onMinimize()
        /** Cualquier interacción del usuario con los controles (botón, scrub, foco). */
        fun onInteraction()
    }

    /**
     * Bound to the main looper, because the posted runnables change views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var playing = false
    private var durationMs = 0L
    private var seeking = false
    private var locked = false
    private var torrentText: String? = null

    /** Escala grande cuando [tv] está activo. */
    private val scale = if (tv) 1.35f else 1f

    /** Controles que reciben foco del mando solo cuando se activa el foco remoto. */
    private val remoteViews = ArrayList<View>()

    /** `true` mientras los controles están visibles. */
    var controlsShown = false
        private set

    private val topBar = LinearLayout(context)
    private val centerRow = LinearLayout(context)
    private val bottomBar = LinearLayout(context)
    private val title = TextView(context)
    private val subtitle = TextView(context)
    private val quality = TextView(context)
    private val playButton = ImageButton(context)
    private val position = TextView(context)
    private val duration = TextView(context)
    private val seekBar = SeekBar(context)

    // Feedback: spinner (buffering), HUD central (±10s, velocidad, cambio de modo).
    private val ring = NativePlayerSpinner(context, accent.toIntArray())
    private val hud = TextView(context)
    private val boostPill = TextView(context)

    // Línea de estado del torrent, bajo el título.
    private val torrentLine = TextView(context)

    // Caption bajo el spinner durante la preparación.
    private val ringCaption = TextView(context)

    // Pantalla de estado (carga, cambio de fuente, error).
    private val status = LinearLayout(context)
    private val statusSpinner = NativePlayerSpinner(context, accent.toIntArray())
    private val statusMessage = TextView(context)
    private val statusDetail = TextView(context)
    private val statusActions = LinearLayout(context)

    // Botones de episodio anterior / siguiente (ocultos hasta setEpisodeSteps).
    private val previousEpisode: ImageButton
    private val nextEpisode: ImageButton

    init {
        setClipChildren(false)

        // Se crean antes que buildTop/buildCenter: en TV van en la barra superior y en
        // móvil flanqueando al play.
        previousEpisode = iconButton(R.drawable.np_ic_skip_previous, if (tv) 44 else 46) {
            callbacks.onEpisodeStep(-1)
        }.apply { contentDescription = "Episodio anterior"; visibility = GONE }
        nextEpisode = iconButton(R.drawable.np_ic_skip_next, if (tv) 44 else 46) {
            callbacks.onEpisodeStep(1)
        }.apply { contentDescription = "Episodio siguiente"; visibility = GONE }

        buildTop(hasSources, hasEpisodes)
        buildCenter()
        buildBottom()
        buildOverlays()
        // controlsShown is already false here, so changed is false. The TV focus blocking is skipped
        // and the bars just fade to alpha 0.
        applyVisibility(false)
    }

    private fun dp(value: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()

    // --- construcción de la "piel" --------------------------------------------------------

    private fun buildTop(hasSources: Boolean, hasEpisodes: Boolean) {
        topBar.orientation = LinearLayout.HORIZONTAL
        topBar.gravity = Gravity.CENTER_VERTICAL
        // The large bottom padding leaves room for the scrim gradient to fade below the buttons.
        topBar.setPadding(dp(16), dp(10), dp(16), dp(32))
        topBar.background = scrim(top = true)

        // Back: solo fuera de TV.
        if (!tv) {
            topBar.addView(
                iconButton(R.drawable.np_ic_back, 44) { callbacks.onBack() }
            )
        }

        // Botón "ventana pequeña": solo fuera de TV y si se puede minimizar.
        if (!tv && canMinimize) {
            topBar.addView(
                iconButton(R.drawable.np_ic_minimize, 44) { callbacks.onMinimize() }
                    .apply { contentDescription = "Ventana pequeña" }
            )
        }

        // Columna título + subtítulo.
        val titles = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        title.setTextColor(Color.WHITE)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f * scale)
        title.setTypeface(title.typeface, Typeface.BOLD)
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        subtitle.setTextColor(0xB3FFFFFF.toInt())
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f * scale)
        subtitle.maxLines = 1
        subtitle.ellipsize = TextUtils.TruncateAt.END
        subtitle.visibility = GONE

        // Línea de estado del torrent.
        torrentLine.setTextColor(accent.first())
        torrentLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f * scale)
        torrentLine.setTypeface(torrentLine.typeface, Typeface.BOLD)
        torrentLine.maxLines = 1
        torrentLine.ellipsize = TextUtils.TruncateAt.END
        torrentLine.visibility = GONE

        quality.setTextColor(Color.WHITE)
        quality.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f * scale)
        quality.setTypeface(quality.typeface, Typeface.BOLD)
        quality.setPadding(dp(5), 0, dp(5), 0)
        quality.background = GradientDrawable().apply {
            cornerRadius = dp(4).toFloat()
            setColor(0x33000000)
            setStroke(dp(1), 0xB3FFFFFF.toInt())
        }
        quality.visibility = GONE

        // calidad + subtítulo resumen en una fila.
        val subRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(quality, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(8)
                topMargin = dp(2)
            })
            addView(subtitle)
        }
        titles.addView(title)
        titles.addView(subRow)
        titles.addView(torrentLine)

        // Zero width with weight 1 lets the titles take the free space and ellipsize, instead of
        // pushing the buttons off screen.
        topBar.addView(titles, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(12)
            marginEnd = dp(8)
        })

        if (hasSources) {
            topBar.addView(
                pill("Fuente", onClick = { callbacks.onSources() })
            )
        }
        if (hasEpisodes) {
            topBar.addView(
                pill("Episodios", onClick = { callbacks.onEpisodes() })
            )
        }
        // Episodio anterior/siguiente: en TV en la barra superior; en móvil viven en la
        // línea principal, flanqueando al play (buildCenter).
        if (tv) {
            topBar.addView(previousEpisode)
            topBar.addView(nextEpisode)
        }
        topBar.addView(
            iconButton(R.drawable.np_ic_aspect, 44) { callbacks.onResizeMode() }
        )
        // Candado: solo fuera de TV.
        if (!tv) {
            topBar.addView(
                iconButton(R.drawable.np_ic_unlock, 44) { callbacks.onLock() }
            )
        }
        topBar.addView(
            // Ajustes.
            iconButton(R.drawable.np_ic_more, 44) { callbacks.onSettings() }
        )

        addView(topBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    private fun buildCenter() {
        centerRow.orientation = LinearLayout.HORIZONTAL
        centerRow.gravity = Gravity.CENTER

        // En móvil, los botones de episodio flanquean al play. En TV ya viven en la barra
        // superior.
        if (!tv) {
            // Margen externo al anterior para separarlo del resto de la fila.
            previousEpisode.layoutParams = (previousEpisode.layoutParams as LinearLayout.LayoutParams).apply {
                marginStart = 0
                marginEnd = dp(28)
            }
            centerRow.addView(previousEpisode)
        }

        // Saltos de −10s/+10s: solo fuera de TV.
        if (!tv) centerRow.addView(skipButton("−10") { callbacks.onSkip(-10_000L) })

        // Play/pausa — el ÚNICO omnipresente. Glass circular oscuro.
        playButton.setImageResource(R.drawable.np_ic_play)
        playButton.setColorFilter(Color.WHITE)
        playButton.background = if (tv) focusRing(glassCircle(), oval = true) else glassCircle()
        playButton.scaleType = ImageView.ScaleType.CENTER
        playButton.setOnClickListener { callbacks.onInteraction(); callbacks.onTogglePlay() }
        playButton.contentDescription = "Play / pause"
        takeFocusFromRemote(playButton)
        // Play centrado: 68dp (escalado) con 36dp de aire a cada lado.
        centerRow.addView(playButton, LinearLayout.LayoutParams(dp((scale * 68).toInt()), dp((68 * scale).toInt())).apply {
            marginStart = dp(36)
            marginEnd = dp(36)
        })

        if (!tv) centerRow.addView(skipButton("+10") { callbacks.onSkip(10_000L) })

        if (!tv) {
            // Margen externo al siguiente para separarlo del resto de la fila.
            nextEpisode.layoutParams = (nextEpisode.layoutParams as LinearLayout.LayoutParams).apply { marginStart = dp(28) }
            centerRow.addView(nextEpisode)
        }

        addView(centerRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    private fun buildBottom() {
        bottomBar.orientation = LinearLayout.HORIZONTAL
        bottomBar.gravity = Gravity.CENTER_VERTICAL
        bottomBar.setPadding(dp(18), dp(24), dp(18), dp(6))
        bottomBar.background = scrim(top = false)

        // Tiempos mono pequeños; barra ancha como elemento principal de la fila.
        listOf(position, duration).forEach { label ->
            label.setTextColor(0xE6FFFFFF.toInt())
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f * scale)
            label.typeface = Typeface.MONOSPACE
            label.text = "00:00"
        }

        // Barra de tiempo con progreso de carga (secondaryProgress).
        seekBar.max = SEEK_STEPS
        seekBar.splitTrack = false
        seekBar.setPadding(dp(12), 0, dp(12), 0)
        // Look "en reposo"; cambia en [setSeekBarDragging] al tocar/arrastrar.
        setSeekBarDragging(false)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser && durationMs > 0) {
                    // Only the time label follows the thumb while dragging; the seek itself waits
                    // for release. For example, progress 250 on a 3_600_000 ms video shows
                    // format(900_000) = "15:00".
                    position.text = format(durationMs * progress / SEEK_STEPS)
                }
            }
            override fun onStartTrackingTouch(s: SeekBar) {
                seeking = true
                setSeekBarDragging(true)
                // No auto-hide during a drag; onStopTrackingTouch schedules it again.
                handler.removeCallbacks(hideRunnable)
            }
            override fun onStopTrackingTouch(s: SeekBar) {
                seeking = false
                setSeekBarDragging(false)
                // With an unknown or zero duration, releasing the thumb does not seek at all. It
                // only restarts the hide timer.
                if (durationMs > 0) callbacks.onSeekTo(durationMs * s.progress / SEEK_STEPS)
                scheduleHide()
            }
        })

        // En TV la barra no toma foco.
        if (tv) seekBar.isFocusable = false

        bottomBar.addView(position)
        bottomBar.addView(
            seekBar,
            LinearLayout.LayoutParams(0, dp((28 * scale).toInt()), 1f).apply { marginStart = dp(2); marginEnd = dp(2) }
        )
        bottomBar.addView(duration)

        addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    private fun buildOverlays() {
        // Spinner propio de buffering, centrado.
        ring.visibility = GONE
        addView(ring, LayoutParams(dp(52), dp(52), Gravity.CENTER))

        // Caption debajo del spinner durante la preparación.
        ringCaption.setTextColor(0xCCFFFFFF.toInt())
        ringCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        ringCaption.gravity = Gravity.CENTER
        ringCaption.visibility = GONE
        addView(ringCaption, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            topMargin = dp(64)
        })

        // HUD central: feedback de ±10s, cambios de velocidad, pausa en pantalla.
        hud.setTextColor(0xFFFFFFFF.toInt())
        hud.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        hud.setTypeface(hud.typeface, Typeface.BOLD)
        hud.setPadding(dp(18), dp(10), dp(18), dp(10))
        hud.background = GradientDrawable().apply {
            cornerRadius = dp(18).toFloat()
            setColor(0xAA000000.toInt())
        }
        hud.visibility = GONE
        addView(hud, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply {
            topMargin = dp(72)
        })

        // Pill de velocidad: aparece mientras se mantiene presionado.
        boostPill.text = "2x  ▶▶"
        boostPill.setTextColor(0xFFFFFFFF.toInt())
        boostPill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        boostPill.setTypeface(boostPill.typeface, Typeface.BOLD)
        boostPill.setPadding(dp(16), dp(7), dp(16), dp(7))
        boostPill.background = GradientDrawable().apply {
            cornerRadius = dp(18).toFloat()
            setColor(0x8C000000.toInt())
        }
        boostPill.visibility = GONE
        addView(boostPill, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply {
            topMargin = dp(24)
        })

        // Pantalla de estado pre-reproducción (carga / cambio de fuente / error): caja
        // oscura centrada con spinner, mensaje, detalle y acciones.
        status.orientation = LinearLayout.VERTICAL
        status.gravity = Gravity.CENTER_HORIZONTAL
        status.setPadding(dp(24), dp(20), dp(24), dp(20))
        status.background = GradientDrawable().apply {
            cornerRadius = dp(20).toFloat()
            setColor(0xE6000000.toInt())
        }
        statusMessage.setTextColor(Color.WHITE)
        statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        statusMessage.gravity = Gravity.CENTER
        statusDetail.setTextColor(0xB3FFFFFF.toInt())
        statusDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        statusDetail.gravity = Gravity.CENTER
        statusActions.orientation = LinearLayout.HORIZONTAL
        statusActions.gravity = Gravity.CENTER
        status.addView(statusSpinner, LinearLayout.LayoutParams(dp(40), dp(40)))
        status.addView(statusMessage, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
        status.addView(statusDetail, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(4)
        })
        status.addView(statusActions, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(14)
        })
        status.visibility = GONE
        addView(status, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    // --- piezas reutilizables -------------------------------------------------------------

    /** Botón con ícono dentro de un círculo de vidrio oscuro. */
    @SuppressLint("ClickableViewAccessibility")
    private fun iconButton(icon: Int, sizeDp: Int, onClick: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon)
        setColorFilter(Color.WHITE)
        background = if (tv) focusRing(roundOutline(0x4D000000), oval = true)
                     else roundOutline(0x4D000000)
        scaleType = ImageView.ScaleType.CENTER
        layoutParams = LinearLayout.LayoutParams(
            dp((sizeDp * scale).toInt()), dp((sizeDp * scale).toInt())
        ).apply { marginStart = dp(12) }
        setOnClickListener { callbacks.onInteraction(); onClick() }
        takeFocusFromRemote(this)
    }

    /** Píldora de texto (Fuente / Episodios / acciones de estado). */
    private fun pill(label: String, toggled: Boolean = true, onClick: () -> Unit) = TextView(context).apply {
        text = label
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f * scale)
        setTypeface(typeface, Typeface.BOLD)
        setPadding(dp((16 * scale).toInt()), dp((8 * scale).toInt()), dp((16 * scale).toInt()), dp((8 * scale).toInt()))
        val glass = GradientDrawable().apply {
            cornerRadius = dp(22).toFloat()
            setColor(0x4D000000)
            setStroke(dp(1), 0x66FFFFFF)
        }
        background = if (tv) focusRing(glass, oval = false) else glass
        layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(12)
        }
        setOnClickListener { callbacks.onInteraction(); onClick() }
        takeFocusFromRemote(this, toggled)
    }

    /** Saltos de ±10s: botón circular translúcido más chico que el play. */
    private fun skipButton(label: String, onClick: () -> Unit) = TextView(context).apply {
        text = label
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f * scale)
        setTypeface(typeface, Typeface.BOLD)
        background = if (tv) focusRing(roundOutline(0x4D000000), oval = true)
                     else roundOutline(0x4D000000)
        // 50dp (escalado): más chicos que el play (68dp).
        layoutParams = LinearLayout.LayoutParams(
            dp((50 * scale).toInt()), dp((50 * scale).toInt())
        )
        setOnClickListener { callbacks.onInteraction(); onClick() }
        takeFocusFromRemote(this)
    }

    /** Círculo oscuro semitransparente con borde tenue. */
    private fun roundOutline(fillArgb: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(fillArgb)
        setStroke(dp(1), 0x2EFFFFFF)
    }

    // Fondo del play: translúcido + borde discreto.
    private fun glassCircle() = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(0x4D000000)
        // The extra pixel thickens the border slightly above the 1 dp of the other circles.
        setStroke(dp(1) + 1, 0x80FFFFFF.toInt()) // 1dp + 1px de borde tenue
    }

    private fun scrim(top: Boolean) = GradientDrawable(
        if (top) GradientDrawable.Orientation.TOP_BOTTOM else GradientDrawable.Orientation.BOTTOM_TOP,
        intArrayOf(0xB3000000.toInt(), 0x00000000)
    )

    /**
     * Prepara una vista para el foco del mando (solo en TV). Con [toggled] la vista
     * arranca sin foco y se registra en [remoteViews] para que [setRemoteFocusable] la
     * habilite; sin él queda enfocable siempre. Al recibir foco se agranda.
     */
    private fun takeFocusFromRemote(view: View, toggled: Boolean = true) {
        if (!tv) return
        // With toggled set, the view starts unfocusable and waits in remoteViews. Status pills
        // pass toggled = false, so they can take focus at once without focusTop or focusPlay. They
        // are never added to remoteViews.
        view.isFocusable = !toggled
        view.isFocusableInTouchMode = false
        if (toggled) remoteViews.add(view)
        // This replaces any focus listener set earlier on the view.
        view.setOnFocusChangeListener { v, hasFocus ->
            v.animate()
                .scaleX(if (hasFocus) 1.14f else 1f)
                .scaleY(if (hasFocus) 1.14f else 1f)
                .setDuration(120)
                .start()
            // Con los controles visibles, mover el foco cuenta como interacción.
            if (hasFocus && controlsShown) callbacks.onInteraction()
            refreshHighlight()
        }
    }

    /** Foco con ring blanco grueso (además del agrandado) — se lee de lejos. */
    private fun focusRing(base: Drawable, oval: Boolean) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused),
            GradientDrawable().apply {
                if (oval) shape = GradientDrawable.OVAL else cornerRadius = dp(26).toFloat()
                setColor(0x66FFFFFF)
                setStroke(dp(3), 0xFFFFFFFF.toInt())
            })
        addState(intArrayOf(), base)
    }

    /** Actualiza el color del thumb de la barra según la zona de foco (solo en TV). */
    fun refreshHighlight() {
        if (!tv) return
        // The thumb highlight stays off while the failure actions are shown, even if the zone
        // reads PROGRESS.
        val active = controlsShown && zone() == Zone.PROGRESS && !hasStatusActions()
        // With one accent colour, the thumb uses the same colour as the played track.
        seekBar.thumbTintList = if (active) ColorStateList.valueOf(accent.last()) else null
        seekBar.animate().scaleY(if (active) 1.8f else 1f).setDuration(120).start()
    }

    /** ¿Hay acciones de estado (reintentar/cambiar fuente/volver) visibles? */
    fun hasStatusActions(): Boolean = status.visibility == VISIBLE && statusActions.childCount > 0

    private fun setRemoteFocusable(on: Boolean) {
        for (v in remoteViews) {
            v.isFocusable = on
            v.isFocusableInTouchMode = false
        }
    }

    private fun format(ms: Long): String {
        // Negative times show as 00:00. For example, 65_000 gives "01:05" and 3_725_000 gives
        // "1:02:05". Locale.US fixes the digits regardless of device locale.
        val totalSec = (ms / 1000).coerceAtLeast(0)
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }

    // --- tap-toggle + auto-hide -----------------------------------------------------------

    private val hideRunnable = Runnable { hide() }
    private val hideHud = Runnable { hud.visibility = GONE }

    /** `true` si los controles están visibles. */
    val visibleNow: Boolean get() = controlsShown

    /**
     * Muestra u oculta las tres barras con un fade. En TV, al cambiar de estado, se
     * bloquea el foco de las barras mientras están ocultas.
     */
    private fun applyVisibility(visible: Boolean) {
        // Focus handling runs only on a real transition. Repeated show() calls while visible do
        // not strip focus from the view the remote is on.
        val changed = visible != controlsShown
        controlsShown = visible
        val alpha = if (visible) 1f else 0f
        if (tv && changed) {
            // On every transition the toggled views lose focusability. After the bars reappear,
            // only focusTop or focusPlay make them reachable again.
            setRemoteFocusable(false)
            if (!visible) clearFocus()
            val focusability = if (visible) FOCUS_AFTER_DESCENDANTS else FOCUS_BLOCK_DESCENDANTS
            // Only the top and centre bars have their descendants blocked. The bottom bar's focus
            // is left as the SeekBar setting makes it.
            topBar.descendantFocusability = focusability
            centerRow.descendantFocusability = focusability
        }
        for (bar in listOf(topBar, centerRow, bottomBar)) {
            // Cancelling drops a pending fade-out, whose end action would otherwise set the bar
            // INVISIBLE right after a new show().
            bar.animate().cancel()
            if (visible) bar.visibility = VISIBLE
            bar.animate().alpha(alpha).setDuration(180).withEndAction {
                // INVISIBLE rather than GONE keeps the layout stable while the bars are hidden.
                if (!visible) bar.visibility = INVISIBLE
            }.start()
        }
    }

    /** Programa el auto-ocultado si se está reproduciendo y los controles están visibles. */
    private fun scheduleHide() {
        handler.removeCallbacks(hideRunnable)
        // When paused or hidden, no timer is left pending, so the controls stay until a tap.
        if (playing && controlsShown) {
            handler.postDelayed(hideRunnable, if (tv) TV_AUTO_HIDE_MS else AUTO_HIDE_MS)
        }
    }

    /**
     * Alterna la visibilidad de los controles cada vez que se toca la pantalla.
     * Se acompaña de fade in/fade out, y al mostrarse programa el auto-ocultado.
     */
    fun toggle() {
        if (controlsShown) hide() else show()
    }

    /** Método principal: Muestra los controles con una transición suave. */
    fun show() {
        // While locked, toggle() on hidden controls does nothing.
        if (locked) return // Bloqueado: no aparecen los controles
        applyVisibility(true)
        scheduleHide()
        refreshHighlight()
    }

    /** Oculta los controles (salvo mientras se arrastra la barra). */
    fun hide() {
        // While dragging, every hide path returns here, including the auto-hide runnable.
        if (seeking) return // No ocultar si el usuario está scrubbing con el dedo.
        applyVisibility(false)
    }

    /** Reinicia el timer de auto-ocultado (llamar en cada interacción). */
    fun keepAlive() {
        scheduleHide()
    }

    /** Bloquea/desbloquea el player; al bloquear se ocultan los controles. */
    fun setLocked(value: Boolean) {
        locked = value
        if (value) {
            // seeking is cleared first; otherwise hide() would return early during a drag and the
            // lock would leave the bars up.
            seeking = false
            hide()
        }
    }

    /** ¿Está visible el botón de episodio en esa dirección? */
    fun canStepEpisode(delta: Int): Boolean =
        (if (delta < 0) previousEpisode else nextEpisode).visibility == VISIBLE

    // --- foco del mando -------------------------------------------------------------------

    /** Qué fila de controles tiene el foco del D-pad. */
    enum class Zone { PROGRESS, PLAY, TOP }

    /**
     * When neither the play button nor the top bar holds focus, including when nothing is focused,
     * the zone is PROGRESS.
     */
    fun zone(): Zone = when {
        playButton.hasFocus() -> Zone.PLAY
        topBar.hasFocus() -> Zone.TOP
        else -> Zone.PROGRESS
    }

    /** Enfoca el primer botón visible y enfocable de la barra superior. */
    fun focusTop() {
        show()
        setRemoteFocusable(true)
        // Takes the first child in add order. On TV that is a pill if sources or episodes exist,
        // otherwise the first visible icon.
        for (i in 0 until topBar.childCount) {
            val child = topBar.getChildAt(i)
            if (child.isFocusable && child.visibility == VISIBLE) {
                child.requestFocus()
                break
            }
        }
        refreshHighlight()
    }

    /** Enfoca el play. */
    fun focusPlay() {
        show()
        setRemoteFocusable(true)
        playButton.requestFocus()
        refreshHighlight()
    }

    /** Suelta el foco del mando. */
    fun releaseFocus() {
        clearFocus()
        setRemoteFocusable(false)
        refreshHighlight()
    }

    // --- API que usa la Activity ----------------------------------------------------------

    fun setTitle(text: String, secondary: String?) {
        title.text = text
        subtitle.text = secondary.orEmpty()
        // Null and empty both hide the subtitle.
        subtitle.visibility = if (secondary.isNullOrEmpty()) GONE else VISIBLE
    }

    /** Texto de estado del torrent: en la barra superior y bajo el spinner. */
    fun setTorrentInfo(text: String?) {
        torrentText = text
        torrentLine.text = text.orEmpty()
        // Only null hides the line; an empty string keeps it visible. setQuality, by contrast,
        // hides on empty.
        torrentLine.visibility = if (text == null) GONE else VISIBLE
        ringCaption.text = text.orEmpty()
        if (text == null) {
            ringCaption.visibility = GONE
            return
        }
        // The caption appears only if the spinner is already up. Otherwise setBuffering(true)
        // shows it later from torrentText.
        if (ring.visibility == VISIBLE) ringCaption.visibility = VISIBLE
    }

    fun setQuality(text: String?) {
        quality.text = text.orEmpty()
        quality.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    /** Spinner mientras el player carga (entrada, cambio de calidad o rebuffering). */
    fun setBuffering(value: Boolean) {
        // Si la pantalla de estado ya está visible, no se muestra el spinner del centro.
        val visible = value && status.visibility != VISIBLE
        ring.visibility = if (visible) VISIBLE else GONE
        // El caption acompaña al spinner cuando hay texto del torrent.
        ringCaption.visibility = if (visible && torrentText != null) VISIBLE else GONE
    }

    /**
     * Pantalla de estado previa a la reproducción: visible en las fases "loading",
     * "switching" y "failed" (con spinner salvo en "failed"). En "failed" arma los
     * botones Reintentar / Fuente (si [hasSources]) / Volver y muestra los controles.
     * No confundir con [setBuffering], que es la carga del reproductor.
     */
    fun showStatus(phase: String, message: String?, detail: String?, hasSources: Boolean) {
        // Any other phase hides the box and returns. The old actions are left in place but are not
        // shown.
        val visible = phase == "loading" || phase == "switching" || phase == "failed"
        status.visibility = if (visible) VISIBLE else GONE
        if (!visible) return
        // El spinner chico del centro se esconde para que se lea un solo loader.
        ring.visibility = GONE
        statusSpinner.visibility = if (phase == "failed") GONE else VISIBLE
        statusMessage.text = message.orEmpty()
        statusDetail.text = detail.orEmpty()
        statusDetail.visibility = if (detail.isNullOrEmpty()) GONE else VISIBLE

        // Actions are rebuilt on every visible phase. For loading and switching, this leaves the
        // row empty, so hasStatusActions() is false.
        statusActions.removeAllViews()
        if (phase == "failed") {
            statusActions.addView(pill("Reintentar", toggled = false) { callbacks.onRetry() })
            if (hasSources) {
                statusActions.addView(pill("Fuente", toggled = false) { callbacks.onSources() })
            }
            statusActions.addView(pill("Volver", toggled = false) { callbacks.onBack() })
            // Error sin controles no es un estado válido: aparecen para poder salir.
            show()
            // Cancelled after show(), which may have just scheduled a hide. The error controls
            // stay up.
            handler.removeCallbacks(hideRunnable)
            // En TV el foco va a la primera acción.
            if (tv) post {
                statusActions.getChildAt(0)?.requestFocus()
                refreshHighlight()
            }
        }
    }

    /** Muestra un HUD central breve (± 10s, velocidad, cambio de modo). */
    fun showHud(text: String, durationMs: Long = 700L) {
        hud.text = text
        hud.visibility = VISIBLE
        // The newest text restarts the timer, so only the last call's duration counts.
        handler.removeCallbacks(hideHud)
        handler.postDelayed(hideHud, durationMs)
    }

    /** Pill de 2x mientras se mantiene presionado para acelerar. */
    fun setSpeedBoost(on: Boolean) {
        boostPill.visibility = if (on) VISIBLE else GONE
    }

    // Ícono de play/pausa y timer de auto-ocultado según el estado de reproducción.
    fun setPlaying(value: Boolean) {
        playing = value
        playButton.setImageResource(if (value) R.drawable.np_ic_pause else R.drawable.np_ic_play)
        // Al pausar dejar siempre visibles los controles con el timer cortado.
        if (value) scheduleHide() else handler.removeCallbacks(hideRunnable)
    }

    // La Activity avisa si hay capítulos previo/siguiente.
    fun setEpisodeSteps(hasPrevious: Boolean, hasNext: Boolean) {
        previousEpisode.visibility = if (hasPrevious) VISIBLE else GONE
        nextEpisode.visibility = if (hasNext) VISIBLE else GONE
    }

    // Actualiza tiempos y barra; mientras se arrastra no se pisa la posición.
    fun setProgress(positionMs: Long, totalMs: Long, bufferedMs: Long) {
        // A negative total counts as unknown (0). The bar then stays at 0 and the duration reads
        // "--:--".
        durationMs = totalMs.coerceAtLeast(0)
        if (!seeking) {
            this.position.text = format(positionMs)
            // Multiplying before dividing keeps precision in Long arithmetic. For example, 90_000
            // ms of 3_600_000 gives 90_000 * 1000 / 3_600_000 = 25. coerceIn clamps a position
            // past the end, or a negative one, into 0..SEEK_STEPS.
            seekBar.progress = if (durationMs > 0) {
                ((positionMs * SEEK_STEPS) / durationMs).toInt().coerceIn(0, SEEK_STEPS)
            } else 0
        }
        // Barra de carga siempre, se esté arrastrando o no.
        seekBar.secondaryProgress = if (durationMs > 0) {
            ((bufferedMs * SEEK_STEPS) / durationMs).toInt().coerceIn(0, SEEK_STEPS)
        } else 0
        duration.text = if (durationMs > 0) format(durationMs) else "--:--"
    }

    /**
     * Arma el track de la barra con tres capas (de abajo hacia arriba):
     *  - background: blanco muy tenue.
     *  - secondaryProgress: lo ya cargado, blanco medio.
     *  - progress: lo reproducido, en el color de acento.
     * Al tocar/arrastrar, track y thumb se agrandan. Los colores van por código.
     */
    private fun setSeekBarDragging(dragging: Boolean) {
        // Grosor del track: fino en reposo, grueso mientras se arrastra.
        val h = dp(if (dragging) 5 else 3)
        val bg = GradientDrawable().apply { setColor(0x40FFFFFF); cornerRadius = h.toFloat() }
        val sec = GradientDrawable().apply { setColor(0x80FFFFFF.toInt()); cornerRadius = h.toFloat() }
        val prog = GradientDrawable().apply {
            setColor(accent.first())
            cornerRadius = h.toFloat()
        }
        val layers = LayerDrawable(arrayOf(
            bg,
            ClipDrawable(sec, Gravity.START, ClipDrawable.HORIZONTAL),
            ClipDrawable(prog, Gravity.START, ClipDrawable.HORIZONTAL),
        )).apply {
            // ProgressBar finds the layers to clip by these ids. Without them, progress and
            // secondaryProgress would not drive the two ClipDrawables.
            setId(0, android.R.id.background)
            setId(1, android.R.id.secondaryProgress)
            setId(2, android.R.id.progress)
            // Altura fija + centrado vertical.
            for (i in 0 until numberOfLayers) {
                setLayerHeight(i, h)
                setLayerGravity(i, Gravity.CENTER_VERTICAL or Gravity.FILL_HORIZONTAL)
            }
        }
        // Se guardan los valores para reaplicarlos sobre el drawable nuevo.
        val savedProgress = seekBar.progress
        val savedSecondary = seekBar.secondaryProgress
        seekBar.progressDrawable = layers
        // Sin limpiar los tints, pisarían los colores de las capas.
        seekBar.progressTintList = null
        seekBar.secondaryProgressTintList = null
        seekBar.progressBackgroundTintList = null
        // Thumb siempre pintado: solo cambia de tamaño.
        val thumbSize = dp(if (dragging) 18 else 12)
        seekBar.thumb = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFFFFFFFF.toInt())
            setSize(thumbSize, thumbSize)
        }
        seekBar.thumbTintList = null
        // Half the thumb width lets the thumb centre reach both ends of the track without being
        // cut at 0 or max.
        seekBar.thumbOffset = thumbSize / 2
        seekBar.progress = savedProgress
        seekBar.secondaryProgress = savedSecondary
    }

    private companion object {
        // Auto-ocultado: 6s con control remoto, 4.5s en móvil.
        const val AUTO_HIDE_MS = 4_500L
        const val TV_AUTO_HIDE_MS = 6_000L
        /**
         * The bar has 1000 steps, so one step on a 2 h video is 7.2 s.
         */
        const val SEEK_STEPS = 1000
    }
}
