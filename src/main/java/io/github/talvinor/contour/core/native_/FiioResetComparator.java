/*
 * Orders backups, bands, registers, settings and map entries for sorting. The byte kind given to
 * the constructor fixes, for the comparator's whole life, which element type both arguments must
 * have and which key is compared. Most kinds compare one int key in ascending order, and several
 * kinds share the same key. Kinds 14 and 16 rank by category instead. Elements of a type other
 * than the one the kind expects fail with ClassCastException.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.WalkPlay;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

// Shared comparator for several sort orders; kind selects which key is compared.
public final class FiioResetComparator implements Comparator {
   /**
    * Set once in the constructor. Any value outside 0 to 20 falls to the default case, which
    * compares the String keys of Map.Entry elements.
    */
   public final byte kind;

   public FiioResetComparator(byte kind) {
      this.kind = kind;
   }

   @Override
   public final int compare(Object t1, Object t2) {
      switch (kind) {
         case 0:
            // Boxing plus compareTo gives ascending numeric order without the overflow that
            // subtracting two ints could hit. For example, slots 3 and 1 give a positive result,
            // so slot 1 sorts first.
            return Integer.valueOf(((FiioSlotBackup)t1).getSlot()).compareTo(((FiioSlotBackup)t2).getSlot());
         case 1:
            return Integer.valueOf(((MoondropCodec.RawBand)t1).getIndex()).compareTo(((MoondropCodec.RawBand)t2).getIndex());
         case 2:
            return Integer.valueOf(((FiioRegisters)t1).index).compareTo(((FiioRegisters)t2).index);
         case 3:
            return Integer.valueOf(((FiioRegisters)t1).index).compareTo(((FiioRegisters)t2).index);
         case 4:
            return Integer.valueOf(((FiioRegisters)t1).index).compareTo(((FiioRegisters)t2).index);
         case 5:
            return Integer.valueOf(((FiioRegisters)t1).index).compareTo(((FiioRegisters)t2).index);
         case 6:
            return Integer.valueOf(((FiioRegisters)t1).index).compareTo(((FiioRegisters)t2).index);
         case 7:
            return Integer.valueOf(((FiioRegisters)t1).index).compareTo(((FiioRegisters)t2).index);
         case 8:
            return Integer.valueOf(((FiioSlotBackup)t1).getSlot()).compareTo(((FiioSlotBackup)t2).getSlot());
         case 9:
            return Integer.valueOf(((FiioRegisters)t1).index).compareTo(((FiioRegisters)t2).index);
         case 10:
            return Integer.valueOf(((KtMicroCodec.RegisterValue)t1).register)
               .compareTo(((KtMicroCodec.RegisterValue)t2).register);
         case 11:
            return Integer.valueOf(((KtMicroCodec.RegisterValue)t1).register)
               .compareTo(((KtMicroCodec.RegisterValue)t2).register);
         case 12:
            return Integer.valueOf(((KtMicroCodec.RegisterValue)t1).register)
               .compareTo(((KtMicroCodec.RegisterValue)t2).register);
         case 13:
            return Integer.valueOf(((KtMicroCodec.RegisterValue)t1).register)
               .compareTo(((KtMicroCodec.RegisterValue)t2).register);
         case 14:
            // Toggles and choices sort after the other settings.
            int firstEditable;
            if (((DacSetting)t1).getKind() != SettingKind.TOGGLE && ((DacSetting)t1).getKind() != SettingKind.CHOICE) {
               firstEditable = 0;
            } else {
               firstEditable = 1;
            }

            int secondEditable;
            if (((DacSetting)t2).getKind() != SettingKind.TOGGLE && ((DacSetting)t2).getKind() != SettingKind.CHOICE) {
               secondEditable = 0;
            } else {
               secondEditable = 1;
            }

            // A TOGGLE against a plain kind compares 1 with 0, a positive result, so the toggle
            // goes later. Two TOGGLEs, or a TOGGLE and a CHOICE, compare equal and keep whatever
            // order the sort gives to ties.
            return Integer.valueOf(firstEditable).compareTo(secondEditable);
         case 15:
            return Integer.valueOf(((FiioSlotBackup)t1).getSlot()).compareTo(((FiioSlotBackup)t2).getSlot());
         case 16:
            // "volume-steps" first, "volume" last, every other key in between.
            List data = FiioReset.DATA;
            String firstKey = (String)((java.util.Map.Entry)t1).getKey();
            // Example: keys "volume", "bass" and "volume-steps" rank 2, 1 and 0 and sort as
            // volume-steps, bass, volume. All middle keys tie at rank 1, so this kind does not
            // order them among themselves. A null key throws.
            int firstRank = firstKey.equals("volume-steps") ? 0 : firstKey.equals("volume") ? 2 : 1;

            String secondKey = (String)((java.util.Map.Entry)t2).getKey();
            int secondRank = secondKey.equals("volume-steps") ? 0 : secondKey.equals("volume") ? 2 : 1;

            return Integer.valueOf(firstRank).compareTo(secondRank);
         case 17:
            return Integer.valueOf(((WalkPlay.Registers)t1).index).compareTo(((WalkPlay.Registers)t2).index);
         case 18:
            return Integer.valueOf(((WalkPlay.Registers)t1).index).compareTo(((WalkPlay.Registers)t2).index);
         case 19:
            return Integer.valueOf(((WalkPlay.Registers)t1).index).compareTo(((WalkPlay.Registers)t2).index);
         case 20:
            return Integer.valueOf(((WalkPlay.Registers)t1).index).compareTo(((WalkPlay.Registers)t2).index);
         default:
            // Kotlin's compareValues orders the keys with String.compareTo and puts a null key
            // before any non-null one. Two null keys compare equal.
            return ComparisonsKt.compareValues((String)((java.util.Map.Entry)t1).getKey(), (String)((java.util.Map.Entry)t2).getKey());
      }
   }
}
