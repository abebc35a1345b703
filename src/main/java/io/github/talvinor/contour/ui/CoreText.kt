/*
 * Turns the fixed English labels, diagnostics and restore reports produced by the core into
 * localized strings, and hands back any text it cannot match unchanged. Each rule pairs an
 * anchored regex with a string resource; the regex's capture groups become that resource's format
 * arguments, in group order. [translate] first looks the whole trimmed text up in [words], then
 * tries the rules in [all] in list order. [translateResetLine] uses the separate [resetLines] list
 * instead, and runs the captured values themselves through [words]. Both return their input
 * untouched while the `translate_core_text` boolean resource is false.
 */
package io.github.talvinor.contour.ui

import android.content.Context
import androidx.annotation.StringRes
import io.github.talvinor.contour.cn.R

/**
 * The core emits its diagnostics as English strings.
 *
 * Most of them are the same sentence with a different number in it ("Band 3: freq 120.0 Hz
 * outside 20.0-20000.0 Hz"), so a translation keyed on the whole string would need one entry per
 * number. This maps the *shape* of the message onto a resource and lets the extracted values fill
 * it in. Unmatched text passes through unchanged.
 */
object CoreText {
    /**
     * One translation rule. Group 1 of [pattern] fills the first format argument of [id], group 2
     * the second, and so on, so the resource must take as many arguments as the pattern has
     * groups.
     */
    data class Rule(val pattern: Regex, @StringRes val id: Int)

    /**
     * Compiles the pattern once, when the object is initialized. An invalid pattern throws at that
     * point, not at the first translation.
     */
    fun rule(pattern: String, @StringRes id: Int) = Rule(pattern.toRegex(), id)

    /** The core's short UI labels, matched before [issueRules]. */
    private val labelRules: List<Rule> = listOf(
        rule("^READ THE DAC FIRST$", R.string.core_label_read_dac_first),
        rule("^PREAMP OUT OF RANGE$", R.string.core_label_preamp_out_of_range),
        rule("^INVALID EQ - EDIT BAND$", R.string.core_label_invalid_eq_edit_band),
        rule("^INVALID EQ - adjust band count$", R.string.core_label_invalid_adjust_band_count),
        rule("^INVALID EQ - adjust shelf gain or Q$", R.string.core_label_invalid_adjust_shelf),
        rule("^INVALID EQ - adjust preamp$", R.string.core_label_invalid_adjust_preamp),
        rule("^INVALID EQ - adjust frequency$", R.string.core_label_invalid_adjust_frequency),
        rule("^INVALID EQ - adjust gain$", R.string.core_label_invalid_adjust_gain),
        rule("^INVALID EQ - adjust Q$", R.string.core_label_invalid_adjust_q),
        rule("^READ ONLY$", R.string.core_label_read_only),
        rule("^PREAMP$", R.string.core_label_preamp),
        rule("^PRE GAIN$", R.string.core_label_pre_gain),
        rule("^(\\d+) BANDS - MAX (\\d+)$", R.string.core_label_bands_max),
        rule("^BAND (\\d+): TYPE UNSUPPORTED - EDIT BAND$", R.string.core_label_band_type_edit),
        rule("^BAND (\\d+): TYPE UNSUPPORTED$", R.string.core_label_band_type),
        rule("^BAND (\\d+): FREQ (.+) HZ - EDIT BAND$", R.string.core_label_band_freq_edit),
        rule("^BAND (\\d+): FREQ (.+) HZ$", R.string.core_label_band_freq),
        rule("^BAND (\\d+): GAIN (.+) DB - EDIT BAND$", R.string.core_label_band_gain_edit),
        rule("^BAND (\\d+): GAIN (.+) DB$", R.string.core_label_band_gain),
        rule("^BAND (\\d+): Q (\\S+) - EDIT BAND$", R.string.core_label_band_q_edit),
        rule("^BAND (\\d+): Q (\\S+)$", R.string.core_label_band_q),
        rule("^BAND (\\d+): SHELF Q (\\S+) - EDIT BAND$", R.string.core_label_band_shelf_q_edit),
        rule("^BAND (\\d+): SHELF Q (\\S+)$", R.string.core_label_band_shelf_q),
        rule("^BAND (\\d+): PEAK Q (\\S+) - EDIT BAND$", R.string.core_label_band_peak_q_edit),
        rule("^BAND (\\d+): PEAK Q (\\S+)$", R.string.core_label_band_peak_q),
    )

