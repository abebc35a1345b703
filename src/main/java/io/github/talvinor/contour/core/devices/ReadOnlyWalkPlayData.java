/*
 * Holds a fixed device profile whose only varying part is the set of supported filter types.
 * Identifiers, scheme number, report id, band count, gain and Q limits and coefficient rate appear
 * only as literals in equals, hashCode and toString. Two instances are equal exactly when their
 * type sets are equal. The hash mixes that set between the literal prefix and the rate.
 */
package io.github.talvinor.contour.core.devices;

import io.github.talvinor.contour.compat.ObjectListKt$$ExternalSyntheticOutline0;
import io.github.talvinor.contour.core.FilterType;

import java.util.Set;

public final class ReadOnlyWalkPlayData {
   public final Set<FilterType> types;

   /**
    * The set is stored as passed. equals and hashCode both call methods on it, so a null set makes
    * either of them throw.
    */
   public ReadOnlyWalkPlayData(Set types) {
      this.types = types;
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else {
         boolean result;
         if(other instanceof ReadOnlyWalkPlayData) {
            ReadOnlyWalkPlayData data = (ReadOnlyWalkPlayData)other;
            // Each literal comparison returns 0, so types.equals alone decides the result.
            if(Double.compare(-10.0, -10.0) == 0 && Double.compare(10.0, 10.0) == 0 && Double.compare(0.1, 0.1) == 0 && Double.compare(10.0, 10.0) == 0 && this.types.equals(data.types) && Double.compare(93750.0, 93750.0) == 0) {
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
      int idHash = ObjectListKt$$ExternalSyntheticOutline0.m(13058, -1430801907, 31);
      int rangeHash = ObjectListKt$$ExternalSyntheticOutline0.m(10.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(0.1,
            ObjectListKt$$ExternalSyntheticOutline0.m(10.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(-10.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(8,
            ObjectListKt$$ExternalSyntheticOutline0.m(75,
            ObjectListKt$$ExternalSyntheticOutline0.m(11, ((Integer.hashCode(4805) + idHash) * 31 + 2039509657) * 31, 31),
            31), 31), 31), 31), 31), 31);
      // The set hash does not depend on iteration order, so equal sets built in any order hash
      // alike.
      int typesHash = (this.types.hashCode() + rangeHash) * 31;
      return Double.hashCode(93750.0) + typesHash;
   }

   @Override
   public final String toString() {
      return "ReadOnlyWalkPlayData(id=moondrop-echo-a, name=Moondrop Echo-A, vendorId=13058, productId=4805, usbName=ECHO-A, schemeNo=11, reportId=75, bands=8, gainMinDb=-10.0, gainMaxDb=10.0, qMin=0.1, qMax=10.0, types=" + this.types + ", coefficientRateHz=93750.0)";
   }
}
