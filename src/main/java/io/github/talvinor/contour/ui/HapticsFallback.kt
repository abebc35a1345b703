package io.github.talvinor.contour.ui

import io.github.talvinor.contour.ui.kit.Haptics

/** The haptics of a composition that was given none: no view, so nothing is felt. */
class HapticsFallback : Haptics(null)
