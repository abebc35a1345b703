package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.DeviceCapabilities
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Proven

/** A known WalkPlay device: identity plus the protocol scheme it speaks. */
class WalkPlayProfile(
        @JvmField val id: String,

        /** The device name. */
        val name: String,

        /** The USB product ID. */
        productId: Int,

        /** The protocol the device speaks (see [DeviceProtocol]). */
        val protocol: DeviceProtocol,

        /** The report types the device uses. */
        val types: Set<FilterType>,

        /** The parametric-EQ scheme number. */
        schemeNo: Int,

        /** The USB name the device is matched by, or null. */
        val usbName: String?,

        /** Overrides [protocol]'s capabilities. Null means the protocol's. */
        capabilities: DeviceCapabilities? = null,
) {
    /** The USB product ID. */
    val productId = productId.toChar()

    /** The parametric-EQ scheme number. */
    val schemeNo = schemeNo.toByte()

    /** Overrides [protocol]'s capabilities. Null means the protocol's. */
    val capsOverride = capabilities

    /** The protocol's band count. */
    val bands get() = protocol.caps.bands

    /**
     * An override replaces the protocol's capabilities as a whole.
     */
    val caps get() = capsOverride ?: protocol.caps

    /**
     * Maximum preamp in dB. Product 0x12c5 on the Micro protocol gets 6 dB only where [Proven]
     * allows it, else 0 dB.
     */
    val preampMaxDb
        get() = when {
            // The product ID is held as a 16-bit Char, so it is compared with a char literal.
            protocol == DeviceProtocol.MICRO && productId == '\u12c5'
                    -> if (Proven.on(false)) 6 else 0

            else -> protocol.preampMax
        }

    /**
     * Matches on the same fields that hashCode mixes in, so equal profiles hash alike.
     */
    override fun equals(other: Any?): Boolean = this === other || (
            other is WalkPlayProfile && id == other.id && name == other.name &&
                    productId == other.productId && protocol == other.protocol &&
                    types == other.types && schemeNo == other.schemeNo &&
                    usbName == other.usbName && capsOverride == other.capsOverride
            )

    /**
     * The fixed 13058 and true terms stand for the constant vendorId and hardwareVerified shown by
     * toString. They never differ between profiles.
     */
    override fun hashCode(): Int = (((((((((id.hashCode() * 31 + name.hashCode()) * 31 +
            13058) * 31 + productId.code) * 31 + protocol.hashCode()) * 31 +
            types.hashCode()) * 31 + schemeNo) * 31 + true.hashCode()) * 31 + usbName.hashCode()) * 31 +
            capsOverride.hashCode()) * 31

    /**
     * preampMaxOverride is always printed as null.
     */
    override fun toString(): String =
        "WalkPlayProfile(id=$id, name=$name, vendorId=13058, " +
                "productId=${productId.code}, protocol=$protocol, types=$types, " +
                "schemeNo=$schemeNo, hardwareVerified=true, usbName=$usbName, " +
                "capsOverride=$capsOverride, preampMaxOverride=null)"
}
