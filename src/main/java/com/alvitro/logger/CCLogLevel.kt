/*
 * Three severity levels for log messages, each with an integer value.
 */
package com.alvitro.logger

enum class CCLogLevel(val value: Int) {
    DEBUG(0),
    ERROR(1),
    FATAL(2)
}
