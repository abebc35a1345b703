package io.github.talvinor.contour.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Typography ramp. Every style uses the `Display` font family. Sizes are in `sp`;
 * letter-spacing in `em`.
 *
 * @see Display
 */
object Type {

    // ── Large headlines ──
    /** Screen title. */
    val screenTitle = makeTextStyle(38, FontWeight.Bold, (-0.01).em)

    /** Profile name on the detail screen. */
    val profileTitle = makeTextStyle(30, FontWeight.Bold, (-0.01).em)


    // ── UI text ──
    /** A parameter breakdown value on the detail screen. */
    val value = makeTextStyle(18, FontWeight.SemiBold, 0.02.em)

    /** A parameter breakdown label. */
    val paramLabel = makeTextStyle(7, FontWeight.SemiBold, 0.08.em)

    /** A dashboard chip value. */
    val chip = makeTextStyle(20, FontWeight.SemiBold)

    /** A profile row's name — Bold, tight tracking. */
    val rowName = makeTextStyle(18, FontWeight.Bold, (-0.015).em)

    /** A button label (17sp, 0.04em). */
    val button = makeTextStyle(17, FontWeight.Bold, 0.04.em)

    /**
     * Segment text: 13sp, SemiBold, 0.06em tracking.
     */
    val segment = makeTextStyle(13, FontWeight.SemiBold, 0.06.em)

    /** A label (12sp, SemiBold). */
    val label = makeTextStyle(12, FontWeight.SemiBold, 0.08.em)

    /** Body/helper text (11sp, Medium). */
    val sub = makeTextStyle(11, FontWeight.Medium, 0.14.em)

    /** Small caption text (10sp). */
    val small = makeTextStyle(10, FontWeight.SemiBold, 0.08.em)

    /** The graph view text. */
    val graph = makeTextStyle(11, FontWeight.Medium)

    /** Graph node labels (12sp). */
    val node = makeTextStyle(12, FontWeight.Bold)


    /**
     * The size is a whole number of sp. The default of 0.em sets tracking to exactly zero for
     * chip, graph and node, rather than leaving it unspecified to be inherited.
     */
    private fun makeTextStyle(
        sp: Int,
        fontWeight: FontWeight,
        letterSpacing: TextUnit = 0.em,
    ): TextStyle {
        // Every style sets Display here, so changing the family changes the whole ramp.
        return TextStyle(
            fontSize = sp.sp,
            fontWeight = fontWeight,
            fontFamily = Display,
            letterSpacing = letterSpacing,
        )
    }
}
