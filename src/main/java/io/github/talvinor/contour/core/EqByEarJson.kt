package io.github.talvinor.contour.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Reads a JSON session dump into the model. Gains pass through as stored.
 * Bands of an unknown type are skipped, pass-bands carry 0 dB, and an
 * "auto" preamp yields null so the live normalization applies.
 */
object EqByEarJson {

    @Serializable internal data class FileBand(
        val type: String, val fc: Double, val gain: Double = 0.0,
        val q: Double = 0.707, val enabled: Boolean = true,
    )
    @Serializable internal data class FileSession(
        val bands: List<FileBand> = emptyList(),
        val preampDb: Double? = null,
        val preampAuto: Boolean = false,
    )

    /**
     * Extra keys in the dump are ignored rather than failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun parse(text: String): ImportedEq {
        val file = json.decodeFromString<FileSession>(text)
        val out = ArrayList<Band>()
        for (fb in file.bands) {
            val type = ApoText.typeOf(fb.type) ?: continue
            // Ids count only kept bands, so skipped types leave no gaps: "b1", "b2", and so on.
            out += Band("b${out.size + 1}", type, fb.fc, if (Proven.isPass(type)) 0.0 else fb.gain,
                        fb.q, fb.enabled)
        }
        // The auto flag wins even when a preampDb value is also stored.
        return ImportedEq(out, if (file.preampAuto) null else file.preampDb)
    }
}
