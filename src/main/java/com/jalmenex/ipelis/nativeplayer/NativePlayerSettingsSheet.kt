/*
 * Builds a bottom settings sheet for a video player entirely in code: a dimmed overlay the full
 * size of the sheet, holding a draggable panel with a title, a horizontal tab strip and a content
 * area. All data comes from the Host callbacks. Each render() asks the host for tabs, choices or
 * the subtitle model and rebuilds the content from scratch. Every pick calls back into the host
 * and then renders again, so the new selection shows. The sub-screens of the subtitles tab (URL
 * field, language list, line list for sync) are plain flag and mode fields that render() reads and
 * open() resets. open() shows the sheet, close() fades it out and then notifies the host, and the
 * inner DragPanel closes it on a downward drag or fling.
 */
package com.jalmenex.ipelis.nativeplayer

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.jalmenex.ipelis.R

import java.util.Locale

import kotlin.math.abs

/**
 * Panel de ajustes del reproductor nativo, en español, con pestañas
 * (Subtítulos, Audio, Calidad, Velocidad, Volumen, Imagen, Fuente, Episodios,
 * Archivos).
 *
 * El panel se arrastra hacia abajo para cerrarlo.
 *
 * Recibe los modelos ya preparados y llama a [Host]: no conoce el reproductor.
 */
class NativePlayerSettingsSheet(context: Context, private val accent: List<Int>, val host: Host) : FrameLayout(context) {

    /**
     * Every call from the sheet to the player goes through this interface. The sheet keeps no
     * player state beyond which tab and sub-screen are showing, so each render asks again for
     * tabs, choices and the subtitle model.
     */
    interface Host {
        /**
         * Tabs appear in this order. open() falls back to the first of them when the requested or
         * previous tab is missing, and to Subtitles when the list is empty.
         */
        fun tabs(): List<Tab>
        /**
         * Used for every tab except Subtitles, Episodes and Files. Speed and Volume get chips; the
         * others get full-width rows.
         */
        fun choices(tab: Tab): List<Choice>
        fun subtitles(): SubtitleModel
        /**
         * Called on every user step of the size slider, also mid-drag. commitSubtitleStyle follows
         * only when not dragging, or on release.
         */
        fun setSubtitleSize(sp: Float)
        fun setSubtitleColor(argb: Int)
        /**
         * Called after a color pick, after a size change made without a drag, and at the end of
         * each slider drag.
         */
        fun commitSubtitleStyle()
        /**
         * Deltas are signed milliseconds from the sync chips: ±50, ±100, ±1000 or ±5000.
         */
        fun adjustSubtitleOffset(deltaMs: Long)
        fun resetSubtitleOffset()
        fun canPickSubtitleFile(): Boolean
        fun pickSubtitleFile()
        fun loadSubtitleUrl(url: String)
        /**
         * Pairs are (code, name); both are handed back unchanged to translateTo.
         */
        fun translateLanguages(): List<Pair<String, String>>
        fun translateTo(code: String, name: String)
        /** Abre la lista de episodios. */
        fun openEpisodes()
        /** Abre la lista de archivos del torrent. */
        fun openTorrentFiles()
        /** Líneas de subtítulo (inicio en ms, texto), para sincronizar con una elegida. */
        fun subtitleLines(): List<Pair<Number, String>>
        /** Empieza la sincronización por línea; devuelve la posición actual en ms. */
        fun beginLineSync(): Long
        /** Termina la sincronización por línea; devuelve el aviso del resultado. */
        fun finishLineSync(mode: LineSync, lineStartMs: Long?, positionMs: Long): String?
        fun downloadSyncedSubtitle()
        /**
         * Called once the closing fade has finished, after the sheet is already GONE.
         */
        fun onSheetClosed()
    }

    /** Elegir una LÍNEA para sincronizar, modo 1 o 2 puntos. */
    enum class LineSync { Single, FirstPoint, SecondPoint }

    /**
     * title is the visible label of each tab button. The buttons carry the enum value itself as
     * their tag, which focusFirst matches against.
     */
    enum class Tab(val title: String) {
        Subtitles("Subtítulos"), Audio("Audio"), Quality("Calidad"), Speed("Velocidad"),
        Volume("Volumen"), Image("Imagen"), Source("Fuente"),
        Episodes("Episodios"), Files("Archivos")
    }

    /**
     * Model for a row or chip. selected draws bold text, the accent background and, in lists, the
     * check mark. onPick runs on tap and row() and chipsView() always follow it with render(), so
     * the host can change selected states before the redraw.
     */
    class Choice(val label: String, val detail: String? = null, val selected: Boolean = false, val onPick: () -> Unit)

    /**
     * Snapshot of subtitle state read by subtitlesView and its sections. linesView also uses
     * offsetMs and scale to find the line on screen: shown time = offsetMs + round(scale × line
     * start). translateAvailable without canTranslate shows the notice about embedded subtitles,
     * and firstPointSaved switches the two-line button to its second step.
     */
    class SubtitleModel(
        val tracks: List<Choice>,
        val sizeSp: Float,
        val color: Int,
        val offsetMs: Long,
        val canTranslate: Boolean,
        val translateAvailable: Boolean = false,
        /** Se puede sincronizar con una línea. */
        val canSyncToLine: Boolean = false,
        /** Factor del ajuste lineal; 1.0 si no hay. */
        val scale: Double = 1.0,
        /** Quedó un primer punto esperando el segundo. */
        val firstPointSaved: Boolean = false
    )

    // Colores de acento: el primero y el último forman el degradado.
    private val first = accent.first()
    /**
     * accent must not be empty, since first() and last() throw on an empty list. With a single
     * color both ends match and the gradient is flat.
     */
    private val last = accent.last()

