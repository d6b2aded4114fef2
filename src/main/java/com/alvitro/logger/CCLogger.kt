package com.alvitro.logger

import android.util.Log

/**
 * The camera module's log. Debug lines go to logcat; errors also go to the registered event
 * handler (the camera view, which reports them to JS).
 */
object CCLogger {
    private const val TAG = "CCCamera"

    var eventHandler: CCLogEventHandlerInterface? = null

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    /**
     * userMessage is the text for the user; the handler gets "" when there is none.
     */
    fun error(message: String, userMessage: String?, throwable: Throwable?) {
        Log.e(TAG, message, throwable)
        val metadata = mutableMapOf<String, Any>("level" to CCLogLevel.ERROR.name)
        throwable?.let { metadata["exception"] = it.toString() }
        eventHandler?.handleError(message, userMessage ?: "", false, metadata)
    }
}
