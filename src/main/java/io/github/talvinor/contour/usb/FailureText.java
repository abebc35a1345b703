package io.github.talvinor.contour.usb;

import io.github.talvinor.contour.cn.R;
import io.github.talvinor.contour.core.BuildChannel;
import io.github.talvinor.contour.core.Proven;
import io.github.talvinor.contour.ui.UiText;

import java.util.List;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

/**
 * Maps a failure to exactly one user-facing text.
 *
 * <p>In the performance channel the raw message is shown as it is. Otherwise an {@link AppFailure}
 * brings its own text, and any other message is matched by its wording, in order, to one of a fixed
 * set of lines, falling back to a generic one.
 */
public abstract class FailureText {
    /**
     * Resource texts with no format arguments.
     */
    public static final UiText.Res NO_ANSWER = new UiText.Res(R.string.failure_no_answer, ArraysKt.toList(new Object[0]));
    public static final UiText.Res MISMATCH = new UiText.Res(R.string.failure_mismatch, ArraysKt.toList(new Object[0]));
    public static final UiText.Res GONE = new UiText.Res(R.string.failure_gone, ArraysKt.toList(new Object[0]));
    public static final UiText.Res SLOT = new UiText.Res(R.string.failure_slot, ArraysKt.toList(new Object[0]));
    public static final UiText.Res GENERIC = new UiText.Res(R.string.failure_generic, ArraysKt.toList(new Object[0]));

    /**
     * messages passed on unchanged as core text
     */
    public static final List<String> plain =
            CollectionsKt.listOf(new String[]{"nothing was sent", "not confirmed"});

    /**
     * The line shown for a verification note: the raw note in the performance channel, otherwise a
     * line about the slot name or about a small difference.
     */
    public static UiText note(final String note) {
        // A null note gives null.
        if (note == null) return null;
        // In PERF the raw note is shown; otherwise any note without "slot name" gets the
        // small-difference line.
        if (Proven.channel == BuildChannel.PERF) return new UiText.Plain(note);
        final String lower = note.toLowerCase(Locale.ROOT);
        return lower.contains("slot name")
                ? new UiText.Res(R.string.failure_note_slot_name, ArraysKt.toList(new Object[0]))
                : new UiText.Res(R.string.failure_note_small_difference, ArraysKt.toList(new Object[0]));
    }

    public static UiText of(final Exception error) {
        // In PERF even an AppFailure shows its raw message instead of its own text. error must not
        // be null.
        if (error instanceof AppFailure appFailure && Proven.channel != BuildChannel.PERF) return appFailure.text;
        final String raw = error.getMessage();
        // A null message falls back to the exception's simple class name.
        final String message = raw != null ? raw : error.getClass().getSimpleName();
        if (Proven.channel == BuildChannel.PERF) return new UiText.Plain(message);
        // Lowercased with Locale.ROOT, so matching does not depend on the device language.
        final String lower = message.toLowerCase(Locale.ROOT);

        // Order matters and the first match wins: a plain phrase beats everything below. For
        // example, "slot switch timed out" gives SLOT, not NO_ANSWER.
        for (final String phrase : plain) {
            if (lower.contains(phrase)) return new UiText.Core(message);
        }
        if (lower.contains("mismatch") || lower.contains("differ") ||
                lower.contains("reads back") || lower.contains("read back")) return MISMATCH;
        if (lower.contains("reports slot") || lower.contains("slot switch") ||
                lower.contains("selection failed")) return SLOT;
        if (lower.contains("timed out") || lower.contains("did not settle") || lower.contains("no reply") ||
                lower.contains("no valid") || lower.contains("acknowledgement") ||
                lower.contains("silent")) return NO_ANSWER;
        if (lower.contains("session changed") || lower.contains("removed") || lower.contains("detach") ||
                lower.contains("gone") || lower.contains("no dac")) return GONE;
        return GENERIC;
    }
}
