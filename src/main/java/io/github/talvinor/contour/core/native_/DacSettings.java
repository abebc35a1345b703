/*
 * Builds a static catalogue of DAC setting templates and info reads, each keyed by id in
 * declaration order, and derives per-model lists from it. Each template holds a FiioGet read (a
 * command number, a decoder that turns a reply frame into a value or null, and a byte count)
 * followed by a write command with the same number. forModel$contour_core copies a template for
 * each placement, and infoFor$contour_core looks up info reads. Both throw IllegalStateException
 * on an unknown id, so device placements must use exactly the keys built here.
 */
package io.github.talvinor.contour.core.native_;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;


public abstract class DacSettings {
    /**
     * Reads byte 6 as an unsigned 0..255 boxed Integer. Volume, brightness and the rate info use
     * it.
     */
    public static final Function1<byte[], Object> rawByte = frame -> frame[6] & 255;
    
    /**
     * Maps setting id to its DacSetting template. It is filled once in the static block and read
     * by forModel$contour_core.
     */
    public static final LinkedHashMap templates;
    public static final List RATES;
    /**
     * Maps info id to DacInfo for infoFor$contour_core.
     */
    public static final LinkedHashMap infos;
    
    static {
        // Accepts only 0 or 1 in byte 6. Any other value, such as 2 or 0xFF (255 once masked),
        // decodes to null. The returned signed byte equals the unsigned one in both accepted
        // cases.
        Function1<byte[], Object> toggleByte = frame -> (frame[6] & 255) <= 1 ? Integer.valueOf(frame[6]) : null;
        // balance: the side (0 left, 1 right) and then the amount
        Function1<byte[], Object> balanceByte = frame -> frame[6] == 0 ? -(frame[7] & 255) : (frame[7] & 255);
        // The last FiioGet argument matches how many bytes the decoder reads from byte 6: 1 for
        // single-byte decoders and 2 for balance. Each DacByteMatcher bound equals its option
        // count. For example, filter has 5 options and bound 5, so a byte 6 of 5 or more decodes
        // to null. The volume MaxRule lists 60 and 120, the same values as the volume-steps
        // options.
        List settings = CollectionsKt.listOf(new DacSetting[]{new DacSetting("volume", "VOLUME", SettingKind.LEVEL, EvidenceRank.VB_MINUS, null, null, 0, 60, 0, null, new SettingRead.FiioGet(2, rawByte, 1), 2, false, new DacSetting.MaxRule(CollectionsKt.listOf(new Integer[]{60, 120}))), 
            new DacSetting("volume-steps", "VOLUME STEPS", SettingKind.CHOICE, EvidenceRank.VB_MINUS, CollectionsKt.listOf(new String[]{"60", "120"}), null, 0, 0, 0, null, new SettingRead.FiioGet(12, new DacByteMatcher(2, (byte)0), 1), 12, false, null), 
            new DacSetting("balance", "BALANCE", SettingKind.BALANCE, EvidenceRank.VB_MINUS, null, null, 0, 12, 0, null, new SettingRead.FiioGet(7, balanceByte, 2), 7, false, null), 
            new DacSetting("mic", "IN-LINE MIC", SettingKind.TOGGLE, EvidenceRank.VB_MINUS, CollectionsKt.listOf(new String[]{"OFF", "ON"}), null, 0, 0, 0, null, new SettingRead.FiioGet(18, toggleByte, 1), 18, false, null), 
            new DacSetting("light", "LIGHT", SettingKind.TOGGLE, EvidenceRank.VB_MINUS, CollectionsKt.listOf(new String[]{"OFF", "ON"}), null, 0, 0, 0, null, new SettingRead.FiioGet(6, toggleByte, 1), 6, false, null), 
            new DacSetting("uac", "USB AUDIO", SettingKind.CHOICE, EvidenceRank.VB_MINUS, CollectionsKt.listOf(new String[]{"UAC 1.0", "UAC 2.0"}), null, 0, 0, 0, null, new SettingRead.FiioGet(32, new DacByteMatcher(2, (byte)0), 1), 32, false, null), 
            new DacSetting("filter", "FILTER", SettingKind.CHOICE, EvidenceRank.VB_MINUS, CollectionsKt.listOf(new String[]{"MINIMUM PHASE FAST", "LINEAR PHASE FAST", "MINIMUM PHASE SLOW", "LINEAR PHASE SLOW", "NON OVER-SAMPLING"}), CollectionsKt.listOf(new String[]{"MIN F", "LIN F", "MIN S", "LIN S", "NOS"}), 0, 0, 0, null, new SettingRead.FiioGet(3, new DacByteMatcher(5, (byte)0), 1), 3, false, null), 
            new DacSetting("gain", "GAIN", SettingKind.CHOICE, EvidenceRank.VB_MINUS, CollectionsKt.listOf(new String[]{"HIGH", "LOW"}), null, 0, 0, 0, null, new SettingRead.FiioGet(4, new DacByteMatcher(2, (byte)0), 1), 4, false, null), 
            new DacSetting("output", "OUTPUT", SettingKind.CHOICE, EvidenceRank.VB_MINUS, CollectionsKt.listOf(new String[]{"CLASS AB", "CLASS H"}), null, 0, 0, 0, null, new SettingRead.FiioGet(5, new DacByteMatcher(2, (byte)0), 1), 5, false, null), 
            new DacSetting("dre", "DRE", SettingKind.TOGGLE, EvidenceRank.VB_MINUS, CollectionsKt.listOf(new String[]{"OFF", "ON"}), null, 0, 0, 0, null, new SettingRead.FiioGet(50, toggleByte, 1), 50, false, null), 
            new DacSetting("buttons", "BUTTONS", SettingKind.CHOICE, EvidenceRank.VB_MINUS, CollectionsKt.listOf(new String[]{"MODE A", "MODE B"}), null, 0, 0, 1, null, new SettingRead.FiioGet(13, new DacByteMatcher(2, (byte)0), 1), 13, false, null), 
            new DacSetting("brightness", "BRIGHTNESS", SettingKind.LEVEL, EvidenceRank.VB_MINUS, null, null, 0, 10, 2, null, new SettingRead.FiioGet(14, rawByte, 1), 14, false, null), 
            new DacSetting("screen-off", "SCREEN OFF", SettingKind.CHOICE, EvidenceRank.VB_MINUS, CollectionsKt.listOf(new String[]{"15 S", "30 S", "1 MIN", "2 MIN", "5 MIN", "10 MIN", "30 MIN"}), null, 0, 0, 2, null, new SettingRead.FiioGet(15, new DacByteMatcher(7, (byte)0), 1), 15, false, null), 
            new DacSetting("rotation", "ROTATION", SettingKind.TOGGLE, EvidenceRank.VB_MINUS, CollectionsKt.listOf(new String[]{"OFF", "ON"}), null, 0, 0, 2, null, new SettingRead.FiioGet(16, toggleByte, 1), 16, false, null), 
            new DacSetting("language", "LANGUAGE", SettingKind.CHOICE, EvidenceRank.VB_MINUS, CollectionsKt.listOf(new String[]{"CHINESE", "ENGLISH"}), null, 0, 0, 2, null, new SettingRead.FiioGet(17, new DacByteMatcher(2, (byte)0), 1), 17, false, null)});
        
        // The 15 settings give mapCapacity 21, which is above the floor of 16, so the map fills
        // without rehashing.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(settings, 10));
        LinkedHashMap byId = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        for (Object element : settings) {
            // A duplicate id would replace the earlier template but keep the earlier key's
            // position.
            byId.put(((DacSetting) element).getId(), element);
        }
        
        templates = byId;
        // The rate info uses byte 6 as an index into this list. 0 gives "32 kHz", 14 gives
        // "DSD512", and 15 or more gives "?".
        RATES = CollectionsKt.listOf(new String[]{"32 kHz", "44.1 kHz", "48 kHz", "88.2 kHz", "96 kHz", "176.4 kHz", "192 kHz", "352.8 kHz", "384 kHz", "705.6 kHz", "768 kHz", "DSD64", "DSD128", "DSD256", "DSD512"});
        
        // fw packs bytes 6, 7 and 8 as base-100 digits. Bytes 1, 2, 3 give 10203, which formats
        // back as "FW 1.2.3".
        List infoList = CollectionsKt.listOf(new DacInfo[]{new DacInfo("rate", 9, 1, rawByte, (Function1<Object, String>) i -> (Integer) i < RATES.size() ? (String) RATES.get((Integer) i) : "?"), 
            new DacInfo("fw", 11, 3,
                (Function1<byte[], Object>) frame -> (frame[6] & 255) * 10000 + (frame[7] & 255) * 100 + (frame[8] & 255),
                (Function1<Object, String>) v -> "FW " + (Integer) v / 10000 + "." + (Integer) v / 100 % 100 + "." + (Integer) v % 100)});
        int infoCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(infoList, 10));
        LinkedHashMap infoById = new LinkedHashMap(infoCapacity >= 16 ? infoCapacity : 16);
        for (Object element : infoList) {
            infoById.put(((DacInfo) element).id, element);
        }
        infos = infoById;
    }
    
    // Everything comes from the template except group, section and write verification, which the placement sets.
    public static ArrayList forModel$contour_core(List placements) {
        // The output keeps placement order with one entry per placement, so a repeated placement
        // id yields two copies.
        ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(placements, 10));
        
        for (Object item : placements) {
            SettingPlacement placement = (SettingPlacement)item;
            DacSetting base = (DacSetting)templates.get(placement.getId());
            // An unknown id fails the whole call instead of being skipped, so a wrong device
            // definition shows up as soon as its list is built.
            if (base == null) {
                throw new IllegalStateException(("no DAC setting template for the id \"" + placement.getId() + "\" (devices/)").toString());
            }
            
            boolean writeVerified = placement.getWriteVerified();
            result.add(new DacSetting(base.getId(), base.getLabel(), base.getKind(), base.getEvidence(), base.getOptions(), base.getShortOptions(), base.getMin(), base.getMax(), base.getStep(), base.getUnit(), placement.getGroup(), placement.getSection(), base.getReadCommand(), base.getRead(), base.getWriteCommand(), writeVerified, base.getMaxRule(), base.getScale(), base.getValueText()));
        }
        
        return result;
    }
    
    /**
     * Returns the shared DacInfo objects themselves, in the requested order, and fails on the
     * first unknown id.
     */
    public static ArrayList infoFor$contour_core(List infoIds) {
        ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(infoIds, 10));
        for (Object item : infoIds) {
            String id = (String)item;
            DacInfo dacInfo = (DacInfo)infos.get(id);
            if (dacInfo == null) {
                throw new IllegalStateException(("no DAC info read for the id \"" + id + "\" (devices/)").toString());
            }
            result.add(dacInfo);
        }
        return result;
    }
}
