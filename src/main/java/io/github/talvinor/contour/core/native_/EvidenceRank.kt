package io.github.talvinor.contour.core.native_

/** What a setting's table entry rests on: captured traffic of the vendor's app (VB, VB_MINUS) or hardware tests (HW). */
enum class EvidenceRank { VB_MINUS, VB, HW }
