package io.github.talvinor.contour.ui.tune;

import io.github.talvinor.contour.ui.kit.Scale;

/**
 * One band mid-drag: which parameter, its scale, the raw value being dragged and the drag's bookkeeping.
 */
public final class BandDrag {
    public final Param param;
    public final Scale scale;
    /**
     * value in the param's native units, unrounded
     */
    public double raw;
    /**
     * speed and pastEnd start at 0 and false.
     */
    public float speed;
    public boolean pastEnd;

    public BandDrag(final Param param, final double from) {
        // The scale is read from the param once, at construction.
        this(param, param.scale, from);
    }

    /** A drag that keeps to [scale], the range its slider shows. */
    public BandDrag(final Param param, final Scale scale, final double from) {
        this.param = param;
        this.scale = scale;
        raw = from;
    }
}
