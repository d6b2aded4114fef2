/*
 * Converts tap positions into camera metering rectangles and measures average brightness within a
 * preview frame. Normalized points map either to the fixed -1000..1000 space or to preview pixels,
 * and the rectangles are clamped to stay inside those bounds. getLuminosityInRect averages the
 * leading luminance bytes of a frame over such a pixel rectangle.
 */
package com.alvitro.cameras.camera1;

import android.graphics.PointF;
import android.graphics.Rect;

import com.alvitro.logger.CCLogger;
import com.alvitro.utils.RectSize;

public class CameraUtils {
    private static final String TAG = "CameraUtils";

    private static final float METERING_AREA_FRACTION = 0.1f;
    private static final float EXPOSURE_AREA_FRACTION = 0.05f;

    // Maps a normalized point to a square area in camera coordinates (-1000..1000).
    public static Rect regionsForNormalizedCoord(PointF normalizedCoord) {
        int meteringRectSquareSize = 200;
        float meteringRectSizeHalf = meteringRectSquareSize / 2.0f;

        float x = normalizedCoord.x * 2000.0f - 1000.0f;
        float y = normalizedCoord.y * 2000.0f - 1000.0f;

        // Clamping the center to -900..900 keeps the 200-wide square inside the range. A point at
        // 0,0 maps to -1000, clamped to -900, giving -1000,-1000 to -800,-800. A point at 0.5,0.5
        // gives -100,-100 to 100,100.
        final float x_clamped = Math.max(-1000.0f + meteringRectSizeHalf, Math.min(1000.0f - meteringRectSizeHalf, x));
        final float y_clamped = Math.max(-1000.0f + meteringRectSizeHalf, Math.min(1000.0f - meteringRectSizeHalf, y));

        int l = (int) (x_clamped - meteringRectSizeHalf);
        int t = (int) (y_clamped - meteringRectSizeHalf);

        return new Rect(l, t, l + meteringRectSquareSize, t + meteringRectSquareSize);
    }

    private static Rect getClampedSubrect(final Rect umbrelaRect, final RectSize innerSize, final PointF centroid) {
        // Clamps the top-left corner rather than the center. For an umbrella spanning 0..640 and a
        // width of 24, a centroid x of 5 gives -7, which is raised to 0. A centroid x of 635 gives
        // 623, which is lowered to 616.
        final int l = clamp((int) (centroid.x - 0.5f * innerSize.width),
                umbrelaRect.left,
                umbrelaRect.right - innerSize.width);
        final int t = clamp((int) (centroid.y - 0.5f * innerSize.height),
                umbrelaRect.top,
                umbrelaRect.bottom - innerSize.height);
        return new Rect(l, t, l + innerSize.width, t + innerSize.height);
    }

    public static Rect exposureRegionForNormalizedCoord(PointF normalizedPoint, RectSize previewSize) {
        // The square's side is 5% of the preview's shorter side, for example 24 for 640x480.
        final RectSize exposureRectSize = new RectSize((int) (previewSize.dimMin() * EXPOSURE_AREA_FRACTION),
                (int) (previewSize.dimMin() * EXPOSURE_AREA_FRACTION));
        final PointF absolutePoint = previewSize.transformNormalizedToAbsolute(normalizedPoint);
        final Rect result = getClampedSubrect(previewSize.toRect(), exposureRectSize, absolutePoint);
        return result;
    }

    public static int getLuminosityInRect(Rect rect, byte[] data, RectSize previewSize) {
        final int rect_width = rect.width();
        final int rect_height = rect.height();
        final int size = rect_width * rect_height;
        CCLogger.INSTANCE.debug("onPreviewFrame calculated a rect of width " + rect_width +
                " and height " + rect_height + ". size = " + size);
        int sum = 0;
        for (int y = 0; y < rect_height; ++y) {
            for (int x = 0; x < rect_width; ++x) {
                final int px = rect.left + x;
                final int py = rect.top + y;
                // Indexing rows by previewSize.width reads the luminance plane at the start of the
                // frame. Offsets past the end of data are skipped.
                final int yuv_offset = py * previewSize.width + px;
                if (yuv_offset < data.length) {
                    final int luminance = ((int) data[yuv_offset]) & 0xFF;
                    sum += luminance;
                }
            }
        }
        // An empty rect makes size zero, and this integer division then throws
        // ArithmeticException.
        return sum / size;
    }

    private static int clamp(int value, int min, int max) {
        if (value < min)
            return min;
        if (value > max)
            return max;
        return value;
    }
}
