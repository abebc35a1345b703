/*
 * Builds four fixed native-protocol profiles once, in the static initializer. micro, max and trn
 * go through stable(), which copies display and USB fields from the protocol's data record and
 * leaves capabilities null. echoA is assembled by hand: it reuses the MICRO protocol object and
 * its record's type set, but carries its own DeviceCapabilities. Before building echoA, the
 * initializer checks that MICRO reports 8 bands and scheme number 11; if not, class initialization
 * fails.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.DeviceCapabilities;
import io.github.talvinor.contour.core.DeviceProtocol;
import io.github.talvinor.contour.core.devices.GeneratedDevices;
import io.github.talvinor.contour.core.devices.PendingRecords;
import io.github.talvinor.contour.core.devices.ReadOnlyWalkPlayData;
import io.github.talvinor.contour.core.devices.WalkPlayData;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

/**
 * The native-protocol profiles Contour carries.
 * `micro`, `max` and `trn` are built from their protocol records; `echo-a`
 * is driven by the Micro protocol code with its own capabilities.
 */
public abstract class WalkPlayProfiles {

    /**
     * Profiles built here pass null capabilities; Echo-A below passes its own.
     */
    public static WalkPlayProfile stable(String id, DeviceProtocol protocol) {
        // Every profile field except id and protocol is copied from this one data record.
        WalkPlayData data = protocol.data;
        return new WalkPlayProfile(
                id,
                data.name,
                data.productId,
                protocol,
                data.types,
                data.schemeNo,
                data.usbName,
                null
        );
    }

    public static final WalkPlayProfile micro;

    public static final WalkPlayProfile max;

    public static final WalkPlayProfile trn;

    /**
     * Echo-A is the only profile here with non-null capabilities.
     */
    public static final WalkPlayProfile echoA;

    static {
        // Held in a local so the Echo-A check and profile below use the same MICRO protocol.
        DeviceProtocol protocol = DeviceProtocol.MICRO;
        micro = stable("micro", protocol);
        max = stable("max", DeviceProtocol.MAX);
        trn = stable("trn", DeviceProtocol.TRN);
        ReadOnlyWalkPlayData echoAData = GeneratedDevices.MOONDROP_ECHO_A;
        Set types = echoAData.types;
        // The Echo-A record must match the geometry of the Micro protocol code that drives it.
        if (8 == protocol.getCaps().getBands() && 11 == protocol.data.schemeNo) {
            IntRange eqIndexRange = PendingRecords.DAWN_EQ_INDEX_RANGE;
            // Echo-A takes Micro's whole-dB preamp setting instead of a value of its own.
            boolean preampWholeDb = protocol.getCaps().preampWholeDb;
            DeviceCapabilities echoACaps = new DeviceCapabilities(
                    "Moondrop Echo-A",
                    13058,
                    4805,
                    8,
                    -10.0,
                    10.0,
                    20.0,
                    20000.0,
                    types,
                    preampWholeDb,
                    0.0,
                    0.0,
                    93750.0,
                    12288
            );
            // The 4805 and 11 here must stay equal to the 4805 in the capabilities and the scheme
            // number checked above.
            echoA = new WalkPlayProfile(
                    "echo-a",
                    "Moondrop Echo-A",
                    4805,
                    protocol,
                    types,
                    11,
                    "ECHO-A",
                    echoACaps
            );
            CollectionsKt.listOf(new WalkPlayProfile[]{micro, max, trn, echoA});
        } else {
            // Thrown during static initialization, so the first access to the class fails instead
            // of yielding a mismatched Echo-A.
            throw new IllegalArgumentException(
                    "devices/moondrop-echo-a.json (bands 8, SchemeNo 11, report 75) does not match the Protocol Micro code that drives it");
        }
    }
}
