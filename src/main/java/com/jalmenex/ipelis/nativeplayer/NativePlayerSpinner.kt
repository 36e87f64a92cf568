package com.jalmenex.ipelis.nativeplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.view.View
import android.view.animation.AnimationUtils

/**
 * Spinner de carga: un anillo que gira, pintado con el degradado de los colores de acento.
 * Solo se anima mientras se dibuja (visible y en ventana): cada frame pide el siguiente.
 */
@SuppressLint("ViewConstructor")
class NativePlayerSpinner(context: Context, private val colors: IntArray) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val oval = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val stroke = minOf(w, h) * STROKE_FRACTION
        paint.strokeWidth = stroke
        val inset = stroke / 2f
        oval.set(inset, inset, w - inset, h - inset)
        // The gradient runs around the ring, from the first accent colour to the last.
        paint.shader = SweepGradient(w / 2f, h / 2f, colors, null)
    }

    override fun onDraw(canvas: Canvas) {
        // The angle comes from the animation clock, so a hidden spinner resumes without a jump.
        val angle = (AnimationUtils.currentAnimationTimeMillis() % TURN_MS) * 360f / TURN_MS
        canvas.save()
        canvas.rotate(angle, width / 2f, height / 2f)
        canvas.drawArc(oval, 0f, SWEEP_DEGREES, false, paint)
        canvas.restore()
        // onDraw runs only while the view is shown and attached, so the animation stops with it.
        postInvalidateOnAnimation()
    }

    private companion object {
        /** One full turn, in ms. */
        const val TURN_MS = 900L

        /** Length of the visible arc, in degrees. */
        const val SWEEP_DEGREES = 280f

        /** Ring thickness as a fraction of the view size. */
        const val STROKE_FRACTION = 0.1f
    }
}
