package io.github.talvinor.contour.ui.library

/** Which side of a library row is swiped open. */
enum class Side { NONE, LEFT, RIGHT }
