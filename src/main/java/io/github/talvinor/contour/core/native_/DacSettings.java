package io.github.talvinor.contour.core.native_;

import androidx.compose.ui.window.PopupLayout$$ExternalSyntheticLambda4;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt__IterablesKt;
import kotlin.collections.MapsKt__MapsKt;

/**
 * Static tables of DAC setting templates and info reads, keyed by id; device code picks from them
 * by id through forModel and infoFor.
 */
public abstract class DacSettings {
    /**
     * Used by the volume and brightness reads and by the rate info read, and set up before the
     * static block that uses it.
     */
    public static final PopupLayout$$ExternalSyntheticLambda4 rawByte = new PopupLayout$$ExternalSyntheticLambda4((byte) 22);
    
    public static final LinkedHashMap templates;
    public static final List RATES;
    public static final LinkedHashMap infos;
    
    static {
        PopupLayout$$ExternalSyntheticLambda4 toggleByte = new PopupLayout$$ExternalSyntheticLambda4((byte) 21);
        PopupLayout$$ExternalSyntheticLambda4 balanceByte = new PopupLayout$$ExternalSyntheticLambda4((byte) 23);
        // Each DacByteMatcher bound equals its option count (2 for two options, 5 for FILTER, 7
        // for SCREEN OFF), so a byte past the last option reads as null. The volume max rule
        // values 60 and 120 are the same numbers as the volume-steps options.
        List settings = ResultKt.listOf(new DacSetting[]{new DacSetting("volume", "VOLUME", SettingKind.LEVEL, EvidenceRank.VB_MINUS, null, null, 0, 60, 0, null, new SettingRead.FiioGet(2, rawByte, 1), 2, false, new DacSetting.MaxRule(ResultKt.listOf(new Integer[]{60, 120})), 430896), 
            new DacSetting("volume-steps", "VOLUME STEPS", SettingKind.CHOICE, EvidenceRank.VB_MINUS, ResultKt.listOf(new String[]{"60", "120"}), null, 0, 0, 0, null, new SettingRead.FiioGet(12, new DacByteMatcher(2, (byte)0), 1), 12, false, null, 498656), 
            new DacSetting("balance", "BALANCE", SettingKind.BALANCE, EvidenceRank.VB_MINUS, null, null, 0, 12, 0, null, new SettingRead.FiioGet(7, balanceByte, 2), 7, false, null, 498544), 
            new DacSetting("mic", "IN-LINE MIC", SettingKind.TOGGLE, EvidenceRank.VB_MINUS, ResultKt.listOf(new String[]{"OFF", "ON"}), null, 0, 0, 0, null, new SettingRead.FiioGet(18, toggleByte, 1), 18, false, null, 498656), 
            new DacSetting("light", "LIGHT", SettingKind.TOGGLE, EvidenceRank.VB_MINUS, ResultKt.listOf(new String[]{"OFF", "ON"}), null, 0, 0, 0, null, new SettingRead.FiioGet(6, toggleByte, 1), 6, false, null, 498656), 
            new DacSetting("uac", "USB AUDIO", SettingKind.CHOICE, EvidenceRank.VB_MINUS, ResultKt.listOf(new String[]{"UAC 1.0", "UAC 2.0"}), null, 0, 0, 0, null, new SettingRead.FiioGet(32, new DacByteMatcher(2, (byte)0), 1), 32, false, null, 498656), 
            new DacSetting("filter", "FILTER", SettingKind.CHOICE, EvidenceRank.VB_MINUS, ResultKt.listOf(new String[]{"MINIMUM PHASE FAST", "LINEAR PHASE FAST", "MINIMUM PHASE SLOW", "LINEAR PHASE SLOW", "NON OVER-SAMPLING"}), ResultKt.listOf(new String[]{"MIN F", "LIN F", "MIN S", "LIN S", "NOS"}), 0, 0, 0, null, new SettingRead.FiioGet(3, new DacByteMatcher(5, (byte)0), 1), 3, false, null, 498624), 
            new DacSetting("gain", "GAIN", SettingKind.CHOICE, EvidenceRank.VB_MINUS, ResultKt.listOf(new String[]{"HIGH", "LOW"}), null, 0, 0, 0, null, new SettingRead.FiioGet(4, new DacByteMatcher(2, (byte)0), 1), 4, false, null, 498656), 
            new DacSetting("output", "OUTPUT", SettingKind.CHOICE, EvidenceRank.VB_MINUS, ResultKt.listOf(new String[]{"CLASS AB", "CLASS H"}), null, 0, 0, 0, null, new SettingRead.FiioGet(5, new DacByteMatcher(2, (byte)0), 1), 5, false, null, 498656), 
            new DacSetting("dre", "DRE", SettingKind.TOGGLE, EvidenceRank.VB_MINUS, ResultKt.listOf(new String[]{"OFF", "ON"}), null, 0, 0, 0, null, new SettingRead.FiioGet(50, toggleByte, 1), 50, false, null, 498656), 
            new DacSetting("buttons", "BUTTONS", SettingKind.CHOICE, EvidenceRank.VB_MINUS, ResultKt.listOf(new String[]{"MODE A", "MODE B"}), null, 0, 0, 1, null, new SettingRead.FiioGet(13, new DacByteMatcher(2, (byte)0), 1), 13, false, null, 498656), 
            new DacSetting("brightness", "BRIGHTNESS", SettingKind.LEVEL, EvidenceRank.VB_MINUS, null, null, 0, 10, 2, null, new SettingRead.FiioGet(14, rawByte, 1), 14, false, null, 498480), 
            new DacSetting("screen-off", "SCREEN OFF", SettingKind.CHOICE, EvidenceRank.VB_MINUS, ResultKt.listOf(new String[]{"15 S", "30 S", "1 MIN", "2 MIN", "5 MIN", "10 MIN", "30 MIN"}), null, 0, 0, 2, null, new SettingRead.FiioGet(15, new DacByteMatcher(7, (byte)0), 1), 15, false, null, 498656), 
            new DacSetting("rotation", "ROTATION", SettingKind.TOGGLE, EvidenceRank.VB_MINUS, ResultKt.listOf(new String[]{"OFF", "ON"}), null, 0, 0, 2, null, new SettingRead.FiioGet(16, toggleByte, 1), 16, false, null, 498656), 
            new DacSetting("language", "LANGUAGE", SettingKind.CHOICE, EvidenceRank.VB_MINUS, ResultKt.listOf(new String[]{"CHINESE", "ENGLISH"}), null, 0, 0, 2, null, new SettingRead.FiioGet(17, new DacByteMatcher(2, (byte)0), 1), 17, false, null, 498656)});
        
        // Capacity is floored at 16; for longer lists mapCapacity leaves room, so filling the map
        // does not rehash.
        int capacity = MapsKt__MapsKt.mapCapacity(CollectionsKt__IterablesKt.collectionSizeOrDefault(settings, 10));
        LinkedHashMap byId = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        // LinkedHashMap keeps list order; a repeated id would replace the earlier template but
        // keep its first position.
        for (Object element : settings) {
            byId.put(((DacSetting) element).id, element);
        }
        
        templates = byId;
        RATES = ResultKt.listOf(new String[]{"32 kHz", "44.1 kHz", "48 kHz", "88.2 kHz", "96 kHz", "176.4 kHz", "192 kHz", "352.8 kHz", "384 kHz", "705.6 kHz", "768 kHz", "DSD64", "DSD128", "DSD256", "DSD512"});
        
        // rate and fw are the only info ids infoFor accepts.
        List infoList = ResultKt.listOf(new DacInfo[]{new DacInfo("rate", 9, 1, rawByte, new PopupLayout$$ExternalSyntheticLambda4((byte) 24)), 
            new DacInfo("fw", 11, 3, new PopupLayout$$ExternalSyntheticLambda4((byte) 25), new PopupLayout$$ExternalSyntheticLambda4((byte) 26))});
        int infoCapacity = MapsKt__MapsKt.mapCapacity(CollectionsKt__IterablesKt.collectionSizeOrDefault(infoList, 10));
        // Same sizing rule as the template map, at least 16.
        LinkedHashMap infoById = new LinkedHashMap(infoCapacity >= 16 ? infoCapacity : 16);
        for (Object element : infoList) {
            infoById.put(((DacInfo) element).id, element);
        }
        infos = infoById;
    }
    
