package com.jalmenex.ipelis.nativeplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone

import com.jalmenex.ipelis.R

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Ventana miniatura del reproductor nativo: muestra la [TextureView] del vídeo
 * con botones de reproducción y cierre y una línea de progreso, y el usuario
 * puede arrastrarla.
 *
 * En reposo se coloca con [NativePlayerMiniLayout] evitando las áreas recibidas
 * en [setObstacles]; en modo flotante ([setFloating]) ocupa todo el padre.
 */
@SuppressLint("ViewConstructor")
internal class NativePlayerMiniWindow(
    context: Context,
    accent: IntArray,
    private val listener: Listener,
) : FrameLayout(context) {

    /** Eventos que la miniatura comunica a su propietario. */
    interface Listener {
        fun onMiniTogglePlay()
        fun onMiniClose()
        fun onMiniExpand()
        /** El usuario soltó la miniatura en [spot]: ese es el nuevo lugar de reposo. */
        fun onMiniMoved(spot: NativePlayerMiniLayout.Spot)
    }

    private val density = resources.displayMetrics.density

    /** La textura donde se pinta el vídeo. */
    val texture: TextureView = TextureView(context)

    private val playButton: ImageView = glyph(R.drawable.np_ic_pause, "Pausar") { listener.onMiniTogglePlay() }
    private val closeButton: ImageView = glyph(R.drawable.np_ic_close, "Cerrar") { listener.onMiniClose() }
    private val spinner = NativePlayerSpinner(context, accent).apply { isGone = true }
    private val failure = ImageView(context).apply {
        setImageResource(R.drawable.np_ic_error)
        setColorFilter(Color.WHITE)
        isGone = true
    }

    /** Línea de progreso inferior. */
    private val line = ProgressLine(context, accent.first())

    /** Relación ancho/alto del vídeo; `null` hasta conocerla. */
    private var aspect: Float? = null

    /** Posición que fijó el usuario; `null` si aún no hay ninguna. */
    private var wanted: NativePlayerMiniLayout.Spot? = null

    private var floating = false
    private var bottomInsetDp = DEFAULT_BOTTOM_INSET_DP

    /** Áreas que la miniatura debe evitar. */
    private var keepClear: List<NativePlayerMiniLayout.Area> = emptyList()

    /** Arrastre manual, con tolerancia de táctil antes de robarlo al padre. */
    private var dragging = false

    /**
     * Registered on the parent in onAttachedToWindow and removed in onDetachedFromWindow, so it
     * never outlives the attachment.
     */
    private val relayout = View.OnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
        // Solo reacciona a cambios reales de tamaño del padre.
        if (r - l != or - ol || b - t != ob - ot) settle(animated = false)
    }

    init {
        setBackgroundColor(Color.BLACK)
        elevation = dp(10f).toFloat()
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, out: Outline) {
                out.setRoundRect(0, 0, view.width, view.height, dp(12f).toFloat())
            }
        }
        clipToOutline = true
        contentDescription = "Ampliar el reproductor"

        // Orden de pintado: textura debajo, diales encima, progreso al fondo.
        addView(texture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(spinner, LayoutParams(dp(24f), dp(24f), Gravity.CENTER))
        addView(failure, LayoutParams(dp(28f), dp(28f), Gravity.CENTER))
        addView(playButton, LayoutParams(dp(40f), dp(40f), Gravity.TOP or Gravity.START))
        addView(closeButton, LayoutParams(dp(40f), dp(40f), Gravity.TOP or Gravity.END))
        addView(line, LayoutParams(LayoutParams.MATCH_PARENT, dp(3f), Gravity.BOTTOM))

        installTouch()
    }

    // --- Área utilizable ----------------------------------------------------

    /**
     * Área utilizable dentro de [host], en dp: descuenta los insets de la ventana
     * y, si el teclado no está visible, la banda inferior.
     */
    private fun area(host: View): NativePlayerMiniLayout.Area {
        // Missing insets count as zero margins. Pixel values are divided by density to get dp. For
        // example, at density 2 with a 1080 px host and no right inset, right is 540.
        val bars = ViewCompat.getRootWindowInsets(host)?.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()
        )
        // ime(): máscara del teclado.
        val keyboardOpen = ViewCompat.getRootWindowInsets(host)?.isVisible(WindowInsetsCompat.Type.ime()) == true
        // The bottom band (72 dp until setObstacles gives another value) is subtracted only while
        // the keyboard is hidden.
        val bottomProtection = if (keyboardOpen) 0f else bottomInsetDp
        return NativePlayerMiniLayout.Area(
            left = (bars?.left ?: 0) / density,
            top = (bars?.top ?: 0) / density,
            right = (host.width - (bars?.right ?: 0)) / density,
            bottom = (host.height - (bars?.bottom ?: 0)) / density - bottomProtection,
        )
    }

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 2.625 gives 26 px.
     */
    private fun dp(v: Float) = (v * density).roundToInt()

    private fun fitTexture(boxWidth: Int, boxHeight: Int) {
        // Fits the video inside the box without cropping, and assumes 16:9 until the aspect is
        // known. For example, a 400x300 box has a ratio of 1.33, which is below 1.78, so the
        // texture becomes 400x225 and is centred.
        val a = aspect ?: (16f / 9f)
        // coerceAtLeast(1) avoids dividing by zero when the height is still 0.
        val (w, h) = if (boxWidth / boxHeight.coerceAtLeast(1).toFloat() > a) {
            (boxHeight * a).roundToInt() to boxHeight
        } else {
            boxWidth to (boxWidth / a).roundToInt()
        }
        val lp = texture.layoutParams as LayoutParams
        // Skips reassigning the layout params when the size is unchanged, so no new layout pass is
        // requested.
        if (lp.width == w && lp.height == h) return
        lp.width = w
        lp.height = h
        texture.layoutParams = lp
    }

    // --- Botón circular -----------------------------------------------------

    private fun glyph(icon: Int, description: String, onClick: () -> Unit): ImageView =
        ImageView(context).apply {
            setImageResource(icon)
            setColorFilter(Color.WHITE)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            // The 6 dp inset shrinks the translucent oval inside the 40 dp button. The extra 4 dp
            // of padding keeps the icon within the circle: a 28 dp circle with a 20 dp icon area.
            val inset = dp(6f)
            val pad = dp(4f)
            background = InsetDrawable(
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0x8C000000.toInt())
                },
                inset,
            )
            setPadding(inset + pad, inset + pad, inset + pad, inset + pad)
            contentDescription = description
            isClickable = true
            setOnClickListener { onClick() }
        }

    // --- Gesto de mover -----------------------------------------------------

    @SuppressLint("ClickableViewAccessibility")
    private fun installTouch() {
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var originX = 0f
        var originY = 0f
        setOnTouchListener { _, event ->
            if (floating) return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Stops any settle animation so the drag starts from where the window is now.
                    animate().cancel()
                    // Uses screen coordinates because the view itself moves during the drag;
                    // view-relative coordinates would shift under the finger.
                    downX = event.rawX
                    downY = event.rawY
                    originX = x
                    originY = y
                    dragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Below the slop the gesture is still a tap and the window does not move.
                    if (!dragging && (abs(dx) > slop || abs(dy) > slop)) {
                        dragging = true
                        // Ya es un arrastre: el padre no debe interceptar el gesto.
                        parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    if (dragging) {
                        x = originX + dx
                        y = originY + dy
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (dragging) {
                        dragging = false
                        // The drop point is stored in dp before settling, so rest() starts from
                        // it, although it may still place the window elsewhere.
                        val spot = NativePlayerMiniLayout.Spot(x / density, y / density)
                        wanted = spot
                        listener.onMiniMoved(spot)
                        settle(animated = true)
                    } else {
                        // A touch that never passed the slop counts as a tap, which expands the
                        // player.
                        performClick()
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled drag is not saved as a new spot; the window returns to its rest
                    // position for the previous wanted spot.
                    dragging = false
                    settle(animated = true)
                    true
                }
                else -> true
            }
        }
    }

    /**
     * super.performClick() still fires the accessibility event and any click listener before
     * expanding.
     */
    override fun performClick(): Boolean {
        super.performClick()
        listener.onMiniExpand()
        return true
    }

    // --- Estado y emplazamiento --------------------------------------------

    /** Rectángulo que ocupa la miniatura en coordenadas de la ventana. */
    fun bounds(): Rect {
        val location = IntArray(2)
        getLocationInWindow(location)
        return Rect(location[0], location[1], location[0] + width, location[1] + height)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? View)?.addOnLayoutChangeListener(relayout)
        // Places the window as soon as it is attached; if the parent has no size yet, settle
        // retries later.
        settle(animated = false)
    }

    override fun onDetachedFromWindow() {
        (parent as? View)?.removeOnLayoutChangeListener(relayout)
        super.onDetachedFromWindow()
    }

    fun setWanted(spot: NativePlayerMiniLayout.Spot?) {
        wanted = spot
    }

    fun setFloating(value: Boolean) {
        if (floating == value) return
        floating = value
        closeButton.isGone = value
        // The play button stays hidden while the failure icon is shown.
        playButton.isGone = value || failure.visibility == View.VISIBLE
        line.isGone = value
        // Floating drops the rounded clip and elevation, because the window fills its parent.
        clipToOutline = !value
        elevation = if (value) 0f else dp(10f).toFloat()
        settle(animated = false)
    }

    fun setAspect(value: Float?) {
        // Non-positive or NaN ratios count as unknown (null), so fitTexture falls back to 16:9.
        val v = value?.takeIf { it > 0f && !it.isNaN() }
        if (v == aspect) return
        aspect = v
        settle(animated = false)
    }

    fun setPlaying(playing: Boolean) {
        playButton.setImageResource(if (playing) R.drawable.np_ic_pause else R.drawable.np_ic_play)
        playButton.contentDescription = if (playing) "Pausar" else "Reproducir"
        // The screen stays on only while playing.
        keepScreenOn = playing
    }

    fun setProgress(positionMs: Long, durationMs: Long) {
        // Clamped to 0..1. A zero or negative duration gives 0. For example, 30000 of 120000 ms
        // gives 0.25.
        line.fraction = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    }

    fun setBuffering(buffering: Boolean) {
        // The spinner is never shown on top of the failure icon.
        spinner.isGone = !buffering || failure.visibility == View.VISIBLE
    }

    fun setFailed(failed: Boolean) {
        failure.visibility = if (failed) View.VISIBLE else View.GONE
        if (failed) spinner.isGone = true
        playButton.isGone = failed || floating
    }

    /**
     * Recibe las áreas que la miniatura debe evitar y, si se conoce, el margen
     * inferior en dp; después la recoloca con animación.
     */
    fun setObstacles(
        clear: List<NativePlayerMiniLayout.Area>,
        bottomInset: Float?,
    ) {
        keepClear = clear
        // A null bottom inset keeps the previous value.
        if (bottomInset != null) bottomInsetDp = bottomInset
        settle(true)
    }

    /**
     * Dimensiona y coloca la ventana. Si el padre aún no tiene tamaño, lo
     * reintenta más tarde sin animar.
     */
    fun settle(animated: Boolean) {
        val host = parent as? ViewGroup ?: return
        // The retry is posted and always done without animation.
        if (host.width == 0 || host.height == 0) {
            post { settle(animated = false) }
            return
        }
        // Does nothing unless the parent uses FrameLayout layout params.
        val lp = layoutParams as? LayoutParams ?: return

        if (floating) {
            animate().cancel()
            if (lp.width != LayoutParams.MATCH_PARENT || lp.height != LayoutParams.MATCH_PARENT) {
                lp.width = LayoutParams.MATCH_PARENT
                lp.height = LayoutParams.MATCH_PARENT
                layoutParams = lp
            }
            // Floating: the window sits at the parent's origin and the texture is fitted to the
            // whole host.
            x = 0f
            y = 0f
            fitTexture(host.width, host.height)
            return
        }

        val size = NativePlayerMiniLayout.size(aspect)
        val w = dp(size.width)
        val h = dp(size.height)
        if (lp.width != w || lp.height != h) {
            lp.width = w
            lp.height = h
            layoutParams = lp
        }
        fitTexture(w, h)

        if (dragging) return // el gesto manda; ya se suelta con su propio settle
        val spot = NativePlayerMiniLayout.rest(
            wanted = wanted,
            size = size,
            area = area(host),
            keepClear = keepClear,
            rightToLeft = layoutDirection == View.LAYOUT_DIRECTION_RTL,
        )
        // rest() works in dp; these values are the pixel position.
        val nx = spot.x * density
        val ny = spot.y * density
        // Animates only when a laid-out position already exists to animate from; otherwise the
        // window jumps straight there.
        if (animated && isLaidOut) {
            animate().x(nx).y(ny).setDuration(SETTLE_MS).start()
        } else {
            animate().cancel()
            x = nx
            y = ny
        }
    }

    /** Línea de progreso: pista translúcida y tramo recorrido en [color]. */
    class ProgressLine(context: Context, color: Int) : View(context) {
        var fraction: Float = 0f
            set(value) {
                // Redraws only when the value actually changes.
                if (value == field) return
                field = value
                invalidate()
            }

        private val track = Paint().apply { this.color = 0x40FFFFFF }
        private val done = Paint().apply { this.color = color }

        override fun onDraw(canvas: Canvas) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), track)
            // The filled part spans width × fraction. For example, 0.25 on a 400 px line fills 100
            // px.
            canvas.drawRect(0f, 0f, width * fraction, height.toFloat(), done)
        }
    }

    private companion object {
        const val SETTLE_MS = 180L

        /** Margen inferior por defecto, en dp, mientras no se indique otro. */
        const val DEFAULT_BOTTOM_INSET_DP = 72f
    }
}
