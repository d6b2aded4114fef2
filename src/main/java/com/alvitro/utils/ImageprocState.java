package com.alvitro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.alvitro.logger.CCLogger;

/**
 * The processing chosen for a scanned page: the document's four corners (normalized to the
 * image) and whether the perspective crop and the colour clean-up are to be applied.
 */
public class ImageprocState {
    public float[] fourPointLocations;
    public boolean fourPointApplied;
    public boolean magicColor;

    public static ImageprocState createWithNoEffects() {
        ImageprocState state = new ImageprocState();
        state.fourPointLocations = new float[]{0, 0, 1, 0, 1, 1, 0, 1};
        return state;
    }

    /**
     * Stores the rect's corners divided by the image size.
     */
    public void setFourPointLocations(PerspectiveRect rect, int width, int height) {
        float[] points = rect.getFloatArray();
        for (int i = 0; i < points.length; i++) {
            points[i] /= (i % 2 == 0) ? width : height;
        }
        fourPointLocations = points;
    }

    /**
     * Applies the perspective crop when it is chosen: the four corners are pulled out to a
     * rectangle as wide and high as their longest opposite edges.
     */
    public Bitmap applyGSSDK(Context context, Bitmap bitmap) {
        if (!fourPointApplied) {
            return bitmap;
        }
        float[] src = fourPointLocations.clone();
        for (int i = 0; i < src.length; i++) {
            src[i] *= (i % 2 == 0) ? bitmap.getWidth() : bitmap.getHeight();
        }
        int w = (int) Math.max(Math.hypot(src[2] - src[0], src[3] - src[1]), Math.hypot(src[4] - src[6], src[5] - src[7]));
        int h = (int) Math.max(Math.hypot(src[6] - src[0], src[7] - src[1]), Math.hypot(src[4] - src[2], src[5] - src[3]));
        float[] dst = {0, 0, w, 0, w, h, 0, h};
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        Bitmap out = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    public void debugPrint() {
        CCLogger.INSTANCE.debug("[ImageprocState] fourPointApplied: " + fourPointApplied + ", magicColor: " + magicColor
                + ", points: " + java.util.Arrays.toString(fourPointLocations));
    }
}
