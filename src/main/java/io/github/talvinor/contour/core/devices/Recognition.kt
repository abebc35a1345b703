package io.github.talvinor.contour.core.devices

/** How a USB identity is matched: by its ids, or by its ids and its product name. */
enum class Recognition { FIND, FIND_DEVICE }
