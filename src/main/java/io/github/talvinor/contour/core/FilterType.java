package io.github.talvinor.contour.core;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public enum FilterType {
    PEAK,
    LOW_SHELF,
    HIGH_SHELF,
    LOW_PASS,
    HIGH_PASS,
    BAND_PASS,
    ALL_PASS;

    public static final FilterType$Companion Companion = new FilterType$Companion();
    public static final Lazy $cachedSerializer$delegate;

    static {
        Dsp$$ExternalSyntheticLambda0 lambda = new Dsp$$ExternalSyntheticLambda0((byte) 23);
        // PUBLICATION mode lets racing threads each build the serializer, but all of them see the
        // first value stored.
        $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, lambda);
    }
}
