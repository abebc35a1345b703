package io.github.talvinor.contour.ui.library;

import androidx.compose.animation.core.EasingKt;
import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.ui.unit.Density;

import kotlin.ranges.RangesKt;

/**
 * Pixel geometry of a row's swipe action tray for {@code n} slots, converted once from dp.
 * All quantities are in pixels.
 */
public final class Geo {
    /**
     * reveal width at rest
     */
    public final float gap;
    /**
     * reveal width when fully open, 96dp per slot
     */
    public final float open;
    public final float raise;
    public final float settle;
    public final float iconSize;
    public final float labelTop;
    public final float inset;
    public final float hintSize;
    public final float hintStep;
    public final int n;

    public Geo(final Density metrics, final int available) {
        n = available;
        gap = metrics.getDensity() * (22.0F);
        final RoundedCornerShape shape = LibraryScreenKt.CARD;
        open = metrics.getDensity() * (96.0F * available);
        raise = metrics.getDensity() * (10.0F);
        settle = metrics.getDensity() * (6.0F);
        inset = metrics.getDensity() * (6.0F);
        labelTop = metrics.getDensity() * (5.0F);
        hintSize = metrics.getDensity() * (13.0F);
        hintStep = metrics.getDensity() * (23.0F);
        iconSize = metrics.getDensity() * (LibraryScreenKt.ICON);
    }

    /**
     * Smoothstep: t is mapped onto start..end, clamped to 0..1, then eased as 3x² − 2x³. For
     * example, a quarter of the way gives 0.15625 and halfway gives 0.5.
     */
    public static float smooth(final float start, final float end, final float t) {
        final float x = RangesKt.coerceIn((t - start) / (end - start), 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /**
     * 0 at rest, 1 fully open, along the finger track; clamped so an over-drag cannot push past.
     */
    public float progress(final float dragPx) {
        // Measures the reveal between the rest width (gap) and the open width, so progress is 0 at
        // rest even though the tray is already 22dp wide.
        return RangesKt.coerceIn((revealed(dragPx) - gap) / (open - gap), 0f, 1f);
    }

    /**
     * How wide the reveal is this tick, a pure function of the drag offset.
     */
    public float revealed(final float dragPx) {
        // A drag to the positive side adds nothing; a negative drag widens the reveal beyond gap.
        // For example, gap 22 px and drag −50 gives 72.
        return gap - (dragPx > 0 ? 0f : dragPx);
    }

    /**
     * Width a slot should claim this tick. Slot 0 takes between an even share and the whole reveal,
     * according to share; the other slots divide what is left equally.
     */
    public float slotWidth(final float dragPx, final float share, final int slot) {
        final float revealed = revealed(dragPx);
        // A single slot takes everything, which also avoids dividing by n − 1 = 0 below.
        if (n == 1) {
            return revealed;
        }
        // For example, revealed 300 with n = 3: share 0 gives slot 0 100 and the others 100 each;
        // share 1 gives slot 0 300 and the others 0.
        final float first = (revealed - revealed / n) * share + revealed / n;
        if (slot == 0) {
            return first;
        }
        return (revealed - first) / (n - 1);
    }

    /**
     * Eased journey of this slot, 0 at rest to 1 fully open. Slot 0 arrives by half progress; each
     * later slot starts a little later than the one before.
     */
    public float travel(final float dragPx, final int slot) {
        if (slot == 0) {
            return EasingKt.getLinearOutSlowInEasing().transform(RangesKt.coerceIn(progress(dragPx) / 0.5F, 0f, 1f));
        }
        // For example, slot 2 waits until progress 0.16 and still arrives at 1 when progress
        // reaches 1.
        final float delay = slot * 0.08F;
        return EasingKt.getFastOutSlowInEasing().transform(RangesKt.coerceIn((progress(dragPx) - delay) / (1f - delay), 0f, 1f));
    }
}
