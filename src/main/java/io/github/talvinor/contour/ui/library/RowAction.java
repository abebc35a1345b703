package io.github.talvinor.contour.ui.library;

import androidx.annotation.StringRes;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.jvm.functions.Function0;

/**
 * One slot of the swipe action tray: label, tag, icon, description and the action it runs.
 */
public final class RowAction {
    @StringRes
    public final int labelRes;
    public final String tag;
    public final ImageVector icon;
    @StringRes public final int descriptionRes;
    public final Function0<?> run;
    /**
     * label and description are string resource ids, not text; run takes no arguments.
     */
    public RowAction(@StringRes final int label, final String tag, final ImageVector icon, @StringRes final int description, final Function0<?> run) {
        this.run = run;
        this.labelRes = label;
        this.tag = tag;
        this.icon = icon;
        descriptionRes = description;
    }
}
