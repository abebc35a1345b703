package io.github.talvinor.contour.core.native_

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
		val codec = FiioCodec(config)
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

	companion object {
		/** A backup from its [toText] form; throws on text that is not one. */
		@JvmStatic
		fun parse(text: String): FiioResetBackup {
			class Slot(val slot: Int, val count: Int, val preamp: Int, val name: String?) {
				val bands = ArrayList<FiioRegisters>()
			}

			fun num(token: String, line: String): Int =
				token.toIntOrNull() ?: throw IllegalArgumentException("Bad number in \"$line\"")

			val lines = text.lines().map(String::trim).filter { it.isNotEmpty() }
			require(lines.firstOrNull() == "contour-reset-backup 1") { "Not a Contour reset backup" }

			var mode: String? = null
			var captured: Long? = null
			var activeSlot: Int? = null
			var hasActive = false
			val slots = LinkedHashMap<Int, Slot>()
			val settings = HashMap<String, Int>()
			val valueless = ArrayList<String>()

			for (line in lines.drop(1)) {
				val t = line.split(' ')
				when (t[0]) {
					"product" -> mode = line.removePrefix("product ").trim()
					"taken" -> captured = t.getOrNull(1)?.toLongOrNull()
						?: throw IllegalArgumentException("Bad line \"$line\"")
					"active" -> {
						activeSlot = t.getOrNull(1)
							?.let { if (it == "-") null else it }
							?.let { num(it, line) }
						hasActive = true
					}
					"slot" -> {
						require(t.size == 8 && t[2] == "name" && t[4] == "count" && t[6] == "preamp") {
							"Bad line \"$line\""
						}
						val slot = num(t[1], line)
						val name = t[3].let { if (it == "-") null else it }
						val previous = slots.put(slot, Slot(
							slot, num(t[5], line), num(t[7], line), name))
						require(previous == null) { "Slot $slot twice" }
					}
					"band" -> {
						require(t.size == 7) { "Bad line \"$line\"" }
						val owner = slots[num(t[1], line)]
						requireNotNull(owner) { "Band before its slot: \"$line\"" }
						owner.bands += FiioRegisters(
							num(t[2], line), num(t[3], line), num(t[4], line), num(t[5], line), num(t[6], line))
					}
					"setting" -> {
						require(t.size == 3) { "Bad line \"$line\"" }
						val previous = settings.put(t[1], num(t[2], line))
						require(previous == null) { "Setting ${t[1]} twice" }
					}
					"nosetting" -> {
						require(t.size == 2) { "Bad line \"$line\"" }
						valueless += t[1]
					}
					else -> throw IllegalArgumentException("Unknown line \"$line\"")
				}
			}

			require(mode != null && captured != null && hasActive) {
				"The backup lacks its product, time or active slot"
			}
			return FiioResetBackup(
				mode, captured, activeSlot,
				slots.values.map { slot ->
					require(slot.bands.size == slot.count) {
						"Slot ${slot.slot}: ${slot.bands.size} bands for count ${slot.count}"
					}
					FiioSlotBackup(slot.slot, slot.name, FiioSnapshot(
						mode,
						slot.slot,
						slot.count,
						slot.preamp,
						slot.bands.sortedBy { it.component1() }))
				}, settings, valueless)
		}
	}
}