    // dp(Int) trunca a píxeles enteros; dp(Float) no.
    private val density = context.resources.displayMetrics.density
    /**
     * Example with density 2.625: dp(3) gives 7 (7.875 truncated) while dp(3f) gives 7.875. The
     * Int form serves sizes, paddings and margins; the Float form serves corner radii.
     */
    private fun dp(v: Int) = (v * density).toInt()
    private fun dp(v: Float): Float = v * density

    /** Panel completo: ocupa casi toda la altura. */
    private val panel = DragPanel(context)

    /**
     * Holds one TextView per host tab; renderTabs clears and refills it on every render.
     */
    private val tabRow = LinearLayout(context)
    /**
     * On every render() all children are removed and a single view for the current tab is added at
     * full size.
     */
    private val content = FrameLayout(context)
    private val title = TextView(context)

    /**
     * Current tab. It survives close and open, so reopening without a start tab returns here if
     * the host still lists it.
     */
    private var tab: Tab = Tab.Subtitles
    /**
     * Builds the static frame once: scrim, panel with grip, header, tab strip and content area.
     * The sheet starts GONE and stays hidden until open().
     */
    init {
        setVisibility(GONE)
        setBackgroundColor(SCRIM)
        // Tocar el fondo cierra; los de dentro son clickable y se quedan el toque.
        isClickable = true
        // The whole scrim is clickable, so taps outside the panel close the sheet. The panel is
        // clickable too, which keeps taps inside it from reaching this listener.
        setOnClickListener { close() }

        panel.orientation = LinearLayout.VERTICAL
        panel.background = GradientDrawable().apply {
            setColor(PANEL)
            // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left,
            // so only the two top corners are rounded and the bottom edge sits flat.
            cornerRadii = floatArrayOf(dp(26f), dp(26f), dp(26f), dp(26f), 0f, 0f, 0f, 0f)
            setStroke(dp(1), Color.argb(0x1F, 0xFF, 0xFF, 0xFF))
        }
        panel.isClickable = true    // tragarse el toque para no cerrar
        panel.setPadding(dp(20), dp(10), dp(20), dp(12))
        // 780×300 dp is only the starting size; open() replaces width and height once the sheet
        // has been measured.
        addView(panel, FrameLayout.LayoutParams(dp(780), dp(300), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))

        // Asa de arrastre, centrada arriba.
        val grip = View(context)
        grip.background = GradientDrawable().apply {
            setColor(Color.argb(0x4D, 0xFF, 0xFF, 0xFF)); cornerRadius = dp(3f)
        }
        val gripLp = LinearLayout.LayoutParams(dp(44), dp(4))
        gripLp.gravity = Gravity.CENTER_HORIZONTAL
        panel.addView(grip, gripLp)

        // Título + cerrar.
        val head = LinearLayout(context)
        head.orientation = LinearLayout.HORIZONTAL
        head.gravity = Gravity.CENTER_VERTICAL
        title.setTextColor(Color.WHITE)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        title.setTypeface(title.typeface, Typeface.BOLD)
        head.addView(title, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val closeButton = ImageButton(context)
        closeButton.setImageResource(R.drawable.np_ic_close)
        closeButton.setColorFilter(Color.WHITE)
        closeButton.scaleType = android.widget.ImageView.ScaleType.CENTER
        // A round pill with a focus state, so focus from a remote or keyboard on the button is
        // visible.
        closeButton.background = focusable(Color.argb(0x1A, 0xFF, 0xFF, 0xFF), round = true)
        closeButton.isFocusable = true
        closeButton.contentDescription = "Cerrar"
        closeButton.setOnClickListener { close() }
        head.addView(closeButton, LinearLayout.LayoutParams(dp(40), dp(40)))
        val headLp = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        headLp.topMargin = dp(8)
        panel.addView(head, headLp)

        // Pestañas.
        tabRow.orientation = LinearLayout.HORIZONTAL
        val scroll = HorizontalScrollView(context)
        scroll.isHorizontalScrollBarEnabled = false
        // The strip scrolls sideways when the tabs are wider than the panel.
        scroll.addView(tabRow)
        val tabsLp = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        tabsLp.topMargin = dp(10)
        panel.addView(scroll, tabsLp)

        // Height 0 with weight 1 gives the content all the panel height left after the grip,
        // header and tabs.
        panel.addView(content, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).also { it.topMargin = dp(12) })
    }

    // ── pestañas ────────────────────────────────────────────────────────

    private fun render() {
        // render() rebuilds the tab strip and the content area from host data. Nearly every action
        // calls it, so the view follows the host after each change.
        title.text = "Ajustes"
        renderTabs()
        // render() reconstruye la columna de estilo de subtítulos entera; se
        // guarda su desplazamiento antes de tirarla y se repone después.
        val prevStyle = subtitleStyleScroll
        // Only the scroll of the right-hand subtitle column is kept. For example, if it was
        // scrolled to 320 px before a tap on a color swatch, the rebuilt column goes back to 320
        // px.
        val prevStyleY = prevStyle?.scrollY ?: 0
        // Cleared before the rebuild so it stays null unless subtitlesView builds the two-column
        // layout. With the language or line list showing, nothing is restored.
        subtitleStyleScroll = null

        content.removeAllViews()
        when (tab) {
            Tab.Subtitles -> {
                content.addView(subtitlesView(), FrameLayout.LayoutParams(-1, -1))
                // post() waits until the new column has been laid out. Before that its content has
                // no height, and ScrollView clamps scrollTo to the content.
                subtitleStyleScroll?.let { v -> v.post { v.scrollTo(0, prevStyleY) } }
            }
            Tab.Episodes -> content.addView(episodesView(), FrameLayout.LayoutParams(-1, -1))
            Tab.Files -> content.addView(torrentFilesView(), FrameLayout.LayoutParams(-1, -1))
            Tab.Speed, Tab.Volume ->
                // Velocidad y volumen se muestran como chips en una fila.
                content.addView(chipsView(host.choices(tab)), FrameLayout.LayoutParams(-1, -1))
            else -> content.addView(listView(host.choices(tab)), FrameLayout.LayoutParams(-1, -1))
        }
    }

