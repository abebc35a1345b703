package io.github.talvinor.contour.core.native_

/**
 * One bank as read from a FiiO device: band count, preamp and bands.
 */
data class FiioSnapshot(
	val productName: String,
	/** The slot this snapshot was read from. */
	val activeSlot: Int,
	val count: Int,
	val preampTenths: Int,
	val bands: List<FiioRegisters>,
)
