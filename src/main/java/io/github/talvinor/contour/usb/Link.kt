package io.github.talvinor.contour.usb

/** How far the connection to a DAC has got. */
enum class Link { NO_DAC, NEEDS_PERMISSION, READY, CONNECTED }
