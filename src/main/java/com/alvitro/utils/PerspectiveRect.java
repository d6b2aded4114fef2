package com.alvitro.utils;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.Collection;

/**
 * This class defines a generic four-sided perspective rect:
 *
 * - Four vertices
 * - Four edges
 * - Interior space
 * - Well-defined interior angles
 *
 * because of the interior angles, a generic perspectiveRect can fold/bend/butterfly
 */
public class PerspectiveRect {
    /**
     * Always four corners; edges join each index to the next, with 3 joining back to 0.
     */
    private PointF[] points;
    /**
     * Invalid rects still hold four points, all zero when made by makeInvalid. Combining and
     * distance methods check this flag, not the coordinates.
     */
    private boolean isValid;

    /**
     * Constructor
     */
    private PerspectiveRect() {
        isValid = false;
        initializePoints();
    }


    /**
     * Constructor
     */
    public PerspectiveRect(float[] newFloatArray) {
        // The array needs at least eight values, x then y for each corner. Fewer throws
        // ArrayIndexOutOfBoundsException and extra values are ignored.
        isValid = true;
        initializePoints();
        setValidFloatArray(newFloatArray);
    }

    /**
     * The given PointF objects are stored, not copied, so swapPoints, scale, zero, transform and
     * setValidFloatArray write through to the caller's points.
     */
    public PerspectiveRect(PointF p0, PointF p1, PointF p2, PointF p3) {
        isValid = true;
        initializePoints();
        points[0] = p0;
        points[1] = p1;
        points[2] = p2;
        points[3] = p3;
    }

    /**
     * Initialize raw array of points
     */
    private void initializePoints() {
        points = new PointF[4];
        for (int i = 0; i < 4; ++i) {
            points[i] = new PointF(0, 0);
        }
    }

    /**
     * Make an invalid corners
     */
    public static PerspectiveRect makeInvalid() {
        return new PerspectiveRect();
    }

    /**
     * Make a deep copy
     */
    public PerspectiveRect makeCopy() {
        // The float-array round trip gives the copy its own PointF objects, so changes to the copy
        // never reach this one.
        return (isValid) ? new PerspectiveRect(getFloatArray()) : makeInvalid();
    }

    /**
     * Represent consecutive points as a float array
     */
    public float[] getFloatArray() {
        return new float[]{
                points[0].x, points[0].y,
                points[1].x, points[1].y,
                points[2].x, points[2].y,
                points[3].x, points[3].y,
        };
    }

    /**
     * Update consecutive points based on a float array
     */
    private void setFloatArray(float[] floatArray) {
        points[0].set(floatArray[0], floatArray[1]);
        points[1].set(floatArray[2], floatArray[3]);
        points[2].set(floatArray[4], floatArray[5]);
        points[3].set(floatArray[6], floatArray[7]);
    }

    /**
     * Initialize all points to 0
     */
    public void zero() {
        for (int i = 0; i < 4; ++i) {
            points[i].set(0, 0);
        }
    }

    /**
     * Set points and make the PerspectiveRect valid
     */
    public void setValidFloatArray(float[] newFloatArray) {
        setFloatArray(newFloatArray);
        isValid = true;
    }

    /**
     * Scale points by width/height
     */
    public void scale(RectSize rectScale) {
        scale(rectScale.width, rectScale.height);
    }

    public void scale(float wScale, float hScale) {
        for (int i = 0; i < 4; ++i) {
            PointF scaledPoint = new PointF(
                    points[i].x * wScale,
                    points[i].y * hScale);
            points[i].set(scaledPoint);
        }
    }

    /**
     * Apply a matrix to the corners
     */
    public void transform(Matrix m) {
        float[] floatArray = getFloatArray();
        // mapPoints rewrites the x,y pairs in place, so the same array carries the result back
        // into the corners.
        m.mapPoints(floatArray);
        setFloatArray(floatArray);
    }

    /**
     * Modulo function
     */
    private static int modIndex(int index) {
        // Java's % keeps the sign of the dividend, so adding 4 brings negatives into range: -1
        // gives ((-1 % 4) + 4) % 4 = 3, and 5 gives 1.
        return ((index % 4) + 4) % 4;
    }

    /**
     * Swap individual points by index (negative or overflows wrap)
     */
    public void swapPoints(int index1, int index2) {
        int index1_wrap = modIndex(index1);
        int index2_wrap = modIndex(index2);
        // Values go through a temporary because set() overwrites the PointF in place. Swapping an
        // index with itself leaves it unchanged.
        PointF tempPoint = new PointF();
        tempPoint.set(points[index1_wrap]);
        points[index1_wrap].set(points[index2_wrap]);
        points[index2_wrap].set(tempPoint);
    }

    /**
     * Move an index to the "0"
     */
    public void moveIndexToFront(int index_ToMove) {
        // Copying only the references is enough because points are reassigned, not modified.
        // Example: index 2 turns [a, b, c, d] into [c, d, a, b].
        PointF[] shallowCopy = points.clone();
        for (int i = 0; i < 4; ++i) {
            points[i] = shallowCopy[modIndex(i + index_ToMove)];
        }
    }

    /**
     * Reverse order of points
     */
    public void reverse() {
        // Reversing the order flips the winding direction and so the sign of getSignedArea.
        swapPoints(0, 3);
        swapPoints(1, 2);
    }

    /**
     * Get area, sign indicates clockwise/counterclockwise winding
     */
    public float getSignedArea() {
        // Sums the cross terms of each edge around the closed loop and halves them; a crossed
        // ordering makes the terms partly cancel.
        float returnArea = MathUtils.cross(points[0], points[1]);
        returnArea += MathUtils.cross(points[1], points[2]);
        returnArea += MathUtils.cross(points[2], points[3]);
        returnArea += MathUtils.cross(points[3], points[0]);
        return 0.5f * returnArea;
    }

