package io.github.talvinor.contour.core.native_

/**
 * The backup of one slot: its name, if it was read, and the bank read from that slot.
 */
data class FiioSlotBackup(
	val slot: Int,
	val name: String?,
	val snapshot: FiioSnapshot,
) {
	init {
		// A snapshot from another slot throws IllegalArgumentException, so no backup holds a bank
		// under the wrong slot.
		require(snapshot.activeSlot == slot) {
			"Slot $slot backup holds the registers of slot ${snapshot.activeSlot}"
		}
	}
}
