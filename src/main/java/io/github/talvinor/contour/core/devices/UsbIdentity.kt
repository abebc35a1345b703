package io.github.talvinor.contour.core.devices

/**
 * One probed USB identity: a VID, a PID, and the USB product string they
 * answer with.
 */
data class UsbIdentity(
    val recordId: String,
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val productName: String?,
    val matchByName: Boolean,
    val nameAliases: List<String>,
    val recognition: Recognition,
)
