package io.github.talvinor.contour.usb

import io.github.talvinor.contour.ui.UiText

/** A failure that brings the text the user is shown; [message] is the log's. */
class AppFailure(@JvmField val text: UiText, message: String) : Exception(message)
