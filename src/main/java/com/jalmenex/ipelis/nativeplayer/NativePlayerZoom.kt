package com.jalmenex.ipelis.nativeplayer

/**
 * Zoom y paneo manuales del video del reproductor nativo: escala y desplaza la imagen con
 * pellizco+arrastre.
 *
 * Estado PURO: dedos → escala + desplazamiento nuevos, acotados para que no se pueda sacar la
 * imagen del marco ni alejar por debajo del tamaño original.
 */
internal class NativePlayerZoom(private val maxScale: Float = 4f) {

    var scale = 1f
        private set
    var translationX = 0f
        private set
    var translationY = 0f
        private set

    /** ¿Está ampliado? */
    val isZoomed: Boolean get() = scale > 1.001f

    /**
     * Aplica un paso del gesto (pellizco + paneo): escala alrededor del punto `(focusX, focusY)`,
     * suma el desplazamiento `(panX, panY)` y acota el resultado al marco `width` × `height`.
     */
    fun pinch(factor: Float, focusX: Float, focusY: Float, panX: Float, panY: Float, width: Float, height: Float) {
        val newScale = (scale * factor).coerceIn(1f, maxScale)
        val ratio = newScale / scale
        translationX = focusX - (focusX - translationX) * ratio + panX
        translationY = focusY - (focusY - translationY) * ratio + panY
        scale = newScale
        clamp(width, height)
    }

    /** Al soltar el gesto con una escala por debajo de [SNAP_BELOW], vuelve a 1x. */
    fun end() {
        if (scale < SNAP_BELOW) reset()
    }

    fun reset() {
        scale = 1f
        translationX = 0f
        translationY = 0f
    }

    /** "Zoom 130 %" */
    fun label(): String = "Zoom ${(scale * 100).toInt()} %"

    // Limita el desplazamiento a lo que sobresale la imagen ampliada por cada lado del marco.
    private fun clamp(width: Float, height: Float) {
        val limitX = (scale - 1f) * width / 2f
        val limitY = (scale - 1f) * height / 2f
        translationX = translationX.coerceIn(-limitX, limitX)
        translationY = translationY.coerceIn(-limitY, limitY)
    }

    private companion object {
        const val SNAP_BELOW = 1.15f
    }
}
