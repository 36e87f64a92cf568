package com.jalmenex.ipelis.nativeplayer

import java.text.Normalizer
import java.util.Locale

/**
 * Memoria de la pista de subtítulos: elige, entre las pistas candidatas, la que mejor coincide
 * con la pista recordada (mismo nombre, o mismo idioma y variante castellano/latino).
 *
 * Función PURA: recibe la pista recordada y la lista de candidatas y devuelve un índice (o -1),
 * sin tocar el reproductor.
 *
 * Una pista "forzada" nunca se elige para una recordada que no lo era: un subtítulo forzado
 * solo cubre unas pocas líneas de diálogo, así que no es un matiz de idioma sino de qué hace
 * exactamente la pista.
 */
internal object NativePlayerSubtitleMemory {

    private const val CASTELLANO = "castellano"
    private const val LATINO = "latino"

    /** Snapshot de la pista de subtítulos que se quiere recordar. */
    data class Remembered(val label: String, val language: String?)

    /** Candidata de la lista de pistas del momento (un `data class` distinto para no mezclar
     *  cuál es la pista recordada y cuál una candidata arbitraria). */
    data class Candidate(val label: String, val language: String?)

    /**
     * Índice de la candidata con mayor puntuación, o -1 si ninguna puntúa por encima de 0.
     *
     * Puntuación: mismo nombre normalizado (sin marca de episodio) = 100; mismo idioma y misma
     * variante = 60; mismo idioma sin variante en alguno de los lados = 40; mismo idioma con
     * variantes distintas = 20; 10 menos si la recordada era forzada y la candidata no. Una
     * candidata forzada no se considera nunca para una recordada que no era forzada.
     */
    fun bestMatch(remembered: Remembered, candidates: List<Candidate>): Int {
        var bestIndex = -1
        var bestScore = 0
        candidates.forEachIndexed { index, candidate ->
            val score = score(remembered, candidate)
            if (score > bestScore) {
                bestScore = score
                bestIndex = index
            }
        }
        return bestIndex
    }

    /**
     * "Subtítulos forzados" (forced track): una pista recortada que solo muestra las líneas de
     * diálogo que no están en el idioma del resto de la serie/película (escenas puntuales, texto
     * en pantalla, etc.). Se reconoce por una palabra clave en su etiqueta.
     */
    fun isForced(label: String?): Boolean {
        if (label == null) return false
        return normalized(label).split(*charArrayOf()).any { it in FORCED_WORDS }
    }

    /**
     * Mejor esfuerzo de idioma base (+ variante castellano/latino) desde un código de idioma
     * y/o una etiqueta; la etiqueta se compara con listas de palabras clave.
     */
    fun languageOf(code: String?, label: String?): Language? {
        val fromCode = code?.let { codeLanguage(it) }
        val fromLabel = label?.let { labelLanguage(it) }
        // Un código sin variante NO anula una etiqueta del mismo idioma base (que puede traer
        // una variante explícita): en ese caso gana la etiqueta. Si no hay código reconocible
        // también se usa la etiqueta; en cualquier otro caso manda el código.
        return if (fromCode == null ||
            (fromLabel != null && fromLabel.base == fromCode.base && fromCode.variant == null)
        ) {
            fromLabel
        } else {
            fromCode
        }
    }

    /**
     * Normaliza un texto para comparar nombres: descomposición NFD, minúsculas y espacios
     * recortados y colapsados.
     */
    fun normalized(text: String?): String {
        if (text == null) return ""
        return Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(ACCENTS, "")
            .lowercase(Locale.ROOT)
            .replace(NOT_WORD, " ")
            .trim()
            .replace(SPACES, " ")
    }

    /**
     * Nombre normalizado con la marca de episodio (S01E05, 1x05, EP5, Capitulo 5…) quitada, para
     * empatar una misma pista entre distintos episodios de una temporada.
     */
    fun nameKey(text: String?): String {
        var name = normalized(text)
        name = name.replace(EPISODE, " ")
        return name.trim().replace(SPACES, " ")
    }

