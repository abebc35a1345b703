package io.github.talvinor.contour.ui.bridge;

import androidx.compose.ui.graphics.vector.ImageVector;

/** The rounded remove icon, built once by the band strip and kept here. */
public final class DensityKt {
    private DensityKt() {}

    public static ImageVector _remove;
}
