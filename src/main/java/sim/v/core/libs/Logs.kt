package sim.v.core.libs

import android.util.Log

/**
 * The only logging level callers get; every message goes out at debug level.
 */
interface ILogger {
    fun d(msg: String)
}

/** A logger writing to logcat under [tag] (by default the caller's class name). */
fun Any.createLog(tag: String = javaClass.simpleName): ILogger = object : ILogger {
    override fun d(msg: String) {
        Log.d(tag, msg)
    }
}
