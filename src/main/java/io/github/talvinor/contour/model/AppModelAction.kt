package io.github.talvinor.contour.model

import kotlinx.coroutines.launch

/**
 * Model lambdas selected by [kind]: the current profile, the archived and active profile lists,
 * flushing the pending state write, reloading, and the requested page.
 * */
internal class AppModelAction(
    private val kind: Byte,
    private val model: AppModel
) : () -> Any? {
    override fun invoke(): Any? {
        return when(kind.toInt()) {
            // Yields null when no profile has the current id.
            0 -> model.profiles.firstOrNull { it.id == model.currentId }
            1 -> model.profiles.filter { it.archived }
            2 -> model.profiles.filterNot { it.archived }
            3 -> {
                // Cancels any pending state job before enqueueing the write directly. Kinds 3 and
                // 4 return Unit, not the call's result.
                model.stateJob?.cancel()
                model.enqueueWrite()
                Unit
            }
            4 -> {
                model.scope.launch { model.load() }
                Unit
            }
            else -> model.pageRequest
        }
    }
}
