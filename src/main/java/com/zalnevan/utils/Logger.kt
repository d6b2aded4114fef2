package com.zalnevan.utils

import android.util.Log

/**
 * The shader view's log: debug and error lines under the caller's tag.
 */
object Logger {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
