package io.github.talvinor.contour.ui.kit;

import androidx.compose.runtime.StaticProvidableCompositionLocal;

import io.github.talvinor.contour.ui.HapticsFallback;

/** Composition local that supplies haptic feedback to the kit. */
public abstract class HapticsKt {
    /**
     * Unprovided reads get a new HapticsFallback; changing a static provider recomposes its whole
     * subtree.
     */
    public static final StaticProvidableCompositionLocal<HapticsFallback> LocalHaptics =
            new StaticProvidableCompositionLocal<>(() -> new HapticsFallback());
}
