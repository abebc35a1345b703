package io.github.talvinor.contour.model

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.NativeSession

/** Merged model lambda; kind 7 writes [profile] into [slot] through the FiiO [session]. */
class AppModelLambda0(
    private val session: NativeSession,
    private val profile: Profile,
    private val progress: ((Any?, Any?) -> Any?)?,
    private val slot: Int?,
    private val kind: Byte,
) : () -> Any? {
    override fun invoke(): Any? = when (kind.toInt()) {
        else -> session.write(profile, slot, progress?.let { p -> { done: Int, of: Int -> p(done, of); Unit } })
    }
}
