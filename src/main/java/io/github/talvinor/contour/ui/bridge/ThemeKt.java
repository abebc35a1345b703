/*
 * Gives hand-lowered code the theme's sink and lift modifiers in the signature it calls, with the
 * composer in the argument list.
 */
package io.github.talvinor.contour.ui.bridge;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;
import io.github.talvinor.contour.ui.Lift;

/** The theme's modifiers in their compiled form, as hand-lowered code calls them. */
public final class ThemeKt {
    private ThemeKt() {}

    public static Modifier sink(Modifier modifier, Shape shape, Composer composer) {
        // sink always gets 0 as its changed flags, whatever the caller tracks.
        return io.github.talvinor.contour.ui.ThemeKt.sink(modifier, shape, composer, 0);
    }

    public static Modifier lift(Modifier modifier, Shape shape, Lift lift, Composer composer, int changed) {
        // lift is called without the composer or changed flags, which are dropped here.
        return io.github.talvinor.contour.ui.ThemeKt.lift(modifier, shape, lift);
    }
}
