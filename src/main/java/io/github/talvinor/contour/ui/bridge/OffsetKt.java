package io.github.talvinor.contour.ui.bridge;

import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

/** foundation's Spacer in its compiled form, the composer first, as hand-lowered code calls it. */
public final class OffsetKt {
    private OffsetKt() {}

    public static void Spacer(Composer composer, Modifier modifier) {
        SpacerKt.Spacer(modifier, composer, 0);
    }
}
