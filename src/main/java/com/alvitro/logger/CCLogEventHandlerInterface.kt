package com.alvitro.logger

/** The log-event-handler interface for reported errors. */
interface CCLogEventHandlerInterface {
    /**
     * Each reported error arrives with both texts, the fatal flag and its metadata.
     */
    fun handleError(message: String, userMessage: String, fatal: Boolean, metadata: Map<String, Any>)
}