    /**
     * Sentence-case diagnostics. Matching is case-sensitive, so "Read the DAC first" lands here
     * while "READ THE DAC FIRST" lands in [labelRules]. Gain and pregain ranges are split on ".."
     * rather than "-", so a bound such as -12.0..12.0 divides at the dots and not at the minus
     * sign. The two "cannot be represented safely" rules differ only in their closing sentence, so
     * at most one of them matches any line.
     */
    private val issueRules: List<Rule> = listOf(
        rule("^Read the DAC first$", R.string.core_issue_read_dac_first),
        rule("^(.+) is read only in Contour$", R.string.core_issue_read_only),

        rule("^Band (\\d+): type unsupported$", R.string.core_issue_band_type_unsupported),
        rule("^Band (\\d+): freq (.+) Hz outside (.+)-(.+) Hz$", R.string.core_issue_band_freq_outside),
        rule("^Band (\\d+): gain (.+) dB outside (.+)\\.\\.(.+) dB$", R.string.core_issue_band_gain_outside),
        rule("^Band (\\d+): Q (\\S+) outside (\\S+)-(\\S+)$", R.string.core_issue_band_q_outside),
        rule("^Band (\\d+): shelf Q (\\S+) outside (\\S+)-(\\S+)$", R.string.core_issue_band_shelf_q_outside),
        rule("^Band (\\d+): peak Q (\\S+) outside (\\S+)-(\\S+)$", R.string.core_issue_band_peak_q_outside),
        rule("^Pregain (\\S+) outside (\\S+)\\.\\.(\\S+) dB$", R.string.core_issue_pregain_outside),

        rule("^(\\d+) bands; (.+) accepts (\\d+); no truncation$", R.string.core_issue_bands_over),
        rule("^(\\d+) enabled bands; (.+) has (\\d+)$", R.string.core_issue_enabled_bands_over),
        rule("^Band (\\d+): (\\S+) is not supported by (.+)$", R.string.core_issue_band_type_not_supported),
        rule("^Band (\\d+): (\\S+) Hz outside (\\S+)-(\\S+) Hz$", R.string.core_issue_band_hz_outside),
        rule("^Band (\\d+): (\\S+) dB outside (\\S+)\\.\\.(\\S+) dB$", R.string.core_issue_band_db_outside),
        rule("^Preamp (\\S+) dB outside (\\S+)\\.\\.(\\S+) dB range$", R.string.core_issue_preamp_range),

        rule(
            "^(.+) band (\\d+) cannot be represented safely\\. " +
                "Reduce the boost, raise the shelf frequency or adjust Q\\.$",
            R.string.core_issue_band_unsafe_shelf,
        ),
        rule(
            "^(.+) band (\\d+) cannot be represented safely\\. " +
                "Reduce the boost or adjust frequency/Q\\.$",
            R.string.core_issue_band_unsafe,
        ),

        rule(
            "^this EQ needs (\\S+) dB; Contour supports down to (\\S+) dB for this device\\. " +
                "Reduce the combined boosts\\.$",
            R.string.core_issue_auto_needs,
        ),
        rule("^AUTO preamp: no finite response; cannot send to (.+)$", R.string.core_issue_auto_no_response),

        rule(
            "^The DAC is on EQ index (\\d+), one of its own presets\\. " +
                "Switch the DAC to its PEQ mode \\(EQ index (.+)\\): " +
                "HOLD TO SEND writes the EQ the DAC is on\\.$",
            R.string.core_note_dawn_bank,
        ),
    )

