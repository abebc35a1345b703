/*
 * Handles a tap on a band: it always plays a tap haptic first, then either opens that band's
 * action sheet or selects the band on the model.
 */
package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.kit.Haptics

private class BandTapAction(
    private val haptics: Haptics,
    private val inSheet: Boolean,
    private val tuneActions: TuneActions,
    private val band: Int,
    private val model: AppModel,
) : Function0<Unit>
{
    override fun invoke() {
        haptics.tap()
        if (inSheet) {
            val sheetState = tuneActions.sheetDelegate
            // Inside a sheet, the switch to the band's action sheet is passed as a block to
            // leaveAb rather than assigned directly.
            tuneActions.sender.leaveAb { sheetState.value = Sheet.BandActions(band) }
        } else {
            // Outside a sheet, the selection is changed before scheduleState is called.
            model.setSelectedBand(band)
            model.scheduleState()
        }
    }
}
