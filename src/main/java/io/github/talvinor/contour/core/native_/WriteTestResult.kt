package io.github.talvinor.contour.core.native_

/**
 * One write-test entry for a setting: the value before ([from]) and the value
 * written ([to]), the read-back ([back]) and the value after restoring ([restored]).
 * [line] gives the one-line log form.
 */
class WriteTestResult(
    val id: String,
    val from: Int?,
    val to: Int?,
    val back: Int?,
    /** Read-back after writing the original value. */
    val restored: Int?,
    val result: String,
    val extra: String? = null,
) {
    /**
     * Equality covers extra, which line() leaves out.
     */
    override fun equals(other: Any?) = this === other || (other is WriteTestResult &&
        id == other.id && from == other.from && to == other.to && back == other.back &&
        restored == other.restored && result == other.result && extra == other.extra)

    override fun hashCode() = ((((((((id.hashCode() * 31 + (from?.hashCode() ?: 0)) * 31 +
        (to?.hashCode() ?: 0)) * 31 + (back?.hashCode() ?: 0)) * 31 +
        (restored?.hashCode() ?: 0)) * 31 + result.hashCode()) * 31 + (extra?.hashCode() ?: 0))))

    /**
     * Null values print as "none", e.g. from=none to=1; extra is not shown, so different results
     * may log the same line.
     */
    fun line() = "WRITETEST ${id} from=${from ?: "none"} to=${to ?: "none"} back=${back ?: "none"} " +
        "restored=${restored ?: "none"} result=$result"

    override fun toString() = "WriteTestResult(id=$id, from=$from, to=$to, back=$back, restored=$restored, " +
        "result=$result, extra=$extra)"
}
