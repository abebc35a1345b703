/*
 * Collects unrelated helpers: dB and number text, filter type tests, a build-channel switch, and a
 * reader for raw USB Audio Class configuration descriptors. The only shared state is the volatile
 * channel, which on reads. parse walks the descriptors in order and turns audio control units into
 * entries holding id, kind, subtype, terminal type, source ids and per-channel controls. It hands
 * mixer and selector bodies to mixer and 16-bit fields to parse$u16. volumeText decodes a separate
 * two-byte volume reply into readable text.
 */
package io.github.talvinor.contour.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

public abstract class Proven {
    /**
     * Volatile, so a channel set on one thread is seen by later on calls from any thread; it
     * starts at RELEASE.
     */
    public static volatile BuildChannel channel = BuildChannel.RELEASE;

    /**
     * Formats a dB value. Finite values of magnitude 1e9 or more print as plain decimals with no
     * exponent. Other finite values are rounded to four decimals and shown compactly when onGrid
     * accepts the rounded value; otherwise the exact decimal is shown with trailing zeros
     * stripped.
     */
    public static final String dbText(double d, Function1 onGrid) {
        boolean isOnGrid;
        if (Math.abs(d) <= Double.MAX_VALUE) {
            if (Math.abs(d) >= 1.0E9d) {
                String str = BigDecimal.valueOf(d).toPlainString();
                str.getClass();
                return str;
            }
            if (Math.abs(d) >= 1.0E9d) {
                String str = BigDecimal.valueOf(d).toPlainString();
                str.getClass();
                return str;
            }
            if (Math.abs(d) >= 1.0E9d) {
                String str = BigDecimal.valueOf(d).toPlainString();
                str.getClass();
                return str;
            }
            // Math.round returns a long, so 1.23456 becomes 1.2346 and 2.00001 becomes 2.0.
            double rounded = Math.round(d * 10000) / 10000.0d;
            isOnGrid = ((Boolean) onGrid.invoke(Double.valueOf(rounded))).booleanValue();
            if (isOnGrid) {
                // A whole rounded value prints without a decimal point: 2.0 gives "2", while 2.5
                // stays "2.5".
                if (rounded == Math.rint(rounded)) {
                    return String.valueOf((long) rounded);
                }
                return String.valueOf(rounded);
            }
            BigDecimal decimal = BigDecimal.valueOf(d);
            // Zero, including -0.0, becomes a scale-0 zero that prints "0". Other values lose
            // trailing zeros, so 2.0 prints "2" and 1e-7 prints "0.0000001".
            String str = (decimal.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : decimal.stripTrailingZeros())
                    .toPlainString();
            str.getClass();
            return str;
        } else {
            // NaN and infinities have no BigDecimal form, so Double's own text such as "NaN" or
            // "Infinity" is returned.
            String str = String.valueOf(d);
            str.getClass();
            return str;
        }
    }

    /**
     * True for LOW_PASS, HIGH_PASS, BAND_PASS and ALL_PASS, false for PEAK and both shelves; a
     * null type throws through getClass.
     */
    public static final boolean isPass(FilterType type) {
        type.getClass();
        if (type != FilterType.LOW_PASS) {
            if (type == FilterType.HIGH_PASS) {
                return true;
            }
            return (type == FilterType.BAND_PASS) || (type == FilterType.ALL_PASS);
        }
        return true;
    }

    /**
     * True only for LOW_SHELF and HIGH_SHELF; a null type throws.
     */
    public static final boolean isShelf(FilterType type) {
        type.getClass();
        if (type != FilterType.LOW_SHELF) {
            return type == FilterType.HIGH_SHELF;
        }
        return true;
    }

