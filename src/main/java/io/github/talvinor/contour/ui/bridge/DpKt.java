package io.github.talvinor.contour.ui.bridge;

import androidx.compose.runtime.Composer;
import io.github.talvinor.contour.compat.StringResourcesKt;

/** A string resource read on the composer, as hand-lowered code reads it. */
public final class DpKt {
    private DpKt() {}

    public static String stringResource(int id, Composer composer) {
        return StringResourcesKt.stringResource(id, composer);
    }

    public static String stringResource(int id, Object[] args, Composer composer) {
        return StringResourcesKt.stringResource(id, args, composer);
    }
}
