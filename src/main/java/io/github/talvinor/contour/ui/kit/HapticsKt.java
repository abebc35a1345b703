package io.github.talvinor.contour.ui.kit;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

import io.github.talvinor.contour.ui.HapticsFallback;

/** Composition local that supplies haptic feedback to the kit. */
public abstract class HapticsKt {
    /**
     * Unprovided reads get a new HapticsFallback; changing a static provider recomposes its whole
     * subtree.
     */
    public static final ProvidableCompositionLocal<Haptics> LocalHaptics =
            CompositionLocalKt.staticCompositionLocalOf(() -> new HapticsFallback());
}