    /** Every setting the core names, whole. */
    val words: Map<String, Int> = mapOf(
        "VOLUME" to R.string.core_setting_volume,
        "VOLUME STEPS" to R.string.core_setting_volume_steps,
        "BALANCE" to R.string.core_setting_balance,
        "IN-LINE MIC" to R.string.core_setting_in_line_mic,
        "LIGHT" to R.string.core_setting_light,
        "USB AUDIO" to R.string.core_setting_usb_audio,
        "FILTER" to R.string.core_setting_filter,
        "GAIN" to R.string.core_setting_gain,
        "OUTPUT" to R.string.core_setting_output,
        "DRE" to R.string.core_setting_dre,
        "BUTTONS" to R.string.core_setting_buttons,
        "BRIGHTNESS" to R.string.core_setting_brightness,
        "SCREEN OFF" to R.string.core_setting_screen_off,
        "ROTATION" to R.string.core_setting_rotation,
        "LANGUAGE" to R.string.core_setting_language,
        "MIC GAIN" to R.string.core_setting_mic_gain,
        "EQ INDEX" to R.string.core_setting_eq_index,
        "GLOBAL GAIN" to R.string.core_setting_global_gain,
        "PRE GAIN" to R.string.core_setting_pre_gain,
        "EQ" to R.string.core_setting_eq,
        "DEVICE" to R.string.core_setting_section_device,
        "SCREEN" to R.string.core_setting_section_screen,
        "SOUND" to R.string.core_setting_section_sound,
        "OFF" to R.string.core_setting_off,
        "ON" to R.string.core_setting_on,
        "HIGH" to R.string.core_setting_high,
        "LOW" to R.string.core_setting_low,
        "CLASS AB" to R.string.core_setting_class_ab,
        "CLASS H" to R.string.core_setting_class_h,
        "MODE A" to R.string.core_setting_mode_a,
        "MODE B" to R.string.core_setting_mode_b,
        "UAC 1.0" to R.string.core_setting_uac_1,
        "UAC 2.0" to R.string.core_setting_uac_2,
        "MINIMUM PHASE FAST" to R.string.core_setting_min_phase_fast,
        "LINEAR PHASE FAST" to R.string.core_setting_lin_phase_fast,
        "MINIMUM PHASE SLOW" to R.string.core_setting_min_phase_slow,
        "LINEAR PHASE SLOW" to R.string.core_setting_lin_phase_slow,
        "NON OVER-SAMPLING" to R.string.core_setting_non_oversampling,
        "MIN F" to R.string.core_setting_min_f,
        "LIN F" to R.string.core_setting_lin_f,
        "MIN S" to R.string.core_setting_min_s,
        "LIN S" to R.string.core_setting_lin_s,
        "NOS" to R.string.core_setting_nos,
        "FAST-LL" to R.string.core_setting_fast_ll,
        "FAST-PC" to R.string.core_setting_fast_pc,
        "SLOW-LL" to R.string.core_setting_slow_ll,
        "SLOW-PC" to R.string.core_setting_slow_pc,
        "NON-OS" to R.string.core_setting_non_os,
        "15 S" to R.string.core_setting_t_15s,
        "30 S" to R.string.core_setting_t_30s,
        "1 MIN" to R.string.core_setting_t_1min,
        "2 MIN" to R.string.core_setting_t_2min,
        "5 MIN" to R.string.core_setting_t_5min,
        "10 MIN" to R.string.core_setting_t_10min,
        "30 MIN" to R.string.core_setting_t_30min,
        "CHINESE" to R.string.core_setting_chinese,
        "ENGLISH" to R.string.core_setting_english,
        "no reply" to R.string.core_setting_no_reply,
    )

    /**
     * The order decides which rule wins, because [translate] stops at the first match: labels,
     * then issues, then the firmware label. For example, "FW 1.2.3" captures "1.2.3" as the single
     * argument.
     */
    val all: List<Rule> =
        labelRules + issueRules + rule("^FW (\\d+\\.\\d+\\.\\d+)$", R.string.core_setting_firmware)

