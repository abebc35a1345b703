/*
 * Builds a fixed table of supported USB audio devices as static constants, filled once by the
 * class's static initializer. Each device gets a UsbIdentity, which carries its matching data, and
 * a data object for its protocol: WalkPlayData, FiioConfig, KtMicroData, MoondropData or
 * ReadOnlyWalkPlayData. USB_IDS collects every identity in one list. Several values are repeated
 * across the two halves of a device, such as the product number given to both a UsbIdentity and
 * its WalkPlayData, so a change on one side must be copied to the other by hand.
 */
package io.github.talvinor.contour.core.devices;

import io.github.talvinor.contour.core.FilterType;
import io.github.talvinor.contour.core.native_.DacSettings;
import io.github.talvinor.contour.core.native_.FiioCaptureIdentity;
import io.github.talvinor.contour.core.native_.FiioConfig;
import io.github.talvinor.contour.core.native_.SettingPlacement;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Declared abstract and holding only static members, so its constants are read through the class
 * name. The JVM runs the static block once, when the class is first used, before any field can be
 * read.
 */
public abstract class GeneratedDevices {
    /**
     * The first seven identities are built with Recognition.FIND and the last three with
     * Recognition.FIND_DEVICE. The order of these fields matches the order used in USB_IDS.
     */
    public static final UsbIdentity CRINEAR_PROTOCOL_MICRO_USB;
    public static final UsbIdentity CRINEAR_PROTOCOL_MAX_USB;
    public static final UsbIdentity TRN_BLACK_PEARL_USB;
    public static final UsbIdentity FIIO_KA15_USB;
    public static final UsbIdentity FIIO_K13_R2R_USB;
    public static final UsbIdentity SNOWSKY_MELODY_USB;
    public static final UsbIdentity SNOWSKY_TINY_A_USB;
    public static final UsbIdentity MOONDROP_DAWN_PRO_2_USB;
    public static final UsbIdentity KIWI_EARS_ALLEGRO_MINI_USB;
    public static final UsbIdentity MOONDROP_ECHO_A_USB;
    /**
     * Contains all ten identities in declaration order. An identity left out of this list is still
     * a field, but anything that walks the list will not see it.
     */
    public static final List<UsbIdentity> USB_IDS;
    /**
     * Each WalkPlayData repeats its identity's second integer and fifth string argument, so the
     * two objects must stay in step.
     */
    public static final WalkPlayData CRINEAR_PROTOCOL_MICRO;
    public static final WalkPlayData CRINEAR_PROTOCOL_MAX;
    public static final WalkPlayData TRN_BLACK_PEARL;
    /**
     * Four devices share FiioConfig, including the two declared last. They differ only in the
     * values passed to it.
     */
    public static final FiioConfig FIIO_K13_R2R;
    public static final FiioConfig FIIO_KA15;
    public static final KtMicroData KIWI_EARS_ALLEGRO_MINI;
    public static final MoondropData MOONDROP_DAWN_PRO_2;
    public static final ReadOnlyWalkPlayData MOONDROP_ECHO_A;
    public static final FiioConfig SNOWSKY_MELODY;
    public static final FiioConfig SNOWSKY_TINY_A;
    
