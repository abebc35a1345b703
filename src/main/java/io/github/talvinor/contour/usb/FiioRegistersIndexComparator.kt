package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.native_.FiioRegisters

/**
 * Orders register blocks by their index.
 */
class FiioRegistersIndexComparator : Comparator<FiioRegisters> {
    /**
     * Ascending index order, and equal indices compare as equal.
     */
    override fun compare(a: FiioRegisters, b: FiioRegisters): Int =
        a.index.compareTo(b.index)
}
