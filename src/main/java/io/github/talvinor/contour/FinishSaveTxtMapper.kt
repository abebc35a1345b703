/*
 * Builds a two-argument suspend lambda that takes a Boolean and resolves to its negation without
 * ever suspending. invoke hands the Boolean to create, which builds a fresh instance (classId 0
 * for branch 0, 1 otherwise) and stores the Boolean in flag. invoke then runs that copy's
 * invokeSuspend with a successful Unit result, which returns !flag. Both classId branches behave
 * the same.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package io.github.talvinor.contour

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class FinishSaveTxtMapper(
    arity: Int,
    completion: Continuation<Any?>?,
    private val classId: Byte,
) : SuspendLambda(arity, completion), Function2<Any?, Any?, Any?> {
    /**
     * create sets this on the fresh copy before invokeSuspend reads it; on the instance that
     * receives invoke it stays false.
     */
    var flag = false

    override fun create(input: Any?, continuation: Continuation<*>): Continuation<Unit> =
        when (classId.toInt()) {
            0 -> {
                val suspendFunctionReferenceImpl = FinishSaveTxtMapper(
                    2,
                    continuation as Continuation<Any?>?,
                    0,
                )
                // input must be a Boolean, or the cast throws ClassCastException.
                suspendFunctionReferenceImpl.flag = (input as Boolean)
                suspendFunctionReferenceImpl
            }

            else -> {
                val contourReferenceImpl = FinishSaveTxtMapper(
                    2,
                    continuation as Continuation<Any?>?,
                    1,
                )
                contourReferenceImpl.flag = (input as Boolean)
                contourReferenceImpl
                }
        }

    override operator fun invoke(input: Any?, continuation: Any?): Any? =
        when (classId.toInt()) {
            0 -> {
                val suspendFunctionReferenceImpl = create(
                    input as Boolean,
                    continuation as Continuation<*>,
                ) as FinishSaveTxtMapper
                // Example: invoke(true, cont) builds a copy with flag = true, and this call
                // returns false.
                suspendFunctionReferenceImpl.invokeSuspend(Result.success(Unit))
            }

            else -> {
                val contourReferenceImpl = create(
                    input as Boolean,
                    continuation as Continuation<*>,
                ) as FinishSaveTxtMapper
                contourReferenceImpl.invokeSuspend(Result.success(Unit))
                }
        }

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (classId.toInt()) {
            0 -> {
                // Rethrows if result holds a failure; a success value is discarded.
                result.getOrThrow()
                val z = !flag
                z
            }

            else -> {
                result.getOrThrow()
                !flag
            }
        }
}
