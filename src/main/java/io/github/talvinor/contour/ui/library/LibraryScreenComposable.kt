package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.Dp

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.usb.DeviceController

class LibraryScreenComposable(val model: AppModel, val controller: DeviceController,
    val sender: Sender, val actions: LibraryActions, val flag: Boolean,
    val onFlag: Function1<String, Unit>?, val x: Dp, val y: Dp,
    val flag2: Boolean, flags: Int):  Function2<Composer?, Int, Unit> {
    /**
     * p2 is ignored and a fixed changed mask of 585 is passed every time.
     */
    override fun invoke(p1: Composer?, p2: Int): Unit = LibraryScreen(model = model, controller = controller,
        sender = sender, actions = actions, isActive = flag, onMomentarySet = onFlag,
        canvasWidth = x, canvasHeight = y, atRoot = flag2,
        `$composer`=p1, `$changed`=updateChangedFlags(585))
}
