package com.jalmenex.ipelis.nativeplayer

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import kotlin.math.abs
import kotlin.math.tanh

/**
 * Refuerzo de volumen por software: un procesador de audio para PCM de 16 bits o float.
 *
 * Con ganancia 1.0 es un no-op (pasa el audio sin tocarlo). Con otra ganancia, cada muestra se
 * multiplica por ella y pasa por un "codo suave": bajo el umbral queda intacta; por encima sube
 * con rendimiento decreciente y se asintota a 1.0 (full scale). Por eso los valores altos NO
 * generan distorsión dura (clip).
 */
class NativePlayerVolumeBoost : BaseAudioProcessor() {

    /** Controlada desde la UI en tiempo real. 1.0 = sin refuerzo (bypass). */
    @Volatile
    var gain: Float = 1.0f

    private var isFloat = false

    private fun limit(x: Float): Float {
        val ax = abs(x)
        if (ax <= KNEE) return x
        val excess = ax - KNEE
        val headroom = 1.0f - KNEE
        val limited = KNEE + headroom * tanh(excess / headroom)
        return if (x < 0f) -limited else limited
    }

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat = when (inputAudioFormat.encoding) {
        C.ENCODING_PCM_16BIT -> { isFloat = false; inputAudioFormat }  // PCM de 16 bits
        C.ENCODING_PCM_FLOAT -> { isFloat = true; inputAudioFormat }   // PCM float
        else -> AudioFormat.NOT_SET  // formato no soportado -> el procesador queda inactivo
    }

    override fun getDurationAfterProcessorApplied(durationUs: Long): Long = durationUs

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return
        val out = replaceOutputBuffer(remaining)
        val g = gain
        if (g == 1.0f) {
            // bypass: copia el buffer de entrada tal cual.
            out.put(inputBuffer)
        } else {
            // El decoder entrega PCM little-endian; los ByteBuffer salen BIG_ENDIAN por defecto,
            // así que hay que fijar el orden a LE o las muestras se corrompen.
            inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
            out.order(ByteOrder.LITTLE_ENDIAN)
            if (isFloat) {
                while (inputBuffer.remaining() >= 4) {
                    out.putFloat(limit(inputBuffer.float * g))
                }
            } else {
                while (inputBuffer.remaining() >= 2) {
                    val s = inputBuffer.short.toFloat() / 32768f
                    val v = limit(s * g)
                    out.putShort((v * 32767f).toInt().toShort())
                }
            }
        }
        (out as Buffer).flip()
    }

    companion object {
        /** Codo del limitador. Debajo = 1:1; por encima se asintota a 1.0. */
        private const val KNEE = 0.6f

        /** Niveles de ganancia que expone la UI. */
        val LEVELS = listOf(1f, 1.5f, 2f, 3f, 4f)
    }
}