    /** Ver [render] para por qué esto vive en el campo. */
    private var subtitleStyleScroll: android.widget.ScrollView? = null

    /**
     * Rebuilds the tab buttons from host.tabs(). The current one gets the accent gradient and bold
     * text; the others get a faint pill with a focus state.
     */
    private fun renderTabs() {
        tabRow.removeAllViews()
        for (t in host.tabs()) {
            val selected = t == tab
            tabRow.addView(TextView(context).apply {
                // The enum value is stored as the tag so focusFirst can find the active tab's
                // view.
                tag = t
                text = t.title
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f)
                setTextColor(if (selected) Color.WHITE else Color.argb(0xCC, 0xFF, 0xFF, 0xFF))
                setTypeface(typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
                setPadding(dp(18), dp(9), dp(18), dp(9))
                background = if (selected) gradientPill() else focusable(Color.argb(0x14, 0xFF, 0xFF, 0xFF), round = true)
                isFocusable = true
                // Switching tabs closes the URL field and the language list, so the next visit to
                // Subtitles starts on the two-column view. linesOpen is left as it is.
                setOnClickListener { tab = t; languagesOpen = false; urlOpen = false; render() }
            }, LinearLayout.LayoutParams(-2, -2).also { it.setMarginEnd(dp(8)) })
        }
    }

    // ── listas (sirven a casi todas) ────────────────────────────────────

    private fun column(): LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Vertical list of rows for the remaining tabs; an empty choice list shows only the notice.
     */
    private fun listView(choices: List<Choice>): View {
        val c = column()
        if (choices.isEmpty()) c.addView(hint("No hay opciones para esta fuente."))
        for (ch in choices) c.addView(row(ch))
        return scroll(c)
    }