    /**
     * Get the index of the top-left point (assuming everything is upright/contiguous)
     */
    private int getTopLeftIndex() {
        // Ties keep the lowest index, since only a strictly smaller x + y replaces the best.
        int best_i = -1;
        float best_score = 0;
        for (int i = 0; i < 4; ++i) {
            float score = points[i].x + points[i].y;
            if (best_i == -1 || score < best_score) {
                best_i = i;
                best_score = score;
            }
        }
        return best_i;
    }

    /**
     * Reorder vertices so edges don't cross and winding is positive,
     * starting from the top-left point.
     * Getting top-left is consistent if the points are 'mostly' convex
     */
    public void fixOrdering() {
        // Swap points if edges cross
        if (MathUtils.edgeIntersectsEdge(points[0], points[1], points[2], points[3])) {
            // Untangling comes first so the area sign below reflects the winding. Edge 0-1
            // crossing 2-3 is undone by swapping 1 and 2, and edge 1-2 crossing 3-0 by swapping 0
            // and 1.
            swapPoints(1, 2);
        } else if (MathUtils.edgeIntersectsEdge(points[1], points[2], points[3], points[0])) {
            swapPoints(0, 1);
        }
        // Reverse list if winding is negative
        if (getSignedArea() < 0) {
            reverse();
        }
        // Rotating the start keeps both winding and edges, so it runs last. Afterwards, equal
        // indices of two fixed rects name matching corners.
        moveIndexToFront(getTopLeftIndex());
    }

    /**
     * Linear combination of two PerspectiveRects:
     * Just linearly combine each corner point
     */
    public static PerspectiveRect linearCombination(
            float weight0, PerspectiveRect pRect0,
            float weight1, PerspectiveRect pRect1) {
        if (pRect0.isValid() && pRect1.isValid()) {
            // Both inputs are copied before fixOrdering so the callers' rects keep their order.
            // Corners are paired by index only after both are normalized.
            PerspectiveRect f0 = pRect0.makeCopy();
            PerspectiveRect f1 = pRect1.makeCopy();
            f0.fixOrdering();
            f1.fixOrdering();
            PerspectiveRect averageCorners = new PerspectiveRect(
                    MathUtils.linearCombination(weight0, f0.points[0], weight1, f1.points[0]),
                    MathUtils.linearCombination(weight0, f0.points[1], weight1, f1.points[1]),
                    MathUtils.linearCombination(weight0, f0.points[2], weight1, f1.points[2]),
                    MathUtils.linearCombination(weight0, f0.points[3], weight1, f1.points[3])
            );
            return averageCorners;
        } else {
            return makeInvalid();
        }
    }

    /**
     * Average all VALID PerspectiveRects in a list.
     */
    public static PerspectiveRect average(Collection<PerspectiveRect> pRectCollection) {
        int nValid = 0;
        int nInvalid = 0;
        // 1. Count elements
        for (PerspectiveRect q : pRectCollection) {
            if (q.isValid()) {
                ++nValid;
            } else {
                ++nInvalid;
            }
        }

        // 2. Require at least one valid item, and no more invalid than valid items:
        if (nValid == 0 || nInvalid > nValid) {
            return makeInvalid();
        }

        // 3. Iteratively compute linear combination = (non_invalid_average)
        PerspectiveRect nonInvalidAverage = new PerspectiveRect();
        nonInvalidAverage.zero();
        nonInvalidAverage.isValid = true;
        float invNValid = 1.0f / (float) nValid;
        for (PerspectiveRect q : pRectCollection) {
            if (q.isValid()) {
                // Each step adds q / nValid to the running sum at weight 1; with three valid rects
                // every corner ends as (a + b + c) / 3.
                nonInvalidAverage = PerspectiveRect.linearCombination(1, nonInvalidAverage, invNValid, q);
            }
        }
        return nonInvalidAverage;
    }

    /**
     * Get maximum distance between two corners
     */
    public static float maxDistance(PerspectiveRect pRect0, PerspectiveRect pRect1) {
        // -1 is returned when either rect is invalid, a value no real distance can take.
        float maxDist = -1;
        if (pRect0.isValid() && pRect1.isValid()) {
            PerspectiveRect f0 = pRect0.makeCopy();
            PerspectiveRect f1 = pRect1.makeCopy();
            f0.fixOrdering();
            f1.fixOrdering();
            for (int i = 0; i < 4; ++i) {
                float dist = MathUtils.distance(f0.points[i], f1.points[i]);
                if (dist > maxDist) {
                    maxDist = dist;
                }
            }
        }
        return maxDist;
    }

    /**
     * Draw the perspective rectangle to the canvas
     */
    public void draw(Canvas canvas, int color) {
        // A new Path and Paint are built on every call. The shape is filled, so a crossed ordering
        // draws as two triangles.
        Path path = new Path();
        path.moveTo(points[0].x, points[0].y);
        path.lineTo(points[1].x, points[1].y);
        path.lineTo(points[2].x, points[2].y);
        path.lineTo(points[3].x, points[3].y);
        path.close();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        canvas.drawPath(path, paint);
    }

    @Override
    public String toString() {
        if (!isValid) {
            return "[pRect: INVALID]";
        }
        String cornerString = "";
        for (int i = 0; i < 4; ++i) {
            cornerString += "(" + points[i].x + ", " + points[i].y + ")";
        }
        return "[pRect: " + cornerString + "]";
    }

    public boolean isValid() {
        return isValid;
    }
}
