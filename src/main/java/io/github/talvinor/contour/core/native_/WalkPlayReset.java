package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.Proven;
import io.github.talvinor.contour.core.WalkPlay;

import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/** Readback and verification of the native writer's reset surface. */
public abstract class WalkPlayReset {

    /** Profiles for which the reset is offered. */
    public static final Set<String> OFFERED = ArraysKt.toSet(new String[]{"micro", "echo-a", "trn"});

    /** Profiles whose reset is verified; empty by default. */
    public static final Set<String> VERIFIED = SetsKt.emptySet();

    /** Whether the reset is offered for [profile]. */
    public static boolean offered(WalkPlayProfile profile) {
        // Matching is on the id string, so these must equal the ids given in WalkPlayProfiles;
        // "max" is never offered.
        return OFFERED.contains(profile.id);
    }

    /** Whether the UI may actually send the reset for [profile]. */
    public static boolean enabled(WalkPlayProfile profile) {
        // Offering alone is not enough: the id must also be in VERIFIED, passed through Proven.on.
        return offered(profile)
                && Proven.on(VERIFIED.contains(profile.id));
    }

    /** Pure-tone frequency grid, in Hz. */
    public static final List<Integer> PURE_HZ = CollectionsKt.listOf(new Integer[]{
            50, 200, 500, 1000, 2500, 5000, 10000, 15000});

    /** Readable summary of one band's registers. */
    public static String bandText(WalkPlay.Registers reg) {
        // Values are printed raw, so gain256 of 512 reads "512/256", meaning 2.
        return new StringBuilder("type ")
                .append(reg.typeCode)
                .append(" ")
                .append(reg.freq)
                .append(" Hz Q ")
                .append(reg.q256)
                .append("/256 gain ")
                .append(reg.gain256)
                .append("/256")
                .toString();
    }
}
