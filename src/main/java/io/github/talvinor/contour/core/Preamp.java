/*
 * Computes an automatic preamp gain from the enabled bands. Dsp.responseDb samples their response
 * on two grids: a fixed log-spaced grid and the bands' own centre frequencies. The highest level
 * above 0 dB becomes a negative whole-dB offset. The fixed grid is built once, on first use, and
 * reused by later calls. floorTo rounds a value down to a step, with a small tolerance for
 * floating-point error.
 */
package io.github.talvinor.contour.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;

public final class Preamp {
    public static final Lazy SCAN_GRID$delegate;

    static {
        // 512 log-spaced frequencies from 20 Hz to 20 kHz
        SCAN_GRID$delegate = LazyKt.lazy(() -> {
            double[] hz = new double[512];
            // The exponent runs from 0 to 1, so i = 0 gives 20 Hz, i = 511 gives 20 * 1000 = 20000
            // Hz, and each step multiplies by 1000^(1/511).
            for (int i = 0; i < hz.length; i++) hz[i] = 20.0 * Math.pow(1000.0, i / 511.0);
            return new Dsp.FreqGrid(hz);
        });
    }

    /** Returns the negative whole-dB preamp that keeps the enabled bands' peak response at or below 0 dB. */
    public static int auto(List list) {
        ArrayList enabled = new ArrayList<>();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (((Band) next).enabled) {
                enabled.add(next);
            }
        }
        if (!enabled.isEmpty()) {
            int size = enabled.size();
            double[] freqs = new double[size];
            for (int i = 0; i < size; i++) {
                freqs[i] = ((Band) enabled.get(i)).freqHz;
            }
            // also sample exactly at the band centres, where peaks sit
            Dsp.FreqGrid bandGrid = new Dsp.FreqGrid(freqs);
            double max = Math.max(ArraysKt.maxOrThrow(Dsp.responseDb(enabled,
                    (Dsp.FreqGrid) SCAN_GRID$delegate.getValue())), ArraysKt.maxOrThrow(Dsp.responseDb(enabled, bandGrid)));
            // NaN and infinities fail this test, so a non-finite peak throws instead of producing
            // a preamp.
            if (!(Math.abs(max) <= Double.MAX_VALUE)) {
                throw new IllegalArgumentException("AUTO preamp needs a finite response");
            }
            if (max > 0.0) {
                // The 1e-6 slack stops a peak that is whole up to rounding noise from costing an
                // extra dB: 3.0000004 gives -3, while 3.2 gives -4.
                return -(int) Math.ceil(max - 1e-06);
            }
        }
        // No enabled bands, or a peak at or below 0 dB, leaves the preamp at 0.
        return 0;
    }

    /**
     * Floors d to a multiple of step d2. NaN, infinities and magnitudes of 1e9 or more are
     * returned unchanged, and the 1e-6 nudge keeps a quotient that lands just under a whole number
     * from dropping a step.
     */
    public static double floorTo(double d, double d2) {
        if (Math.abs(d) <= Double.MAX_VALUE && Math.abs(d) < 1.0E9d) {
            if (d2 == 0.1d) {
                // Dividing by 0.1 is inexact in binary (0.7 / 0.1 is 6.999999999999999), so this
                // path scales by 10 instead; 0.76 gives 0.7.
                return Math.floor((d * 10.0d) + 1.0E-6d) / 10.0d;
            }
            d = Math.floor((d / d2) + 1.0E-6d) * d2;
        }
        return d;
    }
}
