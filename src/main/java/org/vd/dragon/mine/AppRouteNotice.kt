/*
 * Pairs a route notice kind with a numeric token.
 */
package org.vd.dragon.mine

data class AppRouteNotice(
    val token: Long,
    val kind: AppRouteNoticeKind
)
