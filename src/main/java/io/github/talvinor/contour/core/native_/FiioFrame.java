/*
 * Pairs a list of int byte values with a FiioEffect and turns the list into a byte array payload.
 * Equality, hashing and text treat the report id as a fixed 7.
 */
package io.github.talvinor.contour.core.native_;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class FiioFrame {
    public final ArrayList<Integer> bytes;
    public final FiioEffect effect;
    public FiioFrame(ArrayList bytes, FiioEffect effect) {
        
        this.bytes = bytes;
        this.effect = effect;
    }
    
    public final byte[] payload() {
        ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(this.bytes, 10));
        for (Object item : this.bytes) {
            // Narrowing keeps only the low 8 bits, so 255 and -1 both become (byte)0xFF and 256
            // becomes 0.
            list.add(Byte.valueOf((byte)((Number)item).intValue()));
        }
        return CollectionsKt.toByteArray(list);
    }
    
    @Override
    public final boolean equals(Object other) {
        return this == other || other instanceof FiioFrame && bytes.equals(((FiioFrame) other).bytes) && effect == ((FiioFrame) other).effect;
    }
    
    @Override
    public final int hashCode() {
        // The report id 7 is hashed first as a constant, so it adds the same term to every frame.
        return ((Integer.hashCode(7) * 31 + bytes.hashCode()) * 31) + effect.hashCode();
    }
    
    @Override
    public final String toString() {
        return "FiioFrame(reportId=7, bytes=" + bytes + ", effect=" + effect + ")";
    }
}
