package com.alvitro.utils;

import android.graphics.PointF;

/**
 * Plane geometry on PointF.
 */
public class MathUtils {
    /**
     * z component of the cross product of a and b (twice the signed area of the triangle 0, a, b).
     */
    public static float cross(PointF a, PointF b) {
        return a.x * b.y - a.y * b.x;
    }

    /**
     * True when segment p0-p1 and segment q0-q1 cross each other (touching ends count).
     */
    public static boolean edgeIntersectsEdge(PointF p0, PointF p1, PointF q0, PointF q1) {
        float d1 = side(q0, q1, p0);
        float d2 = side(q0, q1, p1);
        float d3 = side(p0, p1, q0);
        float d4 = side(p0, p1, q1);
        return d1 * d2 <= 0 && d3 * d4 <= 0;
    }

    private static float side(PointF a, PointF b, PointF p) {
        return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
    }

    /**
     * wa * a + wb * b.
     */
    public static PointF linearCombination(float wa, PointF a, float wb, PointF b) {
        return new PointF(wa * a.x + wb * b.x, wa * a.y + wb * b.y);
    }

    public static float distance(PointF a, PointF b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }
}
