/*
 * Passes the arrangement, vertical alignment, composer and changed flags unchanged to foundation's
 * rowMeasurePolicy and returns its policy, so hand-lowered row code can reach it here.
 */
package io.github.talvinor.contour.ui.bridge;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

/** The row's measure policy in its compiled form. */
public final class RowKt {
    private RowKt() {}

    public static MeasurePolicy rowMeasurePolicy(Arrangement.Horizontal arrangement, Alignment.Vertical alignment, Composer composer, int changed) {
        return androidx.compose.foundation.layout.RowKt.rowMeasurePolicy(arrangement, alignment, composer, changed);
    }
}
