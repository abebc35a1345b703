package io.github.talvinor.contour.model

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.NativeSession

/**
 * Merged model lambda. Kind 7 writes a profile into a slot through the FiiO session; kind 0 undoes
 * keeping the phone's EQ as sent: the previous sent EQ comes back unless the sent EQ changed since.
 */
class AppModelLambda0 private constructor(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val kind: Byte,
) : () -> Any? {
    constructor(session: NativeSession, profile: Profile, progress: ((Any?, Any?) -> Any?)?, slot: Int?, kind: Byte) :
        this(session as Any, profile as Any, progress as Any?, slot as Any?, kind)

    constructor(model: AppModel, id: String, revision: Int?, previous: EqState?) :
        this(model as Any, id as Any, revision as Any?, previous as Any?, 0)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind.toInt()) {
        7 -> {
            val progress = third as ((Any?, Any?) -> Any?)?
            (first as NativeSession).write(second as Profile, fourth as Int?, progress?.let { p -> { done: Int, of: Int -> p(done, of); Unit } })
        }
        else -> {
            val model = first as AppModel
            val id = second as String
            if (model.sentRevision[id] == third) {
                model.history[id] = (model.history[id] ?: ProfileHistory()).copy(sent = fourth as EqState?)
                model.saveStateNow()
            }
            Unit
        }
    }
}
