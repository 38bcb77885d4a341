package org.vd.dragon.app

import org.vd.dragon.data.ClassificationInfo

/** The app-centre entries that AppModelStorage caches. */
typealias ClassificationModel = ClassificationInfo

/** Where AppModelStorage keeps its file. */
fun interface StoragePath {
    /**
     * A fun interface, so a Kotlin lambda can supply the path.
     */
    fun getPath(): String
}
