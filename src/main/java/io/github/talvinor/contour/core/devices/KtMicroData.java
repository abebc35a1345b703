/*
 * Holds the per-instance parts of one fixed equalizer device profile: a list of name aliases, a
 * set of filter types and an integer range of global gain steps. Every other profile value appears
 * only as a literal inside equals, hashCode and toString, including identifiers, band count, gain,
 * Q and frequency limits, register numbers and rates. The three methods walk the values in the
 * same order, from identifiers through ranges and registers to rates. Value equality rests only on
 * the three stored fields.
 */
package io.github.talvinor.contour.core.devices;

import io.github.talvinor.contour.compat.ObjectListKt$$ExternalSyntheticOutline0;
import io.github.talvinor.contour.core.FilterType;

import java.util.List;
import java.util.Set;

import kotlin.ranges.IntRange;

public final class KtMicroData {
   public final List<String> nameAliases;
   public final Set<FilterType> types;
   public final IntRange globalGainUserSteps;

   /**
    * Arguments are stored by reference, with no copy and no null check. equals calls methods on
    * each field, so a null field makes it throw NullPointerException.
    */
   public KtMicroData(List nameAliases, Set types, IntRange globalGainUserSteps) {
      this.nameAliases = nameAliases;
      this.types = types;
      this.globalGainUserSteps = globalGainUserSteps;
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else {
         boolean result;
         if(other instanceof KtMicroData) {
            KtMicroData data = (KtMicroData)other;
            // Each Double.compare here compares a literal with itself and returns 0. The result
            // therefore depends only on nameAliases, types and globalGainUserSteps: two instances
            // with equal alias lists, type sets and ranges are equal.
            if(this.nameAliases.equals(data.nameAliases) && Double.compare(-12.0, -12.0) == 0 && Double.compare(12.0, 12.0) == 0 && Double.compare(0.1, 0.1) == 0 && Double.compare(10.0, 10.0) == 0 && Double.compare(20.0, 20.0) == 0 && Double.compare(20000.0, 20000.0) == 0 && this.types.equals(data.types) && this.globalGainUserSteps.equals(data.globalGainUserSteps) && Double.compare(24000.0, 24000.0) == 0 && Double.compare(48000.0, 48000.0) == 0) {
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
      // The seed is built from literals alone, so every instance starts the hash chain from the
      // same value before nameAliases is mixed in.
      int idHash = ObjectListKt$$ExternalSyntheticOutline0.m(12722, 661510166, 31);
      int rangeHash = ObjectListKt$$ExternalSyntheticOutline0.m(20000.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(20.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(10.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(0.1,
            ObjectListKt$$ExternalSyntheticOutline0.m(12.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(-12.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(5,
            ObjectListKt$$ExternalSyntheticOutline0.m(((Integer.hashCode(273) + idHash) * 31 + 917709239) * 31, 31,
            this.nameAliases), 31), 31), 31), 31), 31), 31), 31);
      int registerHash = ObjectListKt$$ExternalSyntheticOutline0.m(3,
            ObjectListKt$$ExternalSyntheticOutline0.m(102,
            ObjectListKt$$ExternalSyntheticOutline0.m(36,
            ObjectListKt$$ExternalSyntheticOutline0.m(38, (this.types.hashCode() + rangeHash) * 31, 31), 31), 31), 31);
      // globalGainUserSteps is mixed in after types and the register literals, in the same order
      // toString prints them. Equal ranges contribute equal hashes, which keeps hashCode
      // consistent with equals.
      int rateHash = ObjectListKt$$ExternalSyntheticOutline0.m(24000.0, (this.globalGainUserSteps.hashCode() + registerHash) * 31, 31);
      return Double.hashCode(48000.0) + rateHash;
   }

   @Override
   public final String toString() {
      return "KtMicroData(name=Kiwi Ears Allegro Mini, vendorId=12722, productId=273, productName=Kiwi Ears-Allegro Mini, nameAliases=" + this.nameAliases + ", bands=5, gainMinDb=-12.0, gainMaxDb=12.0, qMin=0.1, qMax=10.0, freqMinHz=20.0, freqMaxHz=20000.0, types=" + this.types + ", bandRegisterBase=38, enableRegister=36, digitalGainRegister=102, writeAck=3, globalGainUserSteps=" + this.globalGainUserSteps + ", designRateHz=24000.0, assumedStreamHz=48000.0)";
   }
}
