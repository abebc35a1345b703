/*
 * Aliases four device configurations from GeneratedDevices under short constant names. Each
 * constant holds the same reference as its generated field, read once when this class initialises.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.devices.GeneratedDevices;

import kotlin.collections.CollectionsKt;


public abstract class FiioCatalog {
    public static final FiioConfig MELODY = GeneratedDevices.SNOWSKY_MELODY;
    public static final FiioConfig TINY_A = GeneratedDevices.SNOWSKY_TINY_A;
    public static final FiioConfig KA15 = GeneratedDevices.FIIO_KA15;
    public static final FiioConfig K13 = GeneratedDevices.FIIO_K13_R2R;
    
    static {
        CollectionsKt.listOf(new FiioConfig [] {GeneratedDevices.FIIO_KA15, GeneratedDevices.FIIO_K13_R2R, GeneratedDevices.SNOWSKY_MELODY, GeneratedDevices.SNOWSKY_TINY_A});
    }
}
