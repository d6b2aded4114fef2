// Stand-in for the GeniusScan SDK (not served): four corners normalized to the image, x then y for each.
package com.geniusscansdk.core;

import java.util.Arrays;

public class Quadrangle {
    private static final float[] FULL = {0, 0, 1, 0, 0, 1, 1, 1};
    private final float[] points;

    public Quadrangle(float[] points) {
        this.points = points.clone();
    }

    public static Quadrangle createFullQuadrangle() {
        return new Quadrangle(FULL);
    }

    public float[] getPoints() {
        return points.clone();
    }

    public boolean isFullImage() {
        return Arrays.equals(points, FULL);
    }

    public boolean isEmpty() {
        for (float p : points) {
            if (p != 0) return false;
        }
        return true;
    }
}
