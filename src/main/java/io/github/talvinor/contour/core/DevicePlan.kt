package io.github.talvinor.contour.core

/** A planned WalkPlay write: ready to send, or rejected with the reasons. */
sealed class DevicePlan {
    data class Ready(val preampDb: Int, val bands: List<WalkPlay.BandWrite>) : DevicePlan()
    data class Rejected(val issues: List<String>) : DevicePlan()
}
