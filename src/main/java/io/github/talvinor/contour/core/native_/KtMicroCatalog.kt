/*
 * Describes the KT0211L register layout, five bands each with a frequency register followed by a
 * gainQ register, plus fixed enable, acknowledge and digital-gain registers. Every model name,
 * including each alias of the generated Allegro Mini entry, gets product id 0x0111 and this one
 * shared map.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.devices.GeneratedDevices
import kotlin.math.min

/**
 * Register layout of the KT0211L chip and the models that use it.
 */
object KtMicroCatalog {
	internal val allegro = GeneratedDevices.KIWI_EARS_ALLEGRO_MINI
	private val kt0211 = RegisterMap(
		bands = (0 until 5).map { i ->
			val base = 0x26 + 2 * i
			// Band i takes two adjacent registers, e.g. band 4 uses 0x2E and 0x2F.
			RegisterPair(base, base + 1)
		},
	)
	val models: List<Model> = buildList {
		for (modelName in listOf("Kiwi Ears-Allegro Mini") + allegro.nameAliases) {
			add(Model(modelName, setOf(0x0111), kt0211))
		}
	}

	data class RegisterPair(
		val frequencyRegister: Int,
		val gainQRegister: Int,
	)

	data class RegisterMap(
		val name: String = "KT_0211L",
		val bands: List<RegisterPair>,
		val enableRegister: Int = 0x24,
		val writeAck: Int = 0x03,
		val digitalGainRegister: Int = 0x66,
	)

	data class Model(
		val productName: String,
		val productIds: Set<Int>,
		val registers: RegisterMap,
		val reconnectAfterSave: Boolean = true,
		val hardwareVerified: Boolean = true,
	) {
		/**
		 * Follows the register map, so five for these models.
		 */
		val bandCount: Int get() = registers.bands.size

		/** Highest frequency a band may be set to. */
		val maxFrequencyHz: Double get() = min(20_000.0, 40_000.0)
	}
}
