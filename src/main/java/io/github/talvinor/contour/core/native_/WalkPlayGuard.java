package io.github.talvinor.contour.core.native_;

import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

/**
 * Fixed byte sequences and command sets used to guard the WalkPlay native
 * family.
 */
public abstract class WalkPlayGuard {

    /**
     * The context a WalkPlay guard check runs in: NORMAL or RESET.
     */
    public enum Context {
       NORMAL,
       RESET;
    }

    /** Candidate byte sequences. */
    public static final List<List<Integer>> CANDIDATES = CollectionsKt.listOf(new List[]{
            CollectionsKt.listOf(new Integer[]{5, 1, 2, 0, 255}),
            CollectionsKt.listOf(new Integer[]{5, 1, 1, 0, 255}),
            CollectionsKt.listOf(new Integer[]{2, 0, 0, 1, 255}),
            CollectionsKt.listOf(new Integer[]{128, 0, 0, 0, 255})});

    /** Write and read commands allowed for the CB1300D. */
    public static final Set<Integer> CB1300D_WRITES = ArraysKt.toSet(new Integer[]{0x60, 0x22, 0xd3, 0x24});
    /**
     * The set of read commands allowed for the CB1300D.
     */
    public static final Set<Integer> CB1300D_READS = ArraysKt.toSet(new Integer[]{0xda, 0x22, 0xd3, 0x24, 0x26, 0x25});

    /** The byte at [index] as an unsigned value, or 0 past the end. */
    public static int u(int index, byte[] bytes) {
        // A negative index is not caught and throws ArrayIndexOutOfBoundsException.
        if (index < bytes.length) {
            // The mask gives a value in 0..255; for example byte -1 gives 255.
            return bytes[index] & 0xff;
        }
        return 0;
    }
}
