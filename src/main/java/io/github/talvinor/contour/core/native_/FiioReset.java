package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.Proven;

import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/**
 * Which FiiO models are offered a factory reset, and whether the reset may be
 * run from inside the app for a selected model.
 */
public abstract class FiioReset {

    /** Models Contour offers a reset for. */
    public static final Set OFFERED = ArraysKt.toSet(new String[]{
            FiioCatalog.MELODY.productName, FiioCatalog.TINY_A.productName, FiioCatalog.KA15.productName});

    /** Offered models whose reset counts as verified. */
    public static final Set VERIFIED = ArraysKt.toSet(new String[]{
            FiioCatalog.KA15.productName, FiioCatalog.MELODY.productName});

    /** Offered models that are kept out of the in-app reset. */
    public static final Set NOT_IN_APP = SetsKt.setOf(FiioCatalog.TINY_A.productName);

    /** Whether a reset is offered for this model. */
    public static boolean offered(FiioConfig config) {
        // A null config is never offered.
        return config != null && OFFERED.contains(config.productName);
    }

    /** Whether an offered model may be reset from inside the app. */
    public static boolean inApp(FiioConfig config) {
        // Only offered models can pass, so a model outside OFFERED is never in-app; TINY_A is
        // offered but kept out here.
        return offered(config) && config != null && !NOT_IN_APP.contains(config.productName);
    }

    /**
     * Whether the in-app reset is enabled for this model: it must be allowed in
     * the app, and [Proven.on] decides with the model's verification.
     */
    public static boolean enabledInApp(FiioConfig config) {
        // Proven.on gets whether the model is in VERIFIED, and its answer decides; a null config
        // passes false.
        return inApp(config) && offered(config)
                && Proven.on(config != null && VERIFIED.contains(config.productName));
    }

    /** Warning about what a factory reset may erase. */
    public static final String ERASE_NOTE =
        "A factory reset may erase the USER slots with their names and the DAC's " +
            "settings. Contour saves a copy of all of them first and offers to write " +
            "them back afterwards.";

    public static final List DATA = CollectionsKt.listOf(Integer.valueOf(0x00));
}
