package com.alvitro.utils;

import android.location.Location;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * EXIF tags on JPEG files already written to disk.
 */
public class ExifUtils {
    // Tags that a resized copy keeps from its source; not the orientation, as the copy's pixels
    // are already turned upright.
    private static final String[] COPIED_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
    };

    /**
     * Stamps the capture time, and the location when there is one.
     */
    public static void setAttributes(File file, Location location) throws IOException {
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        String now = new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date());
        exif.setAttribute(ExifInterface.TAG_DATETIME, now);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, now);
        if (location != null) {
            exif.setGpsInfo(location);
        }
        exif.saveAttributes();
    }

    public static void copyAttributes(File source, File destination) throws IOException {
        ExifInterface from = new ExifInterface(source.getAbsolutePath());
        ExifInterface to = new ExifInterface(destination.getAbsolutePath());
        for (String tag : COPIED_TAGS) {
            String value = from.getAttribute(tag);
            if (value != null) {
                to.setAttribute(tag, value);
            }
        }
        to.saveAttributes();
    }
}
