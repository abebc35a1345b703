package io.github.talvinor.contour.compat;

/** The hash-folding steps that the compiled equals/hashCode code of the device tables calls. */
public final class ObjectListKt$$ExternalSyntheticOutline0 {
    private ObjectListKt$$ExternalSyntheticOutline0() {}

    /** (hash of value + acc) * factor. */
    public static int m(int value, int acc, int factor) {
        return (Integer.hashCode(value) + acc) * factor;
    }

    public static int m(double value, int acc, int factor) {
        return (Double.hashCode(value) + acc) * factor;
    }

    /** (hash of value + acc) * factor, with the value last. */
    public static int m(int acc, int factor, Object value) {
        return (value.hashCode() + acc) * factor;
    }
}
