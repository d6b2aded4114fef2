package com.alvitro.utils;

/**
 * One- and two-finger gestures, as the editor receives them.
 */
public class MultitouchHandler {
    public interface MultitouchListener {
        void touchSingleStart(float x, float y);
        void touchSingleMove(float x, float y);
        void touchSingleEnd();
        void touchDoubleStart(float x1, float y1, float x2, float y2);
        void touchDoubleMove(float x1, float y1, float x2, float y2);
        void touchDoubleEnd();
    }
}
