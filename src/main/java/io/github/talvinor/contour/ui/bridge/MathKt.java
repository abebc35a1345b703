package io.github.talvinor.contour.ui.bridge;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.rounded.AddKt;
import androidx.compose.ui.graphics.vector.ImageVector;

/** The rounded add icon, as hand-lowered code reads it. */
public final class MathKt {
    private MathKt() {}

    public static ImageVector getAdd() {
        return AddKt.getAdd(Icons.Rounded.INSTANCE);
    }
}
