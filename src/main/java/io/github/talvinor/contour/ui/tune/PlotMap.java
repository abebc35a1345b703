/*
 * Converts between screen pixels and a frequency/gain frame inside a padded plot area. f and g map
 * pixels to values, and x and y map values back to pixels. Gain runs with the high end at the top.
 */
package io.github.talvinor.contour.ui.tune;

import kotlin.ranges.RangesKt;

/**
 * Frequency/gain frame to screen pixels: log x from 20 Hz over three decades, linear y.
 */
public final class PlotMap {
    public final float w;
    public final float h;
    public final float pad;
    /**
     * gain range (dB) shown, low/high
     */
    public final double gainLo;
    public final double gainHi;
    public final double span;
    public final double gainSpan;

    public PlotMap(final float w, final float h, final float pad, final double gainLo, final double gainHi) {
        this.w = w;
        this.h = h;
        this.pad = pad;
        this.gainLo = gainLo;
        this.gainHi = gainHi;
        // Natural log of 1000, so the axis covers 20 Hz to 20000 Hz.
        span = Math.log(1000.0);
        gainSpan = gainHi - gainLo;
    }

    public double f(final float x) {
        // Clamped to the plot area, so x at pad gives 20 Hz and x at w - pad gives 20000 Hz.
        final double t = RangesKt.coerceIn((x - pad) / (w - 2.0F * pad), 0.0F, 1.0F);
        return Math.exp(t * span) * 20.0;
    }

    public double g(final float y) {
        final double t = RangesKt.coerceIn((y - pad) / (h - 2.0F * pad), 0.0F, 1.0F);
        return gainHi - gainSpan * t;
    }

    public float x(final double frequencyHz) {
        // Not clamped. For example, 200 Hz on a plot with w 300 and pad 10 lands a third of the
        // way across, at 10 + 280/3, about 103.3.
        return (float) (Math.log(frequencyHz / 20.0) * (double) (w - 2.0F * pad) / span + pad);
    }

    public float y(final double gain) {
        // Gains outside the range pin to the top or bottom edge.
        final double clamped = RangesKt.coerceIn(gain, gainLo, gainHi);
        return (float) ((gainHi - clamped) * (double) (h - 2.0F * pad) / gainSpan + pad);
    }
}