    // Static device tables: USB identities plus per-protocol EQ and settings data.
    static {
        // The first integer is shared within families: 13058 appears on four identities and 10610
        // on four others. Within a family, only the second integer tells entries apart. The fifth
        // argument is null here and in the next entry, so these two identities carry no string to
        // match.
        CRINEAR_PROTOCOL_MICRO_USB = new UsbIdentity("crinear-protocol-micro", "CrinEar Protocol Micro", 13058, 49679, null, false, CollectionsKt.emptyList(), Recognition.FIND);
        CRINEAR_PROTOCOL_MAX_USB = new UsbIdentity("crinear-protocol-max", "CrinEar Protocol Max", 13058, 17356, null, false, CollectionsKt.emptyList(), Recognition.FIND);
        // The fifth argument "TE-C" is the same value passed as the fourth argument of the
        // matching WalkPlayData.
        TRN_BLACK_PEARL_USB = new UsbIdentity("trn-black-pearl", "TRN Black Pearl", 13058, 17384, "TE-C", false, CollectionsKt.emptyList(), Recognition.FIND);
        FIIO_KA15_USB = new UsbIdentity("fiio-ka15", "FiiO KA15", 10610, 260, "FIIO KA15", false, CollectionsKt.emptyList(), Recognition.FIND);
        FIIO_K13_R2R_USB = new UsbIdentity("fiio-k13-r2r", "FiiO K13 R2R", 10610, 288, "FIIO K13 R2R", false, CollectionsKt.emptyList(), Recognition.FIND);
        SNOWSKY_MELODY_USB = new UsbIdentity("snowsky-melody", "SnowSky Melody", 10610, 294, "SNOWSKY Melody", false, CollectionsKt.emptyList(), Recognition.FIND);
        SNOWSKY_TINY_A_USB = new UsbIdentity("snowsky-tiny-a", "SnowSky Tiny A", 10610, 327, "SNOWSKY TINY A", false, CollectionsKt.emptyList(), Recognition.FIND);
        // This entry and the next are the only identities built with the boolean set to true.
        MOONDROP_DAWN_PRO_2_USB = new UsbIdentity("moondrop-dawn-pro-2", "Moondrop Dawn Pro 2", 13784, 285, "DAWN PRO2", true, CollectionsKt.emptyList(), Recognition.FIND_DEVICE);
        // This is the only identity with a non-empty alias list. Its alias uses spaces where the
        // fifth argument has a hyphen, and it equals the single name given to the matching
        // KtMicroData.
        KIWI_EARS_ALLEGRO_MINI_USB = new UsbIdentity("kiwi-ears-allegro-mini", "Kiwi Ears Allegro Mini", 12722, 273, "Kiwi Ears-Allegro Mini", true, CollectionsKt.listOf("Kiwi Ears Allegro Mini"), Recognition.FIND_DEVICE);
        // Uses FIND_DEVICE like the two entries above, but keeps the boolean false.
        MOONDROP_ECHO_A_USB = new UsbIdentity("moondrop-echo-a", "Moondrop Echo-A", 13058, 4805, "ECHO-A", false, CollectionsKt.emptyList(), Recognition.FIND_DEVICE);
        // The array literal fixes the list order. A new device needs its own field, an entry here,
        // and its protocol data below.
        USB_IDS = CollectionsKt.listOf(new UsbIdentity[] { CRINEAR_PROTOCOL_MICRO_USB, CRINEAR_PROTOCOL_MAX_USB, TRN_BLACK_PEARL_USB, FIIO_KA15_USB, FIIO_K13_R2R_USB, SNOWSKY_MELODY_USB, SNOWSKY_TINY_A_USB, MOONDROP_DAWN_PRO_2_USB, KIWI_EARS_ALLEGRO_MINI_USB, MOONDROP_ECHO_A_USB });
        // The third argument 49679 repeats this identity's product number. The seventh argument,
        // 8, equals the length of the FlatBand list, and that holds for all three WalkPlayData
        // entries. The flat frequencies double at each step, from 31 up to 4000. The two trailing
        // nulls leave out the ranges that the next two entries supply.
        CRINEAR_PROTOCOL_MICRO = new WalkPlayData("crinear-protocol-micro", "CrinEar Protocol Micro", 49679, null, 11, 24, 8, ArraysKt.toSet(new FilterType[] { FilterType.PEAK, FilterType.LOW_SHELF, FilterType.HIGH_SHELF }), 1.0d, 93750.0d, CollectionsKt.listOf(new FlatBand[] { new FlatBand(0.75d, 31), new FlatBand(0.75d, 62), new FlatBand(0.75d, 125), new FlatBand(0.75d, 250), new FlatBand(0.75d, 500), new FlatBand(0.75d, 1000), new FlatBand(0.75d, 2000), new FlatBand(0.75d, 4000) }), null, null);
        // All ten flat bands sit at 1000, unlike the doubling frequency lists in the neighbouring
        // entries. IntRange(20, 20000) and rangeTo(-10.0, 10.0) are both closed ranges, so their
        // end points are included.
        CRINEAR_PROTOCOL_MAX = new WalkPlayData("crinear-protocol-max", "CrinEar Protocol Max", 17356, null, 16, 24, 10, ArraysKt.toSet(new FilterType[] { FilterType.PEAK, FilterType.LOW_SHELF, FilterType.HIGH_SHELF }), 1.0d, 96000.0d, CollectionsKt.listOf(new FlatBand[] { new FlatBand(0.75d, 1000), new FlatBand(0.75d, 1000), new FlatBand(0.75d, 1000), new FlatBand(0.75d, 1000), new FlatBand(0.75d, 1000), new FlatBand(0.75d, 1000), new FlatBand(0.75d, 1000), new FlatBand(0.75d, 1000), new FlatBand(0.75d, 1000), new FlatBand(0.75d, 1000) }), new IntRange(20, 20000), RangesKt.rangeTo(-10.0d, 10.0d));
        // Uses Math.sqrt(2.0), about 1.4142, where the entries above use 1.0. It has ten
        // octave-spaced bands from 31 to 16000. The flat value 0.7109375 equals 91/128, so the
        // double holds it exactly.
        TRN_BLACK_PEARL = new WalkPlayData("trn-black-pearl", "TRN Black Pearl", 17384, "TE-C", 16, 33, 10, ArraysKt.toSet(new FilterType[] { FilterType.PEAK, FilterType.LOW_SHELF, FilterType.HIGH_SHELF }), Math.sqrt(2.0d), 96000.0d, CollectionsKt.listOf(new FlatBand[] { new FlatBand(0.7109375d, 31), new FlatBand(0.7109375d, 62), new FlatBand(0.7109375d, 125), new FlatBand(0.7109375d, 250), new FlatBand(0.7109375d, 500), new FlatBand(0.7109375d, 1000), new FlatBand(0.7109375d, 2000), new FlatBand(0.7109375d, 4000), new FlatBand(0.7109375d, 8000), new FlatBand(0.7109375d, 16000) }), new IntRange(1, 48000), RangesKt.rangeTo(-60.0d, 60.0d));
        // The two identical sets list the user slots 160 to 169. Each of those slots has a "USER"
        // name in the preset map. The preset set skips 7, and the map also names keys 9 and 10,
        // which are not in that set. The lone 240 after the map is the key of its last entry. The
        // filter-code map gives all seven filter types codes 0 to 6. Its -24.0 differs from the
        // -12.0 used by the other three FiioConfig entries.
        FIIO_K13_R2R = new FiioConfig("FIIO K13 R2R", ArraysKt.toSet(new Integer[] { 10610, 2578 }), -24.0d, ArraysKt.toSet(new Integer[] { 160, 161, 162, 163, 164, 165, 166, 167, 168, 169 }), ArraysKt.toSet(new Integer[] { 160, 161, 162, 163, 164, 165, 166, 167, 168, 169 }), ArraysKt.toSet(new Integer[] { 0, 1, 2, 3, 4, 5, 6, 8 }), MapsKt.mapOf(new Pair[] { new Pair((Object)0, "Jazz"), new Pair((Object)1, "Pop"), new Pair((Object)2, "Rock"), new Pair((Object)3, "Dance"), new Pair((Object)4, "R&B"), new Pair((Object)5, "Classic"), new Pair((Object)6, "Hip-hop"), new Pair((Object)8, "Retro"), new Pair((Object)9, "sDamp-1"), new Pair((Object)10, "sDamp-2"), new Pair((Object)160, "USER1"), new Pair((Object)161, "USER2"), new Pair((Object)162, "USER3"), new Pair((Object)163, "USER4"), new Pair((Object)164, "USER5"), new Pair((Object)165, "USER6"), new Pair((Object)166, "USER7"), new Pair((Object)167, "USER8"), new Pair((Object)168, "USER9"), new Pair((Object)169, "USER10"), new Pair((Object)240, "BYPASS") }), 240, "https://code.example/peq-upstream/devicePEQ/blob/0617f382e76629792a5933e6933e4b396a756a93/devicePEQ/usbDeviceConfig.js#L375", "https://code.example/peq-upstream/devicePEQ/blob/0617f382e76629792a5933e6933e4b396a756a93/devicePEQ/peqConstraintsConfig.json#L994", "peq10Band12dBWideAllFilters", null, CollectionsKt.emptyList(), CollectionsKt.listOf("No capture file: the USB product ID was measured on the K13 R2R; of the KA15 hardware flags only the fixed band count"), "beta-unverified", MapsKt.mapOf(new Pair[] { new Pair(FilterType.PEAK, Integer.valueOf(0)), new Pair(FilterType.LOW_SHELF, Integer.valueOf(1)), new Pair(FilterType.HIGH_SHELF, Integer.valueOf(2)), new Pair(FilterType.BAND_PASS, Integer.valueOf(3)), new Pair(FilterType.LOW_PASS, Integer.valueOf(4)), new Pair(FilterType.HIGH_PASS, Integer.valueOf(5)), new Pair(FilterType.ALL_PASS, Integer.valueOf(6)) }), false, 300, 800, false, false, false, true, 1.0d, Math.sqrt(2.0d), 0.0d, false, false, null, false, 7, CollectionsKt.emptyList(), null, CollectionsKt.emptyList(), MapsKt.emptyMap());
        // User slots here are 7 to 9, and the lone value after the map is 10, the key of the map's
        // last entry. This is the only FiioConfig built with a FiioCaptureIdentity; the other
        // three pass null. A non-null second SettingPlacement argument appears only on the first
        // placement of each group number 0, 1 and 2, and "uac" is the only placement passed false.
        // The final map gives a value for every placement id plus "rate" and "fw", the ids passed
        // to infoFor.
        FIIO_KA15 = new FiioConfig("FIIO KA15", ArraysKt.toSet(new Integer[] { 10610, 2578 }), -12.0d, ArraysKt.toSet(new Integer[] { 7, 8, 9 }), ArraysKt.toSet(new Integer[] { 7, 8, 9 }), ArraysKt.toSet(new Integer[] { 0, 1, 2, 3, 4, 5, 6 }), MapsKt.mapOf(new Pair[] { new Pair((Object)0, "Jazz"), new Pair((Object)1, "Pop"), new Pair((Object)2, "Rock"), new Pair((Object)3, "Dance"), new Pair((Object)4, "R&B"), new Pair((Object)5, "Classic"), new Pair((Object)6, "Hip-hop"), new Pair((Object)7, "USER1"), new Pair((Object)8, "USER2"), new Pair((Object)9, "USER3"), new Pair((Object)10, "Close EQ") }), 10, "https://code.example/peq-upstream/devicePEQ/blob/0617f382e76629792a5933e6933e4b396a756a93/devicePEQ/usbDeviceConfig.js#L360", "https://code.example/peq-upstream/devicePEQ/blob/0617f382e76629792a5933e6933e4b396a756a93/devicePEQ/peqConstraintsConfig.json#L1029", "peq10Band12dBAllFilters7", new FiioCaptureIdentity(), CollectionsKt.emptyList(), CollectionsKt.listOf("Explicit FiiO route for exact FIIO KA15 2972:0104; ignore upstream WalkPlay-SchemeNo10 collision"), "beta-unverified", MapsKt.mapOf(new Pair[] { new Pair(FilterType.PEAK, (Object)0), new Pair(FilterType.LOW_SHELF, (Object)1), new Pair(FilterType.HIGH_SHELF, (Object)2) }), true, 0, 2000, true, true, true, false, Math.sqrt(2.0d), 1.0d, 12.0d, true, false, null, false, 7, DacSettings.forModel$contour_core(CollectionsKt.listOf(new SettingPlacement[] { new SettingPlacement("volume", "SOUND", 0, true), new SettingPlacement("volume-steps", null, 0, true), new SettingPlacement("balance", null, 0, true), new SettingPlacement("filter", null, 0, true), new SettingPlacement("output", null, 0, true), new SettingPlacement("dre", null, 0, true), new SettingPlacement("uac", "DEVICE", 1, false), new SettingPlacement("brightness", "SCREEN", 2, true), new SettingPlacement("screen-off", null, 2, true), new SettingPlacement("rotation", null, 2, true), new SettingPlacement("language", null, 2, true) })), 200, DacSettings.infoFor$contour_core(CollectionsKt.listOf(new String[] { "rate", "fw" })), MapsKt.mapOf(new Pair[] { new Pair((Object)"volume", 34), new Pair((Object)"volume-steps", 0), new Pair((Object)"balance", 0), new Pair((Object)"filter", 4), new Pair((Object)"output", 0), new Pair((Object)"dre", 1), new Pair((Object)"uac", 1), new Pair((Object)"brightness", 5), new Pair((Object)"screen-off", 2), new Pair((Object)"rotation", 0), new Pair((Object)"language", 1), new Pair((Object)"rate", 2), new Pair((Object)"fw", 10106) }));
        // The single name matches the alias list of the matching identity. Only PEAK filters are
        // allowed, and the closed IntRange covers 1 to 15.
        KIWI_EARS_ALLEGRO_MINI = new KtMicroData(CollectionsKt.listOf("Kiwi Ears Allegro Mini"), SetsKt.setOf(FilterType.PEAK), new IntRange(1, 15));
        // Maps codes 1 to 5 to filter types, where FiioConfig filter codes start at 0. Only PEAK
        // is in the allowed set, even though the map also names four other types.
        MOONDROP_DAWN_PRO_2 = new MoondropData(ArraysKt.toSet(new Integer[] { 7, 9 }), SetsKt.setOf(FilterType.PEAK), MapsKt.mapOf(new Pair[] { new Pair((Object)1, FilterType.LOW_SHELF), new Pair((Object)2, FilterType.PEAK), new Pair((Object)3, FilterType.HIGH_SHELF), new Pair((Object)4, FilterType.LOW_PASS), new Pair((Object)5, FilterType.HIGH_PASS) }), Math.sqrt(2.0d));
        // Carries only a set of five allowed filter types.
        MOONDROP_ECHO_A = new ReadOnlyWalkPlayData(ArraysKt.toSet(new FilterType[] { FilterType.PEAK, FilterType.LOW_SHELF, FilterType.HIGH_SHELF, FilterType.LOW_PASS, FilterType.HIGH_PASS }));
        // Follows the same pattern as the 240-based entry above, but with user slots 160 to 162
        // and a final value of 240, the key of the map's last entry. Of the filter types, only the
        // first three get codes. The placement list adds "gain", "mic", "light" and "buttons". Its
        // final map again holds one value per placement id plus "rate" and "fw", 13 keys in all.
        SNOWSKY_MELODY = new FiioConfig("SNOWSKY Melody", ArraysKt.toSet(new Integer[] { 10610, 2578 }), -12.0d, ArraysKt.toSet(new Integer[] { 160, 161, 162 }), ArraysKt.toSet(new Integer[] { 160, 161, 162 }), ArraysKt.toSet(new Integer[] { 0, 1, 2, 3, 4, 5, 6 }), MapsKt.mapOf(new Pair[] { new Pair((Object)0, "Jazz"), new Pair((Object)1, "Pop"), new Pair((Object)2, "Rock"), new Pair((Object)3, "Dance"), new Pair((Object)4, "R&B"), new Pair((Object)5, "Classic"), new Pair((Object)6, "Hip-hop"), new Pair((Object)160, "USER1"), new Pair((Object)161, "USER2"), new Pair((Object)162, "USER3"), new Pair((Object)240, "Close EQ") }), 240, "https://code.example/peq-upstream/devicePEQ/blob/0617f382e76629792a5933e6933e4b396a756a93/devicePEQ/usbDeviceConfig.js#L102", "https://code.example/peq-upstream/devicePEQ/blob/0617f382e76629792a5933e6933e4b396a756a93/devicePEQ/peqConstraintsConfig.json#L1029", "peq10Band12dBAllFilters7", null, CollectionsKt.emptyList(), CollectionsKt.listOf("No capture file: the USB product ID (2972:0126) was measured on the Melody; fixture comment claims -24/+12, authoritative resolved constraints remain -12/+12"), "beta-unverified", MapsKt.mapOf(new Pair[] { new Pair(FilterType.PEAK, (Object)0), new Pair(FilterType.LOW_SHELF, (Object)1), new Pair(FilterType.HIGH_SHELF, (Object)2) }), true, 0, 800, false, false, true, true, Math.sqrt(2.0d), 1.0d, 0.0d, true, true, "Melody", true, 8, DacSettings.forModel$contour_core(CollectionsKt.listOf(new SettingPlacement[] { new SettingPlacement("volume", "SOUND", 0, true), new SettingPlacement("volume-steps", null, 0, true), new SettingPlacement("balance", null, 0, true), new SettingPlacement("filter", null, 0, true), new SettingPlacement("gain", null, 0, true), new SettingPlacement("output", null, 0, true), new SettingPlacement("dre", null, 0, true), new SettingPlacement("mic", "DEVICE", 1, true), new SettingPlacement("light", null, 1, true), new SettingPlacement("buttons", null, 1, true), new SettingPlacement("uac", null, 1, false) })), 100, DacSettings.infoFor$contour_core(CollectionsKt.listOf(new String[] { "rate", "fw" })), MapsKt.mapOf(new Pair[] { new Pair((Object)"volume", 38), new Pair((Object)"volume-steps", 0), new Pair((Object)"balance", 0), new Pair((Object)"filter", 4), new Pair((Object)"gain", 0), new Pair((Object)"output", 1), new Pair((Object)"dre", 1), new Pair((Object)"mic", 0), new Pair((Object)"light", 1), new Pair((Object)"buttons", 0), new Pair((Object)"uac", 1), new Pair((Object)"rate", 2), new Pair((Object)"fw", 10200) }));
        // Differs from the previous entry in its filter-code map, which covers all seven types, in
        // passing 50 where that entry passes 100, and in having only six placements. None of those
        // placements has a heading. The final map sets "balance" to -3, the only negative starting
        // value in the table, and again covers every placement id plus "rate" and "fw".
        SNOWSKY_TINY_A = new FiioConfig("SNOWSKY TINY A", ArraysKt.toSet(new Integer[] { 10610, 2578 }), -12.0d, ArraysKt.toSet(new Integer[] { 160, 161, 162 }), ArraysKt.toSet(new Integer[] { 160, 161, 162 }), ArraysKt.toSet(new Integer[] { 0, 1, 2, 3, 4, 5, 6 }), MapsKt.mapOf(new Pair[] { new Pair((Object)0, "Jazz"), new Pair((Object)1, "Pop"), new Pair((Object)2, "Rock"), new Pair((Object)3, "Dance"), new Pair((Object)4, "R&B"), new Pair((Object)5, "Classic"), new Pair((Object)6, "Hip-hop"), new Pair((Object)160, "USER1"), new Pair((Object)161, "USER2"), new Pair((Object)162, "USER3"), new Pair((Object)240, "Close EQ") }), 240, "https://code.example/peq-upstream/devicePEQ/blob/0617f382e76629792a5933e6933e4b396a756a93/devicePEQ/usbDeviceConfig.js#L457", "https://code.example/peq-upstream/devicePEQ/blob/0617f382e76629792a5933e6933e4b396a756a93/devicePEQ/peqConstraintsConfig.json#L1167", "peq5Band12dBAllFilters7", null, CollectionsKt.emptyList(), CollectionsKt.listOf("No capture file: the USB product ID (2972:0147) was measured on the Tiny A; devicePEQ constraints say 5 bands, hardware reads 10"), "beta-unverified", MapsKt.mapOf(new Pair[] { new Pair(FilterType.PEAK, (Object)0), new Pair(FilterType.LOW_SHELF, (Object)1), new Pair(FilterType.HIGH_SHELF, (Object)2), new Pair(FilterType.BAND_PASS, (Object)3), new Pair(FilterType.LOW_PASS, (Object)4), new Pair(FilterType.HIGH_PASS, (Object)5), new Pair(FilterType.ALL_PASS, (Object)6) }), true, 0, 800, false, false, true, true, Math.sqrt(2.0d), 1.0d, 0.0d, true, true, "Tiny A", true, 8, DacSettings.forModel$contour_core(CollectionsKt.listOf(new SettingPlacement[] { new SettingPlacement("volume", null, 0, true), new SettingPlacement("volume-steps", null, 0, true), new SettingPlacement("balance", null, 0, true), new SettingPlacement("mic", null, 1, true), new SettingPlacement("light", null, 1, true), new SettingPlacement("uac", null, 1, false) })), 50, DacSettings.infoFor$contour_core(CollectionsKt.listOf(new String[] { "rate", "fw" })), MapsKt.mapOf(new Pair[] { new Pair((Object)"volume", 60), new Pair((Object)"volume-steps", 0), new Pair((Object)"balance", -3), new Pair((Object)"mic", 0), new Pair((Object)"light", 1), new Pair((Object)"uac", 1), new Pair((Object)"rate", 2), new Pair((Object)"fw", 10200) }));
    }
}
