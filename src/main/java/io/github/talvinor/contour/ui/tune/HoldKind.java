/*
 * Ten constants with no data; each takes its ordinal from declaration order.
 */
package io.github.talvinor.contour.ui.tune;

public enum HoldKind {
    TAP_TO_CONNECT,
    SAVING,
    NO_DAC,
    READ_ONLY,
    CHOOSE_SLOT,
    TAP_TO_READ,
    BLOCKED,
    FAILED,
    ON_DAC,
    SEND;

    HoldKind() {}

}
