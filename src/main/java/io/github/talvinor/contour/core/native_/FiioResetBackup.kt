package io.github.talvinor.contour.core.native_

import androidx.core.content.res.ComplexColorCompat
import java.util.TreeMap

/**
 * What was read from a FiiO device before a reset: the user slots, the settings, and the settings that could not be read.
 *
 * [problems] reports every slot or setting that is missing or cannot be written back exactly.
 */
data class FiioResetBackup(
	/** The device model from which the backup was taken. */
	val productName: String,
	val takenAtMs: Long,
	/** The slot that was selected when the backup was taken, or null. */
	val activeSlot: Int?,
	val slots: List<FiioSlotBackup>,
	/** The reported value of every setting that could be read, by key. */
	val settings: Map<String, Int>,
	/** Keys whose current value the device did not report. */
	val unreadSettings: List<String>,
) {
	/**
	 * Why this backup cannot be restored to a device described by [config]; empty if it can.
	 */
	fun problems(config: FiioConfig): List<String> {
		val problems = mutableListOf<String>()
		// A backup of another product is reported with this single problem, and no slot is
		// checked.
		if (productName != config.productName) {
			return listOf("The backup is of $productName, not ${config.productName}")
		}
		val codec = ComplexColorCompat(config)
		val byUserSlot = slots.groupBy { it.slot }
		// Sorted so that problems are listed in slot order.
		for (slot in config.userSlots.sorted()) {
			val label = config.slotLabels[slot] ?: "Slot $slot"
			// Two backups of the same slot count as not read, the same as a missing one.
			val backup = byUserSlot[slot]?.singleOrNull()
			if (backup == null) {
				problems += "$label was not read"
				continue
			}
			if (config.userSlotNames && backup.name == null) {
				problems += "$label: the name was not read"
			}
			// Only a snapshot that imports exactly can be written back unchanged.
			runCatching { codec.importExact(backup.snapshot) }.onFailure {
				problems += "$label cannot be written back exactly: ${it.message}"
			}
		}
		// Backed-up slots that are not user slots of this product.
		val userSlots = config.userSlots
		for (slot in byUserSlot.keys - userSlots) {
			problems += "Slot $slot is not a USER slot of ${config.productName}"
		}
		return problems
	}

	/** A line-based text form of the backup. */
	fun toText(): String = buildString {
		// Header naming the format and its version, 1.
		appendLine("contour-reset-backup 1")
		appendLine("product $productName")
		appendLine("taken $takenAtMs")
		// "-" stands for a null active slot or name.
		appendLine("active ${activeSlot ?: "-"}")
		// Slots, bands and setting keys are sorted so the same backup always gives the same text.
		for (backup in slots.sortedBy { it.slot }) {
			val snapshot = backup.snapshot
			appendLine("slot ${backup.slot} name ${backup.name ?: "-"} count ${snapshot.count} preamp ${snapshot.preampTenths}")
			for (band in snapshot.bands.sortedBy { it.index }) {
				appendLine("band ${backup.slot} ${band.index} ${band.frequencyHz} ${band.gainTenths} ${band.qHundredths} ${band.typeCode}")
			}
		}
		// TreeMap iterates the keys in sorted order.
		for ((key, value) in TreeMap(settings)) appendLine("setting $key $value")
		for (key in unreadSettings.sorted()) appendLine("nosetting $key")
	}
}
