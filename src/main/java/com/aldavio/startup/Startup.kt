package com.aldavio.startup

import android.content.Context

/** One start-up step. */
fun interface Initializer {
    fun start(context: Context)
}

/** Collects start-up steps in the order they are declared. */
class StartupBuilder internal constructor() {
    /**
     * Kept in declaration order.
     */
    internal val initializers = mutableListOf<Initializer>()
}

/** Declares a step that runs on the starting thread, in order. */
fun StartupBuilder.syncStartup(block: (Context) -> Unit): Initializer =
    Initializer(block).also { initializers.add(it) }

/** Runs the steps that [block] declares, one after another. */
fun startup(context: Context, block: StartupBuilder.() -> Unit) {
    // Steps run on the calling thread; a step that throws stops the ones after it.
    StartupBuilder().apply(block).initializers.forEach { it.start(context) }
}
