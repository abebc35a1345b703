/*
 * Forwards hand-lowered calls, with the composer last, straight to foundation's BoxKt. Box lays
 * out a box, and maybeCachedBoxMeasurePolicy returns that library's measure policy for an
 * alignment. Arguments pass through unchanged.
 */
package io.github.talvinor.contour.ui.bridge;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.MeasurePolicy;

/** The box and its measure policy in their compiled forms. */
public final class BoxKt {
    private BoxKt() {}

    public static void Box(Modifier modifier, Composer composer, int changed) {
        androidx.compose.foundation.layout.BoxKt.Box(modifier, composer, changed);
    }

    public static MeasurePolicy maybeCachedBoxMeasurePolicy(Alignment alignment, boolean propagateMinConstraints) {
        return androidx.compose.foundation.layout.BoxKt.maybeCachedBoxMeasurePolicy(alignment, propagateMinConstraints);
    }
}
