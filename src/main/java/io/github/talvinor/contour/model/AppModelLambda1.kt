package io.github.talvinor.contour.model

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import io.github.talvinor.contour.core.Profile

@OptIn(ExperimentalMaterial3Api::class)
class AppModelLambda1(
    val kind: Byte,
    val sheetAllowAb: Boolean,
) : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = when (kind.toInt()) {
        // Kind 0 sets the profile's archived flag to the captured value, so one class both
        // archives and restores.
        0 -> (it as Profile).copy(archived = sheetAllowAb)
        // Any sheet value but Hidden is allowed; Hidden only when the flag is set.
        else -> sheetAllowAb || (it as SheetValue) != SheetValue.Hidden
    }
}
