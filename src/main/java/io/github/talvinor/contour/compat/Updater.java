package io.github.talvinor.contour.compat;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.EffectsKt;
import androidx.compose.runtime.ProvidedValue;

import java.util.Objects;
import kotlin.jvm.functions.Function2;

/** The compiled forms of the runtime's effect, local-provider and node-updater calls that hand-lowered code makes. */
public final class Updater {
    private Updater() {}

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void LaunchedEffect(Composer composer, Object key, Function2 block) {
        EffectsKt.LaunchedEffect(key, block, composer, 0);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void CompositionLocalProvider(ProvidedValue value, Function2 content, Composer composer, int changed) {
        CompositionLocalKt.CompositionLocalProvider(value, content, composer, changed);
    }

    /** Sets [value] on the node being built when it is new or changed. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void set_impl(Composer composer, Object value, Function2 block) {
        if (composer.getInserting() || !Objects.equals(composer.rememberedValue(), value)) {
            composer.updateRememberedValue(value);
            composer.apply(value, block);
        }
    }

    /** Nothing is left to reconcile once [set_impl] has set the node's values. */
    public static void reconcile_impl(Composer composer) {}
}
