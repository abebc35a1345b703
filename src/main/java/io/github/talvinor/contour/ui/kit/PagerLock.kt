package io.github.talvinor.contour.ui.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Held by drags that must not move the pager; the pager swipes only while nothing holds it. */
class PagerLock {
    var held by mutableIntStateOf(0)
}
