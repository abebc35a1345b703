/*
 * Holds a setting's id, optional section, group and write-verified flag, with value equality over
 * all four.
 */
package io.github.talvinor.contour.core.native_

class SettingPlacement(val id: String, val section: String?, group: Int, val writeVerified: Boolean) {
    /**
     * Stored as a byte, keeping only the low eight bits: 300 becomes 44.
     */
    val group = group.toByte()

    override fun equals(other: Any?): Boolean = this === other || (
            other is SettingPlacement && id == other.id && section == other.section &&
                    group == other.group && writeVerified == other.writeVerified
            )

    override fun hashCode(): Int = (((id.hashCode() * 31 + section.hashCode()) * 31 +
            group) * 31) + writeVerified.hashCode()

    override fun toString(): String =
        "SettingPlacement(id=$id, section=$section, group=$group, writeVerified=$writeVerified)"
}
