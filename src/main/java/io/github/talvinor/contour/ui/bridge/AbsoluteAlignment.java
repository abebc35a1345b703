package io.github.talvinor.contour.ui.bridge;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;

/** A node's modifier made ready for the composer, in its compiled form. */
public final class AbsoluteAlignment {
    private AbsoluteAlignment() {}

    public static Modifier materializeModifier(Composer composer, Modifier modifier) {
        return ComposedModifierKt.materializeModifier(composer, modifier);
    }
}
