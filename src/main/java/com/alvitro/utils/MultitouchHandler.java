package com.alvitro.utils;

import android.content.res.Resources;
import android.view.MotionEvent;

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

    private static final int NONE = 0, SINGLE = 1, DOUBLE = 2;

    private final MultitouchListener listener;
    /** Points go out in dp, the unit of the editor's metrics. */
    private final float pixelsPerDIP = Resources.getSystem().getDisplayMetrics().density;
    private int gesture = NONE;

    public MultitouchHandler(MultitouchListener listener) {
        this.listener = listener;
    }

    /**
     * A first finger starts a single gesture; a second one ends it and starts a double gesture,
     * which ends when either finger lifts. Further fingers, and the one left after a double
     * gesture, are ignored until all fingers are up.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gesture = SINGLE;
                listener.touchSingleStart(x(event, 0), y(event, 0));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (gesture == SINGLE && event.getPointerCount() == 2) {
                    listener.touchSingleEnd();
                    gesture = DOUBLE;
                    listener.touchDoubleStart(x(event, 0), y(event, 0), x(event, 1), y(event, 1));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (gesture == SINGLE) {
                    listener.touchSingleMove(x(event, 0), y(event, 0));
                } else if (gesture == DOUBLE) {
                    listener.touchDoubleMove(x(event, 0), y(event, 0), x(event, 1), y(event, 1));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (gesture == DOUBLE && event.getActionIndex() < 2) {
                    listener.touchDoubleEnd();
                    gesture = NONE;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (gesture == SINGLE) listener.touchSingleEnd();
                if (gesture == DOUBLE) listener.touchDoubleEnd();
                gesture = NONE;
                break;
        }
        return true;
    }

    private float x(MotionEvent event, int index) {
        return event.getX(index) / pixelsPerDIP;
    }

    private float y(MotionEvent event, int index) {
        return event.getY(index) / pixelsPerDIP;
    }
}
