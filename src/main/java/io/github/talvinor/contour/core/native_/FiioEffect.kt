package io.github.talvinor.contour.core.native_

/** What a FiiO frame does to the DAC. */
enum class FiioEffect { READ_ONLY, WRITE, SAVE }
