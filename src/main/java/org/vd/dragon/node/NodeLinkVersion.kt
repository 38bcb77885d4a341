/*
 * Enables the feature only when the app version is at least MIN_APP, comparing dot-separated
 * numbers one segment at a time.
 */
package org.vd.dragon.node

object NodeLinkVersion {
    const val MIN_APP = "1.3.0"

    fun enabled(appVersion: String): Boolean = compare(appVersion, MIN_APP) >= 0

    fun compare(left: String, right: String): Int {
        val leftParts = parts(left)
        val rightParts = parts(right)
        // Missing segments count as 0, so "1.3" equals "1.3.0", and compare("1.10", "1.3") is
        // positive because 10 > 3.
        repeat(maxOf(leftParts.size, rightParts.size)) { index ->
            val leftValue = leftParts.getOrElse(index) { 0 }
            val rightValue = rightParts.getOrElse(index) { 0 }
            if (leftValue != rightValue) return leftValue.compareTo(rightValue)
        }
        return 0
    }

    /**
     * Each segment keeps only its leading digits and falls back to 0, so "1.3.0-beta" parses as
     * [1, 3, 0] and "x" as [0].
     */
    private fun parts(version: String): List<Int> =
        version
            .split('.')
            .map { part ->
                part
                    .takeWhile { it.isDigit() }
                    .toIntOrNull()
                    ?: 0
            }
}
