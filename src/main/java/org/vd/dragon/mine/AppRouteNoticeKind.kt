/*
 * Names the three outcomes a route notice can report.
 */
package org.vd.dragon.mine

enum class AppRouteNoticeKind {
    Applied,
    Pending,
    Failed
}