    // Everything comes from the template except group, section and write verification, which the placement sets.
    public static ArrayList forModel$contour_core(List placements) {
        // The result keeps placement order and has one entry per placement, repeats included; an
        // empty list gives an empty result.
        ArrayList result = new ArrayList(CollectionsKt__IterablesKt.collectionSizeOrDefault(placements, 10));
        
        for (Object item : placements) {
            SettingPlacement placement = (SettingPlacement)item;
            // An unknown id fails the whole call instead of dropping that placement.
            DacSetting base = (DacSetting)templates.get(placement.id);
            if (base == null) {
                throw new IllegalStateException(("no DAC setting template for the id \"" + placement.id + "\" (devices/)").toString());
            }
            
            boolean writeVerified = placement.writeVerified;
            // A new DacSetting is built for each placement, so the template itself is not modified
            // here.
            result.add(new DacSetting(base.id, base.label, base.kind, base.evidence, base.options, base.shortOptions, base.min, base.max, base.step ? 1 : 0, base.unit, placement.group, placement.section, base.readCommand, base.read, base.writeCommand, writeVerified, base.maxRule, base.scale, base.valueText));
        }
        
        return result;
    }
    
    /**
     * Returns the info reads in request order; an unknown id throws, and an empty list returns
     * empty.
     */
    public static ArrayList infoFor$contour_core(List infoIds) {
        ArrayList result = new ArrayList(CollectionsKt__IterablesKt.collectionSizeOrDefault(infoIds, 10));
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
