package io.github.talvinor.contour.ui;

/** The atmosphere the scene leans into. */
public enum Mood {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal() values.
     */
    CALM,
    HAPPY,
    FLAT
}
