package io.github.talvinor.contour.core.native_

/** Marks a FiiO config whose USB identity was taken from a capture of the hardware. */
class FiioCaptureIdentity