    /**
     * Builds a mixer or selector unit from one class-specific descriptor: byte 3 is the unit id
     * and byte 2 the subtype. parse calls it only for descriptors of at least 4 bytes, and a
     * missing count byte counts as zero pins.
     */
    public static io.github.talvinor.contour.core.UacDescriptor.Unit mixer(byte[] b, UacDescriptor.Kind kind) {
        // b[4] is the number of input pins; their source ids follow from offset 5
        int pinsEnd = (b.length > 4 ? b[4] & 255 : 0) + 5;
        int unitId = b[3] & 255;
        int subtype = b[2] & 255;
        // A count of 2 gives offsets 5..6, and a count of 0 gives the empty range 5..4; offsets
        // past the array are filtered out below rather than throwing.
        IntRange pinOffsets = new IntRange(5, pinsEnd - 1);
        ArrayList inBounds = new ArrayList();
        Iterator it = pinOffsets.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (b.length > ((Number) next).intValue()) {
                inBounds.add(next);
            }
        }
        ArrayList sources = new ArrayList(CollectionsKt.collectionSizeOrDefault(inBounds, 10));
        Iterator it2 = inBounds.iterator();
        while (it2.hasNext()) {
            sources.add(Integer.valueOf(b[((Number) it2.next()).intValue()] & 255));
        }
        // Mixer and selector units get terminal type 0 and no channel controls.
        return new UacDescriptor.Unit(unitId, kind, subtype, 0, (List) sources, CollectionsKt.emptyList());
    }

    /**
     * Finite whole numbers under 1e9 in magnitude print as integers (3.0 gives "3"). Fractions,
     * large values, NaN and infinities go through "%.1f" in the root locale, so the decimal mark
     * is always a dot.
     */
    public static String num(double d) {
        if (Math.abs(d) > Double.MAX_VALUE || d != Math.rint(d) || Math.abs(d) >= 1.0E9d) {
            Object[] args = {Double.valueOf(d)};
            Locale locale = Locale.ROOT;
            String str = String.format(locale, "%.1f", args);
            str.getClass();
            return str;
        }
        return String.valueOf((long) d);
    }

    /**
     * True whenever the caller's flag is set, and on the PERF channel even when it is not; the
     * channel is read once into a local.
     */
    public static boolean on(boolean enabled) {
        BuildChannel current = channel;
        current.getClass();
        return enabled || current == BuildChannel.PERF;
    }

    /** Walks a raw USB configuration descriptor and collects the first audio control interface's units. */
    public static UacDescriptor.AudioControl parse(byte[] desc) {
        ArrayList units = new ArrayList();
        // Stays -1 until an audio control interface appears; if none does, parse returns null.
        int interfaceNumber = -1;
        int configCount = 0;
        boolean inAudioControl = false;
        boolean uac2 = false;
        int bcdAdc = 0;
        int end;
        for (int offset = 0; offset + 1 < desc.length; offset = end) {
            int length = desc[offset] & 255;
            // Each descriptor starts with its own length and then its type. A length under 2
            // cannot step past the type byte, and an overrunning one cannot be read, so either
            // ends the walk without throwing.
            if (length < 2) {
                break;
            }
            end = offset + length;
            if (end > desc.length) {
                break;
            }
            // The copy makes d.length equal this descriptor's own length, which the channel counts
            // and mixer bounds below depend on.
            byte[] d = ArraysKt.copyOfRange(desc, offset, end);
            int type = d[1] & 255;
            if (type == 2) {
                // configuration descriptor: only the first configuration is read
                if (++configCount > 1) {
                    // A second configuration descriptor ends the walk, so units from later
                    // configurations are never collected.
                    break;
                }
            } else if (type == 4) {
                // interface descriptor: class 1 / subclass 1 is audio control, protocol 0x20 is UAC2
                if (length >= 9) {
                    boolean isAudioControl = (d[5] & 255) == 1 && (d[6] & 255) == 1;
                    // Only the first audio control interface number is adopted. An interface with
                    // another number turns inAudioControl off, so its class-specific descriptors
                    // are skipped, while alternate settings with the same number keep it on.
                    if (isAudioControl && interfaceNumber < 0) {
                        interfaceNumber = d[2] & 255;
                        uac2 = (d[7] & 255) == 32;
                    }
                    inAudioControl = isAudioControl && interfaceNumber == (d[2] & 255);
                }
            } else if (type == 36 && inAudioControl && length >= 4) {
                // class-specific interface descriptor
                int unitId = d[3] & 255;
                int subtype = d[2] & 255;
                switch (subtype) {
                    case 1:
                        if (length >= 5) {
                            // Header: the version is the little-endian value at bytes 3..4, so
                            // bytes 0x00, 0x01 give 0x0100.
                            bcdAdc = parse$u16(3, d);
                        }
                        break;
                    case 2:
                        if (length >= 6) {
                            // Input terminal: terminal type from bytes 4..5, with no sources.
                            units.add(new UacDescriptor.Unit(unitId, UacDescriptor.Kind.INPUT, 2, parse$u16(4, d), CollectionsKt.emptyList(), CollectionsKt.emptyList()));
                        }
                        break;
                    case 3:
                        if (length >= 8) {
                            // Output terminal: terminal type from bytes 4..5, and its one source
                            // id at byte 7.
                            units.add(new UacDescriptor.Unit(unitId, UacDescriptor.Kind.OUTPUT, 3, parse$u16(4, d), CollectionsKt.listOf(Integer.valueOf(d[7] & 255)), CollectionsKt.emptyList()));
                        }
                        break;
                    case 4:
                        units.add(mixer(d, UacDescriptor.Kind.MIXER));
                        break;
                    case 5:
                        units.add(mixer(d, UacDescriptor.Kind.SELECTOR));
                        break;
                    case 6:
                        if (length >= 7) {
                            ArrayList channels = new ArrayList();
                            if (uac2) {
                                // UAC2: 4-byte bmaControls, two bits per control
                                int count = (d.length - 6) / 4;
                                for (int ch = 0; ch < count; ch++) {
                                    int controls = d[(ch * 4) + 5] & 255;
                                    channels.add(new UacDescriptor.Channel(ch, controls & 3, (controls >> 2) & 3));
                                }
                            } else {
                                // UAC1: bControlSize-byte bmaControls, one bit per control
                                int controlSize = d[5] & 255;
                                if (controlSize < 1) {
                                    // A zero control size is treated as 1, so the division below
                                    // cannot be by zero.
                                    controlSize = 1;
                                }
                                // Entries run from offset 6 behind 7 fixed bytes, so a control
                                // size of 2 in a 13-byte descriptor gives 3 entries at offsets 6,
                                // 8 and 10; bits 0 and 1 of each entry's first byte are kept.
                                int count = (d.length - 7) / controlSize;
                                for (int ch = 0; ch < count; ch++) {
                                    int controls = d[(ch * controlSize) + 6] & 255;
                                    channels.add(new UacDescriptor.Channel(ch, controls & 1, (controls >> 1) & 1));
                                }
                            }
                            int featureId = d[3] & 255;
                            List sources = CollectionsKt.listOf(Integer.valueOf(d[4] & 255));
                            ArrayList controlled = new ArrayList();
                            for (Object obj : channels) {
                                UacDescriptor.Channel channel = (UacDescriptor.Channel) obj;
                                // Channels with neither control are dropped, so a feature unit's
                                // channel list may be empty.
                                if (channel.mute != 0 || channel.volume != 0) {
                                    controlled.add(obj);
                                }
                            }
                            // Feature unit: id at byte 3, single source id at byte 4, terminal
                            // type 0.
                            units.add(new UacDescriptor.Unit(featureId, UacDescriptor.Kind.FEATURE, 6, 0, sources, controlled));
                        }
                        break;
                    default:
                        UacDescriptor.Kind kind = UacDescriptor.Kind.OTHER;
                        // In UAC2 mode, subtype 7 takes its single source id from byte 6.
                        if (uac2 && subtype == 7 && length >= 7) {
                            units.add(new UacDescriptor.Unit(unitId, kind, subtype, 0, CollectionsKt.listOf(Integer.valueOf(d[6] & 255)), CollectionsKt.emptyList()));
                        } else if (7 > subtype || subtype >= 10 || length < 7) {
                            units.add(new UacDescriptor.Unit(unitId, kind, subtype, 0, CollectionsKt.emptyList(), CollectionsKt.emptyList()));
                        } else {
                            // d[6] is the number of input pins; their source ids follow from offset 7
                            IntRange pins = new IntRange(0, (d[6] & 255) - 1);
                            ArrayList inBounds = new ArrayList();
                            Iterator it = pins.iterator();
                            while (it.hasNext()) {
                                Object next = it.next();
                                if (((Number) next).intValue() + 7 < length) {
                                    inBounds.add(next);
                                }
                            }
                            ArrayList sources = new ArrayList(CollectionsKt.collectionSizeOrDefault(inBounds, 10));
                            Iterator it2 = inBounds.iterator();
                            while (it2.hasNext()) {
                                sources.add(Integer.valueOf(d[((Number) it2.next()).intValue() + 7] & 255));
                            }
                            units.add(new UacDescriptor.Unit(unitId, kind, subtype, 0, (List) sources, CollectionsKt.emptyList()));
                        }
                        break;
                }
            }
        }
        if (interfaceNumber < 0) {
            // No audio control interface in the first configuration: null rather than an empty
            // result.
            return null;
        }
        return new UacDescriptor.AudioControl(interfaceNumber, uac2, bcdAdc, units);
    }

    /**
     * Reads an unsigned little-endian 16-bit value, with b[i] low and b[i+1] high; bytes 0x34,
     * 0x12 give 0x1234.
     */
    public static final int parse$u16(int i, byte[] b) {
        return ((b[i + 1] & 255) << 8) | (b[i] & 255);
    }

    /**
     * length is the number of reply bytes actually received, so fewer than 2 yields a fixed
     * message instead of reading b.
     */
    public static String volumeText(int length, byte[] b) {
        if (length < 2) {
            return "short reply";
        }
        // b[1] << 8 keeps the sign of b[1], and the short cast keeps 16 bits: bytes 0x00, 0xFF
        // give -256, shown as "-1.00 dB (raw -256)".
        short raw = (short) ((b[0] & 255) | (b[1] << 8));
        // 0x8000 stands for silence; other values are 1/256 dB steps
        Integer value = raw != -32768 ? Integer.valueOf(raw) : null;
        String text = "silence";
        if (value != null) {
            Object[] args = {Double.valueOf(value.intValue() / 256.0d)};
            Locale locale = Locale.ROOT;
            text = String.format(locale, "%.2f dB", args);
        }
        return text + " (raw " + raw + ")";
    }
}
