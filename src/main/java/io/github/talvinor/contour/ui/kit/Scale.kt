package io.github.talvinor.contour.ui.kit

/** The range a control moves a value in. */
class Scale(val min: Double, val max: Double)
