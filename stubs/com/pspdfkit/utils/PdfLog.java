// Stand-in for the PDF SDK's logger: writes to Android's log.
package com.pspdfkit.utils;

import android.util.Log;

public final class PdfLog {
    private PdfLog() {}

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
