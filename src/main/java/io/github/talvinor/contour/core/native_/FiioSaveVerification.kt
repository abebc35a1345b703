package io.github.talvinor.contour.core.native_

/** How a FiiO save is checked: by reading the slot back. */
enum class FiioSaveVerification { READ_BACK }
