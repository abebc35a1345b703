/*
 * Lists seven filter shapes and lazily builds a kotlinx enum serializer for them, keyed by the
 * qualified name and the values in declaration order.
 */
package io.github.talvinor.contour.core;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.EnumSerializer;

public enum FilterType {
    PEAK,
    LOW_SHELF,
    HIGH_SHELF,
    LOW_PASS,
    HIGH_PASS,
    BAND_PASS,
    ALL_PASS;

    public static final Lazy $cachedSerializer$delegate;

    static {
        Function0<KSerializer<FilterType>> lambda = () -> new EnumSerializer<>("io.github.talvinor.contour.core.FilterType", values());
        // With PUBLICATION mode, concurrent first callers may each build a serializer, but only
        // one result is kept and returned afterwards.
        $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, lambda);
    }
}
