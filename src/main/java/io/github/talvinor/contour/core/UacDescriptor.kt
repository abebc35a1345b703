/*
 * Models a USB Audio Class control interface as units linked by source ids and finds playback
 * routes through them. playbackPaths walks backward from each output terminal that is not USB
 * streaming (type 0x0101) to a USB streaming input terminal. playbackFeatureUnits keeps the
 * feature units on any such route, and describe renders one unit as a line of text.
 */
package io.github.talvinor.contour.core

class UacDescriptor {
    enum class Kind { INPUT, OUTPUT, FEATURE, MIXER, SELECTOR, OTHER }
    data class Unit(val id: Int, val kind: Kind, val subtype: Int, val terminalType: Int = 0, val sources: List<Int> = emptyList(), val channels: List<Channel> = emptyList())
    /** One feature-unit channel and its mute and volume control bits. */
    data class Channel(val index: Int, @JvmField val mute: Int, @JvmField val volume: Int)
    data class AudioControl(val interfaceNumber: Int, val uac2: Boolean, val bcdAdc: Int, val units: List<Unit>) {
        val featureUnits: List<Unit> get() = units.filter { it.kind == Kind.FEATURE }
        fun playbackFeatureUnits(): List<Unit> {
            // Ids on several paths collapse into one set, so each feature unit appears once, in
            // the order of units.
            val fuIds = playbackPaths().flatten().toSet()
            return featureUnits.filter { it.id in fuIds }
        }
        // Unit id chains from a USB streaming input terminal to each non-streaming output terminal
        fun playbackPaths(): List<List<Int>> {
            val byId = units.associateBy { it.id }
            // Returns every chain from a streaming input terminal to u, input first. seen holds
            // the ids on the current chain, so a cycle ends that branch with no path. Example: OT
            // 3 fed by FU 2, fed by IT 1 of type 0x0101, yields [1, 2, 3].
            fun back(u: Int, seen: Set<Int>): List<List<Int>> {
                if (u in seen) return emptyList()
                val unit = byId[u] ?: return emptyList()
                // Input terminals of any other type end the branch with no path.
                if (unit.kind == Kind.INPUT) return if (unit.terminalType == 0x0101) listOf(listOf(u)) else emptyList()
                return unit.sources.flatMap { back(it, seen + u).map { pathTo -> pathTo + u } }
            }
            return units.filter { it.kind == Kind.OUTPUT && it.terminalType != 0x0101 }.flatMap { out -> out.sources.flatMap { back(it, setOf(out.id)).map { sub -> sub + out.id } } }
        }

        /** The unit [id] as [describe] gives it, or its bare id when no unit has it. */
        fun describeChannel(id: Int): String = units.firstOrNull { it.id == id }?.let(::describe) ?: "0x%02x".format(id)

        companion object {
            @JvmStatic
            fun describe(u: Unit): String = when (u.kind) {
                Kind.INPUT -> "IT 0x%02x type 0x%04x%s".format(u.id, u.terminalType, if (u.terminalType == 0x0101) " (USB streaming)" else "")
                Kind.OUTPUT -> "OT 0x%02x type 0x%04x%s src %s".format(u.id, u.terminalType, if (u.terminalType == 0x0101) " (USB streaming)" else "", u.sources.joinToString { "0x%02x".format(it) })
                // Each channel puts mute in bit 0 and volume shifted to bit 1, printed as eight
                // hex digits, so mute 1 and volume 1 print 00000003.
                Kind.FEATURE -> "FU 0x%02x src %s controls %s".format(u.id, u.sources.joinToString { "0x%02x".format(it) }, u.channels.joinToString(" ") { "%08x".format(it.mute or (it.volume shl 1)) }.ifEmpty { "none" })
                Kind.MIXER -> "MIXER 0x%02x src %s".format(u.id, u.sources.joinToString { "0x%02x".format(it) })
                Kind.SELECTOR -> "SELECTOR 0x%02x src %s".format(u.id, u.sources.joinToString { "0x%02x".format(it) })
                Kind.OTHER -> "UNIT 0x%02x subtype 0x%02x src %s".format(u.id, u.subtype, u.sources.joinToString { "0x%02x".format(it) })
            }
        }
    }
}
