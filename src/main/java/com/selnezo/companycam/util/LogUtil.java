/*
 * Static wrapper over Log.println with two overloads for each level from verbose to error, one
 * taking the caller's tag and one falling back to the fixed class tag. Both overloads send the
 * call to logInternal.
 */
package com.selnezo.companycam.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "CompanyCamLog";

    /**
     * The TAG parameter shadows the class constant, so here TAG is the caller's tag.
     */
    public static void v(String TAG, String msg) {
        logInternal(Log.VERBOSE, TAG, msg);
    }

    public static void v(String msg) {
        logInternal(Log.VERBOSE, msg);
    }

    public static void d(String TAG, String msg) {
        logInternal(Log.DEBUG, TAG, msg);
    }

    public static void d(String msg) {
        logInternal(Log.DEBUG, msg);
    }

    public static void i(String TAG, String msg) {
        logInternal(Log.INFO, TAG, msg);
    }

    public static void i(String msg) {
        logInternal(Log.INFO, msg);
    }

    public static void w(String TAG, String msg) {
        logInternal(Log.WARN, TAG, msg);
    }

    public static void w(String msg) {
        logInternal(Log.WARN, msg);
    }

    public static void e(String TAG, String msg) {
        logInternal(Log.ERROR, TAG, msg);
    }

    public static void e(String msg) {
        logInternal(Log.ERROR, msg);
    }

    /**
     * No parameter shadows TAG here, so the class constant is passed on.
     */
    private static void logInternal(int level, String msg) {
        logInternal(level, TAG, msg);
    }

    private static void logInternal(int level, String TAG, String msg) {
        Log.println(level, TAG, msg);
    }
}
