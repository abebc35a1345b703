/*
 * Describes the Dawn Pro 2 as a single Model, taking record types, offered types, writable band
 * indexes and the shelf Q scale from GeneratedDevices.MOONDROP_DAWN_PRO_2 when the class loads.
 * The product id and the other limits are fixed in code. Those limits exist only as literals
 * inside Model's equals, hashCode and toString, not as fields. Model compares and hashes by value.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.compat.ObjectListKt$$ExternalSyntheticOutline0;
import io.github.talvinor.contour.core.FilterType;
import io.github.talvinor.contour.core.devices.GeneratedDevices;
import io.github.talvinor.contour.core.devices.MoondropData;

import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;


/**
 * Moondrop models the native family covers, built from the data in
 * [GeneratedDevices].
 */
public abstract class MoondropCatalog {
   /** Native record types of the Dawn Pro 2. */
   public static final Map<Integer, FilterType> TYPES = GeneratedDevices.MOONDROP_DAWN_PRO_2.nativeTypes;
   /** Record types offered for the Dawn Pro 2. */
   public static final Set<FilterType> RECORD_OFFERED_TYPES = GeneratedDevices.MOONDROP_DAWN_PRO_2.offeredTypes;
   /**
    * Built once in the static block with the single product id 0x11d (285). It is the only Model
    * this class creates.
    */
   public static final Model dawnPro2;

   static {
      MoondropData data = GeneratedDevices.MOONDROP_DAWN_PRO_2;
      dawnPro2 = new Model(
              SetsKt.setOf(0x11d),
              data.writableIndexes,
              data.shelfQScale);
      CollectionsKt.listOf(dawnPro2);
   }

   public static final class Model {
      public final Set<Integer> productIds;
      public final Set<Integer> writableIndexes;
      public final double shelfQScale;

      /**
       * Stores both sets by reference, so later changes made through other references show up here
       * and in equals and hashCode.
       */
      public Model(Set productIds, Set writableIndexes, double shelfQScale) {
         this.productIds = productIds;
         this.writableIndexes = writableIndexes;
         this.shelfQScale = shelfQScale;
      }

      @Override
      public final boolean equals(Object other) {
         boolean same = true;
         if (this != other) {
            if (other instanceof Model) {
               Model model = (Model) other;
               // Only productIds, writableIndexes and shelfQScale can differ between two Models.
               // Every other Double.compare call compares a fixed value with itself and always
               // gives 0. Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0,
               // unlike ==.
               if (this.productIds.equals(model.productIds) && this.writableIndexes.equals(model.writableIndexes) && Double.compare(-18.0, -18.0) == 0 && Double.compare(12.0, 12.0) == 0 && Double.compare(0.1, 0.1) == 0 && Double.compare(10.0, 10.0) == 0 && Double.compare(this.shelfQScale, model.shelfQScale) == 0 && Double.compare(20.0, 20.0) == 0 && Double.compare(20000.0, 20000.0) == 0 && Double.compare(-128.0, -128.0) == 0 && Double.compare(0.0, 0.0) == 0 && Double.compare(-18.0, -18.0) == 0 && Double.compare(0.0, 0.0) == 0) {
                  return true;
               }
            }

            same = false;
         }

         return same;
      }

      @Override
      public final int hashCode() {
         // The constant arguments follow the order in which toString lists the same values. Any
         // two Models with equal sets and an equal shelfQScale hash the same.
         int head = ObjectListKt$$ExternalSyntheticOutline0.m(7,
                 ObjectListKt$$ExternalSyntheticOutline0.m(75,
                 ObjectListKt$$ExternalSyntheticOutline0.m(8, (this.productIds.hashCode() + 800549455) * 31, 31), 31), 31);
         int ranges = ObjectListKt$$ExternalSyntheticOutline0.m(10.0,
                 ObjectListKt$$ExternalSyntheticOutline0.m(0.1,
                 ObjectListKt$$ExternalSyntheticOutline0.m(12.0,
                 ObjectListKt$$ExternalSyntheticOutline0.m(-18.0, (this.writableIndexes.hashCode() + head) * 31, 31), 31), 31),
                 31);
         int tail = ObjectListKt$$ExternalSyntheticOutline0.m(64,
                 ObjectListKt$$ExternalSyntheticOutline0.m(0.0,
                 ObjectListKt$$ExternalSyntheticOutline0.m(-18.0,
                 ObjectListKt$$ExternalSyntheticOutline0.m(0.0,
                 ObjectListKt$$ExternalSyntheticOutline0.m(-128.0,
                 ObjectListKt$$ExternalSyntheticOutline0.m(20000.0,
                 ObjectListKt$$ExternalSyntheticOutline0.m(20.0,
                 ObjectListKt$$ExternalSyntheticOutline0.m(this.shelfQScale, ranges, 31), 31), 31), 31), 31), 31), 31), 31);
         return Boolean.hashCode(true) + tail;
      }

      @Override
      public final String toString() {
         // The name and limits are literal text. A limit edited in equals or hashCode needs the
         // same edit here to keep the output in step.
         StringBuilder builder = new StringBuilder("Model(productName=DAWN PRO2, productIds=");
         builder.append(this.productIds);
         builder.append(", bandCount=8, reportId=75, writableIndex=7, writableIndexes=");
         builder.append(this.writableIndexes);
         builder.append(", minGainDb=-18.0, maxGainDb=12.0, minQ=0.1, maxQ=10.0, shelfQScale=");
         builder.append(this.shelfQScale);
         builder.append(", minFrequencyHz=20.0, maxFrequencyHz=20000.0, preGainMinDb=-128.0, preGainMaxDb=0.0, globalGainMinDb=-18.0, globalGainMaxDb=0.0, reportBytes=64, hardwareVerified=true)");
         return builder.toString();
      }
   }
}
