/*
 * Reads typed values from React Native bridge maps and arrays, logging under the caller's tag and
 * returning null or false when a key is missing or holds the wrong type. Each scalar reader checks
 * that the key exists and has the expected type before reading it. Bridge numbers are always read
 * as doubles and then narrowed. The array readers first get the array through readArrayAt, then
 * copy its entries into a primitive array the caller supplies, whose length must match exactly.
 */
package com.zalnevan.utils

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

class ReadableUtils {
    companion object {
        fun readStringAt(
            loggerTag: String,
            srcMap: ReadableMap,
            srcKey: String
        ): String? {
            // The presence check comes first, so getType is only asked about keys that exist.
            if (!srcMap.hasKey(srcKey) ||
                srcMap.getType(srcKey) != ReadableType.String
            ) {
                Logger.e(loggerTag, "Could not read string from '${srcKey}'")
                return null
            }
            return srcMap.getString(srcKey)
        }

        fun readBooleanAt(
            loggerTag: String,
            srcMap: ReadableMap,
            srcKey: String
        ): Boolean? {
            if (!srcMap.hasKey(srcKey) ||
                srcMap.getType(srcKey) != ReadableType.Boolean
            ) {
                Logger.e(loggerTag, "Could not read boolean from '${srcKey}'")
                return null
            }
            return srcMap.getBoolean(srcKey)
        }

        fun readIntAt(
            loggerTag: String,
            srcMap: ReadableMap,
            srcKey: String
        ): Int? {
            if (!srcMap.hasKey(srcKey) ||
                srcMap.getType(srcKey) != ReadableType.Number
            ) {
                Logger.e(loggerTag, "Could not read number from '${srcKey}'")
                return null
            }
            // Kotlin's toInt truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2. Values
            // outside the Int range saturate at Int.MAX_VALUE or Int.MIN_VALUE, and NaN becomes 0.
            return srcMap.getDouble(srcKey).toInt()
        }

        fun readFloatAt(
            loggerTag: String,
            srcMap: ReadableMap,
            srcKey: String
        ): Float? {
            if (!srcMap.hasKey(srcKey) ||
                srcMap.getType(srcKey) != ReadableType.Number
            ) {
                Logger.e(loggerTag, "Could not read number from '${srcKey}'")
                return null
            }
            // Narrowing to Float can drop precision, so 0.1 is stored as the nearest float.
            return srcMap.getDouble(srcKey).toFloat()
        }

        private fun readIntArray(
            loggerTag: String,
            src: ReadableArray,
            dst: IntArray
        ): Boolean {
            // The size is checked before any write, so on a length mismatch dst keeps all of its
            // old contents.
            if (src.size() != dst.size) {
                Logger.e(loggerTag, "Incorrect array size")
                return false
            }

            (0 until src.size()).forEach { i ->
                if (src.getType(i) != ReadableType.Number) {
                    // A non-number entry keeps whatever dst already held at that index, and the
                    // method still returns true.
                    Logger.e(loggerTag, "Entry $i is not a number; ignoring")
                    return@forEach
                }

                dst[i] = src.getDouble(i).toInt()
            }
            return true
        }

        private fun readFloatArray(
            loggerTag: String,
            src: ReadableArray,
            dst: FloatArray
        ): Boolean {
            if (src.size() != dst.size) {
                Logger.e(loggerTag, "Incorrect array size")
                return false
            }

            (0 until src.size()).forEach { i ->
                if (src.getType(i) != ReadableType.Number) {
                    Logger.e(loggerTag, "Entry $i is not a number; ignoring")
                    return@forEach
                }

                dst[i] = src.getDouble(i).toFloat()
            }
            return true
        }

        fun readArrayAt(
            loggerTag: String,
            srcMap: ReadableMap,
            srcKey: String
        ): ReadableArray? {
            if (!srcMap.hasKey(srcKey) ||
                srcMap.getType(srcKey) != ReadableType.Array
            ) {
                Logger.e(loggerTag, "Could not read array from '${srcKey}'")
                return null
            }
            return srcMap.getArray(srcKey)
        }

        fun readIntArrayAt(
            loggerTag: String,
            srcMap: ReadableMap,
            srcKey: String,
            dst: IntArray
        ): Boolean {
            val arr = readArrayAt(loggerTag, srcMap, srcKey)
            // A false result covers two cases, a missing or non-array key and a length mismatch.
            // Each case is logged before it returns.
            if (arr != null) return readIntArray(loggerTag, arr, dst)
            return false
        }

        fun readFloatArrayAt(
            loggerTag: String,
            srcMap: ReadableMap,
            srcKey: String,
            dst: FloatArray
        ): Boolean {
            val arr = readArrayAt(loggerTag, srcMap, srcKey)
            if (arr != null) return readFloatArray(loggerTag, arr, dst)
            return false
        }
    }

}
