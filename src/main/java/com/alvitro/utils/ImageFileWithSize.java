package com.alvitro.utils;

import android.graphics.Bitmap;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

/**
 * An image written to disk, with the pixel size of the bitmap it was written from.
 */
public class ImageFileWithSize {
    public final File file;
    public final int width;
    public final int height;

    public ImageFileWithSize(File file, Bitmap bitmap) {
        this.file = file;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putString("filename", "file://" + file.getAbsolutePath());
        map.putInt("width", width);
        map.putInt("height", height);
        return map;
    }
}
