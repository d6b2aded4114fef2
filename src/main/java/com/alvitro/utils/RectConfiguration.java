package com.alvitro.utils;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * This class represents two 'nested' rectangles:
 * <p>
 * A) Contents - label, graphic, video, something smaller
 * B) Container - view, screen, absolute position in some containing space
 * C) Margins - how much, if any, space is between A and B?
 * <p>
 * Rectangle B always has a whole number of PIXELS.
 * No requirement for rectangle A.
 */
public class RectConfiguration {

    /**
     * Container; must have pixel-size >= 1
     */
    public RectSize container;

    /**
     * Fit contents: may have >0 pixels, or an unknown size
     */
    public RectSize scaledContents;
    /**
     * Margins - may be positive or negative
     */
    public RectMargins margins;

    public RectConfiguration() {
        this.container = new RectSize();
        this.scaledContents = new RectSize();
        this.margins = new RectMargins();
    }

    public RectConfiguration(RectSize container, RectSize scaledContents, RectMargins margins) {
        this.container = container;
        this.scaledContents = scaledContents;
        this.margins = margins;
    }

    /**
     * Scale contents to fit inside container, centered horizontally and placed
     * dpFromTop below the top edge. A negative dpFromTop centers the contents instead.
     */
    public static RectConfiguration containAndAlignTop(
            RectSize containerSize, RectSize contentsSize, int dpFromTop
    ) {
        // A negative dp centers the contents; 0 places them flush with the top.
        if (dpFromTop < 0) {
            return containAndCenter(containerSize, contentsSize);
        } else {
            // Container over contents on each axis with the smaller ratio winning, so the whole
            // contents fit.
            float containScaling = containerSize.minRatio(contentsSize);
            // scale to work best with px size:
            RectSize scaledContents = new RectSize(
                    (int) (contentsSize.width * containScaling),
                    (int) (contentsSize.height * containScaling)
            );
            // dp to pixels by system density: 16 dp at density 3.0 gives 48 px, truncated.
            int yMargin = (int) (dpFromTop * Resources.getSystem().getDisplayMetrics().density);
            int xMargin = (containerSize.width - scaledContents.width) / 2;
            // The bottom margin takes whatever height is left. It goes negative when the contents
            // plus the top margin exceed the container.
            int yMarginBottom = containerSize.height - (scaledContents.height + yMargin);
            RectMargins margins = new RectMargins(xMargin, yMargin, xMargin, yMarginBottom);

            return new RectConfiguration(containerSize, scaledContents, margins);
        }
    }

    /**
     * Scale contents and center inside container
     */
    public static RectConfiguration scaleAndCenter(
            RectSize containerSize, RectSize contentsSize, float scale
    ) {
        RectSize scaledContents = new RectSize(
                (int) (contentsSize.width * scale),
                (int) (contentsSize.height * scale)
        );
        // Integer halving drops an odd pixel: a 101-wide container around 50-wide contents gives
        // 25 on each side. Margins go negative when the contents are larger.
        int horizMargin = (containerSize.width - scaledContents.width) / 2;
        int vertMargin = (containerSize.height - scaledContents.height) / 2;
        RectMargins margins = new RectMargins(horizMargin, vertMargin, horizMargin, vertMargin);
        return new RectConfiguration(containerSize, scaledContents, margins);
    }

    /**
     * Fit contents inside container.  Contents are scaled such that they fit entirely
     * within the container, and are centered.
     */
    public static RectConfiguration containAndCenter(
            RectSize containerSize,
            RectSize contentsSize
    ) {
        return scaleAndCenter(containerSize, contentsSize, containerSize.minRatio(contentsSize));
    }


    /**
     * Fill contents inside container.  Contents are scaled such that at least one axis
     * is the same dimension as the container.  The remaining axis may be clipped.
     */
    public static RectConfiguration coverAndCenter(
            RectSize containerSize,
            RectSize contentsSize
    ) {
        // Example: container 100x100 and contents 200x100 give scale max(0.5, 1) = 1 and
        // horizontal margins of -50.
        return scaleAndCenter(containerSize, contentsSize, containerSize.maxRatio(contentsSize));
    }

    @Override
    public String toString() {
        return "[Scaled contents: " + scaledContents + "][Margins: " + margins + "]";
    }

    // // Convert corner points to unit square

    /**
     * Transform from "container" coordinates to "contents" coordinates:
     */
    public Matrix transformContainerToNormalizedContents() {
        Matrix transformTo0And1 = new Matrix();
        // postConcat applies the scale after the shift, so (left, top) maps to (0, 0) and (left +
        // w, top + h) to (1, 1).
        transformTo0And1.setTranslate(-margins.left, -margins.top);
        transformTo0And1.postConcat(scaledContents.transformAbsoluteToNormalized());
        return transformTo0And1;
    }

    /**
     * Transform from "contents" coordinates to "container" coordinates:
     */
    public Matrix transformNormalizedContentsToContainer() {
        Matrix transformToWH = new Matrix();
        transformToWH.setTranslate(margins.left, margins.top);
        Matrix scaleTo0And1 = scaledContents.transformNormalizedToAbsolute();
        // The reverse order applies here: scale to pixels first, then shift by the margins.
        scaleTo0And1.postConcat(transformToWH);
        return scaleTo0And1;
    }

    /**
     * Transform point from container to unit square
     */
    public PointF transformContainerToNormalizedContents(PointF inputPoint) {
        PointF outputPoint = new PointF(
                inputPoint.x - margins.left,
                inputPoint.y - margins.top);
        return scaledContents.transformAbsoluteToNormalized(outputPoint);
    }

    /**
     * Transform point from unit square to container
     */
    public PointF transformNormalizedContentsToContainer(PointF inputPoint) {
        PointF outputPoint = scaledContents.transformNormalizedToAbsolute(inputPoint);
        outputPoint = new PointF(
                outputPoint.x + margins.left,
                outputPoint.y + margins.top);
        return outputPoint;
    }
}