    /**
     * [text] in the user's locale. Where no rule matches, or `translate_core_text` is off,
     * [text] comes back unchanged.
     */
    fun translate(context: Context, text: String): String {
        // The flag is read on every call rather than cached, so it follows the current resource
        // configuration.
        if (!context.resources.getBoolean(R.bool.translate_core_text)) return text
        // Trimming lets padded text still hit the exact-key lookup and the ^...$ anchors. The
        // fallback below still returns the original, untrimmed [text].
        val trimmed = text.trim()
        // An exact setting name wins before any regex is tried. "PRE GAIN" therefore resolves
        // through [words] to core_setting_pre_gain, even though [labelRules] also has a "^PRE
        // GAIN$" rule.
        words[trimmed]?.let { return context.getString(it) }
        // Takes the first rule, in [all] order, whose pattern finds a match; its formatted string
        // is the result.
        return all.firstNotNullOfOrNull { r ->
            val m = r.pattern.find(trimmed) ?: return@firstNotNullOfOrNull null
            // groupValues[0] is the whole match, so it is dropped. "Band 3: freq 120.0 Hz outside
            // 20.0-20000.0 Hz" becomes the arguments "3", "120.0", "20.0", "20000.0".
            context.getString(r.id, *m.groupValues.drop(1).toTypedArray())
        } ?: text
    }

    /**
     * Lines of the restore report. These rules are kept out of [all], so [translate] never applies
     * them; only [translateResetLine] does. The diff rule requires " -> ", and the "NOT restored"
     * rules need their full suffixes, so none of them overlaps with "restored" or "unchanged".
     */
    val resetLines: List<Rule> = listOf(
        rule("^(.+): (.+) -> (.+)$", R.string.core_reset_diff_line),
        rule("^(.+): restored$", R.string.core_reset_restored),
        rule("^(.+): unchanged$", R.string.core_reset_unchanged),
        rule("^(.+): read only, not written back$", R.string.core_reset_read_only),
        rule("^(.+): not restored \\(the DAC session ended\\)$", R.string.core_reset_session_ended),
        rule("^(.+): NOT restored: no reply$", R.string.core_reset_no_reply),
        rule("^(.+): NOT restored: the DAC reads (.+), saved (.+)$", R.string.core_reset_reads),
    )

    /**
     * A restore line. Only the first matching rule counts, and the line is translated only when
     * at least one of its captured values is a word [words] carries; those values are resolved
     * through the same lookup and every other value passes through untouched.
     */
    fun translateResetLine(context: Context, line: String): String {
        // Uses the same switch as [translate].
        if (!context.resources.getBoolean(R.bool.translate_core_text)) return line
        // Rules are tried in list order, and the first matching pattern ends the loop whatever the
        // outcome.
        for (r in resetLines) {
            // Matching runs on the trimmed line, but every early return hands back the line as it
            // was given.
            val m = r.pattern.find(line.trim()) ?: continue
            // Example: "VOLUME: 10 -> 12" captures "VOLUME", "10", "12".
            val captured = m.groupValues.drop(1)
            // Every rule in [resetLines] has at least one group, so this guard only matters for a
            // rule added without groups.
            if (captured.isEmpty()) return line
            // Without a known word among the values the line stays as it is.
            if (captured.none { words.containsKey(it.trim()) }) return line
            // Trimming is used only for the lookup. A value with no entry in [words] is passed on
            // with its original spacing; in the example, "VOLUME" is localized while "10" and "12"
            // stay as they are.
            val values = captured.map { value ->
                words[value.trim()]?.let { context.getString(it) } ?: value
            }
            // The values go to the resource in capture-group order, so the diff example fills
            // three arguments.
            return context.getString(r.id, *values.toTypedArray())
        }
        // Reached only when no reset rule matches the line.
        return line
    }
}