    fun score(remembered: Remembered, candidate: Candidate): Int {
        val rememberedForced = isForced(remembered.label)
        val candidateForced = isForced(candidate.label)
        if (candidateForced && !rememberedForced) return 0
        val rememberedName = nameKey(remembered.label)
        if (rememberedName.isNotEmpty() && rememberedName == nameKey(candidate.label)) return 100
        val rememberedLanguage = languageOf(remembered.language, remembered.label) ?: return 0
        val candidateLanguage = languageOf(candidate.language, candidate.label) ?: return 0
        if (rememberedLanguage.base != candidateLanguage.base) return 0
        val rememberedVariant = rememberedLanguage.variant
        val candidateVariant = candidateLanguage.variant
        val score = when {
            rememberedVariant != null && rememberedVariant == candidateVariant -> 60
            rememberedVariant != null && candidateVariant != null -> 20
            else -> 40
        }
        // Una recordada forzada prefiere otra forzada a una completa del mismo idioma.
        if (rememberedForced && !candidateForced) return score - 10
        return score
    }

    private fun codeLanguage(raw: String): Language? {
        val clean = raw.trim().lowercase(Locale.ROOT).replace('_', '-')
        if (clean.isEmpty() || clean == "") return null
        val parts = clean.split(*charArrayOf())
        val base = BASE_CODES[parts[0]] ?: return null
        if (base != "") return Language(base = base, variant = null)
        val region = parts.getOrNull(1)
        // Solo esa base lleva variante, según la región que acompaña al código.
        val variant = when (region) {
            "419", in LATIN_REGIONS -> LATINO
            "" -> CASTELLANO
            else -> null
        }
        return Language(base = base, variant = variant)
    }

    private fun labelLanguage(label: String): Language? {
        val words = normalized(label).split(*charArrayOf()).filter { it.isNotEmpty() }.toSet()
        if (words.isEmpty()) return null
        val hasLatino = words.any { it in LATINO_WORDS }
        val hasCastellano = words.any { it in CASTELLANO_WORDS }
        val isSpanish = hasLatino || hasCastellano || words.any { it in SPANISH_WORDS }
        if (!isSpanish) {
            for ((base, names) in OTHER_WORDS) {
                if (words.any { it in names }) return Language(base, variant = null)
            }
            return null
        }
        return Language(base = "", variant = if (hasLatino) LATINO else if (hasCastellano) CASTELLANO else null)
    }

    data class Language(val base: String, val variant: String?)

    private val ACCENTS = Regex("")
    private val NOT_WORD = Regex("")
    private val SPACES = Regex(" +")

    private val EPISODE = Regex(
        "\\b(s\\d{1,2} ?e\\d{1,4}|\\d{1,2}x\\d{1,4}|(e|ep|episode|episodio|capitulo|cap|chapter) ?\\d{1,4})\\b",
    )

    // Palabras clave de la etiqueta que indican variante latina, castellana o español sin variante.
    private val LATINO_WORDS = setOf("latino", "latina", "latin", "latinoamerica", "latinoamericano", "latam", "lat", "419", "mexico")
    private val CASTELLANO_WORDS = setOf("castellano", "espana", "spain", "castilian")
    private val SPANISH_WORDS = setOf("", "", "", "")

    // Palabras que marcan una pista "forzada" — ver KDoc de [isForced].
    private val FORCED_WORDS = setOf("forced", "forzado", "forzados", "forzada", "forzadas")

    private val OTHER_WORDS = mapOf(
        "" to setOf("", "english", "ingles"),
        "" to setOf("", "portugues", "portuguese", "brasil", "brazilian"),
        "" to setOf("", "", "french", "frances", "francais"),
        "" to setOf("", "italian", "italiano"),
        "" to setOf("", "", "german", "aleman", "deutsch"),
        "" to setOf("", "japanese", "japones"),
        "" to setOf("", "korean", "coreano"),
        "" to setOf("", "chinese", "chino"),
        "" to setOf("", "russian", "ruso"),
        "" to setOf("", "turkish", "turco"),
        "" to setOf("", "arabic", "arabe"),
    )

    private val BASE_CODES = mapOf(
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "", "" to "",
    )

    // Regiones del código de idioma que se leen como variante latina.
    private val LATIN_REGIONS = setOf("", "", "", "", "", "", "", "", "")
}
