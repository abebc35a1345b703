package io.github.talvinor.contour.core

/** The DAC's EQ as a profile's: importable, with an optional warning, or rejected with the reasons. */
sealed class DacImport {
    data class Ready(val eq: ImportedEq, val warning: String?) : DacImport()
    data class Rejected(val issues: List<String>) : DacImport()
}
