/*
 * Wraps a call to BandStrip as a (Composer, Int) function object: invoking it passes the stored
 * model, config, section and zoom to BandStrip, with flags built from size, and ignores its own
 * changed argument.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.TuneActions

class BandStripContent(
    val model: AppModel,
    val config: Profile,
    val section: TuneActions,
    val zoom: Boolean,
    val size: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Sets the low bit before updateChangedFlags, so a size of 4 is passed on as 5.
        val updateChangedFlags = updateChangedFlags(size or 0x1)
        BandStrip(model, config, section, zoom, composer, updateChangedFlags)
    }
}