    /** Opciones como chips en una fila desplazable horizontalmente. */
    private fun chipsView(choices: List<Choice>): View {
        val line = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        for (choice in choices) {
            // A chip tap runs onPick, then re-renders, so the gradient moves to whichever choice
            // the host now reports as selected.
            line.addView(chip(choice.label, choice.selected) { choice.onPick(); render() },
                LinearLayout.LayoutParams(-2, -2).also { it.setMarginEnd(dp(10)) })
        }
        return HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(line)
        }
    }

    /**
     * Shared by the speed and volume rows, the sync jumps and the URL Load button. selected only
     * changes the look, never the behaviour.
     */
    private fun chip(text: String, selected: Boolean, onClick: () -> Unit): TextView = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        if (selected) setTypeface(typeface, Typeface.BOLD)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        background = if (selected) gradientPill() else focusable(Color.argb(0x1A, 0xFF, 0xFF, 0xFF), round = true)
        isFocusable = true
        setOnClickListener { onClick() }
    }

    /**
     * showCheck=false is used for action-like rows (episodes, files, languages, lines), where
     * selected only affects the border and bold text.
     */
    private fun row(choice: Choice, showCheck: Boolean = true): View {
        val r = LinearLayout(context)
        r.orientation = LinearLayout.HORIZONTAL
        r.gravity = Gravity.CENTER_VERTICAL
        r.setPadding(dp(16), dp(13), dp(16), dp(13))
        r.background = rowBackground(choice.selected)
        r.isFocusable = true
        // The host handles the pick first; render() then redraws every row from the updated
        // choices.
        r.setOnClickListener { choice.onPick(); render() }
        val textCol = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        textCol.addView(TextView(context).apply {
            text = choice.label
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            if (choice.selected) setTypeface(typeface, Typeface.BOLD)
            // Long labels wrap to at most two lines.
            maxLines = 2
        })
        choice.detail?.let {
            textCol.addView(TextView(context).apply {
                text = it
                setTextColor(Color.argb(0xA6, 0xFF, 0xFF, 0xFF))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
            })
        }
        r.addView(textCol, LinearLayout.LayoutParams(0, -2, 1f))
        // Marca de verificación solo donde se pide.
        if (showCheck && choice.selected) {
            r.addView(ImageView(context).apply {
                setImageResource(R.drawable.np_ic_check); setColorFilter(first)
            }, LinearLayout.LayoutParams(dp(22), dp(22)).also { it.setMarginStart(dp(10)) })
        }
        // The row sets its own params with an 8 dp gap below, because callers add it with plain
        // addView.
        r.layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = dp(8) }
        return r
    }

    // ── SUBTÍTULOS: el más completo ─────────────────────────────────────

    /** Serie: abre la lista de episodios. */
    private fun episodesView(): View {
        val c = column()
        // Built with selected=false, so it never shows as chosen. A tap calls openEpisodes and
        // then re-renders.
        c.addView(row(Choice(
            label = "Ver la lista de episodios",
            detail = "Se abre la lista de la serie; el video queda en pausa.",
            selected = false,
            onPick = { host.openEpisodes() }
        ), showCheck = false))
        return scroll(c)
    }

    /** Torrents con varios videos: abre la lista para elegir cuál. */
    private fun torrentFilesView(): View {
        val c = column()
        // Same single-row layout as episodesView; a tap calls openTorrentFiles and then
        // re-renders.
        c.addView(row(Choice(
            label = "Elegir el video del torrent",
            detail = "Este torrent trae varios videos; se abre la lista y el video queda en pausa.",
            selected = false,
            onPick = { host.openTorrentFiles() }
        ), showCheck = false))
        return scroll(c)
    }

    /** Dos columnas con desplazamiento propio: pistas y acciones a la
     *  izquierda, estilo y sincronización a la derecha. */
    private fun subtitlesView(): View {
        // The model is fetched first, then the sub-screens take over. The language list wins over
        // the line list, and the two columns are built only when neither is open.
        val s = host.subtitles()
        if (languagesOpen) return languagesView()
        if (linesOpen) return linesView(s)

        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }

        // IZQUIERDA: acciones (cargar, traducir) y pistas.
        val left = column()
        // The device picker button appears only when the host allows it; the URL button is always
        // there.
        if (host.canPickSubtitleFile()) {
            left.addView(actionButton("Elegir subtítulo o ZIP del dispositivo", R.drawable.np_ic_folder) { host.pickSubtitleFile() })
        }
        left.addView(actionButton("Cargar subtítulo desde URL", R.drawable.np_ic_link) {
            urlOpen = !urlOpen; render()
        })
        // The URL field appears just under its button while urlOpen is true; the button toggles
        // it.
        if (urlOpen) left.addView(urlField())
        if (s.canTranslate) {
            left.addView(actionButton("Traducir subtítulo…", R.drawable.np_ic_translate) { languagesOpen = true; render() },
                LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(8) })
        }
        // Avisa de que los subtítulos incrustados no se pueden traducir.
        if (s.translateAvailable && !s.canTranslate)
            left.addView(hint(
                "Los subtítulos incrustados en el video no se pueden traducir. " +
                "Carga uno por URL o desde el dispositivo para traducirlo."
            ))
        left.addView(space(6))
        // Tracks follow the actions; each track row shows a check when it is selected.
        for (t in s.tracks) left.addView(row(t))
        val leftScroll = scroll(left)
        // Weights of 1.05 to 1 make the left column slightly wider than the right one.
        row.addView(leftScroll, LinearLayout.LayoutParams(0, -1, 1.05f).also { it.setMarginEnd(dp(10)) })

        // DERECHA: estilo (tamaño/color) + sincronización.
        val right = column()
        right.addView(styleSection(s))
        right.addView(syncSection(s))
        val rightScroll = scroll(right)
        // Kept so the next render can read its scrollY and restore it.
        subtitleStyleScroll = rightScroll
        row.addView(rightScroll, LinearLayout.LayoutParams(0, -1, 1f).also { it.setMarginStart(dp(10)) })
        return row
    }

    /** Tamaño (deslizador) y color (muestras) de los subtítulos. */
    private fun styleSection(s: SubtitleModel): View {
        val col = card()
        col.addView(label("Tamaño"))
        val sizeVal = TextView(context).apply {
            setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            text = s.sizeSp.toInt().toString()
        }
        val bar = SeekBar(context).apply {
            // Range 0..36 maps to 12..48 sp. For example, sizeSp 20.5 gives progress 8 and the
            // label shows 20. Sizes outside the range put the thumb at the matching end of the
            // bar.
            max = (MAX_SIZE - MIN_SIZE).toInt()       // en pasos de 1 sp
            progress = (s.sizeSp - MIN_SIZE).toInt().coerceIn(0, max)
            progressTintList = android.content.res.ColorStateList.valueOf(first)
            thumbTintList = android.content.res.ColorStateList.valueOf(first)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Durante el arrastre solo se aplica el tamaño; se confirma al soltar.
                private var dragging = false
                override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                    // Changes made in code, such as setting progress above, are ignored; only user
                    // moves reach the host.
                    if (!fromUser) return
                    val sp = MIN_SIZE + p
                    sizeVal.text = sp.toInt().toString()
                    host.setSubtitleSize(sp)
                    // Taps or key presses change progress without a tracking touch, so they are
                    // committed at once. During a drag the size is only previewed, and
                    // onStopTrackingTouch commits once at the end.
                    if (!dragging) host.commitSubtitleStyle()
                }
                override fun onStartTrackingTouch(sb: SeekBar) { dragging = true }
                override fun onStopTrackingTouch(sb: SeekBar) { dragging = false; host.commitSubtitleStyle() }
            })
        }
        col.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(bar, LinearLayout.LayoutParams(0, -2, 1f))
            addView(sizeVal, LinearLayout.LayoutParams(dp(34), -2))
        })

        col.addView(label("Color"), LinearLayout.LayoutParams(-2, -2).also { it.topMargin = dp(8) })
        val swatches = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        for (c in COLORS) {
            val dot = View(context)
            // Exact ARGB match, so a model color that is not in COLORS leaves every swatch
            // unmarked.
            val selected = c == s.color
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(c)
                setStroke(if (selected) dp(3) else dp(1), if (selected) Color.WHITE else Color.argb(0x66, 0xFF, 0xFF, 0xFF))
            }
            dot.isFocusable = true
            dot.contentDescription = "Color"
            // The color is set and committed together, then render() draws the white ring on the
            // new swatch.
            dot.setOnClickListener { host.setSubtitleColor(c); host.commitSubtitleStyle(); render() }
            swatches.addView(dot, LinearLayout.LayoutParams(dp(34), dp(34)).also { it.setMarginEnd(dp(10)); it.topMargin = dp(6) })
        }
        col.addView(swatches)
        return col
    }

    /** Aviso del resultado del último ajuste por línea; null si no hay. */
    private var syncNote: String? = null

    /**
     * Sincronización: desfase con saltos finos y gruesos, ajuste con una o dos
     * líneas y descarga del subtítulo sincronizado.
     */
    private fun syncSection(s: SubtitleModel): View {
        val col = card()
        (col.layoutParams as? LinearLayout.LayoutParams)?.topMargin = dp(10)
        col.addView(label("Sincronización"))

        // Shows the offset in seconds with a dot as decimal mark. With scale 1.025 and offset 500
        // ms it reads ×1.0250 followed by +0.5 s.
        val offsetVal = TextView(context).apply {
            setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            // Con ajuste lineal activo se muestra también el factor.
            text = if (s.scale == 1.0) formatOffset(s.offsetMs)
                   else String.format(Locale.US, "×%.4f   %s", s.scale, formatOffset(s.offsetMs))
        }
        col.addView(offsetVal, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(4) })

        // Saltos finos; el 0 vuelve a poner el desfase a cero.
        col.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            // Local factory: each chip sends a signed delta in ms, and 0 means reset rather than a
            // zero adjustment.
            fun btn(t: String, delta: Long) = chip(t, selected = false) {
                syncNote = null   // cualquier ajuste de esta fila borra el aviso de la línea
                // render() after the host call redraws the offset label from a fresh model.
                if (delta == 0L) host.resetSubtitleOffset() else host.adjustSubtitleOffset(delta); render()
            }
            listOf(btn("−1 s", -1000), btn("−0,1", -100), btn("0", 0), btn("+0,1", 100), btn("+1 s", 1000))
                .forEach { addView(it, LinearLayout.LayoutParams(0, -2, 1f).also { lp -> lp.setMarginEnd(dp(4)); lp.setMarginStart(dp(4)) }) }
        }, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(8) })
        // Saltos gruesos debajo.
        col.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            // These coarse chips only adjust the offset; they do not touch syncNote.
            fun btn(t: String, delta: Long) = chip(t, selected = false) {
                host.adjustSubtitleOffset(delta); render()
            }
            listOf(btn("−5 s", -5000), btn("−0,05", -50), btn("+0,05", 50), btn("+5 s", 5000))
                .forEach { addView(it, LinearLayout.LayoutParams(0, -2, 1f).also { lp -> lp.setMarginEnd(dp(4)); lp.setMarginStart(dp(4)) }) }
        }, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(8) })
        col.addView(hint("Más (+) los retrasa, menos (−) los adelanta. Solo para subtítulos externos."))

        // The line-based sync buttons, the notice and the download button appear only when the
        // host allows syncing to a line.
        if (s.canSyncToLine) {
            col.addView(actionButton("Sincronizar con una línea…", R.drawable.np_ic_play) {
                startLinePick(LineSync.Single)
            }, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(10) })
            col.addView(actionButton(
                if (s.firstPointSaved) "Fijar 2.º punto…" else "Sincronizar con 2 líneas…",
                R.drawable.np_ic_play
            ) {
                // One button serves both steps: it starts FirstPoint when no first point is saved
                // and SecondPoint when the model's firstPointSaved is set.
                startLinePick(if (s.firstPointSaved) LineSync.SecondPoint else LineSync.FirstPoint)
            }, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(2) })
            // A result notice from the last line pick is shown instead of the saved-first-point
            // hint.
            if (syncNote != null) col.addView(hint(syncNote!!))
            else if (s.firstPointSaved) col.addView(hint("Primer punto guardado. Avanza o retrocede al menos 1 minuto, hasta otra frase, y pulsa «Fijar 2.º punto»."))
            col.addView(actionButton("Descargar subtítulo sincronizado", R.drawable.np_ic_download) {
                host.downloadSyncedSubtitle()
            }, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(2) })
        }
        return col
    }

    // ── sincronización por línea ─────────────────────────────────────────

    private var linesOpen = false
    /** Cuál de los dos puntos se está tomando. */
    private var lineMode = LineSync.Single
    /** Posición del video, en ms, al empezar a elegir la línea. */
    private var linePositionMs = 0L

    /** Abre la lista de líneas para elegir la que suena ahora. */
    private fun startLinePick(mode: LineSync) {
        // The mode and the cleared notice are set before the host call, and linesOpen is set
        // before render() so subtitlesView returns the line list. The position from beginLineSync
        // is the reference both for marking the current line and for finishLineSync.
        lineMode = mode
        syncNote = null
        linePositionMs = host.beginLineSync()
        linesOpen = true
        render()
    }

    /** Lista de líneas del subtítulo; tocar una fija el ajuste con ella. */
    private fun linesView(s: SubtitleModel): View {
        val c = column()
        c.addView(actionButton("Volver a los subtítulos", R.drawable.np_ic_back) { closeLines(null) })
        // Prefix that tells the user which step of a two-point sync is under way; single-line sync
        // has none.
        val which = when (lineMode) {
            LineSync.Single -> ""
            LineSync.FirstPoint -> "Punto 1 de 2. "
            LineSync.SecondPoint -> "Punto 2 de 2. "
        }
        c.addView(hint("${which}El video está en pausa en ${formatTime(linePositionMs)}." +
                " Toca la línea que estás escuchando ahora."))
        // Línea en pantalla: la última que ya empezó en la posición pausada,
        // con el desfase y el factor actuales.
        val lines = host.subtitleLines()
        // Finds the last line that has already started at the paused position, in shown time.
        // Example: offset 500, scale 1.0, starts 1000, 3000 and 6000, position 4000. 1500 and 3500
        // are ≤ 4000 but 6500 is not, so the index is 1. When no line has started yet, indexOfLast
        // gives -1 and the first line is marked.
        val current = lines.indexOfLast {
            s.offsetMs + Math.round(s.scale * it.first.toDouble()) <= linePositionMs
        }.coerceAtLeast(0)
        var scrollTo: View? = null
        for ((i, line) in lines.withIndex()) {
            // Start times are kept raw: the detail time and the value passed to closeLines are the
            // line's own start, without offset or scale.
            val ms = line.first.toLong()
            // Blank lines still get a tappable row, labelled with an ellipsis.
            val shown = line.second.ifBlank { "…" }
            val onScreen = i == current
            val r = row(Choice(
                label = shown,
                detail = formatTime(ms),
                selected = onScreen,
                onPick = { closeLines(ms) }
            ), showCheck = false)
            c.addView(r)
            if (onScreen) scrollTo = r
        }
        // Desplaza la lista hasta la línea en pantalla.
        val sc = scroll(c)
        val target = scrollTo
        // The row's top is only known after layout. The listener runs on the first global layout
        // and removes itself so it runs once. It scrolls so the marked line sits 90 dp below the
        // top, or to 0 when the line is nearer the top than that.
        if (target != null) target.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                target.viewTreeObserver.removeOnGlobalLayoutListener(this)
                sc.scrollTo(0, (target.top - dp(90)).coerceAtLeast(0))
            }
        })
        return sc
    }

    /**
     * Always ends the host-side sync, with null when the user backs out. The host's notice is kept
     * only for an actual line pick, so backing out leaves syncNote as startLinePick cleared it.
     */
    private fun closeLines(lineMs: Long?) {
        linesOpen = false
        val note = host.finishLineSync(lineMode, lineMs, linePositionMs)
        if (lineMs != null) syncNote = note
        render()
    }

    /**
     * One decimal when the offset is a whole number of tenths, two otherwise, and Locale.US forces
     * the dot. 1500 gives +1.5 s, 1550 gives +1.55 s, -50 gives -0.05 s and 0 gives +0.0 s.
     */
    private fun formatOffset(ms: Long): String =
        String.format(Locale.US, if (ms % 100 == 0L) "%+.1f s" else "%+.2f s", ms / 1000.0)

    /**
     * Hours appear only when non-zero: 3725000 ms gives 1:02:05 and 125000 ms gives 2:05. Division
     * truncates, so 59999 ms shows 0:59.
     */
    private fun formatTime(ms: Long): String {
        val s = ms / 1000
        val m = (s / 60) % 60
        val h = s / 3600
        val sec = s % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
               else String.format(Locale.US, "%d:%02d", m, sec)
    }

    private fun urlField(): View {
        val field = EditText(context).apply {
            hint = "https://…/subtitulo.srt"
            setHintTextColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF))
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_GO
            setSingleLine()
            background = GradientDrawable().apply {
                setColor(Color.argb(0x1A, 0xFF, 0xFF, 0xFF)); cornerRadius = dp(12f)
                setStroke(dp(1), Color.argb(0x33, 0xFF, 0xFF, 0xFF))
            }
            setPadding(dp(14), dp(10), dp(14), dp(10))
        }
        // Checked on tap. On success the field closes and the view re-renders; otherwise the field
        // shows its error mark and nothing is sent.
        val cargar = chip("Cargar", selected = true) {
            val txt = field.text.toString().trim()
            if (!txt.startsWith("http://") && !txt.startsWith("https://")) {
                field.error = "Escribe una dirección http(s)"
            } else {
                host.loadSubtitleUrl(txt); urlOpen = false; render()
            }
        }
        // La tecla «Ir» del teclado pulsa «Cargar».
        field.setOnEditorActionListener { _, a, _ ->
            if (a == android.view.inputmethod.EditorInfo.IME_ACTION_GO) cargar.performClick() else false
        }
        // The field takes the remaining width and the Load chip its own. The row carries its own
        // params so it can be added with plain addView.
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(field, LinearLayout.LayoutParams(0, -2, 1f))
            addView(cargar, LinearLayout.LayoutParams(-2, -2).also { it.setMarginStart(dp(8)) })
            layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(6) }
        }
    }

    /**
     * Sub-screen flags of the subtitles tab, read by subtitlesView. A tab switch and open() reset
     * both.
     */
    private var urlOpen = false
    private var languagesOpen = false

    // ── idiomas para traducir ────────────────────────────────────────────

    private fun languagesView(): View {
        val c = column()
        c.addView(actionButton("Volver a los subtítulos", R.drawable.np_ic_back) { languagesOpen = false; render() })
        c.addView(label("Traducir a…"), LinearLayout.LayoutParams(-2, -2).also { it.topMargin = dp(8) })
        for ((code, name) in host.translateLanguages()) {
            // Tapping a language only calls translateTo. languagesOpen stays set and nothing
            // re-renders here, so the list remains until the back row, a tab switch or open()
            // resets it.
            c.addView(row(Choice(name, null, false) { host.translateTo(code, name) }, showCheck = false))
        }
        return scroll(c)
    }

    // ── ajustes / subtítulos, formas ─────────────────────────────────────

    private fun label(text: String): TextView = TextView(context).apply {
        this.text = text
        setTextColor(Color.argb(0xCC, 0xFF, 0xFF, 0xFF))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Small dim text with top padding, used for notices and instructions under controls.
     */
    private fun hint(text: String): TextView = TextView(context).apply {
        this.text = text
        setTextColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setPadding(0, dp(8), 0, 0)
    }

    /** Bloque de bordes redondos APILADO (botón de acción a todo el ancho). */
    private fun actionButton(text: String, icon: Int, onClick: () -> Unit): View {
        // Full-width outlined row with an icon and text. Its own params add an 8 dp gap below, but
        // callers that pass params to addView replace them.
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(14), dp(13), dp(14), dp(13))
            background = outlined()
            isFocusable = true
            setOnClickListener { onClick() }
        }
        row.addView(ImageView(row.context).apply {
            setImageResource(icon); setColorFilter(Color.WHITE)
        }, LinearLayout.LayoutParams(dp(20), dp(20)).also { it.marginEnd = dp(10) })
        row.addView(TextView(row.context).apply {
            this.text = text; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f)
        })
        row.layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = dp(8) }
        return row
    }

    /**
     * Rounded, faintly filled box that groups the style and sync sections; it sets full-width
     * params itself.
     */
    private fun card(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), dp(12), dp(14), dp(14))
        background = GradientDrawable().apply {
            setColor(Color.argb(0x12, 0xFF, 0xFF, 0xFF)); cornerRadius = dp(16f)
            setStroke(dp(1), Color.argb(0x1F, 0xFF, 0xFF, 0xFF))
        }
        layoutParams = LinearLayout.LayoutParams(-1, -2)
    }

    private fun space(h: Int): View = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(-1, dp(h))
    }

    /** Envoltura scrollable sin barra, para las listas largas. */
    private fun scroll(inner: View): android.widget.ScrollView = android.widget.ScrollView(context).apply {
        // No scrollbar and no overscroll glow; the inner view is full width and as tall as its
        // content. DragPanel checks for ScrollView instances to block drags while a list is
        // scrolled.
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(inner, ViewGroup.LayoutParams(-1, -2))
    }

    /** Píldora con el degradado de acento: chip seleccionado y pestaña activa. */
    private fun gradientPill(): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(first, last)
    ).apply { cornerRadius = dp(40f) }

    /** Fondo liso con estado de foco. */
    private fun focusable(fill: Int, round: Boolean): StateListDrawable =
        focusableOver(GradientDrawable().apply { setColor(fill); cornerRadius = if (round) dp(40f) else dp(14f) }, if (round) dp(40f) else dp(14f))

    /** Fondo casi transparente con borde, para los botones de acción. */
    private fun outlined(): StateListDrawable =
        focusableOver(GradientDrawable().apply { setColor(Color.argb(0x0D, 0xFF, 0xFF, 0xFF)); cornerRadius = dp(14f); setStroke(dp(1), Color.argb(0x40, 0xFF, 0xFF, 0xFF)) }, dp(14f))

    /** Con foco: relleno claro y trazo blanco; si no, [base]. */
    private fun focusableOver(base: GradientDrawable, radius: Float): StateListDrawable = StateListDrawable().apply {
        // StateListDrawable uses the first state set that matches. The focused state must
        // therefore come before the empty set, which matches every state.
        addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
            cornerRadius = radius; setColor(Color.argb(0x26, 0xFF, 0xFF, 0xFF)); setStroke(dp(3), Color.WHITE)
        })
        addState(intArrayOf(), base)
    }

    /**
     * Fondo de una fila de LISTA: relleno sutil + borde de acento cuando está
     * seleccionada; apagado si no.
     */
    private fun rowBackground(selected: Boolean): StateListDrawable {
        // Selected rows get an accent fill at alpha 0x26 with a 2 dp accent stroke; others get a
        // faint white fill and a thin stroke. In both cases focus takes over through
        // focusableOver.
        val base = GradientDrawable().apply {
            cornerRadius = dp(14f)
            if (selected) {
                setColor(withAlpha(first, 0x26)); setStroke(dp(2), first)
            } else {
                setColor(Color.argb(0x0F, 0xFF, 0xFF, 0xFF)); setStroke(dp(1), Color.argb(0x26, 0xFF, 0xFF, 0xFF))
            }
        }
        return focusableOver(base, dp(14f))
    }

    /**
     * Replaces the top byte of the color: alpha 0x26 on 0xFF112233 gives 0x26112233.
     */
    private fun withAlpha(color: Int, alpha: Int): Int = (alpha shl 24) or (color and 0x00FFFFFF)

    // ── apertura / cierre ────────────────────────────────────────────────

    fun open(start: Tab? = null) {
        // The tab is chosen in this order: the requested start tab if the host lists it, else the
        // current tab if still listed, else the first listed tab, else Subtitles when the list is
        // empty. All sub-screens and the sync notice are reset after that.
        val tabs = host.tabs()
        tab = start?.takeIf { it in tabs } ?: tab.takeIf { it in tabs } ?: tabs.firstOrNull() ?: Tab.Subtitles
        languagesOpen = false
        urlOpen = false
        linesOpen = false
        syncNote = null
        visibility = View.VISIBLE
        // Starts transparent; the scrim fades in inside the post below.
        alpha = 0f
        render()
        // El panel ocupa el 90 % del alto (mínimo 240 dp) y sube desde abajo.
        post {
            // Runs after layout, so height is the sheet's real height. Example: a 1000 px sheet at
            // density 2 gives 900, above the 480 px minimum, while a 400 px sheet gets 480. Width
            // is capped at 780 dp.
            val h = (height * 0.90f).toInt().coerceAtLeast(dp(240))
            panel.layoutParams = (panel.layoutParams as FrameLayout.LayoutParams).apply {
                width = minOf(this@NativePlayerSettingsSheet.width, dp(780))
                height = h
            }
            // The panel starts one full panel height down and slides up while the scrim fades in;
            // focus moves to the active tab when the slide ends.
            panel.translationY = h.toFloat()
            animate().alpha(1f).setDuration(160).start()
            panel.animate().translationY(0f).setDuration(240).withEndAction { focusFirst() }
                .start()
        }
    }

    /** Da el foco a la pestaña activa. */
    private fun focusFirst() {
        // Looks through the tab buttons for the one whose tag is the current tab; nothing gets
        // focus if none matches.
        val tabs = (0 until tabRow.childCount).map { tabRow.getChildAt(it) }
        tabs.firstOrNull { it.tag == tab }?.requestFocus()
    }

    fun close() {
        // Ignored when already hidden. isOpen stays true during the fade, because visibility only
        // changes in the end action.
        if (!isOpen) return
        // A line pick still open is ended with no line, so every beginLineSync from startLinePick
        // gets a finishLineSync.
        if (linesOpen) { linesOpen = false; host.finishLineSync(lineMode, null, linePositionMs) }
        // Slides the panel down by its own height alongside the 200 ms fade; the host callback
        // waits for the fade to end.
        panel.animate().translationY(panel.height.toFloat()).setDuration(200).start()
        animate().alpha(0f).setDuration(200).withEndAction {
            visibility = View.GONE
            host.onSheetClosed()
        }.start()
    }

    /**
     * True from open() until the closing fade has finished.
     */
    val isOpen: Boolean get() = visibility == View.VISIBLE

    /**
     * Lets the host redraw after its state changes. A hidden sheet is left alone and is rebuilt by
     * the next open().
     */
    fun refresh() { if (isOpen) render() }

    /**
     * The panel itself. A downward swipe drags it and can close the sheet, while taps and scrolls
     * still reach its children until a drag is recognised.
     */
    inner class DragPanel(context: Context) : LinearLayout(context) {
        private val touchSlop = android.view.ViewConfiguration.get(context).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var dragging = false
        /**
         * Tracks pointer speed for fling detection. A new tracker is obtained on each down and
         * recycled on up or cancel.
         */
        private var velocity: android.view.VelocityTracker? = null

        private fun begin(e: android.view.MotionEvent) {
            downX = e.rawX
            downY = e.rawY
            dragging = false
            // Any tracker left from an earlier gesture is released before a new one is obtained.
            velocity?.recycle()
            velocity = android.view.VelocityTracker.obtain().also { it.addMovement(e) }
        }

        private fun listScrolled(v: View): Boolean {
            // Depth-first search of the content tree. Any vertical ScrollView scrolled below its
            // top blocks the drag, so a downward swipe scrolls that list first.
            // HorizontalScrollView is not a ScrollView, so chip rows never block.
            if (v is android.widget.ScrollView && v.scrollY > 0) return true
            if (v is ViewGroup) for (i in 0 until v.childCount) {
                if (listScrolled(v.getChildAt(i))) return true
            }
            return false
        }

        private fun startsDrag(e: android.view.MotionEvent): Boolean {
            val dy = e.rawY - downY
            val dx = (e.rawX - downX)
            // The move must be downward, past touch slop and mostly vertical: with dx 20 px, dy
            // must exceed 30 px. Upward moves never start a drag.
            return dy > touchSlop && dy > abs(dx) * 1.5f &&
                !listScrolled(content)
        }

        override fun onInterceptTouchEvent(ev: android.view.MotionEvent): Boolean {
            when (ev.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> begin(ev)
                android.view.MotionEvent.ACTION_MOVE -> {
                    velocity?.addMovement(ev)
                    if (!dragging && startsDrag(ev)) dragging = true
                }
            }
            // Returning true once dragging starts takes the rest of the gesture away from the
            // child, which receives a cancel event.
            return dragging
        }

        /**
         * Handles gestures on the panel itself or after interception. DOWN is handled here too,
         * because a touch on empty panel area arrives directly.
         */
        @android.annotation.SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(ev: android.view.MotionEvent): Boolean {
            when (ev.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> begin(ev)
                android.view.MotionEvent.ACTION_MOVE -> {
                    velocity?.addMovement(ev)
                    if (!dragging && startsDrag(ev)) dragging = true
                    // Follows the finger downward only; the clamp at 0 keeps the panel from rising
                    // above its resting place.
                    if (dragging) translationY = (ev.rawY - downY).coerceAtLeast(0f)
                }
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                    velocity?.addMovement(ev)
                    // A unit of 1000 gives pixels per second; a downward speed above 1200 px/s
                    // counts as a fling.
                    velocity?.computeCurrentVelocity(1000)
                    val flung = (velocity?.yVelocity ?: 0f) > 1200f
                    // The other way to close is moving the panel more than a quarter of its
                    // height: at height 900, 250 px passes and 200 does not.
                    val passed = translationY > height * 0.25f
                    val wasDragging = dragging
                    dragging = false
                    velocity?.recycle()
                    velocity = null
                    // Only an UP can close; a CANCEL after a drag always snaps back. close()
                    // animates from the current offset, so the slide continues from where the
                    // finger let go.
                    if (wasDragging && ev.actionMasked == android.view.MotionEvent.ACTION_UP && (flung || passed)) {
                        close()
                    } else if (wasDragging) {
                        animate().translationY(0f).setDuration(180).start()
                    }
                }
            }
            // Always consumed so the panel keeps receiving the move and up events of the gesture.
            return true
        }
    }

    private companion object {
        const val SCRIM = -0x67000000          // negro al 60 % sobre el video
        const val PANEL = -0xDEDEDDA           // fondo del panel
        /**
         * Subtitle size range in sp; the slider has MAX_SIZE - MIN_SIZE = 36 steps of 1 sp.
         */
        const val MIN_SIZE = 12f
        const val MAX_SIZE = 48f

        /** Colores de subtítulo a elegir. */
        val COLORS = intArrayOf(
            -0x1, 0xFFFFEB3B.toInt(), 0xFFFFD740.toInt(),
            0xFF69F0AE.toInt(), 0xFF18FFFF.toInt(), 0xFFFF80AB.toInt(),
        )
    }
}
