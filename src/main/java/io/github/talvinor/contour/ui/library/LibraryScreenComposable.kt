/*
 * Holds every argument of a LibraryScreen call, so the same call can be made again with only a
 * composer supplied.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.Dp

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.LibraryActions
import io.github.talvinor.contour.usb.DeviceController

internal class LibraryScreenComposable(val model: AppModel, val controller: DeviceController,
    val sender: Sender, val actions: LibraryActions, val flag: Boolean,
    val onFlag: (Boolean) -> Unit, val x: Dp, val y: Dp,
    val flag2: Boolean, flags: Int):  Function2<Composer?, Int, Unit> {
    /**
     * Each call re-runs LibraryScreen with the stored arguments and the given composer. The
     * changed flags are built from a fixed value through updateChangedFlags.
     */
    override fun invoke(p1: Composer?, p2: Int): Unit = LibraryScreen(model, controller,
        sender, actions, flag, onFlag,
        x, y, flag2,
        p1, updateChangedFlags(585))
}
