/*
 * Recognises or decodes device reply frames as a function object. The classId fixed at
 * construction picks what invoke returns: an option index, or a Boolean frame match. value is the
 * index bound or the expected byte 4.
 */
package io.github.talvinor.contour.core.native_;

import kotlin.jvm.functions.Function1;

public final class DacByteMatcher implements Function1 {
    public final byte value;
    public final byte classId;
    
    /**
     * The one-argument form sets classId 2, so invoke checks for the 0xAA 0x0A header.
     */
    public DacByteMatcher(byte value) {
        this.classId = 2;
        this.value = value;
    }
    
    public DacByteMatcher(int value, byte classId) {
        this.classId = classId;
        this.value = (byte) value;
    }
    
    // classId 0 reads an option index below value from byte 6; 1 and 2 match reply frames by header and byte 4.
    @Override
    public final Object invoke(Object o) {
        byte[] frame = (byte[]) o;
        switch (classId) {
            case 0:
                return optionIndex(frame);
            case 1:
                return matchesBbFrame(frame);
            default:
                return matchesAaFrame(frame);
        }
    }
    
    public final Integer optionIndex(byte[] frame) {
        // A frame shorter than 7 bytes throws ArrayIndexOutOfBoundsException here.
        final int i = frame[6] & 255;
        // Both sides are masked to 0..255. With value 2, a byte 6 of 1 returns 1 and a byte 6 of 2
        // returns null.
        return i < 0 || i >= (this.value & 255) ? null : Integer.valueOf(i);
    }
    
    public final Boolean matchesBbFrame(byte[] frame) {
        // 187 and 11 are the unsigned forms of 0xBB and 0x0B.
        return Boolean.valueOf(frame.length >= 7 && (frame[0] & 255) == 187 && (frame[1] & 255) == 11 && (frame[4] & 255) == (this.value & 255));
    }
    
    public final Boolean matchesAaFrame(byte[] frame) {
        return Boolean.valueOf(frame.length >= 6 && frame[0] == (byte)170 && frame[1] == (byte)10 && frame[4] == this.value);
    }
}
