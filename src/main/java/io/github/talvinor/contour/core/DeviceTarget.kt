package io.github.talvinor.contour.core

import android.hardware.usb.UsbDevice
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.devices.Recognition
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.FamilySettings
import io.github.talvinor.contour.core.native_.FiioCatalog
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.KtMicroCatalog
import io.github.talvinor.contour.core.native_.MoondropCatalog
import io.github.talvinor.contour.core.native_.WalkPlayProfile
import io.github.talvinor.contour.core.native_.WalkPlayProfiles
import io.github.talvinor.contour.core.native_.WalkPlaySettings

/** One known DAC: its family handle, EQ limits, preamp rules and settings. */
class DeviceTarget(
    val id: String,
    val family: Family,
    val caps: DeviceCapabilities,
    val preampMin: Double,
    val preampMax: Double,
    val preampRules: PreampRules? = null,
    val settings: List<DacSetting> = emptyList(),
    val walkplay: DeviceProtocol? = null,
    val walkplayProfile: WalkPlayProfile? = null,
    val fiio: FiioConfig? = null,
    val moondrop: MoondropCatalog.Model? = null,
    val ktMicro: KtMicroCatalog.Model? = null,
    /** The Echo-A profile when its writes are proven, else null. */
    val writableEcho: WalkPlayProfile? = null,
) {
    enum class Family { WALKPLAY, WALKPLAY_READ_ONLY, FIIO, MOONDROP, KT_MICRO }

    /** A DAC of its own family (Moondrop, KT Micro, Echo-A) rather than the WalkPlay protocols or FiiO. */
    val isFamily: Boolean get() = moondrop != null || ktMicro != null || family == Family.WALKPLAY_READ_ONLY

    /** The Echo-A profile when its writes are proven. */
    val echo: WalkPlayProfile? get() = writableEcho

    /** Contour only reads this DAC. */
    val readOnly: Boolean get() = family == Family.WALKPLAY_READ_ONLY && writableEcho == null

    /** The DAC speaks a native protocol (FiiO) rather than report 0x4B. */
    val native: Boolean get() = fiio != null

    /** A WalkPlay protocol whose writes are not proven yet. */
    val experimental: Boolean get() = walkplay?.experimental == true

    /** Whole dB where [preampRules] apply, else a tenth. */
    val preampStep: Double get() = if (preampRules != null) 1.0 else 0.1

    /** Why this DAC refuses [preampDb] with [bands], in the core's English; null when it takes it. */
    fun preampRefusal(bands: List<Band>, preampDb: Double): String? =
        preampRules?.let { rules -> runCatching { rules.devicePreamp(bands, preampDb) }.exceptionOrNull()?.message }

    /** Why no automatic preamp fits [bands] on this DAC; null when one does. */
    fun autoRefusal(bands: List<Band>): String? =
        preampRules?.let { rules -> runCatching { rules.devicePreamp(bands, null) }.exceptionOrNull()?.message }

    fun preampFits(bands: List<Band>, preampDb: Double): Boolean =
        preampRules?.let { runCatching { it.devicePreamp(bands, preampDb) }.isSuccess }
            ?: (preampDb in preampMin..preampMax)

    /** Why this DAC can't take [bands], whatever the preamp, in the core's English; empty when it can. */
    fun bandIssues(bands: List<Band>): List<String> = buildList {
        if (bands.size > caps.bands) add("${bands.size} bands; ${caps.name} accepts ${caps.bands}; no truncation")
        bands.forEachIndexed { i, b -> caps.bandIssue(i + 1, b)?.let(::add) }
    }

    /** Why [profile] can't be sent as it is, in the core's English; empty when it can. */
    fun issues(profile: Profile): List<String> = buildList {
        addAll(bandIssues(profile.bands))
        val preamp = profile.effectivePreampDb()
        if (!preampFits(profile.bands, preamp)) {
            add("Preamp ${Proven.num(preamp)} dB outside ${Proven.num(preampMin)}..${Proven.num(preampMax)} dB range")
        }
    }

    companion object {
        private fun walkPlay(profile: WalkPlayProfile, protocol: DeviceProtocol) = DeviceTarget(
            profile.id, Family.WALKPLAY, profile.caps, protocol.data.preampMinDb.toDouble(),
            profile.preampMaxDb.toDouble(), PreampRules(protocol.data.preampMinDb, profile.preampMaxDb),
            settings = WalkPlaySettings.of(profile), walkplay = protocol, walkplayProfile = profile,
        )

        private fun fiio(config: FiioConfig): DeviceTarget {
            val usb = GeneratedDevices.USB_IDS.first { it.productName == config.productName }
            return DeviceTarget(
                usb.recordId, Family.FIIO,
                DeviceCapabilities(
                    usb.name, usb.vendorId, usb.productId, 10, config.gainMinDb, 12.0,
                    20.0, 20000.0, config.typeCodes.keys, false, config.shelfQScale, config.flatQ, 0.0, 48000,
                ),
                config.gainMinDb, 0.0, settings = config.settings, fiio = config,
            )
        }

        @JvmField val MICRO = walkPlay(WalkPlayProfiles.micro, DeviceProtocol.MICRO)
        @JvmField val MAX = walkPlay(WalkPlayProfiles.max, DeviceProtocol.MAX)
        @JvmField val TRN = walkPlay(WalkPlayProfiles.trn, DeviceProtocol.TRN)

        /** The target of each record of [GeneratedDevices.USB_IDS], by record id. */
        @JvmField
        val byRecord: Map<String, DeviceTarget> = run {
            val dawn = GeneratedDevices.MOONDROP_DAWN_PRO_2
            val allegro = GeneratedDevices.KIWI_EARS_ALLEGRO_MINI
            val echo = WalkPlayProfiles.echoA
            mapOf(
                GeneratedDevices.CRINEAR_PROTOCOL_MICRO_USB.recordId to MICRO,
                GeneratedDevices.CRINEAR_PROTOCOL_MAX_USB.recordId to MAX,
                GeneratedDevices.TRN_BLACK_PEARL_USB.recordId to TRN,
                GeneratedDevices.FIIO_KA15_USB.recordId to fiio(FiioCatalog.KA15),
                GeneratedDevices.FIIO_K13_R2R_USB.recordId to fiio(FiioCatalog.K13),
                GeneratedDevices.SNOWSKY_MELODY_USB.recordId to fiio(FiioCatalog.MELODY),
                GeneratedDevices.SNOWSKY_TINY_A_USB.recordId to fiio(FiioCatalog.TINY_A),
                GeneratedDevices.MOONDROP_DAWN_PRO_2_USB.recordId to DeviceTarget(
                    "moondrop-dawn-pro-2", Family.MOONDROP,
                    DeviceCapabilities(
                        "Moondrop Dawn Pro 2", 13784, 285, 8, -18.0, 12.0, 20.0, 20000.0,
                        dawn.offeredTypes, false,
                        dawn.shelfQScale, 0.0, 0.0, 48000,
                    ),
                    -128.0, 0.0, settings = FamilySettings.dawn, moondrop = MoondropCatalog.dawnPro2,
                ),
                GeneratedDevices.KIWI_EARS_ALLEGRO_MINI_USB.recordId to DeviceTarget(
                    "kiwi-ears-allegro-mini", Family.KT_MICRO,
                    DeviceCapabilities(
                        "Kiwi Ears Allegro Mini", 12722, 273, 5, -12.0, 12.0, 20.0, 20000.0,
                        allegro.types, false, 1.0, 0.0,
                        24000.0, 48000,
                    ),
                    -12.0, 0.0, settings = FamilySettings.allegro, ktMicro = KtMicroCatalog.models.first(),
                ),
                GeneratedDevices.MOONDROP_ECHO_A_USB.recordId to DeviceTarget(
                    echo.id, Family.WALKPLAY_READ_ONLY, echo.caps, DeviceProtocol.MICRO.data.preampMinDb.toDouble(),
                    echo.preampMaxDb.toDouble(), PreampRules(DeviceProtocol.MICRO.data.preampMinDb, echo.preampMaxDb),
                    settings = WalkPlaySettings.of(echo), walkplayProfile = echo, writableEcho = echo.takeIf { Proven.on(false) },
                ),
            )
        }
    }
}

/** The known DAC [device] is: by its USB ids first, then by its ids and product name; null when none. */
fun target(device: UsbDevice): DeviceTarget? {
    val vendorId = device.vendorId; val productId = device.productId
    val productName = device.productName

    // Match by USB ids first, then by ids together with the product name
    val targetByVidPid = GeneratedDevices.USB_IDS.firstOrNull {
        it.recognition == Recognition.FIND && it.vendorId == vendorId && it.productId == productId
    }?.let { DeviceTarget.byRecord.getValue(it.recordId) }
    return targetByVidPid ?: GeneratedDevices.USB_IDS.firstOrNull {
        it.recognition == Recognition.FIND_DEVICE && it.vendorId == vendorId && it.productId == productId &&
            (!it.matchByName || productName != null &&
                (productName == it.productName || it.nameAliases.contains(productName)))
    }?.let { DeviceTarget.byRecord.getValue(it.recordId) }
}
