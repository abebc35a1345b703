package io.github.talvinor.contour.core

/**
 * An imported session in the model shape: bands, the preamp in dB
 * (null = "auto", deferring to the live normalization), and notes
 * about the import.
 */
data class ImportedEq(
  val bands: List<Band>,
  val preampDb: Double?,
  val notes: List<String> = emptyList(),
)
