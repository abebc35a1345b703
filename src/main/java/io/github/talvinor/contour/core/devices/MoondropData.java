/*
 * Describes one fixed equalizer device profile whose varying parts are the set of writable band
 * indexes, the offered filter types, a map from integer to native filter type and a shelf Q scale
 * factor. Identifiers, report sizes, band count, gain, Q and frequency limits and the pre-gain and
 * global-gain ranges are literals written into equals, hashCode and toString. The three methods
 * follow one order, so the hash folds literals and fields in the sequence the text prints them.
 * Equality depends only on the four stored values.
 */
package io.github.talvinor.contour.core.devices;

import io.github.talvinor.contour.compat.ObjectListKt$$ExternalSyntheticOutline0;
import io.github.talvinor.contour.core.FilterType;

import java.util.Map;
import java.util.Set;

public final class MoondropData {
   public final Set<Integer> writableIndexes;
   public final Set<FilterType> offeredTypes;
   public final Map<Integer, FilterType> nativeTypes;
   public final double shelfQScale;

   /**
    * Collections are kept by reference, without copying or null checks. equals dereferences
    * writableIndexes, offeredTypes and nativeTypes, so any of them being null makes it throw.
    */
   public MoondropData(Set writableIndexes, Set offeredTypes, Map nativeTypes, double shelfQScale) {
      this.writableIndexes = writableIndexes;
      this.offeredTypes = offeredTypes;
      this.nativeTypes = nativeTypes;
      this.shelfQScale = shelfQScale;
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else {
         boolean result;
         if(other instanceof MoondropData) {
            MoondropData data = (MoondropData)other;
            // The literal comparisons always return 0, leaving the four fields to decide.
            // shelfQScale goes through Double.compare, so NaN equals NaN while 0.0 and -0.0 are
            // unequal. For example, scales of 0.0 and -0.0 make two otherwise identical profiles
            // differ.
            if(this.writableIndexes.equals(data.writableIndexes) && Double.compare(-18.0, -18.0) == 0 && Double.compare(12.0, 12.0) == 0 && Double.compare(0.1, 0.1) == 0 && Double.compare(10.0, 10.0) == 0 && Double.compare(20.0, 20.0) == 0 && Double.compare(20000.0, 20000.0) == 0 && this.offeredTypes.equals(data.offeredTypes) && this.nativeTypes.equals(data.nativeTypes) && Double.compare(this.shelfQScale, data.shelfQScale) == 0 && Double.compare(-128.0, -128.0) == 0 && Double.compare(0.0, 0.0) == 0 && Double.compare(-18.0, -18.0) == 0 && Double.compare(0.0, 0.0) == 0) {
               result = true;
               return result;
            }
         }

         result = false;
         return result;
      }
   }

   // Constant device properties contribute fixed values to the hash.
   @Override
   public final int hashCode() {
      int idHash = ObjectListKt$$ExternalSyntheticOutline0.m(13784, -216598691, 31);
      int reportHash = ObjectListKt$$ExternalSyntheticOutline0.m(7,
            ObjectListKt$$ExternalSyntheticOutline0.m(64,
            ObjectListKt$$ExternalSyntheticOutline0.m(75, ((Integer.hashCode(285) + idHash) * 31 + 1134202833) * 31, 31),
            31), 31);
      int rangeHash = ObjectListKt$$ExternalSyntheticOutline0.m(20000.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(20.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(10.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(0.1,
            ObjectListKt$$ExternalSyntheticOutline0.m(12.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(-18.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(8, (this.writableIndexes.hashCode() + reportHash) * 31, 31), 31), 31), 31),
            31), 31), 31);
      // Set and Map hash codes do not depend on iteration order. Equal sets or maps built in
      // different insertion orders therefore give the same value here, consistent with equals.
      int offeredHash = (this.offeredTypes.hashCode() + rangeHash) * 31;
      int nativeHash = (this.nativeTypes.hashCode() + offeredHash) * 31;
      // shelfQScale is the last instance field folded in. Only the pre-gain and global-gain
      // literals follow it.
      int gainHash = ObjectListKt$$ExternalSyntheticOutline0.m(-18.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(0.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(-128.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(this.shelfQScale, nativeHash, 31), 31), 31), 31);
      return Double.hashCode(0.0) + gainHash;
   }

   @Override
   public final String toString() {
      return "MoondropData(name=Moondrop Dawn Pro 2, vendorId=13784, productId=285, productName=DAWN PRO2, reportId=75, reportBytes=64, writableIndex=7, writableIndexes=" + this.writableIndexes + ", bands=8, gainMinDb=-18.0, gainMaxDb=12.0, qMin=0.1, qMax=10.0, freqMinHz=20.0, freqMaxHz=20000.0, offeredTypes=" + this.offeredTypes + ", nativeTypes=" + this.nativeTypes + ", shelfQScale=" + this.shelfQScale + ", preGainMinDb=-128.0, preGainMaxDb=0.0, globalGainMinDb=-18.0, globalGainMaxDb=0.0)";
   }
}
