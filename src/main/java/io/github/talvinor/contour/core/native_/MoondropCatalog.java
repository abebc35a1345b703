package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.devices.GeneratedDevices;
import io.github.talvinor.contour.core.devices.MoondropData;

import java.util.Map;
import java.util.Set;

import kotlin.ResultKt;

/**
 * Moondrop models the native family covers, built from the data in
 * [GeneratedDevices].
 */
public abstract class MoondropCatalog {
   /** Native record types of the Dawn Pro 2. */
   public static final Map TYPES = GeneratedDevices.MOONDROP_DAWN_PRO_2.nativeTypes;
   /** Record types offered for the Dawn Pro 2. */
   public static final Set RECORD_OFFERED_TYPES = GeneratedDevices.MOONDROP_DAWN_PRO_2.offeredTypes;
   public static final MoondropCatalog$Model dawnPro2;

   static {
      MoondropData data = GeneratedDevices.MOONDROP_DAWN_PRO_2;
      // The product IDs hold only 0x11d; the writable indexes and shelf Q scale come from the
      // generated data.
      dawnPro2 = new MoondropCatalog$Model(
              ResultKt.setOf(0x11d),
              data.writableIndexes,
              data.shelfQScale);
      ResultKt.listOf(dawnPro2);
   }
}
