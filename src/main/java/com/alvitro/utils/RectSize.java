package com.alvitro.utils;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.Comparator;

/**
 * Screen size -> PBO FBO -> Video size -> photo size
 */
public class RectSize {
    public int width;
    public int height;

    /**
     * Constructor
     */
    public RectSize() {
        // The default is 100x100, which is not empty.
        this.width = 100;
        this.height = 100;
    }

    /**
     * Constructor
     */
    public RectSize(int withWidth, int andHeight) {
        this.width = withWidth;
        this.height = andHeight;
    }

    /**
     * Get new RectSize after applying rotation to this one
     */
    public RectSize rotate(CCOrientationEnum degreeEnum) {
        // For 0 and 180 degrees this same instance is returned, so changes to the result change
        // this size.
        RectSize returnSize = this;
        switch (degreeEnum) {
            case ROTATION_90:
            case ROTATION_270:
                returnSize = new RectSize(height, width);
                break;
            default:
                break;
        }
        return returnSize;
    }

    /**
     * Export to string
     */
    @Override
    public String toString() {
        return "(" + width + " x " + height + ")";
    }


    /**
     * Compare two sizes
     */
    public boolean isEqualTo(RectSize other) {
        return (this.width == other.width && this.height == other.height);
    }

    /**
     * Flip width and height
     */
    public RectSize getFlippedSize() {
        return new RectSize(height, width);
    }

    /**
     * Get the larger of the width and height ratios to another size
     */
    public float maxRatio(RectSize containerSize) {
        // Ratios are this over the argument: 2000x1500 against 1000x1000 gives max(2.0, 1.5) =
        // 2.0. A zero side in the argument gives infinity or NaN.
        return Math.max(
                (float) this.width / (float) containerSize.width,
                (float) this.height / (float) containerSize.height);
    }

    /**
     * Get the smaller of the width and height ratios to another size
     */
    public float minRatio(RectSize containerSize) {
        return Math.min(
                (float) this.width / (float) containerSize.width,
                (float) this.height / (float) containerSize.height);
    }

    /**
     * Comparator function for a list of sizes
     */
    public static Comparator<RectSize> CompareByArea = new Comparator<RectSize>() {
        @Override
        public int compare(RectSize o1, RectSize o2) {
            // The long difference is narrowed by signum to -1, 0 or 1, so large areas cannot
            // overflow the int result.
            return Long.signum(o1.area() - o2.area());
        }
    };

    /**
     * Import from Android Rect size
     */
    public static RectSize fromRect(Rect rect) {
        return new RectSize(rect.width(), rect.height());
    }

    /**
     * Export to Android Rect at the origin
     */
    public Rect toRect() {
        return new Rect(0, 0, width, height);
    }

    // // Functions for converting points between [0..w] x [0..h] and [0..1] x [0..1]

    /**
     * Transform from "contents" coordinates to [0..w] x [0..h]
     */
    public Matrix transformNormalizedToAbsolute() {
        Matrix transformWH = new Matrix();
        transformWH.setScale(width, height);
        return transformWH;
    }

    /**
     * Transform from [0..w] x [0..h] to "contents" coordinates
     */
    public Matrix transformAbsoluteToNormalized() {
        Matrix transformTo0And1 = new Matrix();
        // A zero width or height yields an infinite scale factor.
        transformTo0And1.setScale(1.0f / width, 1.0f / height);
        return transformTo0And1;
    }

    /**
     * Transform point from [0..1] x [0..1] to "contents" coordinates
     */
    public PointF transformNormalizedToAbsolute(PointF inputPoint) {
        PointF outputPoint = new PointF(
                inputPoint.x * width,
                inputPoint.y * height);
        return outputPoint;
    }

    /**
     * Transform point from "contents" coordinates to [0..1] x [0..1]
     */
    public PointF transformAbsoluteToNormalized(PointF inputPoint) {
        PointF outputPoint = new PointF(
                inputPoint.x / width,
                inputPoint.y / height);
        return outputPoint;
    }

    /**
     * Get area in pixels
     */
    public long area() {
        // Widen before multiplying, since 50000 x 50000 = 2.5e9 exceeds int range.
        return (long) (width) * (long) (height);
    }

    /**
     * Get larger dimension
     */
    public int dimMax() {
        return (width > height) ? width : height;
    }

    /**
     * Get smaller dimension
     */
    public int dimMin() {
        return (width < height) ? width : height;
    }

    /**
     * Is size empty?
     */
    public boolean isEmpty() {
        // Only zero counts as empty; negative sizes do not.
        return (width == 0 || height == 0);
    }
}
